/*
 * Decodes every PNG of a pack into a name table when built; a read error stops there and keeps the
 * images read so far. getImage returns the stored image or, while a tint is on, a fresh copy with
 * the offsets added to each colour channel, clamped to 0..255, with alpha kept.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A jar resource: int count, then per image a UTF name, an int length and the PNG bytes.
 */
public final class ResourcePack
{
	// сдвиг цвета для изображений, взятых после setTint
	
	private static int addRed, addGreen, addBlue;
	private static boolean tinted = false;
	
	private Hashtable images = new Hashtable();
	
	ResourcePack(String file)
	{
		try
		{
			DataInputStream in = AppConfig.openResource("/" + file);
			for(int n = in.readInt(); n > 0; n--)
			{
				String name = in.readUTF();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				images.put(name, Image.createImage(data, 0, data.length));
			}
			in.close();
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}
	
	Image getImage(String name)
	{
		Image img = (Image)images.get(name);
		if(img == null || !tinted)
		{
			return img;
		}
		int w = img.getWidth(), h = img.getHeight();
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		for(int i = 0; i < rgb.length; i++)
		{
			int p = rgb[i];
			// E.g. offsets 100, 100, -50 turn 0x80C010 into red 228, green 255 and blue 0.
			rgb[i] = (p & 0xFF000000) | (clamp((p >> 16 & 0xFF) + addRed) << 16) | (clamp((p >> 8 & 0xFF) + addGreen) << 8) | clamp((p & 0xFF) + addBlue);
		}
		return Image.createRGBImage(rgb, w, h, true);
	}
	
	private static int clamp(int v)
	{
		return (v < 0) ? 0 : ((v > 255) ? 255 : v);
	}
	
	static void setTint(int r, int g, int b, boolean off)
	{
		addRed = r;
		addGreen = g;
		addBlue = b;
		// off keeps the offsets but stops applying them.
		tinted = !off;
	}
	
	static Image findImage(String name)
	{
		try
		{
			return Image.createImage("/" + name + ".png");
		}
		catch(Exception _ex)
		{
			return null;
		}
	}
}
