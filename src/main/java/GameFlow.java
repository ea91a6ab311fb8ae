/*
 * Runs a Java ME game's screen and menu flow as a state machine held in static fields. startGame
 * shows the logo and splash screens, loads fonts, configuration, saved settings and sounds, builds
 * every menu, and sets initialized when it finishes. After that, update advances the current state
 * once per call and render draws whichever menu, dialog, game screen or loading bar that state
 * selects. Settings and a resumable game are kept in one RecordStore record. The same state
 * machine drives optional score and extra-life SMS messages and HTTP high-score uploads through
 * shared state, return-state and SMS fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameFlow
{
	/**
	 * Until this is true, render draws only the splash states 1 to 3 and update does nothing.
	 * startGame sets it as its last step and shutdown clears it.
	 */
	static boolean initialized = false;
	static int savedState = -1;
	static int frameDelay = -1;
	static Image cachedImage = null;
	
	// текущее состояние: 1 и 2 - логотипы, 3 - заставка, 4 - главное меню,
	// 5 - выбор сложности, 6 - игра, 15 - настройки, 16 - выбор режима,
	// 26 и 27 - выбор языка, остальные - диалоги Menu
	
	static int state = 0;
	
		/**
		 * State that a dialog flow jumps to when it ends. The value 5 sends the mode menu on to
		 * difficulty, 13 sends it back to the high-score table, and sendScoreSms sets 4.
		 */
		private static int returnState = 0;
		/**
		 * State entered when startGame finishes. loadSettings sets it to 17, the sound question,
		 * and a language list overrides it with 26.
		 */
		private static int nextState = 4;
		/**
		 * When true (isScoringMode), Play skips the mode menu with mode and difficulty fixed at 1,
		 * and scores go out by SMS instead of the name table.
		 */
		private static boolean scoringMode = false;
		/**
		 * When false, high-score tables show no Upload key and entered scores skip the HTTP upload
		 * question.
		 */
		private static boolean httpConnect = true;
	
		/**
		 * Number, text and cost of the extra-life SMS, filled in state 30 from the parsed
		 * configuration and used by the state 28 and 35 dialogs and by submitLifePlus.
		 */
		private static String lifePlusNumber = "";
		private static String lifePlusText = "";
		private static String lifePlusCost = "";
	
	/**
	 * Image that render centres on a filled background in states 1 to 3 before initialized is set.
	 * It is cleared once the splash has been shown.
	 */
	private static Image loadingImage = null;
	
	// меню-списки
	
	static Menu
		mainMenu,
		difficultyMenu,
		optionsMenu,
		modeMenu;
	
	/**
	 * Built only when AppConfig.languages is set, since states 26 and 27 are reached only then.
	 */
	private static Menu languageMenu;
	
	// шрифты
	
	static BitmapFont
		defaultFont,
		largeFont,
		smallFont;
	
	// выбранная сложность и возможность продолжить сохранённую игру
	
	static int difficulty = 1;
	/**
	 * Controls whether the main menu offers Continue. It is saved with the settings, and when true
	 * the record also carries the game fields.
	 */
	private static boolean canContinue = false;
	
	/**
	 * Index into AppConfig.languages, or -1 when none has been chosen. It is written as the last
	 * int of the saved record, and a value above -1 lets state 26 skip the language menu.
	 */
	private static int selectedLanguage = -1; // выбранный язык
	
	// проигрыватель звуков
	
	private static SoundPlayer soundPlayer;
	
	private static int soundSet = 0;
	
	// ссылки на ячейки в массиве звуков, имеют значения по умолчанию,
	// но в альтернативном наборе некоторые звуки повторяются.
	
	static int sndWinGame = 1;
	static int sndGameOver = 2;
	static int sndWinLevel = 3;
	static int sndShot = 4;
	static int sndDisappear = 5;
	static int sndFault = 6;
	static int sndBonus = 7;
	static int sndTrack = 8;
	
	// переменные для отправки СМС
	
	private static boolean soundsLoaded = false;
	
	/**
	 * Holds number, text and prompt from BG_SMSN, BG_SMSP and BG_SMSQ, set only in scoring mode.
	 * Whether it is null also decides whether the saved record contains the smsDone flag, so load
	 * and save must run with the same configuration.
	 */
	private static String[] smsParams = null;
	private static boolean smsDone = false; // СМС уже отправлена
	private static boolean smsAuto = true; // СМС с очками или по параметрам BG_SMS*
	
	private static boolean loading = false;
	private static String lastStatus = null;
	private static String[] trackNames = null;
	
	private static int lastRepeats = -1;
	
	/**
	 * Target and body of the pending SMS. sendScoreSms overwrites them before state 22 sends them.
	 */
	private static String smsNumber = "4446", smsText = "Zum-Zum";
	/**
	 * Result of the last SmsSender.send, read by state 23 to pick the OK or fault text and by
	 * state 31 to grant extra lives.
	 */
	private static boolean smsOk = false;
	
	/**
	 * Starts as a random value and is replaced by checkLicense each time buildOptionsMenu runs.
	 */
	static int platformKeyA = AppConfig.randomInt(); // результат проверки лицензии
	/**
	 * optionsCursor takes Menu.lastIndex() after the options menu is built. The two below take
	 * return values of GameSettings.loadDifficulty and ArtefactOptions.pickIndex.
	 */
	static int optionsCursor = AppConfig.randomInt();
	static int difficultyCursor = AppConfig.randomInt();
	static int modeCursor = AppConfig.randomInt();
	/**
	 * A value of -1 hides the loading bar. A value from 0 to 100 makes render draw the bar instead
	 * of the current state.
	 */
	private static int progress = -1;
	/**
	 * Time of the last repaint of the loading bar, compared in 512 ms buckets by updateProgress.
	 */
	private static long lastProgressTick = -1;
	
	/**
	 * Cleared at the end of every update call.
	 */
	private static boolean inTick = false;
	
	private static Image
		barImage,
		lineImage;
	
	/**
	 * Background tile, drawn repeatedly across the whole screen for the splash and the loading
	 * bar.
	 */
	static Image backImage;
	
	// выбор, сделанный в меню сложности и режима
	
	private static int chosenDifficulty = 0;
	private static int chosenMode = 0;
	private static boolean reserved = false;
	/**
	 * pauseGame sets both flags. The next update call then waits while paused stays true, and
	 * resumeGame clears it.
	 */
	private static boolean pauseHandled = false;
	private static boolean paused = false;
	
	/**
	 * startGame puts Menu.emptyMarker in slot 0.
	 */
	public static final Object args[] = new Object[3];
	
	/**
	 * Both counters start equal to the same random seed. nextCounter advances only the second one
	 * and getSeparator compares the two.
	 */
	private final static int randomSeed = AppConfig.randomInt();
	private final static int counterPair[] = new int[]{randomSeed, randomSeed};
	
	static void startGame()
	{
		// Provider logo state. render draws nothing here until loadingImage holds an image.
		state = 2;
		Platform.canvas.refresh();
		args[0] = Menu.emptyMarker;
		loading = false;
		long time = System.currentTimeMillis();
		// A "prov" image is shown as state 2 on the ProvColor background. Otherwise the fallback
		// logo is shown as state 1 on white.
		if((loadingImage = ResourcePack.findImage("prov")) != null)
		{
			state = 2;
		}
		else
		{
			loadingImage = ResourcePack.findImage("herocraft");
			state = 1;
			if(loadingImage == null)
			{
				// With no logo, time = 0 makes the elapsed value later computed from it equal to
				// the current clock, which is far above minSplashTime, so no wait is added for a
				// logo that was never shown.
				time = 0;
			}
			// Width for thirdWidth comes from the WWW property, or from the canvas when WWW is 0
			// or missing. For example, a 240-pixel canvas gives 80. checkLicense later uses this
			// value as its decode index.
			if(AppConfig.getInt("WWW", 0) == 0)
			{
				AppConfig.thirdWidth = Platform.canvas.getWidth() / 3;
			}
			else
			{
				AppConfig.thirdWidth = AppConfig.getInt("WWW", 0) / 3;
			}
		}
		Platform.canvas.refresh();
		// With minusFont set, defaultFont is the same object as largeFont, so both draw in 0xFF55.
		BitmapFont.useDefault = AppConfig.getBool("defaultFont", false);
		(largeFont = BitmapFont.load("fnta_", 0, 3)).color = 0xFF55;
		if(AppConfig.getBool("minusFont", false))
		{
			defaultFont = largeFont;
		}
		else
		{
			(defaultFont = BitmapFont.load("font_", 0, 3)).color = 0xFFFFAA;
		}
		(smallFont = BitmapFont.load("fntb_", 0, 1)).color = 0x88FF33;
		ArtefactOptions.enabled = !AppConfig.getBool("noArtefact", false);
		GameSettings.altCtrl = AppConfig.getBool("defAltCtrl", false);
		scoringMode = AppConfig.getBool("isScoringMode", false);
		httpConnect = AppConfig.getBool("isHttpConnect", true);
		// The BG SMS offer exists only in scoring mode with both number and text set. BG_SMSQ may
		// be null.
		if(scoringMode && AppConfig.getString("BG_SMSN") != null && AppConfig.getString("BG_SMSP") != null)
		{
			smsParams = new String[] { AppConfig.getString("BG_SMSN"), AppConfig.getString("BG_SMSP"), AppConfig.getString("BG_SMSQ") };
		}
		
		// Has to run before the menus are built: it sets canContinue, the option flags and
		// selectedLanguage, and buildMainMenu and buildOptionsMenu read them.
		loadSettings();
		buildMainMenu(canContinue);
		buildMenus();
		buildOptionsMenu();
		
		// логотип провайдера держится не меньше заданного времени
		
		if(state == 2)
		{
			// Elapsed time is counted from the moment the provider logo lookup started.
			if((time = System.currentTimeMillis() - time) < Platform.minSplashTime)
			{
				Platform.sleep(Platform.minSplashTime - time);
			}
			// State 0 draws nothing while the next image is looked up.
			state = 0;
		
			// попытка вывести вторую заставку
			
			if((loadingImage = ResourcePack.findImage("prov2")) == null)
			{
				loadingImage = ResourcePack.findImage("herocraft");
			}
		
			// отобразить её, если таковая имеется
			
			if(loadingImage != null)
			{
				state = 1;
				Platform.canvas.refresh();
				time = System.currentTimeMillis();
			}
		}
		
		Toggles.load();
		
		ResourcePack pack = new ResourcePack("gameBack.pack");
		
		// barHeight is the pixel height of the pack's gBarLU image.
		GameSettings.barHeight = pack.getImage("gBarLU").getHeight();
		
		barImage = pack.getImage("bar");
		lineImage = pack.getImage("line");
		
		// The tint call sits between the bar and line loads and the back2 load. Moving it changes
		// which images are fetched after it.
		ResourcePack.setTint(-158, -39, -42, false);
		
		backImage = pack.getImage("back2");
		// When no second logo was shown, time still holds the value from the provider logo or 0,
		// so this wait applies only to a logo that is on screen.
		time = System.currentTimeMillis() - time;
		if(time < Platform.minSplashTime)
		{
			Platform.sleep(Platform.minSplashTime - time);
		}
		state = 0;
		
		// попытка переопределения игровой заставки
		
		if((loadingImage = ResourcePack.findImage("spl")) == null)
		{
			// заставка из плиток фона
			
			loadingImage = Image.createImage(Screen.width, Screen.height);
			Graphics g = loadingImage.getGraphics();
			// Tiles start at 0 and step by the tile size, and the last tile may overhang the edge.
			// For example, a 240-pixel width with 64-pixel tiles draws at x = 0, 64, 128 and 192.
			for(int y = 0; y < Screen.height; y += backImage.getHeight())
			{
				for(int x = 0; x < Screen.width; x += backImage.getWidth())
				{
					g.drawImage(backImage, x, y, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		
		// State 3 makes render show the splash, or the tiled background when no spl image exists.
		state = 3;
		Platform.canvas.refresh();
		
		// освобождение заставки
		
		loadingImage = null;
		
		// A short pause after the repaint request before the splash image reference is released.
		Platform.sleep(100);
		
		time = System.currentTimeMillis();
		
		// выбор звукового оформления
		
		if(!AppConfig.getBool("snd_alt", false))
		{
			// Entry 0 is the main theme. Entries 1 to 8 match the default values of sndWinGame
			// through sndTrack.
			trackNames = new String[] { "/maintheme", "/wingame", "/gameover", "/winlevel", "/shot", "/disapear", "/fault", "/bonus", "/track" };
		}
		else
		{
			// The alternate set has four tracks, so the event constants are folded onto slots 1 to
			// 3 and several events share a sound.
			trackNames = new String[] { "/maintheme", "/fault", "/shot", "/disapear" };
			soundSet = 0;
			sndWinGame = sndFault = sndWinLevel = sndGameOver = 1;
			sndShot = 2;
			sndBonus = sndDisappear = sndTrack = 3;
		}
		
		// Needs trackNames, so it must follow the sound set choice.
		createSoundPlayer();
		
		// при наличии списка языков сначала показывается экран
		// выбора языка
		
		if(AppConfig.languages != null)
		{
			// Overrides the 17 set by loadSettings. The sound question is asked after the language
			// is applied (26 leads to 17).
			nextState = 26;
		}
		// The dialog is shown here so that state 17 finds it already open when update first reads
		// its result.
		if(nextState == 17)
		{
			Menu.show("strSndTitle", BitmapFont.format(AppConfig.getText("strSndQuest"), new Object[] { Platform.phoneNumber }), "strNo", "strYes");
		}
		
		// переход к следующему состоянию, которое содержится в основном
		// игровом цикле
		
		state = nextState;
		// Time spent loading sounds counts toward keeping the splash up.
		time = System.currentTimeMillis() - time;
		if(time < Platform.minSplashTime)
		{
			Platform.sleep(Platform.minSplashTime - time);
		}
		// Set last, so update and render switch to the menus only after every resource above
		// exists.
		initialized = true;
	}
	
	// обработчик для воспроизведения трека
	
	static void playSound(int soundIndex, int repeats)
	{
		try
		{
			// -1 stops playback. lastRepeats becomes 1, so later calls start a sound only when the
			// player is idle.
			if(soundIndex == -1) // остановить воспроизведение
			{
				soundPlayer.stop();
				lastRepeats = 1;
				return;
			}
			// lastRepeats holds the repeat count of the last started sound. While it is -1
			// (initially, or after a looping track), the next call replaces whatever is playing.
			// Otherwise a new sound is dropped while another is still playing.
			if(lastRepeats == -1)
			{
				if(soundPlayer.isPlaying())
				{
					soundPlayer.stop();
				}
				soundPlayer.play(soundIndex, repeats);
				lastRepeats = repeats;
				return;
			}
			if(!soundPlayer.isPlaying())
			{
				soundPlayer.play(soundIndex, repeats);
				lastRepeats = repeats;
			}
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}
	
	/**
	 * Exceptions are swallowed, including the NullPointerException raised when soundPlayer is null
	 * after shutdown or after a failed createSoundPlayer.
	 */
	private static void stopSound()
	{
		try
		{
			soundPlayer.stop();
		}
		catch (Exception _ex) { }
	}
	
	/**
	 * A failure in the constructor leaves the old soundPlayer value. A failure in setVolume leaves
	 * the new player assigned without a volume set.
	 */
	private static void createSoundPlayer()
	{
		try
		{
			soundPlayer = new SoundPlayer(trackNames, AppConfig.getInt("SMTYPE", 0));
			soundPlayer.setVolume(AppConfig.getText("SP"));
		}
		catch (Exception _ex) { }
	}
	
	// подготовка СМС с очками (или СМС из параметров BG_SMS*) и показ запроса на отправку
	
	private static boolean sendScoreSms(int score, String name, boolean scoreSms)
	{
		// smsAuto records that this prompt is for a score SMS. States 22 and 24 use it to offer
		// the BG message afterwards if that has not been sent.
		smsAuto = scoreSms;
		if(scoreSms)
		{
			// Builds "SMSC%NUM%PREFIX%COST" for parseSmsConfig, which picks the variant matching
			// the phone's SMS centre. Part 1 is the number, part 2 the text prefix and part 3 the
			// cost.
			String[] smsParts = parseSmsConfig(AppConfig.getString("SMS_SCORE_SMSC", "") + "%" + AppConfig.getString("SMS_NUM", "") + "%" + AppConfig.getString("SMS_PREFIX", "") + "%" + AppConfig.getString("SMS_COST", ""), Platform.getSmsCentre());
			if(smsParts == null)
			{
				return false;
			}
			// For prefix "ZZ" and score 1200, mode 0 sends "ZZ1200++" plus the checksum of that,
			// mode 1 sends "ZZ zoom 1200 " plus its checksum, mode 2 fills the template, and any
			// other mode sends "ZZ1200++" with no checksum.
			String formatted = smsParts[2] + score + "++";
			switch(AppConfig.getInt("SMS_ALT_PREFIX", 0))
			{
				case 0:
					formatted += Checksum.crc(formatted);
					break;
				case 1:
					formatted = smsParts[2] + " zoom " + score + " ";
					formatted += Checksum.crc(formatted);
					break;
				case 2:
					formatted = buildSmsText(smsParts[2], score, name);
					break;
				default:
					break;
			}
			smsText = formatted;
			smsNumber = smsParts[1];
			// The cost is shown in the prompt. In state 22, result 2 (the left key, Yes here)
			// sends the message.
			Menu.show("mnuScore", BitmapFont.format(AppConfig.getText("SMS_STR"), new Object[] { smsParts[3] }), "strYes", "strNo");
		}
		else if(smsParams != null)
		{
			// The BG message is sent as configured, and its prompt text is the third parameter.
			smsNumber = smsParams[0];
			smsText = smsParams[1];
			Menu.show("_", smsParams[2], "strYes", "strNo");
		}
		// Both branches wait for the reply in state 22, with returnState 4.
		state = 22;
		returnState = 4;
		return true;
	}
	
	private static void buildMainMenu(boolean resumable)
	{
		// capacity starts at the eight possible items (Continue, Play, Options, Score, Help,
		// About, WAP, Exit) and loses one for each absent item. For example, not resumable, no WAP
		// and the table present gives 6. The ids are the values that update's state 4 switches on.
		canContinue = resumable;
		int capacity = 8;
		int written = 0;
		
		if(!resumable)
		{
			capacity -= 1;
		}
		if(!AppConfig.getBool("WAP", false) || AppConfig.getBool("DIMG", false))
		{
			capacity -= 1;
		}
		if(!AppConfig.getBool("hsTabPresent", true))
		{
			capacity -= 1;
		}
		
		int[] ids = new int[capacity];
		String texts[][] = new String[capacity][];
		
		if(resumable)
		{
			texts[0] =  new String[] { AppConfig.getText("mnuCont") };
			ids[0] = 1;
			written++;
		}
		
		texts[written] = new String[] { AppConfig.getText("mnuPlay") };
		ids[written++] = 0;
		texts[written] = new String[] { AppConfig.getText("mnuOptions") };
		ids[written++] = 7;
		if(AppConfig.getBool("hsTabPresent", true))
		{
			texts[written] = new String[] { AppConfig.getText("mnuScore") };
			ids[written++] = 6;
		}
		texts[written] = new String[] { AppConfig.getText("mnuHelp") };
		ids[written++] = 2;
		texts[written] = new String[] { AppConfig.getText("mnuAbout") };
		ids[written++] = 3;
		
		if(AppConfig.getBool("WAP", false) && !AppConfig.getBool("DIMG", false))
		{
			texts[written] = new String[] { AppConfig.getText("mnuWap") };
			ids[written++] = 4;
		}
		
		// written now points at the last slot, because every optional item was counted in
		// capacity.
		texts[written] = new String[] { AppConfig.getText("mnuExit") };
		ids[written] = 15;
		
		mainMenu = new Menu(texts, ids);
	}
	
	private static void buildOptionsMenu()
	{
		int len = (AppConfig.languages == null) ? 0 : 1;
		AppConfig.getBool("isAccel", false);
		// Holds three toggles, an optional language item and Back, so 4 + len slots. written ends
		// on Back's index.
		int[] ids = new int[4 + len];
		String texts[][] = new String[ids.length][];
		int written = 0;
		
		texts[0] = new String[] { AppConfig.getText("mnuSndOff"), AppConfig.getText("mnuSndOn") }; 
		ids[0] = 0;
		written++;
		
		if(!AppConfig.getBool("defTouchCtrl", false))
		{
			texts[1] = new String[] { AppConfig.getText("mnuCtrl1"), AppConfig.getText("mnuCtrl2") };
		}
		else
		{
			texts[1] = new String[] { AppConfig.getText("touchCtrl1"), AppConfig.getText("touchCtrl2") };
		}
		ids[1] = 1;
		written++;
		
		texts[2] = new String[] { AppConfig.getText("mnuEffOFF"), AppConfig.getText("mnuEffON") };
		ids[2] = 2;
		written++;
		
		if(AppConfig.languages != null)
		{
			texts[3] = new String[] { AppConfig.getText("LNG") };
			ids[3] = 3;
			written++;
		}
		AppConfig.getBool("isAccel", false);
		
		texts[written] = new String[] { AppConfig.getText("strBack") };
		ids[written] = 0x0F;
		
		// The license result is refreshed each time this menu is rebuilt, including after a
		// language change.
		platformKeyA = checkLicense();
		
		optionsMenu = new Menu(texts, ids);
		// Toggle items start from the values loadSettings restored, so the menu matches the saved
		// settings.
		optionsMenu.setOption(0, SoundPlayer.soundOn ? 1 : 0);
		optionsMenu.setOption(1, GameSettings.altCtrl ? 1 : 0);
		optionsMenu.setOption(2, Toggles.effects ? 1 : 0);
		optionsMenu.setOption(4, Screen.wideMode ? 1 : 0);
		// optionsCursor is taken from Menu.lastIndex() right after the options menu is created.
		optionsCursor = Menu.lastIndex();
	}
	
	private static void buildMenus()
	{
		// The ids 0 to 2 become chosenDifficulty in update's state 5.
		int ids[] = new int[] {0, 1, 2};
		String texts[][] = new String[][] { { AppConfig.getText("mnuEasy") }, { AppConfig.getText("mnuNorm") }, { AppConfig.getText("mnuHard") } };
		difficultyMenu = new Menu(texts, ids);
		
		difficultyCursor = GameSettings.loadDifficulty();
		
		ids = new int[] { 0, 1 };
		texts = new String[][] { { AppConfig.getText("mnuQuest") }, { AppConfig.getText("mnuSurvival") } };
		// Mode id 0 is quest and 1 is survival. The same value picks the high-score table in
		// Menu.showTable.
		modeMenu = new Menu(texts, ids);
		
		modeCursor = ArtefactOptions.pickIndex();
		
		// languageMenu exists only with a language list. States 26 and 27, which draw it, are reached
		// only in that case.
		if(AppConfig.languages != null)
		{
			ids = new int[AppConfig.languages.length];
			texts = new String[AppConfig.languages.length][1];
			for(int i = 0; i < AppConfig.languages.length; i++)
			{
				// Item i shows text LNG_NAME<i>, and its id i is stored as selectedLanguage and
				// passed to AppConfig.loadLanguage.
				texts[i][0] = AppConfig.getText("LNG_NAME" + i);
				ids[i] = i;
			}
			languageMenu = new Menu(texts, ids);
		}
	}
	
	// сверяет свойства JAD с ключом из свойства "JSM" (или из ресурса)
	// и записывает результат проверки в таблицу свойств
	
	private static int checkLicense()
	{
		// Reads the app property named by keyName1 and a JSM value taken from the app property, a
		// system property, or a "JSM: value" line in a resource. The JSM value is decoded with
		// thirdWidth as the index. When the first four decoded bytes, read as a big-endian int,
		// are within the tolerance of the numeric property, key becomes a negative random value
		// stored under keyName1. Any exception stops the checks and returns key as it stands.
		MIDlet midlet = Platform.midlet;
		Hashtable props = AppConfig.props;
		String defVal = "JSM";
		int index = AppConfig.thirdWidth;
		int key = AppConfig.randomInt();
		String s;
		try
		{
			s = new String(AppConfig.keyName1);
			String keyName = s;
			s = midlet.getAppProperty(s);
			String param = s;
			if((s = midlet.getAppProperty(defVal)) == null)
			{
				s = System.getProperty(defVal);
			}
			if(s == null)
			{
				DataInputStream in = AppConfig.openResource(new String(AppConfig.resourceName));
				DataInputStream dis = new DataInputStream(in);
				try
				{
					String line;
					while((line = AppConfig.readLine(dis, false)) != null)
					{
						int i;
						if((i = line.indexOf(':')) > -1 && line.substring(0, i).equals(defVal))
						{
							// i + 2 skips the colon and the single space after it.
							s = line.substring(i + 2, line.length());
							break;
						}
					}
				}
				catch(EOFException _ex)
				{
					
				}
				dis.close();
			}
			byte bytes[] = AppConfig.decode(s, index, false);
			int keyVal = param == null?-1:Integer.parseInt(param);
			int newVal = (((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff));
			String emptyVal = new String();
			// Both tests must pass: the values differ by less than 3, and after a shift right by 2
			// they differ by less than 2.
			if(Math.abs(keyVal - newVal) < 3 && Math.abs((keyVal >> 2) - (newVal >> 2)) < 2)
			{
				key = -AppConfig.randomInt();
				props.put(keyName, "" + key);
			}
			String keyName2 = new String(AppConfig.keyName2);
			// A missing keyName2 property makes equals throw, and the catch then returns key
			// unchanged.
			if((s = midlet.getAppProperty(keyName2)).equals(emptyVal))
			{
				props.put(keyName2, emptyVal);
			}
			else
			{
				String reversed = "";
				for(int i = s.length() - 1; i >= 0; i--)
				{
					reversed = reversed + s.charAt(i);
				}
				if(s.equals(reversed))
				{
					// Simplifies to key = costOffset + (value >> 8). For example, "12321" reads
					// the same reversed and gives costOffset + 48.
					key -= key - AppConfig.costOffset - (Integer.parseInt(s) >> 8);
					props.put(reversed, "" + key);
				}
			}
		}
		catch (Exception _ex) { }
		return key;
	}
	
	static void shutdown()
	{
		// State 0 with initialized false makes render draw nothing and update do nothing. A
		// failure in release leaves soundPlayer set.
		initialized = false;
		loadingImage = null;
		state = 0;
		try
		{
			soundPlayer.release();
			soundPlayer = null;
		}
		catch(Exception _ex) { }
	}
	
	// индикатор загрузки перерисовывается не чаще раза в ~0.5 с
	
	static void updateProgress(int percent)
	{
		long stamp;
		// lastTouch is refreshed on every call, including calls that do not repaint.
		Platform.lastTouch = stamp = System.currentTimeMillis();
		// -1 hides the bar at once without a repaint.
		if(percent == -1)
		{
			progress = percent;
			return;
		}
		// stamp >> 9 groups time into 512 ms buckets, and only the first call in a new bucket
		// repaints. For example, after a repaint at 1100 ms, a call at 1500 is skipped (both in
		// bucket 2), one at 1600 repaints (bucket 3), and 101 always repaints.
		if((stamp >> 9) <= (lastProgressTick >> 9) && percent != 101)
		{
			return;
		}
		lastProgressTick = stamp;
		progress = percent > 100?100:percent;
		if(percent != -1)
		{
			Platform.canvas.refresh();
		}
		// Any value over 100 draws a full bar, waits 50 ms so it stays visible, then hides the
		// bar.
		if(percent > 100)
		{
			progress = -1;
			Platform.sleep(50);
		}
	}
	
	static void render(Graphics g)
	{
		// Before startup ends, only the logo and splash states draw. Provider logos use the
		// ProvColor background and the rest use white.
		if(!initialized)
		{
			switch(state)
			{
				case 1: // логотип
				case 2: // логотип провайдера
				case 3: // заставка
					if(loadingImage != null)
					{
						int color = 0xFFFFFF;
						if(state == 2)
						{
							color = AppConfig.getInt("ProvColor", color);
						}
						g.setColor(color);
						g.fillRect(0, 0, Screen.width, Screen.height);
						g.drawImage(loadingImage, Screen.width >> 1, Screen.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
					}
					break;
				default:
					break;
			}
			return;
		}
		// A visible loading bar takes the whole screen in place of whatever the current state
		// would draw.
		if(progress >= 0)
		{
			// фон из плиток
			
			for(int y = 0; y < Screen.height; y += backImage.getHeight())
			{
				for(int x = 0; x < Screen.width; x += backImage.getWidth())
				{
					g.drawImage(backImage, x, y, Graphics.LEFT | Graphics.TOP);
				}
			}
			
			// вычисление точки для рисования индикатора
			
			int anchor = Graphics.VCENTER | Graphics.HCENTER;
			// Centres the bar horizontally and half its height below the vertical middle. For
			// example, a 320-pixel screen with a 20-pixel bar gives y = 170.
			int
				x = Screen.width >> 1,
				y = (Screen.height + barImage.getHeight()) >> 1;
			
			// однотипное рисование элементов индикатора
			
			g.drawImage(barImage, x, y, anchor);
			// Shows only the left progress/100 share of the line. For example, a 200-pixel line at
			// 45% clips to 90 pixels, starting at the line's left edge.
			g.setClip((Screen.width - lineImage.getWidth()) >> 1, 0, (lineImage.getWidth() * progress / 100), Screen.height);
			g.drawImage(lineImage, x, y, anchor);
			g.setClip(0, 0, Screen.width, Screen.height);
			
			// и подпись прогресса
			
			largeFont.draw(g, progress + "%", x, y, Graphics.BASELINE | Graphics.HCENTER);
			return;
		}
		// Dialog states share Menu.render. States 11, 23, 30 and 31 are not listed, and update
		// always leaves them in the tick that enters them, so they draw nothing.
		switch(state)
		{
			case 4:
				mainMenu.draw(g);
				return;
			case 5:
				difficultyMenu.draw(g);
				return;
			case 6:
				GameSettings.render(g);
				return;
			case 8:
			case 9:
			case 10:
			case 12:
			case 13:
			case 14:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 24:
			case 25:
			case 28:
			case 29:
			case 32:
			case 33:
			case 34:
			case 35:
				Menu.render(g);
				return;
			case 15:
				optionsMenu.draw(g);
				return;
			case 16:
				modeMenu.draw(g);
				return;
			case 26:
			case 27:
				languageMenu.draw(g);
				return;
			default:
				return;
		}
	}
	
	static void update()
	{
		if(initialized)
		{
			// The wait loop runs on the thread that calls update until resumeGame clears paused.
			if(pauseHandled)
			{
				pauseHandled = false;
				while(paused)
				{
					Platform.pause(70);
				}
				// After a restart request the player is rebuilt, since pauseGame may have released
				// it.
				if(AppConfig.restartRequested)
				{
					Platform.pause(400);
					createSoundPlayer();
					Platform.pause(10);
				}
				else
				{
					Platform.pause(100);
				}
				// A paused game returns to the main menu rather than resuming play.
				if(state == 6)
				{
					state = 4;
				}
				// Only these states restart the looping theme after a pause.
				if(state == 4 || state == 8 || state == 9 || state == 15 || state == 27)
				{
					playSound(0, -1);
				}
				AppConfig.flush();
				Platform.lastTouch = System.currentTimeMillis();
			}
			int prevChoice;
			switch(state)
			{
				case 4:
					if(mainMenu.hasSelection())
					{
						// Switches on the ids assigned in buildMainMenu.
						switch(mainMenu.ids[mainMenu.cursor])
						{
							case 0:
								// With a saved game, starting a new one first asks for
								// confirmation in state 12.
								if(canContinue)
								{
									Menu.show("strAlert", BitmapFont.format(AppConfig.getText("abortText"), new Object[] { Platform.phoneNumber }), "strNo", "strYes");
									state = 12;
									break;
								}
								// Rebuilding with true adds Continue, so the new game can be
								// resumed.
								buildMainMenu(true);
								if(scoringMode)
								{
									chosenMode = 1;
									difficulty = 1;
									state = 5;
								}
								else
								{
									// The mode menu comes first. returnState 5 tells state 16 to
									// continue to the difficulty menu instead of a score table.
									state = 16;
									returnState = 5;
								}
								stopSound();
								GameSettings.phase = 6;
								break;
							case 1:
								// The saved game fields were already restored by loadSettings.
								state = 6;
								stopSound();
								break;
							case 2:
								Menu.show("mnuHelp", AppConfig.getText("helpText"), "strBack", null);
								state = 8;
								break;
							case 3:
								// getSeparator appends "." to the phone number shown in the About
								// text when the two counters differ.
								Menu.show("mnuAbout", BitmapFont.format(AppConfig.getText("aboutText"), new Object[] { Platform.phoneNumber + getSeparator(Platform.phoneNumber) }), "strBack", null);
								state = 9;
								break;
							case 4:
								String prop;
								// A jadWapKey of "n/a" uses the URL text. Otherwise it names an
								// app property, which falls back to URL when missing.
								if((prop = AppConfig.getText("jadWapKey")).equals("n/a"))
								{
									prop = AppConfig.getText("URL");
								}
								else
								{
									prop = Platform.midlet.getAppProperty(prop);
									if(prop == null)
									{
										prop = AppConfig.getText("URL");
									}
								}
								Platform.urlFailed = !Screen.openUrl(prop);
								break;
							case 5:
								buildMainMenu(false);
								mainMenu.cursor = 0;
								break;
							case 6:
								// In scoring mode, shows the scoring URL, with Yes to open it only
								// when WAP is set. Otherwise the mode menu picks which table to
								// show (returnState 13).
								if(scoringMode)
								{
									String wapText = AppConfig.getText("strScoringWap");
									String url = AppConfig.getText("strScoringUrl");
									String question = AppConfig.getBool("WAP", false)?AppConfig.getText("strScoringQuest"):"";
									String leftKey = AppConfig.getBool("WAP", false)?"strNo":"strBack";
									String rightKey = AppConfig.getBool("WAP", false)?"strYes":null;
									// The URL is wrapped inside "~...$" markers with "$~" as the
									// separator, and the separator is restored to "$" right after.
									defaultFont.separator = "$~";
									String wrappedUrl = defaultFont.wrap("~" + url + "$", Screen.width - (Screen.width >> 2));
									defaultFont.separator = "$";
									Menu.show("mnuScore", BitmapFont.format(wapText, new Object[] { wrappedUrl, question }), leftKey, rightKey);
									state = 25;
								}
								else
								{
									state = 16;
									returnState = 13;
								}
								break;
							case 7:
								state = 15;
								break;
							case 15:
								// Exit saves settings, shuts the game down and ends the MIDlet.
								saveSettings();
								Platform.urlFailed = false;
								shutdown();
								Platform.midlet.notifyDestroyed();
								return;
							default:
								break;
						}
					}
					AppConfig.flush();
					break;
				case 5:
					// The menu check runs first, so a selection in the same tick wins over it.
					if(AppConfig.menuRequested)
					{
						state = 4;
					}
					if(difficultyMenu.hasSelection())
					{
						chosenDifficulty = difficultyMenu.ids[difficultyMenu.cursor];
						// returnState 13 goes back to the score table. Otherwise the game starts
						// with chosenMode from the mode menu, or forced to 1 in scoring mode.
						if(returnState == 13)
						{
							state = 13;
						}
						else
						{
							difficulty = chosenDifficulty;
							GameSettings.survival = chosenMode != 0;
							state = 6;
						}
					}
					AppConfig.flush();
					break;
				case 6:
					// Leaving play by exit, menu or hard reset stops the game sound, frees game
					// graphics when deinitGameGfx is set, and restarts the theme.
					GameSettings.update();
					if(AppConfig.exitRequested || AppConfig.menuRequested || AppConfig.hardReset)
					{
						AppConfig.flush();
						state = 4;
						stopSound();
						if(AppConfig.getBool("deinitGameGfx", false))
						{
							GameSettings.reset();
						}
						playSound(0, -1);
					}
					break;
				case 8:
					if(AppConfig.menuRequested)
					{
						state = 4;
					}
					if(Menu.isDone())
					{
						state = 4;
					}
					break;
				// Result 2 is the left Back key.
				case 9:
				case 18:
					if(AppConfig.menuRequested)
					{
						state = 4;
					}
					if(Menu.getResult() == 2)
					{
						state = 4;
					}
					break;
				case 10:
					// Results 3 or 1 return to the game and 2 goes to the main menu.
					if((prevChoice = Menu.getResult()) == 3 || prevChoice == 1)
					{
						state = 6;
					}
					if(prevChoice == 2)
					{
						state = 4;
					}
					break;
				case 11:
					// The main menu loses Continue. Scoring mode without template SMS sends the
					// score at once using the saved name, and otherwise the player is asked for a
					// name.
					buildMainMenu(false);
					mainMenu.cursor = 0;
					if(scoringMode && AppConfig.getInt("SMS_ALT_PREFIX", 0) != 2)
					{
						if(!sendScoreSms(GameSettings.score, Menu.enteredName, true))
						{
							state = 4;
						}
					}
					else
					{
						Menu.askName();
						state = 14;
					}
					break;
				case 12:
					// Result 3 (the right key, Yes) abandons the saved game and follows the same
					// path as Play. Results 2 or 1 keep it and return to the menu.
					if((prevChoice = Menu.getResult()) == 3)
					{
						buildMainMenu(true);
						mainMenu.cursor = 0;
						if(scoringMode)
						{
							chosenMode = 1;
							difficulty = 1;
							state = 5;
							GameSettings.phase = 6;
						}
						else
						{
							state = 16;
							returnState = 5;
							GameSettings.phase = 6;
						}
						stopSound();
					}
					else if(prevChoice == 2 || prevChoice == 1)
					{
						state = 4;
						playSound(0, -1);
					}
					break;
				case 13:
				{
					if(AppConfig.menuRequested)
					{
						state = 4;
					}
					if((prevChoice = Menu.getResult()) == 2)
					{
						state = 4;
					}
					if(prevChoice == 3)
					{
						// Builds hs.URL?game_id=..&table=..&top_count=20, adds record_id when a
						// player id is stored and system when YC-sys is not blank. Table index 0
						// picks the quest table.
						String url = AppConfig.getText("hs.URL") + "?game_id=" + AppConfig.getText("gameID") + "&table=" + (Menu.tableIndex == 0 ? AppConfig.getText("hs.tab.qst") : AppConfig.getText("hs.tab.sur")) + "&top_count=20";
						if(AppConfig.getInt("hs.playerID", -1) != -1)
						{
							url = url + "&record_id=" + AppConfig.getText("hs.playerID");
						}
						String sys;
						if((sys = AppConfig.getString("YC-sys")) != null && sys.trim().length() > 0)
						{
							url = url + "&system=" + sys;
						}
						Platform.urlFailed = !Screen.openUrl(url);
					}
					break;
				}
				case 14:
					// Waits until the name dialog returns 2 with a non-empty name. Saving then
					// persists that name.
					if(Menu.getChoice() != 2 || Menu.enteredName == null || Menu.enteredName.length() <= 0)
					{
						break;
					}
					saveSettings();
					if(!scoringMode)
					{
						// Without an httpScoring address or with HTTP off, the score goes only
						// into the local table. Otherwise the upload question opens in state 32.
						if(AppConfig.getText("httpScoring").length() == 0 || !httpConnect)
						{
							Menu.showTable(GameSettings.survival?1:0, "strMenu", httpConnect?"strUpload":null);
							Menu.setEntry(Menu.enteredName, GameSettings.score);
							state = 13;
							playSound(0, -1);
						}
						else
						{
							Menu.show("strWarning", BitmapFont.format(AppConfig.getText("hs.qst"), new Object[] { Platform.phoneNumber }), "strNo", "strYes");
							state = 32;
						}
						break;
					}
					if(sendScoreSms(GameSettings.score, Menu.enteredName, true))
					{
						break;
					}
					state = 4;
					break;
				case 15:
					if(AppConfig.menuRequested)
					{
						state = 4;
					}
					// Each toggle flips the item and copies its new value into the matching
					// setting. These settings are saved the next time saveSettings runs.
					if(optionsMenu.hasSelection())
					{
						switch(optionsMenu.ids[optionsMenu.cursor])
						{
							case 0:
								optionsMenu.toggle();
								if(optionsMenu.optionAt(0) != 0)
								{
									SoundPlayer.soundOn = true;
									playSound(0, -1);
								}
								else
								{
									stopSound();
									SoundPlayer.soundOn = false;
								}
								break;
							case 1:
								optionsMenu.toggle();
								GameSettings.altCtrl = optionsMenu.optionAt(1) != 0;
								break;
							case 2:
								optionsMenu.toggle();
								Toggles.effects = optionsMenu.optionAt(2) != 0;
								break;
							case 3:
								state = 27;
								break;
							case 4:
								optionsMenu.toggle();
								Screen.wideMode = optionsMenu.optionAt(4) != 0;
								break;
							case 0x0F:
								state = 4;
								break;
							default:
								break;
						}
					}
					AppConfig.flush();
					break;
				case 16:
					if(AppConfig.menuRequested)
					{
						state = 4;
					}
					if(modeMenu.hasSelection())
					{
						chosenMode = modeMenu.ids[modeMenu.cursor];
						// From the score path the chosen mode's table is shown. From the play path
						// the mode is applied and the difficulty menu follows.
						if(returnState == 13)
						{
							Menu.showTable(chosenMode, "strMenu", httpConnect?"strUpload":null);
							state = 13;
						}
						else
						{
							difficulty = chosenDifficulty;
							GameSettings.survival = chosenMode != 0;
							state = 5;
						}
					}
					AppConfig.flush();
					break;
				case 17:
					// Result 3 (the right key, Yes) turns sound on and starts the theme, and 2
					// turns it off. Both update the options menu toggle.
					if((prevChoice = Menu.getResult()) == 3)
					{
						SoundPlayer.soundOn = true;
						optionsMenu.setOption(0, SoundPlayer.soundOn ? 1 : 0);
						playSound(0, -1);
						state = 4;
					}
					else if(prevChoice == 2)
					{
						SoundPlayer.soundOn = false;
						optionsMenu.setOption(0, SoundPlayer.soundOn ? 1 : 0);
						state = 4;
					}
					break;
				case 19:
					// Result 2 sends only when the SMS property is set. When returnState is 18,
					// the About dialog is shown again for that state.
					if((prevChoice = Menu.getResult()) == 2)
					{
						if(AppConfig.getBool("SMS", false))
						{
							SmsSender.send(smsNumber, smsText);
						}
						state = returnState;
					}
					else if(prevChoice == 3 && state == 19)
					{
						state = returnState;
					}
					if(state == 18)
					{
						Menu.show("mnuAbout", BitmapFont.format(AppConfig.getText("aboutText"), new Object[] { Platform.phoneNumber }), "mnuWap", null);
					}
					break;
				case 21:
					if(Menu.getResult() == 2)
					{
						state = 4;
					}
					break;
				case 22:
					// Result 2 (Yes) sends and moves to state 23 to report. A sent BG message sets
					// smsDone and is saved, so it is not offered again. Result 3, after a declined
					// score SMS, offers the BG message once.
					if((prevChoice = Menu.getResult()) == 2)
					{
						if(AppConfig.getBool("SMS", false))
						{
							state = 23;
							smsOk = SmsSender.send(smsNumber, smsText);
							if(!smsAuto && smsOk)
							{
								smsDone = true;
								saveSettings();
							}
						}
					}
					else if(prevChoice == 3)
					{
						if(smsParams != null && smsAuto && !smsDone)
						{
							sendScoreSms(0, null, false);
						}
						else
						{
							state = 4;
						}
					}
					break;
				case 23:
					// One-shot state: it opens the result dialog and moves straight to 24 to wait
					// for OK.
					Menu.show("mnuScore", BitmapFont.format(AppConfig.getText(smsOk ? "SMS_OK" : "SMS_FAULT"), new Object[] { Platform.phoneNumber }), "strOK", null);
					state = 24;
					break;
				case 24:
					if(Menu.getResult() == 2)
					{
						// After OK, the BG offer follows a score SMS under the same once-only rule
						// as state 22.
						if(smsParams != null && smsAuto && !smsDone)
						{
							sendScoreSms(0, null, false);
						}
						else
						{
							state = 4;
						}
					}
					break;
				case 25:
					if((prevChoice = Menu.getResult()) == 2)
					{
						state = 4;
					}
					if(prevChoice == 3 && AppConfig.getBool("WAP", false))
					{
						Platform.urlFailed = !Screen.openUrl(AppConfig.getText("strScoringUrl"));
						state = 4;
					}
					break;
				case 26:
				case 27:
					// Parsed as (state 26 and a saved language) or a menu selection. On entering
					// 26 with a saved language, the menu is skipped and that language is applied.
					if(state == 26 && selectedLanguage > -1 || languageMenu.hasSelection())
					{
						if(state == 27 || selectedLanguage == -1)
						{
							selectedLanguage = languageMenu.ids[languageMenu.cursor];
						}
						// Menus are rebuilt after loading so they pick up the new language's
						// texts, then the choice is saved.
						AppConfig.loadLanguage(null, selectedLanguage);
						buildMainMenu(canContinue);
						buildMenus();
						buildOptionsMenu();
						saveSettings();
						if(state == 26)
						{
							Menu.show("strSndTitle", BitmapFont.format(AppConfig.getText("strSndQuest"), new Object[] { Platform.phoneNumber }), "strNo", "strYes");
							state = 17;
						}
						else
						{
							state = 15;
						}
					}
					AppConfig.flush();
					break;
				case 28:
					if((prevChoice = Menu.getResult()) == 2)
					{
						// BLSAddQuery = 1 adds a second confirmation (state 35) before sending.
						// Result 3 declines and resumes the game.
						if(AppConfig.getInt("BLSAddQuery", 0) == 1)
						{
							Menu.show("lifePlusTitle", BitmapFont.format(AppConfig.getText("lifePlusAddQuery"), new Object[] { lifePlusCost }), "strNo", "strYes");
							state = 35;
						}
						else
						{
							submitLifePlus();
						}
					}
					else if(prevChoice == 3)
					{
						state = 6;
					}
					break;
				case 29:
					if(Menu.getResult() == 2)
					{
						state = 6;
					}
					break;
				case 30:
				{
					// Runs only with both SMS and isGameSBL set. Survival uses the _surv keys only
					// when both sbln_surv and sblt_surv exist, and a missing or invalid
					// configuration simply resumes the game.
					if(AppConfig.getBool("SMS", false) && AppConfig.getBool("isGameSBL", false))
					{
						String smscKey = "sbl_smsc", numberKey = "sbln", textKey = "sblt", costKey = "lifePlusCost";
						if(GameSettings.survival && AppConfig.getString("sbln_surv") != null && AppConfig.getString("sblt_surv") != null)
						{
							smscKey += "_surv";
							numberKey += "_surv";
							textKey += "_surv";
							costKey += "_surv";
						}
						String[] parsed;
						if((parsed = parseSmsConfig(AppConfig.getString(smscKey, "") + "%" + AppConfig.getString(numberKey, "") + "%" + AppConfig.getString(textKey, "") + "%" + AppConfig.getString(costKey, ""), Platform.getSmsCentre())) == null)
						{
							state = 6;
							break;
						}
						lifePlusNumber = parsed[1];
						lifePlusText = parsed[2];
						lifePlusCost = parsed[3];
						if(AppConfig.getInt("SMS_ALT_PREFIX", 0) == 2)
						{
							// The template is filled with score 0 and an empty name, which
							// buildSmsText turns into "EMPTY".
							lifePlusText = buildSmsText(lifePlusText, 0, "");
						}
						String s;
						if((s = AppConfig.getString("lifePlusTextForce")) == null || s.length() == 0)
						{
							s = AppConfig.getText("lifePlusText");
						}
						// The prompt gets the cost and the number of lives granted. A non-empty
						// lifePlusTextForce replaces the default prompt text.
						Menu.show("lifePlusTitle", BitmapFont.format(s, new Object[] { lifePlusCost, "" + getLifePlusCount(GameSettings.survival) }), "strYes", "strNo");
						state = 28;
					}
					else
					{
						state = 6;
					}
					break;
				}
				case 31:
					if(smsOk)
					{
						// Grants lifePlusN lives, or lifePlusN_surv in survival, only when the
						// send succeeded.
						GameSettings.lifePlus += getLifePlusCount(GameSettings.survival);
						state = 6;
					}
					else
					{
						Menu.show("lifePlusTitle", BitmapFont.format(AppConfig.getText("lifePlusFailed"), new Object[] { Platform.phoneNumber }), "strOK", null);
						state = 29;
					}
					break;
				case 32:
				{
					// Results 3 or 1 upload. A null reply, including one caused by a thrown
					// exception, gives the failure text. reply[0] of -1 gives the outside text and
					// anything else the inside text built from reply[3], [2] and [1].
					if((prevChoice = Menu.getResult()) == 3 || prevChoice == 1)
					{
						int reply[] = null;
						try
						{
							reply = HighScoreClient.submit(AppConfig.getText("gameID"), AppConfig.getText("httpScoring"), AppConfig.getText(GameSettings.survival?"hs.tab.sur":"hs.tab.qst"), Menu.enteredName, GameSettings.score, AppConfig.getString("YC-sys"));
						}
						catch(Exception _ex) { }
						String text;
						if(reply == null)
						{
							text = AppConfig.getText("hs.fail");
						}
						else
						{
							if(reply[0] == -1)
							{
								text = BitmapFont.format(AppConfig.getText("hs.outside"), new Object[] { new Integer(reply[0]) });
							}
							else
							{
								text = BitmapFont.format(AppConfig.getText("hs.inside"), new Object[] { new Integer(reply[3]), new Integer(reply[2]), new Integer(reply[1]) });
							}
							// reply[0] is stored as hs.playerID and saved, so later table URLs add
							// it as record_id.
							AppConfig.props.put("hs.playerID", "" + reply[0]);
							saveSettings();
						}
						Menu.show("strWarning", BitmapFont.format(text, new Object[] { Platform.phoneNumber }), "strOK", null);
						state = 33;
					}
					else if(prevChoice == 2)
					{
						// Declining the upload still enters the score into the local table.
						Menu.showTable(GameSettings.survival?1:0, "strMenu", httpConnect?"strUpload":null);
						Menu.setEntry(Menu.enteredName, GameSettings.score);
						state = 13;
						playSound(0, -1);
					}
					break;
				}
				case 33:
					if((prevChoice = Menu.getResult()) == 2 || prevChoice == 1)
					{
						Menu.showTable(GameSettings.survival?1:0, "strMenu", httpConnect?"strUpload":null);
						Menu.setEntry(Menu.enteredName, GameSettings.score);
						state = 13;
						playSound(0, -1);
					}
					break;
				case 35:
					if((prevChoice = Menu.getResult()) == 2)
					{
						state = 6;
					}
					else if(prevChoice == 3)
					{
						submitLifePlus();
					}
					break;
				default:
					break;
			}
		}
		// Cleared on every call, whether or not initialized is set.
		inTick = false;
	}
	
	private static boolean loadSettings()
	{
		boolean success = false;
		RecordStore store = null;
		try
		{
			// Reads record 1. Each field's order and presence must match saveSettings exactly, or
			// later reads get wrong values.
			if((store = RecordStore.openRecordStore("cfgZZ2", true)).getNumRecords() != 0)
			{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				
				SoundPlayer.soundOn = dis.readBoolean();
				difficulty = dis.readInt();
				GameSettings.altCtrl = dis.readBoolean();
				GameSettings.survival = dis.readBoolean();
				Toggles.effects = dis.readBoolean();
				Screen.wideMode = dis.readBoolean();
				Menu.enteredName = dis.readUTF();
				canContinue = dis.readBoolean();
				AppConfig.props.put("hs.playerID", "" + dis.readInt());
				// The flag exists only when smsParams is non-null, both now and when the record
				// was written.
				if(smsParams != null)
				{
					smsDone = dis.readBoolean();
				}
				if(canContinue)
				{
					// Saved game fields follow only when canContinue was true at save time.
					GameSettings.phase = 3;
					GameSettings.score = dis.readInt();
					GameSettings.lives = dis.readInt();
					GameSettings.hits = dis.readInt();
					GameSettings.lifePlus = dis.readInt();
					GameSettings.kills = dis.readInt();
					GameSettings.misses = dis.readInt();
					GameSettings.combo = dis.readInt();
					GameSettings.chain = dis.readInt();
					GameSettings.maxChain = dis.readInt();
					GameSettings.timeLeft = dis.readInt();
					GameSettings.accuracy = dis.readInt();
					GameSettings.streak = dis.readInt();
					GameSettings.best = dis.readInt();
					GameSettings.level = dis.readInt();
					GameSettings.bestLevel = dis.readInt();
					ScoreEntry.entries.removeAllElements();
					// Five score slots are always read. Scores of 0 or below, which save writes
					// for empty slots, are not added.
					for(int i = 0; i < 5; i++)
					{
						ScoreEntry entry = new ScoreEntry(0, 1);
						entry.score = dis.readInt();
						if(entry.score > 0)
						{
							ScoreEntry.entries.addElement(entry);
						}
					}
					// A record that ends before the bonus field gets a computed value. For
					// example, score 250000 and 3 lives without highRes gives 250003 / 50000 = 5.
					try
					{
						GameSettings.bonus = dis.readInt();
					}
					catch(Throwable err)
					{
						GameSettings.bonus = (GameSettings.score + GameSettings.lives) / (AppConfig.highRes?100000:50000);
						err.printStackTrace();
					}
				}
				try
				{
					// A missing index, an index past the language list, or no list at all gives
					// -1, so the language menu appears.
					selectedLanguage = dis.readInt();
					if(AppConfig.languages == null || selectedLanguage >= AppConfig.languages.length)
					{
						selectedLanguage = -1;
					}
				}
				catch(Throwable err)
				{
					selectedLanguage = -1;
					err.printStackTrace();
				}
				dis.close();
				success = true;
			}
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
		finally
		{
			if(store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch(Exception _ex) { }
				// A short pause after every open, even a failed one, before returning.
				Platform.pause(10);
			}
		}
		// Set whether or not a record was read, so the sound question normally follows startup.
		nextState = 17;
		// A saved game is dropped when no extra lives are left, or when a non-survival game is
		// past level 34.
		if(GameSettings.lifePlus <= 0 || (!GameSettings.survival && GameSettings.level > 34))
		{
			canContinue = false;
		}
		return success;
	}
	
	static void saveSettings()
	{
		RecordStore store = null;
		try
		{
			// Creates the store on first save. If Menu.enteredName is null, writeUTF throws and
			// the catch skips the whole write.
			store = RecordStore.openRecordStore("cfgZZ2", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(SoundPlayer.soundOn);
			dos.writeInt(difficulty);
			dos.writeBoolean(GameSettings.altCtrl);
			dos.writeBoolean(GameSettings.survival);
			dos.writeBoolean(Toggles.effects);
			dos.writeBoolean(Screen.wideMode);
			dos.writeUTF(Menu.enteredName);
			dos.writeBoolean(canContinue);
			dos.writeInt(AppConfig.getInt("hs.playerID", -1));
			if(smsParams != null)
			{
				dos.writeBoolean(smsDone);
			}
			if(canContinue)
			{
				dos.writeInt(GameSettings.score);
				dos.writeInt(GameSettings.lives);
				dos.writeInt(GameSettings.hits);
				dos.writeInt(GameSettings.lifePlus);
				dos.writeInt(GameSettings.kills);
				dos.writeInt(GameSettings.misses);
				dos.writeInt(GameSettings.combo);
				dos.writeInt(GameSettings.chain);
				dos.writeInt(GameSettings.maxChain);
				dos.writeInt(GameSettings.timeLeft);
				dos.writeInt(GameSettings.accuracy);
				dos.writeInt(GameSettings.streak);
				dos.writeInt(GameSettings.best);
				dos.writeInt(GameSettings.level);
				dos.writeInt(GameSettings.bestLevel);
				for(int i = 0; i < 5; i++)
				{
					// Missing slots are written as -1 so the reader always finds five ints.
					dos.writeInt((i < ScoreEntry.entries.size()?(((ScoreEntry)ScoreEntry.entries.elementAt(i)).score):-1));
				}
				dos.writeInt(GameSettings.bonus);
			}
			dos.writeInt(selectedLanguage);
			byte bytes[] = baos.toByteArray();
			// The settings always occupy record 1. It is replaced when present and added
			// otherwise.
			if(store.getNumRecords() != 0)
			{
				store.setRecord(1, bytes, 0, bytes.length);
			}
			else
			{
				store.addRecord(bytes, 0, bytes.length);
			}
			dos.close();
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
		finally
		{
			if(store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch(Exception _ex) { }
				Platform.pause(10);
			}
		}
	}
	
	public static void pauseGame()
	{
		// Ignored before startup and while already paused, so repeated calls count once.
		if(!initialized || paused)
		{
			return;
		}
		paused = true;
		pauseHandled = true;
		// Without a failed URL open, only the flags are set, and update's pause handling does the
		// rest when play resumes.
		if(!Platform.urlFailed)
		{
			return;
		}
		Platform.pause(50);
		stopSound();
		if(AppConfig.restartRequested)
		{
			try
			{
				soundPlayer.release();
				soundPlayer = null;
			}
			catch(Exception _ex) { }
		}
		// A running game falls back to the main menu.
		if(state == 6)
		{
			state = 4;
		}
		AppConfig.flush();
	}
	
	public static void resumeGame()
	{
		if(!initialized)
		{
			return;
		}
		// Releases the wait loop in update.
		paused = false;
		AppConfig.flush();
	}
	
	/**
	 * Each pass replaces the first match and rescans from the start, so every occurrence goes. For
	 * example, "A[X]B[X]" with "1" gives "A1B1". A null replacement deletes the matches.
	 */
	private static String replaceAll(String source, String pattern, String replacement)
	{
		if(source == null)
		{
			return null;
		}
		String result = source;
		if(replacement == null)
		{
			replacement = "";
		}
		try
		{
			int idx = 0;
			while((idx = result.indexOf(pattern)) >= 0)
			{
				result = result.substring(0, idx) + replacement + result.substring(idx + pattern.length());
			}
		}
		catch(Exception _ex) { }
		return result;
	}
	
	/**
	 * The SMS centre prefix decides first, so "+380..." gives UA and "7..." gives RU. The
	 * System.MCC property (255 or 250) is tried next, then defCountry.
	 */
	private static String getCountryCode(String defCountry)
	{
		String[][] code = new String[][] { { "380", "UA" }, { "7", "RU" } };
		String[][] MCC = new String[][] { { "255", "UA" }, { "250", "RU" } };
		String mcc = null;
		String phone = null;
		try
		{
			phone = Platform.getSmsCentre();
		}
		catch(Throwable _ex) { }
		
		if(phone != null)
		{
			if(phone.startsWith("+"))
			{
				phone = phone.substring(1);
			}
			for(int i = 0; i < code.length; i++)
			{
				if(phone.startsWith(code[i][0]))
				{
					return code[i][1];
				}
			}
		}
		try
		{
			mcc = System.getProperty("System.MCC");
		}
		catch(Throwable _ex) { }
		
		if(mcc != null)
		{
			for(int i = 0; i < MCC.length; i++)
			{
				if(mcc.equals(MCC[i][0]))
				{
					return MCC[i][1];
				}
			}
		}
		
		return defCountry;
	}
	
	// подстановка значений в шаблон текста СМС
	
	private static String buildSmsText(String prefix, int score, String name)
	{
		String gameId = AppConfig.getText("SMSSCRGAMEID");
		try
		{
			// A value starting with JADPRP- names an app property to read instead. A missing
			// property or any error gives "NULL".
			if(gameId.startsWith("JADPRP-"))
			{
				if((gameId = Platform.midlet.getAppProperty(gameId.substring("JADPRP-".length()).trim())) == null)
				{
					gameId = "NULL";
				}
			}
		}
		catch(Throwable err)
		{
			gameId = "NULL";
		}
		if(gameId != null && gameId.indexOf("[COUNTRY]") >= 0)
		{
			gameId = replaceAll(gameId, "[COUNTRY]", getCountryCode("RU"));
		}
		
		String userAgent = AppConfig.getText("SMSSCRUSRAGNT");
		try
		{
			if(userAgent.startsWith("JADPRP-"))
			{
				if((userAgent = Platform.midlet.getAppProperty(userAgent.substring("JADPRP-".length()).trim())) == null)
				{
					userAgent = "NULL";
				}
			}
		}
		catch(Throwable err)
		{
			userAgent = "NULL";
		}
		if(name == null || name.trim().length() < 1)
		{
			name = "EMPTY";
		}
		else
		{
			name = name.trim();
		}
		
		// The checksum is taken over the text with the [CRC32] marker removed and then put in its
		// place. For example, "G[SCORE][CRC32]" with score 5 gives "G5" followed by the checksum
		// of "G5".
		String result = replaceAll(prefix, "[PROV_GAME_ID]", gameId);
		result = replaceAll(result, "[USER_AGENT]", userAgent);
		result = replaceAll(result, "[SCORE]", "" + score);
		result = replaceAll(result, "[NAME]", name);
		String withoutCrc = replaceAll(result, "[CRC32]", "");
		if(!withoutCrc.equals(result))
		{
			result = replaceAll(result, "[CRC32]", Checksum.crc(withoutCrc));
		}
		return result;
	}
	
	// отправка СМС за дополнительные жизни
	
	private static final void submitLifePlus()
	{
		// Adds the HC-MP-suffix property and AppConfig.extraSuffix to the text, sends it, and lets
		// state 31 act on smsOk.
		String s = lifePlusText;
		if(Platform.midlet.getAppProperty("HC-MP-suffix") != null)
		{
			s += " " + Platform.midlet.getAppProperty("HC-MP-suffix");
		}
		if(AppConfig.extraSuffix != null)
		{
			s += AppConfig.extraSuffix;
		}
		smsOk = SmsSender.send(lifePlusNumber, s);
		state = 31;
	}
	
	private static final int getLifePlusCount(boolean survival)
	{
		// Survival uses lifePlusN_surv with lifePlusN as its fallback. Both default to 1.
		return survival?AppConfig.getInt("lifePlusN_surv", AppConfig.getInt("lifePlusN", 1)):AppConfig.getInt("lifePlusN", 1);
	}
	
	// возвращает точку, если значения счётчиков разошлись
	
	private static final String getSeparator(String phone)
	{
		// The counters start equal, so (v0 + a) - b equals v0 until nextCounter advances the
		// second one. The int wrap-around cancels out, so the random v0 never changes the outcome.
		// A null phone runs the check twice.
		String separator = "";
		for(int i = 0; i < ((phone == null)?2:1); i++)
		{
			int v0 = AppConfig.randomInt();
			if((v0 + counterPair[0]) - counterPair[1] != v0)
			{
				separator = ".";
				if(!".".equals(phone))
				{
					return separator;
				}
			}
		}
		return separator;
	}
	
	public static final String nextCounter()
	{
		// Returns the current value, then increments it.
		return ("" + (counterPair[1]++));
	}

	// разбор строки "центры%номера%тексты%цены[%запрос]", части разделены '|';
	// при нескольких вариантах выбирается тот, с которого начинается номер телефона
	
	private static String[] parseSmsConfig(String s, String phone)
	{
		// The format is "centres%numbers%texts%costs[%query]" with '|' between variants, and every
		// list must have the same count. For example, "7|380%1111|2222%A|B%1|2" with phone
		// "+380..." gives {"380","2222","B","2",null}.
		if(phone != null && phone.startsWith("+"))
		{
			phone = phone.substring(1);
		}
		String[] result = null;
		String q = null;
		String[] sp;
		if(s != null && (((sp = AppConfig.split(s, '%')).length == 4) || sp.length == 5))
		{
			String[] smscs = AppConfig.split(sp[0], '|');
			String[] smsns = AppConfig.split(sp[1], '|');
			String[] smsts = AppConfig.split(sp[2], '|');
			String[] costs = AppConfig.split(sp[3], '|');
			if(sp.length == 5 && sp[4] != null && sp[4].trim().length() > 0)
			{
				q = sp[4];
			}
			int len = smscs.length;
			if(smsns.length == len && smsts.length == len && costs.length == len)
			{
				// A single variant ignores the phone and has a null centre. With several variants,
				// the first centre that the phone starts with is chosen. If that variant has an
				// empty field, no result is made.
				if(smscs.length == 1)
				{
					if(smsns[0].length() > 0 && smsts[0].length() > 0 && costs[0].length() > 0)
					{
						result = new String[] { null, smsns[0], smsts[0], costs[0], q };
					}
				}
				else if(phone != null && phone.length() > 0)
				{
					for(int i = 0; i < smscs.length; i++)
					{
						if(phone.startsWith(smscs[i]))
						{
							if(smsns[i].length() > 0 && smsts[i].length() > 0 && costs[i].length() > 0)
							{
								result = new String[] { smscs[i], smsns[i], smsts[i], costs[i], q };
							}
							break;
						}
					}
				}
				if(result != null)
				{
					try
					{
						String suffix = Platform.midlet.getAppProperty("HC-MP-suffix");
						if(suffix != null && suffix.length() > 0)
						{
							// Any HC-MP-suffix property is appended to the chosen text.
							result[2] += " " + suffix;
						}
					}
					catch(Throwable _ex) { }
				}
				else if(q != null)
				{
					// With no usable variant, a query alone still returns a result whose other
					// fields are null.
					result = new String[] { null, null, null, null, q };
				}
				return result;
			}
		}
		return null;
	}
}
