/*
 * Starts the game from nothing and checks the first run, the options and how they survive a
 * restart, switching the language, the licence state and exit. The tests run in name order: test3
 * restarts with the options that test2 set, and test6 exits, so it has to stay last.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTest
{
	@Test
	public void test1StartsThroughLanguageAndSoundToTheMainMenu()
	{
		toMainMenu();
		// Sound starts off.
		Assert.assertFalse(SoundPlayer.soundOn);
		// no saved game: no Continue
		Assert.assertArrayEquals(new int[] { 0, 7, 6, 2, 3, 4, 15 }, GameFlow.mainMenu.ids);
		Assert.assertEquals("Play", GameFlow.mainMenu.texts[0][0]);
	}
	
	@Test
	public void test2OptionsFlipAndTakeEffect()
	{
		choose(GameFlow.mainMenu, 7);
		waitState(15);
		choose(GameFlow.optionsMenu, 0);
		Assert.assertTrue(SoundPlayer.soundOn);
		// optionAt gives the index of the text now shown for the entry, here the "on" one.
		Assert.assertEquals("Sound: on", GameFlow.optionsMenu.texts[0][GameFlow.optionsMenu.optionAt(0)]);
		choose(GameFlow.optionsMenu, 1);
		Assert.assertTrue(GameSettings.altCtrl);
		choose(GameFlow.optionsMenu, 2);
		Assert.assertFalse(Toggles.effects);
		choose(GameFlow.optionsMenu, 15);
		waitState(4);
	}
	
	@Test
	public void test3RestartSkipsLanguageAndKeepsOptions()
	{
		stop();
		// The fields are set back before start, so the asserts pass only if the options are read
		// back from the store. State 17 comes up instead of the language choice.
		GameSettings.altCtrl = false;
		Toggles.effects = true;
		start();
		waitState(17);
		Assert.assertTrue(GameSettings.altCtrl);
		Assert.assertFalse(Toggles.effects);
		Assert.assertEquals(1, GameFlow.optionsMenu.optionAt(1));
		key(LEFT_SOFT);
		waitState(4);
	}
	
	@Test
	public void test4LanguageSwitchRebuildsTheMenus()
	{
		choose(GameFlow.mainMenu, 7);
		waitState(15);
		choose(GameFlow.optionsMenu, 3);
		waitState(27);
		// DOWN and then FIRE in the language list, state 27, pick the second language. All three
		// menus are rebuilt in it.
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		waitState(15);
		Assert.assertEquals("Язык", GameFlow.optionsMenu.texts[3][0]);
		Assert.assertEquals("Играть", GameFlow.mainMenu.texts[0][0]);
		Assert.assertEquals("Легко", GameFlow.difficultyMenu.texts[0][0]);
		key(RIGHT_SOFT);
		waitState(4);
	}
	
	@Test
	public void test5LicenceCheckRefuses()
	{
		// an accepted key is stored as a negative number under the key's property name
		for(Enumeration keys = AppConfig.props.keys(); keys.hasMoreElements(); )
		{
			String key = (String)keys.nextElement();
			// hs.playerID is left out because the score server answers -1 as the id for a place
			// past 20, and that value may be stored.
			if(!key.equals("hs.playerID") && ((String)AppConfig.props.get(key)).startsWith("-"))
			{
				Assert.fail(key);
			}
		}
	}
	
	@Test
	public void test6ExitEndsTheProgram()
	{
		choose(GameFlow.mainMenu, 15);
		// Exit gets 300 ms before both checks.
		Platform.sleep(300);
		Assert.assertFalse(GameFlow.initialized);
		// the phone has taken the MIDlet down
		Assert.assertNull(org.microemu.MIDletBridge.getMIDletContext(Platform.midlet));
	}
}
