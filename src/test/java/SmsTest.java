/*
 * Checks the paid SMS offers: extra lives when the last life is lost, and sending the score at the
 * end. The connection class prints every SMS, and System.out goes into printed, so each test reads
 * the last printed line to see what was sent. Connection.paid is false except inside test2, so
 * sending throws and the game takes its unpaid path. The tests run in name order and share the
 * started game.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.zip.CRC32;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The score-SMS build (isScoringMode on) with the SMS stand-in, whose lines are caught here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest extends GameTest
{
	static ByteArrayOutputStream printed = new ByteArrayOutputStream();
	
	// the game starts again with the property set, as a JAD would set it
	@BeforeClass
	public static void scoringBuild()
	{
		toMainMenu();
		stop();
		AppConfig.props.put("isScoringMode", "true");
		// Output is redirected before start, so every line printed from then on lands in printed.
		System.setOut(new PrintStream(printed, true));
		start();
		waitState(17);
		key(LEFT_SOFT);
		waitState(4);
	}
	
	// loses the last life and waits for the offer
	static void offer()
	{
		newGame(1, 1);
		GameSettings.lifePlus = 1;
		loseLife();
		waitState(28);
	}
	
	@Test
	public void test1UnpaidExtraLivesEndTheGame()
	{
		offer();
		Assert.assertEquals("Get 3 more lives by SMS for 1 USD? ", dialogText());
		// Left soft accepts. The ZZLIFE message goes to 4446 and fails unpaid, and the game ends
		// at state 22, the score SMS question, with no lives added.
		key(LEFT_SOFT);
		waitState(29);
		Assert.assertTrue(printed.toString().endsWith("SMS to 4446: ZZLIFE\n"));
		key(LEFT_SOFT);
		waitState(22);
		Assert.assertEquals(0, GameSettings.lifePlus);
		key(RIGHT_SOFT);
		waitState(4);
	}
	
	@Test
	public void test2PaidExtraLivesAfterTheSecondQuestionGoOnPlaying()
	{
		// With payment and BLSAddQuery set, accepting leads to a second question, state 35. Right
		// soft there gives 3 lives and play resumes. Both settings are undone afterwards.
		org.microemu.cldc.sms.Connection.paid = true;
		AppConfig.props.put("BLSAddQuery", "1");
		offer();
		key(LEFT_SOFT);
		waitState(35);
		key(RIGHT_SOFT);
		waitState(6);
		Assert.assertEquals(3, GameSettings.lifePlus);
		org.microemu.cldc.sms.Connection.paid = false;
		AppConfig.props.remove("BLSAddQuery");
		key(RIGHT_SOFT);
		waitState(4);
	}
	
	@Test
	public void test3ScoreSmsCarriesItsCrc()
	{
		newGame(1, 1);
		GameSettings.score = 1500;
		GameSettings.lifePlus = 0;
		waitState(22);
		Assert.assertEquals("Send your score by SMS? It costs 1 USD. ", dialogText());
		key(LEFT_SOFT);
		waitState(24);
		CRC32 crc = new CRC32();
		crc.update("ZZ1500++".getBytes());
		// ORing with 2^32 makes the hex nine digits long, and dropping the first digit keeps eight
		// with their leading zeros: a CRC of 0xABC gives 00000ABC.
		String hex = Long.toHexString(0x100000000L | crc.getValue()).substring(1).toUpperCase();
		Assert.assertTrue(printed.toString().endsWith("SMS to 4446: ZZ1500++" + hex + "\n"));
		Assert.assertTrue(dialogText().startsWith("The SMS could not be sent."));
		key(LEFT_SOFT);
		waitState(4);
	}
	
	@Test
	public void test4ThePhonePrefixPicksTheOfferVariant()
	{
		// Each property holds variants split by '|'. The SMSC +380501234567 starts with the second
		// prefix, 380, so the offer uses 5 UAH, the number 2222 and the text B.
		AppConfig.props.put("sbl_smsc", "7|380");
		AppConfig.props.put("sbln", "1111|2222");
		AppConfig.props.put("sblt", "A|B");
		AppConfig.props.put("lifePlusCost", "10 RUB|5 UAH");
		System.setProperty("wireless.messaging.sms.smsc", "+380501234567");
		offer();
		Assert.assertTrue(dialogText().indexOf("5 UAH") > 0);
		key(LEFT_SOFT);
		waitState(29);
		Assert.assertTrue(printed.toString().endsWith("SMS to 2222: B\n"));
		key(LEFT_SOFT);
		waitState(22);
		key(RIGHT_SOFT);
		waitState(4);
		// no variant for this phone: no offer, the game ends
		System.setProperty("wireless.messaging.sms.smsc", "+4930123");
		newGame(1, 1);
		GameSettings.lifePlus = 1;
		loseLife();
		// The game goes straight to state 22, and the last printed line is still the earlier one,
		// so no SMS was sent.
		waitState(22);
		Assert.assertTrue(printed.toString().endsWith("SMS to 2222: B\n"));
	}
}
