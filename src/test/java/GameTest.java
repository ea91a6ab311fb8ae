import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, in MicroEmulator's Headless mode (one per test class), and
 * drives it with keys through Platform.canvas.
 */
public abstract class GameTest
{
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	
	@BeforeClass
	public static void boot()
	{
		Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		waitState(26);
	}
	
	// the language menu's first item, then no sound
	static void toMainMenu()
	{
		press(javax.microedition.lcdui.Canvas.FIRE);
		waitState(17);
		key(LEFT_SOFT);
		waitState(4);
	}
	
	// Play, Yes to the new-game question when a game is saved, then mode and difficulty
	static void newGame(int mode, int difficulty)
	{
		choose(GameFlow.mainMenu, 0);
		if(GameFlow.state == 12)
		{
			key(RIGHT_SOFT);
		}
		if(GameFlow.state == 16)
		{
			choose(GameFlow.modeMenu, mode);
		}
		waitState(5);
		choose(GameFlow.difficultyMenu, difficulty);
		waitState(6);
		while(GameSettings.phase != 0)
		{
			Platform.sleep(50);
		}
	}
	
	// the chain's front reaches the hole
	static void loseLife()
	{
		GameSettings.pos = GameSettings.pathLength << 4;
	}
	
	static String dialogText()
	{
		String text = "";
		for(int i = 0; i < Menu.lines.length; i++)
		{
			text += Menu.lines[i] + " ";
		}
		return text;
	}
	
	static void waitState(int state)
	{
		for(int i = 0; i < 200 && !(GameFlow.initialized && GameFlow.state == state); i++)
		{
			Platform.sleep(50);
		}
		Assert.assertEquals(state, GameFlow.state);
		Platform.sleep(150); // a frame draws the screen that takes the keys
	}
	
	static void key(int code)
	{
		Platform.canvas.keyPressed(code);
		Platform.sleep(150);
	}
	
	static void press(int gameAction)
	{
		key(Platform.canvas.getKeyCode(gameAction));
	}
	
	// moves the cursor to the item with that id and selects it
	static void choose(Menu menu, int id)
	{
		for(int i = 0; i < menu.ids.length && menu.ids[menu.cursor] != id; i++)
		{
			press(javax.microedition.lcdui.Canvas.DOWN);
		}
		Assert.assertEquals(id, menu.ids[menu.cursor]);
		press(javax.microedition.lcdui.Canvas.FIRE);
		// the loop may still be busy with the last choice (a player that fails to start)
		for(int i = 0; i < 200 && menu.selected; i++)
		{
			Platform.sleep(50);
		}
		Platform.sleep(50);
	}
	
	// types into the name box and presses its OK command
	static void enterName(String name) throws Exception
	{
		for(int i = 0; i < 100 && !(current() instanceof TextBox); i++)
		{
			Platform.sleep(50);
		}
		TextBox box = (TextBox)current();
		box.setString(name);
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener", new Class[0]);
		Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		listener.setAccessible(true);
		commands.setAccessible(true);
		Object ok = ((java.util.Vector)commands.invoke(box, new Object[0])).elementAt(0);
		((javax.microedition.lcdui.CommandListener)listener.invoke(box, new Object[0])).commandAction((javax.microedition.lcdui.Command)ok, box);
		Platform.sleep(200);
	}
	
	static Displayable current()
	{
		return Display.getDisplay(Platform.midlet).getCurrent();
	}
	
	// what the phone does on exit and a new start: destroyApp, then the game thread anew
	static void stop()
	{
		((GameMIDlet)Platform.midlet).destroyApp(true);
		Platform.sleep(300);
	}
	
	static void start()
	{
		new Thread(Platform.canvas).start();
	}
}
