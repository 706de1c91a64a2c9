import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The whole submission runs inside the constructor, on the caller's thread; the thread itself only
 * waits. Callers read the outcome through getResult, which is already filled in once the
 * constructor returns.
 */
public final class ScoreSubmitter extends Thread
{
	private String result = "";
    private Settings config = new Settings();
    private TextResources texts = new TextResources("highscore", config.get("language"));
	private static boolean busy = false;
	private boolean done = false;
	
	/**
	 * a constructor that also submits score
	 * 
	 */
	ScoreSubmitter (String imei, String name, String score, String email, int reg)
	{
	    // connection handlers
        HttpConnection hc = null;        
        int code = 0;
        // Only the values are escaped, never the '&' and '=' separators; reg is an int and is
        // appended without escaping.
        String to = "http://www.scores.example/submitscore.php";
        // every value is escaped for urls on its own
        String data = "imei=" + encodeUrl(imei) +"&name=" + encodeUrl(name) + "&score=" + encodeUrl(score) + "&email=" + encodeUrl(email) + "&reg=" + reg  + "&gameid=" + encodeUrl(this.config.get("gameid")) + "&getAds=1";
        String contentType = "application/x-www-form-urlencoded";

        // string buffers for strings
		StringBuffer responseBody = new StringBuffer();
        
        // checksum shown to the user when the score could not be sent
        int checksum = 0;
        // The checksum sums the character codes of the name. For example, name "AB" gives 65 + 66
        // = 131, and score "50" then makes it 1181.
        for (int i = 0; i < name.length(); i++)
        {
        	checksum += name.charAt(i);
        }
        
        // generate the hash function on the scores to prevent packet capture filling highscore table
        checksum += 1000 + Integer.parseInt(score);
        // This step uses integer arithmetic. With scoreparam1 = 3 and scoreparam2 = 2 it adds 1181
        // * 3 / 2 = 1771, for 2952 in total. A non-numeric score or parameter throws
        // NumberFormatException here, before any connection is opened.
        checksum += checksum * Integer.parseInt(this.config.get("scoreparam1")) / Integer.parseInt(this.config.get("scoreparam2"));
        
        // these two initialized to null so we can check the validity of each before trying to close them
        OutputStream out = null;
        InputStream in = null;

        try
        {
        	// open the connection
            hc = (HttpConnection)Connector.open(to);
            hc.setRequestMethod(HttpConnection.POST);

            // prepare the header to submit
            hc.setRequestProperty("User-Agent", this.config.get("site") + " " + this.config.get("game") + " " + this.config.get("version") + ";" + imei);
            hc.setRequestProperty("Content-Type", contentType);
            // the length of the bytes written below, whatever the encoding makes of each char
            hc.setRequestProperty("Content-Length", "" + data.getBytes().length);

            // send the data
            out = hc.openOutputStream();
            out.write(data.getBytes());

            // check response code
            code = hc.getResponseCode();
            // Any status other than 200 leaves the body empty, so it is reported the same way as
            // an empty response.
            if (code == HttpConnection.HTTP_OK)
            {
                in = hc.openDataInputStream();
                int ch;
                
                while((ch = in.read()) != -1)
                {
                    // Each byte becomes one char with no charset decoding.
                    responseBody.append((char)ch);
                }
            }
            
            // then check response body
	        this.result = responseBody.toString();
	        
	        // an empty response is treated as a failed submission
	        if (this.result.length() == 0)
	        {
	        	// When reg is 0 the name, score and checksum are shown, so the score can still be
	        	// reported by hand.
	        	if (reg == 0)
		        {
		        	this.result = this.texts.getString(1) + "\n" + this.texts.getString(2) + ": " + name + "\n" + this.texts.getString(3) + ": " + score + "\n" + this.texts.getString(4) + " " + checksum + "\n";
		        }
		        else
		        {
		        	this.result = this.texts.getString(6);
		        }
	        }
	        else
	     	{
	        	if (reg == 0)
	     		{
	     			this.result = this.texts.getString(5) + "\nwww.scores.example\n" + this.result;
	     		}
	     		else
	     		{
	     			this.result = this.texts.getString(7) + "\n" + this.result;
	     		}
	     	} 
        }
        catch (IOException e)
        {
	       	// A network error gives the same fallback text as an empty response.
	       	if (reg == 0)
	        {
	        	this.result = this.texts.getString(1) + "\n" + this.texts.getString(2) + ": " + name + "\n" + this.texts.getString(3) + ": " + score + "\n" + this.texts.getString(4) + " " + checksum + "\n";
	        }
	        else
	        {
	        	this.result = this.texts.getString(6);
	        }
        }
        finally
        {
	        // Each stream is closed in its own try, so a failing close does not keep the later
	        // ones from closing.
	        if (in != null)
	        {
	        	try
	        	{
	        		in.close();
	        	}
	        	catch (IOException e)
	            {
	           		// ignore errors when closing
	            }
	        	
	        }
	        
	        if (out != null)
	        {
	        	try
	        	{
	        		out.close();
	        	}
	        	catch (IOException e)
	            {
	           		// ignore errors when closing
	            }
	        }
	        
	        if (hc != null)
	        {
	        	try
	        	{
	        		hc.close();
	        	}
	        	catch (IOException e)
	            {
	           		// ignore errors when closing
	            } 
	        }
        }
        
        if (this.result == null)
        {
        	if (reg == 0)
	        {
	        	this.result = this.texts.getString(1) + "\n" + this.texts.getString(2) + ": " + name + "\n" + this.texts.getString(3) + ": " + score + "\n" + this.texts.getString(4) + " " + checksum + "\n";
	        }
	        else
	        {
	        	this.result = this.texts.getString(6);
	        }
        }
	}

