/*
 * Fills one shared table at class initialisation from /config.txt and, when a languages list is
 * set, from the first language's file, whose keys replace equal ones. getString asks the MIDlet's
 * application properties first and falls back to the table, and the typed getters add defaults on
 * top of it. The class also holds the shared random source and the key flags that flush clears.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class AppConfig
{
	static Hashtable props = new Hashtable();
	static String[] languages = null;
	
	static int thirdWidth = 0;
	static int costOffset = 0;
	static boolean highRes = false;
	static String extraSuffix;
	static boolean restartRequested;
	
	// флаги клавиш, flush() их сбрасывает
	
	static boolean
		menuRequested,
		exitRequested,
		hardReset;
	
	// скрытые имена ключа лицензии, в этой сборке не заданы
	
	static char[]
		keyName1,
		keyName2,
		resourceName;
	
	private static Random random = new Random();
	
	static
	{
		// The config must be read first, because the languages key that selects the language file
		// comes from it.
		read("/config.txt");
		String s = getString("languages");
		if(s != null)
		{
			languages = split(s, ',');
			loadLanguage(null, 0);
		}
		extraSuffix = getString("extraSuffix");
		restartRequested = getBool("sndRestart", false);
	}
	
	// строки "ключ: значение" из ресурса в таблицу свойств
	
	private static void read(String name)
	{
		try
		{
			DataInputStream in = openResource(name);
			String line;
			while((line = readLine(in, true)) != null)
			{
				int i = line.indexOf(':');
				// Only the first colon splits, and the key must be non-empty: "time: 12:30" stores
				// key time with value 12:30, while lines without a colon are ignored.
				if(i > 0)
				{
					props.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
				}
			}
			in.close();
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}
	
	static void loadLanguage(String name, int index)
	{
		read(name != null ? name : "/lang_" + languages[index] + ".txt");
	}
	
	static DataInputStream openResource(String name)
	{
		return new DataInputStream(AppConfig.class.getResourceAsStream(name));
	}
	
	static String readLine(DataInputStream in, boolean utf8) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c;
		// Carriage returns are dropped, so CRLF and LF files read the same; a last line without a
		// newline is still returned, and null comes only at end of stream with nothing read.
		while((c = in.read()) != -1 && c != '\n')
		{
			if(c != '\r')
			{
				out.write(c);
			}
		}
		if(c == -1 && out.size() == 0)
		{
			return null;
		}
		return new String(out.toByteArray(), utf8 ? "UTF-8" : "ISO-8859-1");
	}
	
	static String getString(String key)
	{
		String s = (Platform.midlet == null) ? null : Platform.midlet.getAppProperty(key);
		return (s != null) ? s : (String)props.get(key);
	}
	
	static String getString(String key, String def)
	{
		String s = getString(key);
		return (s != null) ? s : def;
	}
	
	static String getText(String key)
	{
		return getString(key, "");
	}
	
	static int getInt(String key, int def)
	{
		try
		{
			// A missing key makes trim fail on null, which is caught like a non-numeric value, so
			// both give def.
			return Integer.parseInt(getString(key).trim());
		}
		catch(Exception _ex)
		{
			return def;
		}
	}
	
	static boolean getBool(String key, boolean def)
	{
		String s = getText(key).trim();
		return s.equals("true") || (!s.equals("false") && def);
	}
	
	// пустые части сохраняются: "a||b" даёт три части
	
	static String[] split(String s, char c)
	{
		Vector parts = new Vector();
		int start = 0, i;
		while((i = s.indexOf(c, start)) >= 0)
		{
			parts.addElement(s.substring(start, i));
			start = i + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
	
	static int randomInt()
	{
		return random.nextInt();
	}
	
	// декодер ключа лицензии в эту сборку не входит
	
	static byte[] decode(String s, int index, boolean flag)
	{
		return null;
	}
	
	static void flush()
	{
		menuRequested = false;
		exitRequested = false;
		hardReset = false;
	}
}
