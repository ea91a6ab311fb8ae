/*
 * Builds a GET query from the given parameters plus an optional system value, reads a single reply
 * line as ISO-8859-1 and parses its first four ';' fields as ints. Fewer fields or a non-number
 * throw to the caller, while the connection closes either way.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HighScoreClient
{
	/**
	 * Sends the score and returns the answer "id;place;count;best" as {id, place, count, best};
	 * id is -1 outside the top 20.
	 */
	static int[] submit(String gameId, String url, String table, String name, int score, String sys) throws Exception
	{
		url += "?game_id=" + gameId + "&table=" + table + "&name=" + encode(name) + "&score=" + score;
		if(sys != null)
		{
			url += "&system=" + sys;
		}
		HttpConnection conn = (HttpConnection)Connector.open(url);
		try
		{
			String[] parts = AppConfig.split(AppConfig.readLine(conn.openDataInputStream(), false).trim(), ';');
			int[] result = new int[4];
			for(int i = 0; i < result.length; i++)
			{
				result[i] = Integer.parseInt(parts[i]);
			}
			return result;
		}
		finally
		{
			conn.close();
		}
	}
	
	private static String encode(String s) throws Exception
	{
		byte[] bytes = s.getBytes("UTF-8");
		StringBuffer out = new StringBuffer();
		for(int i = 0; i < bytes.length; i++)
		{
			int c = bytes[i] & 0xFF;
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
			{
				out.append((char)c);
			}
			else
			{
				// OR-ing 0x100 forces three hex digits so substring(1) keeps a leading zero: a
				// space gives %20.
				out.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
			}
		}
		return out.toString();
	}
}
