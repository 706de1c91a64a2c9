/*
 * Stand-in for the game's score server, which cannot be had here. It is not the real server: it
 * keeps the scores in memory and ends with the process.
 *
 *   java stubs/ScoreServer.java <port> [<ad title> <ad url>]
 *
 * The game reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>).
 * POST /submitscore.php with reg=0 keeps the score and answers its rank among the scores received
 * so far, followed by "|title|url" when getAds=1 and an ad was given. A registration (reg=1) is a
 * licence request and is always refused with an empty reply.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer
{
	public static void main(String[] args) throws Exception
	{
		String ad = args.length > 2 ? "|" + args[1] + "|" + args[2] : "";
		List<Integer> scores = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/submitscore.php", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&"))
			{
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.ISO_8859_1), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1) : "");
			}
			String reply = "";
			if ("0".equals(form.get("reg")))
			{
				int score = Integer.parseInt(form.get("score"));
				int rank = 1;
				synchronized (scores)
				{
					for (int other : scores)
					{
						rank += other > score ? 1 : 0;
					}
					scores.add(score);
					reply = "Your rank: " + rank + " of " + scores.size() + ("1".equals(form.get("getAds")) ? ad : "");
				}
			}
			byte[] body = reply.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		System.out.println("score server stand-in on 127.0.0.1:" + args[0]);
	}
}
