/*
 * Drives the game's menus through key presses and checks what they show: list wrapping, the help
 * text fitting the screen, dialog answers, name entry and the local score table. The tests run in
 * name order, and each relies on where the one before left the game, so each ends by waiting for
 * state 4 and the next starts from there.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTest
{
	@BeforeClass
	public static void menu()
	{
		toMainMenu();
	}
	
	@Test
	public void test1ListsWrapAndTheRightSoftKeyGoesBack()
	{
		// From the first entry, UP wraps to the last one and DOWN wraps back to 0.
		press(Canvas.UP);
		Assert.assertEquals(GameFlow.mainMenu.ids.length - 1, GameFlow.mainMenu.cursor);
		press(Canvas.DOWN);
		Assert.assertEquals(0, GameFlow.mainMenu.cursor);
		choose(GameFlow.mainMenu, 7);
		waitState(15);
		key(RIGHT_SOFT);
		waitState(4);
	}
	
	@Test
	public void test2HelpShowsItsWrappedTextAndBackReturns()
	{
		choose(GameFlow.mainMenu, 2);
		waitState(8);
		Assert.assertTrue(Menu.lines[0].startsWith("Stop the chain"));
		Assert.assertTrue(Menu.lines.length > 3);
		for(int i = 0; i < Menu.lines.length; i++)
		{
			// The line itself is the failure message, so a line wider than Screen.width is named
			// in the report.
			Assert.assertTrue(Menu.lines[i], GameFlow.defaultFont.width(Menu.lines[i]) <= Screen.width);
		}
		key(LEFT_SOFT);
		waitState(4);
	}
	
	@Test
	public void test3DialogAnswersFireLeftAndRight()
	{
		newGame(0, 1);
		key(LEFT_SOFT);
		// Left soft in play opens state 10; answering with FIRE, and later with right soft, each
		// bring play back to state 6.
		waitState(10);
		press(Canvas.FIRE);
		waitState(6);
		key(LEFT_SOFT);
		waitState(10);
		key(RIGHT_SOFT);
		waitState(6);
		key(LEFT_SOFT);
		waitState(10);
		key(LEFT_SOFT);
		waitState(4);
	}
	
	@Test
	public void test4NameEntryRefusesAnEmptyName() throws Exception
	{
		choose(GameFlow.mainMenu, 1);
		waitState(6);
		// Setting the score and taking away the last spare life while play runs ends the game at
		// name entry, state 14.
		GameSettings.score = 1234;
		GameSettings.lifePlus = 0;
		waitState(14);
		// A name made only of spaces is refused: the TextBox stays up and the state stays 14. The
		// next name is kept trimmed.
		enterName("  ");
		Assert.assertTrue(current() instanceof TextBox);
		Assert.assertEquals(14, GameFlow.state);
		enterName(" Ann ");
		Assert.assertEquals("Ann", Menu.enteredName);
		waitState(32);
		// In state 32, left soft skips the upload and goes to the table, state 13, with the new
		// score first.
		key(LEFT_SOFT);
		waitState(13);
		Assert.assertEquals("1. Ann 1234", Menu.lines[0]);
		key(LEFT_SOFT);
		waitState(4);
	}
	
	@Test
	public void test5LocalTableKeepsTheBestFiveInTheStore()
	{
		Menu.showTable(1, "strMenu", null);
		int[] results = { 100, 500, 300, 700, 200, 50, 600 };
		for(int i = 0; i < results.length; i++)
		{
			Menu.setEntry("P" + i, results[i]);
		}
		// Clearing tablesLoaded and rows makes showTable load again, so the text checks what the
		// store kept. Of 700, 600, 500, 300, 200, 100 and 50, only the best five remain, best
		// first. Table 0 still holds Ann from test4.
		Menu.tablesLoaded = false;
		Menu.rows = new int[2];
		Menu.showTable(1, "strMenu", null);
		Assert.assertEquals("1. P3 700 2. P6 600 3. P1 500 4. P2 300 5. P4 200 ", dialogText());
		Assert.assertEquals("Ann", Menu.names[0][0]);
	}
}
