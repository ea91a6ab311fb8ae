/*
 * Plays the game by setting the chain, the aim and the ball colour directly and then firing. It
 * checks bursts, scoring, the level change, pause, continuing a saved game and the end of lives.
 * The tests run in name order and share one game: test2 starts it, test3 and test4 shoot into it,
 * and test6 reloads the score and level that test4 reached.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTest
{
	@BeforeClass
	public static void menu()
	{
		toMainMenu();
	}
	
	// lays the chain in the last row with ball aim at its middle, under the shooter, and fires
	static void shoot(int[] chain, int aim, int colour)
	{
		GameSettings.shotY = -1;
		System.arraycopy(chain, 0, GameSettings.balls, 0, chain.length);
		GameSettings.count = chain.length;
		// aim counts whole balls of size. The sum is shifted left four bits, the form in which pos
		// is kept.
		GameSettings.pos = (GameSettings.pathLength - GameSettings.rowLength / 2 + aim * GameSettings.size) << 4;
		GameSettings.shooterX = (GameSettings.size + GameSettings.rowLength) / 2;
		GameSettings.current = colour;
		press(Canvas.FIRE);
		// Waits at most 100 times 20 ms for the shot to finish, which leaves shotY negative.
		for(int i = 0; i < 100 && GameSettings.shotY >= 0; i++)
		{
			Platform.sleep(20);
		}
	}
	
	@Test
	public void test1NewGameStartsWithTheChosenModeAndDifficulty()
	{
		newGame(1, 2);
		Assert.assertTrue(GameSettings.survival);
		Assert.assertEquals(2, GameFlow.difficulty);
		Assert.assertEquals(5, GameSettings.colours);
		Assert.assertEquals(3, GameSettings.lifePlus);
		Assert.assertEquals(0, GameSettings.level);
		key(RIGHT_SOFT);
		waitState(4);
	}
	
	@Test
	public void test2ARunOfThreeBurstsAndTheGapBurstsWithCombo()
	{
		newGame(0, 0);
		// A colour 0 ball at index 2 makes 0,0,0, which bursts for 30. The 1 and the 1,1 then meet
		// and burst as a combo for 60, leaving only the 2.
		shoot(new int[] { 1, 0, 0, 1, 1, 2 }, 2, 0);
		Assert.assertEquals(1, GameSettings.count);
		Assert.assertEquals(30 + 60, GameSettings.score);
		Assert.assertEquals(6, GameSettings.kills);
		Assert.assertEquals(1, GameSettings.chain);
		Assert.assertEquals(100, GameSettings.accuracy);
	}
	
	@Test
	public void test3AShotThatMakesNoRunJoinsTheChain()
	{
		// A colour 2 ball between the 0s and the 1s makes no run of three, so it stays: count goes
		// from 4 to 5 and the score keeps its 90.
		shoot(new int[] { 0, 0, 1, 1 }, 2, 2);
		Assert.assertEquals(5, GameSettings.count);
		Assert.assertEquals(90, GameSettings.score);
		Assert.assertEquals(0, GameSettings.chain);
		Assert.assertEquals(2, GameSettings.hits);
	}
	
	@Test
	public void test4AnEmptiedChainWinsTheLevel()
	{
		// The third 0 empties the chain. That gives 30 for the run and 100 more for the level, and
		// the loop waits up to 2 s for the next level's chain of 22 balls.
		shoot(new int[] { 0, 0 }, 1, 0);
		for(int i = 0; i < 100 && GameSettings.count != 22; i++)
		{
			Platform.sleep(20);
		}
		Assert.assertEquals(1, GameSettings.level);
		Assert.assertEquals(90 + 30 + 100, GameSettings.score);
		Assert.assertEquals(22, GameSettings.count);
	}
	
	@Test
	public void test5PauseHoldsTheLoopAndResumeLeavesForTheMenu()
	{
		// hideNotify pauses the game: pos must not move over 300 ms. showNotify then leads to
		// state 4.
		Platform.canvas.hideNotify();
		Platform.sleep(100);
		int pos = GameSettings.pos;
		Platform.sleep(300);
		Assert.assertEquals(pos, GameSettings.pos);
		Platform.canvas.showNotify();
		waitState(4);
	}
	
	@Test
	public void test6ContinueBringsTheSavedGameBack()
	{
		stop();
		// The fields are zeroed across the restart, so the asserts pass only if Continue loads 220
		// (90 + 30 + 100), level 1 and 3 lives from the save.
		GameSettings.score = 0;
		GameSettings.level = 0;
		GameSettings.lifePlus = 0;
		start();
		waitState(17);
		key(LEFT_SOFT);
		waitState(4);
		choose(GameFlow.mainMenu, 1);
		waitState(6);
		Assert.assertEquals(220, GameSettings.score);
		Assert.assertEquals(1, GameSettings.level);
		Assert.assertEquals(3, GameSettings.lifePlus);
	}
	
	@Test
	public void test7LosingTheLastLifeOffersLivesThenEndsTheGame()
	{
		// With one spare life, losing it leads to state 28, the offer of lives. Declining with
		// right soft ends at name entry.
		GameSettings.lifePlus = 1;
		loseLife();
		waitState(28);
		Assert.assertEquals(0, GameSettings.lifePlus);
		key(RIGHT_SOFT);
		waitState(14);
		Assert.assertTrue(current() instanceof TextBox);
	}
}
