/*
 * Wraps a phone font: load ignores its first two arguments and picks the default font, or a bold
 * proportional one that is small when last is 1 and medium otherwise. Instances draw, measure and
 * wrap text with that font, and format fills numbered placeholders.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Glyph images do not ship, so every font draws with a font of the phone.
 */
public final class BitmapFont
{
	static boolean useDefault = false;
	
	int color = 0xFFFFFF;
	String separator = "$";
	private Font font;
	
	static BitmapFont load(String prefix, int first, int last)
	{
		BitmapFont f = new BitmapFont();
		f.font = useDefault ? Font.getDefaultFont() : Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, (last == 1) ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
		return f;
	}
	
	void draw(Graphics g, String text, int x, int y, int anchor)
	{
		g.setColor(color);
		g.setFont(font);
		g.drawString(text, x, y, anchor);
	}
	
	int width(String text)
	{
		return font.stringWidth(text);
	}
	
	int height()
	{
		return font.getHeight();
	}
	
	// подстановка аргументов вместо {0}, {1}...
	
	static String format(String pattern, Object[] args)
	{
		for(int n = 0; n < args.length; n++)
		{
			String key = "{" + n + "}", value = String.valueOf(args[n]);
			int i = 0;
			// Scanning resumes after each inserted value, so "{0} of {1}" with 3 and 5 gives "3 of
			// 5".
			while((i = pattern.indexOf(key, i)) >= 0)
			{
				pattern = pattern.substring(0, i) + value + pattern.substring(i + key.length());
				i += value.length();
			}
		}
		return pattern;
	}
	
	// перенос по пробелам, строки соединяются разделителем
	
	String wrap(String text, int width)
	{
		StringBuffer out = new StringBuffer();
		String[] words = AppConfig.split(text, ' ');
		// Greedy fill: a word wider than the width still gets a line of its own, unbroken, and a
		// double space yields an empty word.
		String line = words[0];
		for(int i = 1; i < words.length; i++)
		{
			if(font.stringWidth(line + " " + words[i]) > width)
			{
				out.append(line).append(separator);
				line = words[i];
			}
			else
			{
				line += " " + words[i];
			}
		}
		return out.append(line).toString();
	}
}