	/**
	 * Waits until getResult has been called. Interrupts are swallowed, so an interrupt does not
	 * end the wait.
	 */
	public final void run()
	{
		// set initial parameters; done stays as getResult left it, even if it came first
		busy = false;
					
		// connection is made by the constructor in the caller so we just have to sleep
		while (this.done == false)
		{
			try
			{
				this.sleep(100);
			}
			catch (InterruptedException e)
			{
				// keep sleeping
			}    
		}
	}
	
	/**
	 * Only the listed characters are escaped; everything else passes through unchanged. For
	 * example, "a b&c" becomes "a%20b%26c". '+' is escaped because form decoding turns it into a
	 * space, and '%' so that it is not read as an escape. A null argument throws at length().
	 */
	private static String encodeUrl(String escapeString)
	{
		StringBuffer t = new StringBuffer();
		for (int i = 0; i < escapeString.length(); i++)
		{
			switch (escapeString.charAt(i))
			{
				case '+':
					t.append("%2b");
					break;
				case '<':
					t.append("%3c");
					break;
				case '>':
					t.append("%3e");
					break;
				case ' ':
					t.append("%20");
					break;
				case '\'':
					t.append("%27");
					break;
				case '%':
					t.append("%25");
					break;
				case '#':
					t.append("%23");
					break;
				case '&':
					t.append("%26");
					break;
				case '=':
					t.append("%3d");
					break;
				case '[':
					t.append("%5b");
					break;
				case ']':
					t.append("%5d");
					break;
				case '\\':
					t.append("%5c");
					break;
				case '^':
					t.append("%5e");
					break;
				case '{':
					t.append("%7b");
					break;
				case '}':
					t.append("%7d");
					break;
				case '~':
					t.append("%7e");
					break;
				default:
					t.append(escapeString.charAt(i));
			}
		}
		
		return t.toString();
	}
	
	
	// this method is for retrieving the results of the connection; once they are read, the
	// thread's wait ends
	public final String getResult()
	{
		this.done = true;
		return this.result;
	}
}
