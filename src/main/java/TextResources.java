/*
 * Loads a text resource named from a language and a type, such as "en.board.txt" for "en" and
 * "board", and serves its lines by 1-based number. The constructor calls readText, which decodes
 * the bytes as UTF-8 one character at a time through readUtf8Char and turns code points above
 * 0xFFFF into surrogate pairs with toSurrogatePair. The text is then split on "\r\n" into lines.
 */
import java.io.InputStream;

final class TextResources
{
	private String[] lines = null;
	private int lineCount;

 	public TextResources(String type, String language)
	{
	    String s = "";
	    
	    // this goes into an array
	    s = this.readText(language + "." + type + ".txt");
	    
	    // The array size is the count of "\r\n" plus one, so text with two separators gets three
	    // slots. Empty text still gets one empty line.
	    int r = 1;
	    String sTest = s;
	    String sDelim = "\r\n";
	    while (sTest.indexOf(sDelim) > -1)
	    {
	        r++;
	        sTest = sTest.substring(sTest.indexOf(sDelim) + 1);
	    }
	    this.lines = new String[r];
	    lineCount = 0;
	
	    // parse the page we have found
	    int iDelimPos = s.indexOf(sDelim);
	    while (iDelimPos >= 0)
	    {
	        this.lines[lineCount] = s.substring( 0, iDelimPos );
	        s = s.substring( iDelimPos + sDelim.length());
	        iDelimPos = s.indexOf(sDelim);
	        lineCount++;
	    }
	    // The text after the last separator, which may be empty, fills the final slot.
	    this.lines[lineCount] = s;
	    lineCount++;
	}

	public final String getString(int val)
	{
		String text = "";
		
		try
		{
		    // A number above the line count returns "". Zero or a negative number makes the index
		    // negative; the exception is caught and "" is returned.
		    if (val-1 < this.lines.length)
		    {
		        text = this.lines[val-1];
		    }
		}
		catch (Exception e)
		{
		    System.out.println("exception on getString: " + e.toString());
		}
		
		return text;
	}
	
    private final String readText(String resourceName)
    {
        StringBuffer sb = new StringBuffer(256);

        try
        {
            int ch;
            int[] utf16 = new int[2];
            InputStream is = this.getClass().getResourceAsStream(resourceName);
            int pos = 0;

            // If the resource is missing, the stream is null, readUtf8Char returns -1 at once, and
            // the result is empty text.
            while ((ch = readUtf8Char(is)) != -1)
            {
                pos++;

                if (ch <= 0xFFFF)
                {
                    // skip the byte order mark
                    if ((pos == 1) && (ch == 0xFEFF))
                    {
                        continue;
                    }
                    
                    sb.append((char)ch);
                }
                else
                {
                    toSurrogatePair(ch, utf16);
                    sb.append((char)utf16[0]);
                    sb.append((char)utf16[1]);
                }
            }
            is.close();
        }
        catch (Exception e)
        {
        }
        
        return new String(sb); 
    }
    
    private static final int readUtf8Char(InputStream is)
    {
        int s = -1;
        boolean good = false;
        int value = 0;
        int count = 0;
        int ch;

        if (is == null)
        {
            return -1;
        }
        
        try
        {
            while ((good == false)
                    && ((ch = is.read()) != -1))
            {
                // A continuation byte (10xxxxxx) adds its low six bits at the next lower position.
                // For example, 0xC3 then 0xA9 gives 0xC0 | 0x29 = 0xE9. Any other byte drops a
                // partly read sequence.
                if ((count > 0) && ((ch & (3 << 6)) == 0x80))
                {
                    value  |= ((ch & 0x3F) << ((--count) * 6));
                    if (count == 0)
                    {
                        s = value;
                        good = true;
                    }
                    continue;
                }
                else
                {
                    value = 0;
                    count = 0;
                }

                // A stray continuation byte matches no branch and is skipped.
                if ((ch & 0x80) == 0)
                {
                    s = ch;
                    good = true;
                }
                else if ((ch & 0xE0) == 0xC0)
                {
                    count = 1;
                    value = (ch & 0x1F) << 6;
                }
                else if ((ch & 0xF0) == 0xE0)
                {
                    count = 2;
                    value = (ch & 0x0F) << 12;
                }
                else if ((ch & 0xF8) == 0xF0)
                {
                    count = 3;
                    value = (ch & 0x07) << 18;
                }
            }
        }
        catch(Exception e)
        {
            System.out.println(e.toString());
        }
        return s;
    }

    // splits a code point above 0xFFFF into a surrogate pair
    private static final void toSurrogatePair(int ucs, int[] utf16)
    {
        // U+1F600 gives u=1, n=0x3D and c=0x200, so the pair is 0xD83D, 0xDE00.
        int u = ucs >> 16 & 0x1F;
        int n = ucs >> 10 & 0x3F;
        int c = ucs & 0x3FF;

        // Since U > 0, (U - 1) is good, it does not overflow.
        int w = u - 1;

        utf16[0] = 0xD800 | (w << 6) | n;
        utf16[1] = 0xDC00 | c;
    }
}
