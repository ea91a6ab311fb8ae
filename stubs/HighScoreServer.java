// Stand-in for the online score table's server, which cannot be had: a small HTTP server on
// localhost whose /submit keeps the tables in memory and answers "id;place;count;best".
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HighScoreServer implements HttpHandler
{
	private final Map tables = new HashMap();
	private int lastId = 0;
	
	public static void main(String[] args) throws Exception
	{
		start((args.length > 0) ? Integer.parseInt(args[0]) : 8765);
	}
	
	static HttpServer start(int port) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/submit", new HighScoreServer());
		server.start();
		return server;
	}
	
	public synchronized void handle(HttpExchange exchange)
	{
		try
		{
			Map query = new HashMap();
			String[] pairs = exchange.getRequestURI().getRawQuery().split("&");
			for(int i = 0; i < pairs.length; i++)
			{
				int eq = pairs[i].indexOf('=');
				query.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
			}
			String key = query.get("game_id") + "/" + query.get("table");
			Vector table = (Vector)tables.get(key);
			if(table == null)
			{
				tables.put(key, table = new Vector());
			}
			// entries are {id, score}, best first; a new score goes after equal ones
			int score = Integer.parseInt((String)query.get("score"));
			int place = 0;
			while(place < table.size() && ((int[])table.elementAt(place))[1] >= score)
			{
				place++;
			}
			int id = ++lastId;
			table.insertElementAt(new int[] { id, score }, place);
			String answer = ((place < 20) ? id : -1) + ";" + (place + 1) + ";" + table.size() + ";" + ((int[])table.elementAt(0))[1] + "\n";
			System.out.println("score " + query.get("name") + " " + score + " in " + key + ": " + answer.trim());
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		catch(Exception err)
		{
			err.printStackTrace();
			exchange.close();
		}
	}
}
