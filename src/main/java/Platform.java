/*
 * The canvas and game thread: run does startup through GameFlow, then repeats update, a
 * synchronous repaint and a 50 ms sleep while GameFlow.initialized holds, so each frame takes at
 * least 50 ms. Keys go to GameSettings in state 6 and to Menu otherwise, and visibility changes
 * pause or resume the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Platform extends Canvas implements Runnable
{
	static MIDlet midlet;
	static Platform canvas;
	
	// время показа логотипа, мс
	
	static long minSplashTime = 1500;
	
	static String phoneNumber;
	static long lastTouch;
	static boolean urlFailed = false;
	
	Platform()
	{
		setFullScreenMode(true);
		Screen.width = getWidth();
		Screen.height = getHeight();
		AppConfig.highRes = Screen.width >= 240;
	}
	
	public void run()
	{
		phoneNumber = AppConfig.getText("phone");
		GameFlow.startGame();
		while(GameFlow.initialized)
		{
			GameFlow.update();
			refresh();
			sleep(50);
		}
	}
	
	protected void paint(Graphics g)
	{
		// Read each frame, as the size can differ from the one read in the constructor.
		Screen.width = getWidth();
		Screen.height = getHeight();
		GameFlow.render(g);
	}
	
	void refresh()
	{
		repaint();
		serviceRepaints();
	}
	
	protected void keyPressed(int code)
	{
		if(code == -8)
		{
			// -8 also raises exitRequested, and the key is still passed on.
			AppConfig.exitRequested = true;
		}
		if(GameFlow.state == 6)
		{
			GameSettings.keyPressed(code);
		}
		else
		{
			Menu.keyPressed(code);
		}
	}
	
	protected void hideNotify()
	{
		GameFlow.pauseGame();
	}
	
	protected void showNotify()
	{
		GameFlow.resumeGame();
	}
	
	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException _ex) { }
	}
	
	static void pause(long ms)
	{
		sleep(ms);
	}
	
	// номер SMS-центра SIM-карты, null если телефон его не сообщает
	
	static String getSmsCentre()
	{
		return System.getProperty("wireless.messaging.sms.smsc");
	}
}
