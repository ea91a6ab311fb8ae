/*
 * The first start sets up the canvas, shows it and starts its game thread; later starts resume the
 * game, and pause or destroy hand off to GameFlow.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
	protected void startApp()
	{
		if(Platform.midlet != null)
		{
			GameFlow.resumeGame();
			return;
		}
		Platform.midlet = this;
		Platform.canvas = new Platform();
		Display.getDisplay(this).setCurrent(Platform.canvas);
		new Thread(Platform.canvas).start();
	}
	
	protected void pauseApp()
	{
		GameFlow.pauseGame();
	}
	
	protected void destroyApp(boolean unconditional)
	{
		GameFlow.saveSettings();
		GameFlow.shutdown();
	}
}
