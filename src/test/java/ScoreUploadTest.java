/*
 * Checks the online score upload against HighScoreServer on localhost port 8765. Two uploads get
 * their place from the server; then, with the server stopped, the failure text shows and the local
 * table still gets the score.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreUploadTest extends GameTest
{
	static HttpServer server;
	
	@BeforeClass
	public static void serve() throws Exception
	{
		server = HighScoreServer.start(8765);
		toMainMenu();
	}
	
	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}
	
	// a game over, the name, then Yes to the upload
	static void upload(int score, String name) throws Exception
	{
		newGame(0, 0);
		GameSettings.score = score;
		GameSettings.lifePlus = 0;
		waitState(14);
		enterName(name);
		waitState(32);
		// In state 32, right soft answers Yes, and state 33 shows the server's reply.
		key(RIGHT_SOFT);
		waitState(33);
	}
	
	@Test
	public void test1UploadShowsThePlaceTheServerComputed() throws Exception
	{
		upload(500, "Ann");
		Assert.assertEquals("Best score: 500 Players: 1 Your place: 1 ", dialogText());
		press(Canvas.FIRE);
		waitState(13);
		key(LEFT_SOFT);
		waitState(4);
		upload(300, "Bob Lee");
		Assert.assertEquals("Best score: 500 Players: 2 Your place: 2 ", dialogText());
		// The server numbers submissions from 1, so the second one's id, 2, is stored as
		// hs.playerID.
		Assert.assertEquals("2", AppConfig.getString("hs.playerID"));
		press(Canvas.FIRE);
		waitState(13);
		key(LEFT_SOFT);
		waitState(4);
	}
	
	@Test
	public void test2WithoutTheServerTheFailureShowsAndTheTableFollows() throws Exception
	{
		server.stop(0);
		upload(200, "Cy");
		Assert.assertEquals(AppConfig.getText("hs.fail") + " ", dialogText());
		press(Canvas.FIRE);
		waitState(13);
		// Cy lands third, below the 500 and 300 from test1, which are kept locally even though
		// this upload failed.
		Assert.assertEquals("3. Cy 200", Menu.lines[2]);
	}
}
