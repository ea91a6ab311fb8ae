/*
 * Loads the six ball images, ball0 to ball5, from game.pack; GameSettings sizes its field by the
 * first.
 */
import javax.microedition.lcdui.Image;

public final class Toggles
{
	static boolean effects = true;
	
	// изображения шаров шести цветов
	
	static Image[] balls = new Image[6];
	
	static void load()
	{
		ResourcePack pack = new ResourcePack("game.pack");
		for(int i = 0; i < balls.length; i++)
		{
			balls[i] = pack.getImage("ball" + i);
		}
	}
}
