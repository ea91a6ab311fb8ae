/*
 * Serves menu lists and one static dialog on a single canvas: draw marks a list as the key target,
 * render marks the dialog, and keyPressed turns keys into cursor moves, a selection flag or a
 * dialog answer that callers read and clear with hasSelection or getResult. show fills the dialog,
 * askName swaps in a phone text box, and the score tables load from a record store on the first
 * showTable and are saved after each setEntry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * List menus, the dialog (one at a time), the name entry and the two local score tables.
 * Keys go to what was drawn last: the list drawn by draw, or the dialog drawn by render.
 */
public final class Menu
{
	static Object emptyMarker = "";
	
	/**
	 * ids, texts and options run parallel by position; an item with two texts is a switch showing
	 * texts[i][options[i]].
	 */
	int[] ids;
	int cursor = 0;
	String[][] texts;
	private int[] options;
	boolean selected = false;
	
	private static int lastIndex = -1;
	private static Menu active = null;
	private static boolean dialogActive = false;
	
	// диалог: заголовок, строки текста, надписи кнопок, ответ
	
	private static String title, leftLabel, rightLabel;
	static String[] lines = new String[0];
	private static int scroll = 0;
	private static int result = 0;
	private static boolean done = false;
	
	// ввод имени
	
	static String enteredName = "";
	private static int choice = 0;
	
	// локальные таблицы рекордов: 0 - квест, 1 - выживание
	
	static int tableIndex = 0;
	static boolean tablesLoaded = false;
	static String[][] names = new String[2][5];
	static int[][] scores = new int[2][5];
	static int[] rows = new int[2];
	
	Menu(String[][] texts, int[] ids)
	{
		this.texts = texts;
		this.ids = ids;
		options = new int[ids.length];
		// Static: holds the last index of the most recently built menu, whichever menu that is.
		lastIndex = ids.length - 1;
	}
	
	static int lastIndex()
	{
		return lastIndex;
	}
	
	private int indexOf(int id)
	{
		for(int i = 0; i < ids.length; i++)
		{
			if(ids[i] == id)
			{
				return i;
			}
		}
		return -1;
	}
	
	void setOption(int id, int value)
	{
		int i = indexOf(id);
		if(i >= 0)
		{
			options[i] = value;
		}
	}
	
	int optionAt(int id)
	{
		int i = indexOf(id);
		// Unknown ids read as 0 and are ignored by setOption.
		return (i < 0) ? 0 : options[i];
	}
	
	// переключает вариант пункта под курсором
	
	void toggle()
	{
		if(texts[cursor].length == 2)
		{
			options[cursor] ^= 1;
		}
	}
	
	boolean hasSelection()
	{
		// Read-and-clear, so each FIRE is seen once.
		boolean s = selected;
		selected = false;
		return s;
	}
	
	static void drawBack(Graphics g)
	{
		Image back = GameFlow.backImage;
		for(int y = 0; y < Screen.height; y += back.getHeight())
		{
			for(int x = 0; x < Screen.width; x += back.getWidth())
			{
				g.drawImage(back, x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	void draw(Graphics g)
	{
		active = this;
		dialogActive = false;
		drawBack(g);
		BitmapFont font = GameFlow.defaultFont;
		int h = font.height() + 4;
		// Items are centred as a block: four items with h = 20 on a 320 screen start at y = 120.
		int y = (Screen.height - texts.length * h) >> 1;
		for(int i = 0; i < texts.length; i++, y += h)
		{
			if(i == cursor)
			{
				g.setColor(0x663300);
				g.fillRect(8, y, Screen.width - 16, h);
			}
			font.draw(g, texts[i][(texts[i].length == 2) ? options[i] : 0], Screen.width >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	static void keyPressed(int code)
	{
		int action = (code < -5) ? 0 : Platform.canvas.getGameAction(code);
		if(dialogActive)
		{
			if(code == -6)
			{
				result = 2;
			}
			else if(code == -7 && rightLabel != null)
			{
				result = 3;
			}
			else if(action == Canvas.FIRE)
			{
				result = 1;
			}
			else if(action == Canvas.UP && scroll > 0)
			{
				scroll--;
			}
			else if(action == Canvas.DOWN && scroll < lines.length - 1)
			{
				scroll++;
			}
			// done stays true after getResult clears result, until the next show.
			done |= result != 0;
		}
		else if(active != null)
		{
			int n = active.ids.length;
			if(code == -7)
			{
				AppConfig.menuRequested = true;
			}
			else if(action == Canvas.UP)
			{
				// Adding n - 1 wraps upward: from item 0 of 4 the cursor goes to 3.
				active.cursor = (active.cursor + n - 1) % n;
			}
			else if(action == Canvas.DOWN)
			{
				active.cursor = (active.cursor + 1) % n;
			}
			else if(action == Canvas.FIRE)
			{
				active.selected = true;
			}
		}
	}
	
	/**
	 * Title and button labels are text keys; title "_" is none, rightKey null is no right button.
	 * "$" breaks the text into lines, and a leading "~" of a line is dropped.
	 */
	static void show(String titleKey, String text, String leftKey, String rightKey)
	{
		title = "_".equals(titleKey) ? "" : AppConfig.getText(titleKey);
		leftLabel = AppConfig.getText(leftKey);
		rightLabel = (rightKey == null) ? null : AppConfig.getText(rightKey);
		setText(text);
		result = 0;
		done = false;
	}
	
	private static void setText(String text)
	{
		Vector v = new Vector();
		// Splits on "$" first, then wraps each part to the screen width less 8 and splits again,
		// since wrap joins its lines with the font's "$" separator.
		String[] parts = AppConfig.split(text, '$');
		for(int i = 0; i < parts.length; i++)
		{
			String part = parts[i].startsWith("~") ? parts[i].substring(1) : parts[i];
			String[] wrapped = AppConfig.split(GameFlow.defaultFont.wrap(part, Screen.width - 8), '$');
			for(int k = 0; k < wrapped.length; k++)
			{
				v.addElement(wrapped[k]);
			}
		}
		lines = new String[v.size()];
		v.copyInto(lines);
		scroll = 0;
	}
	
	static void render(Graphics g)
	{
		dialogActive = true;
		drawBack(g);
		BitmapFont font = GameFlow.defaultFont;
		int h = font.height();
		GameFlow.largeFont.draw(g, title, Screen.width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
		int y = h + 12;
		// Lines stop two text heights above the bottom so they leave room for the button labels;
		// UP and DOWN shift the window through scroll.
		for(int i = scroll; i < lines.length && y < Screen.height - 2 * h; i++, y += h)
		{
			font.draw(g, lines[i], Screen.width >> 1, y, Graphics.TOP | Graphics.HCENTER);
		}
		GameFlow.smallFont.draw(g, leftLabel, 2, Screen.height - 2, Graphics.BOTTOM | Graphics.LEFT);
		if(rightLabel != null)
		{
			GameFlow.smallFont.draw(g, rightLabel, Screen.width - 2, Screen.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	// 1 - FIRE, 2 - левая кнопка, 3 - правая; чтение сбрасывает ответ
	
	static int getResult()
	{
		int r = result;
		result = 0;
		return r;
	}
	
	static boolean isDone()
	{
		return done;
	}
	
	static void askName()
	{
		// Up to 12 characters, prefilled with the last name; OK on a blank name leaves the box
		// shown and choice unchanged.
		final TextBox box = new TextBox(AppConfig.getText("strName"), enteredName, 12, TextField.ANY);
		box.addCommand(new Command(AppConfig.getText("strOK"), Command.OK, 1));
		box.setCommandListener(new CommandListener()
		{
			public void commandAction(Command c, Displayable d)
			{
				String name = box.getString().trim();
				if(name.length() > 0)
				{
					enteredName = name;
					// 2 is the only choice value set here; getChoice hands it over once.
					choice = 2;
					Display.getDisplay(Platform.midlet).setCurrent(Platform.canvas);
				}
			}
		});
		Display.getDisplay(Platform.midlet).setCurrent(box);
	}
	
	static int getChoice()
	{
		int c = choice;
		choice = 0;
		return c;
	}
	
	static void showTable(int table, String leftKey, String rightKey)
	{
		tableIndex = table;
		if(!tablesLoaded)
		{
			loadTables();
		}
		show("mnuScore", tableText(), leftKey, rightKey);
	}
	
	private static String tableText()
	{
		String text = "";
		for(int i = 0; i < rows[tableIndex]; i++)
		{
			// Rows read like "1. name 500", joined by "$" so show gives each its own line; an
			// empty table gives empty text.
			text += ((i > 0) ? "$" : "") + (i + 1) + ". " + names[tableIndex][i] + " " + scores[tableIndex][i];
		}
		return text;
	}
	
	// результат попадает в таблицу, если он лучше пятой строки
	
	static void setEntry(String name, int score)
	{
		int t = tableIndex, i = rows[t];
		// A full table takes a score only if it beats the fifth; a tie is turned away.
		if(i == 5 && score <= scores[t][4])
		{
			return;
		}
		if(i < 5)
		{
			rows[t]++;
		}
		else
		{
			i = 4;
		}
		// Insertion from the bottom: with 500, 400, 300, 200, 100 and a new 350, 100 drops off,
		// 300 and 200 move down and 350 lands third. Equal scores stay ahead of the new one.
		for(; i > 0 && scores[t][i - 1] < score; i--)
		{
			names[t][i] = names[t][i - 1];
			scores[t][i] = scores[t][i - 1];
		}
		names[t][i] = name;
		scores[t][i] = score;
		saveTables();
		// Refreshes the dialog's lines so an open table shows the new row at once; the title and
		// labels stay.
		setText(tableText());
	}
	
	private static void loadTables()
	{
		// Set before the attempt, so a failed load is not retried and the tables stay empty or
		// partly read.
		tablesLoaded = true;
		try
		{
			RecordStore store = RecordStore.openRecordStore("hsZZ2", true);
			// Record t + 1 holds table t: an int row count, then a UTF name and an int score per
			// row.
			for(int t = 0; t < store.getNumRecords(); t++)
			{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(t + 1)));
				rows[t] = dis.readInt();
				for(int i = 0; i < rows[t]; i++)
				{
					names[t][i] = dis.readUTF();
					scores[t][i] = dis.readInt();
				}
			}
			store.closeRecordStore();
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}
	
	private static void saveTables()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("hsZZ2", true);
			for(int t = 0; t < 2; t++)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(rows[t]);
				for(int i = 0; i < rows[t]; i++)
				{
					dos.writeUTF(names[t][i]);
					dos.writeInt(scores[t][i]);
				}
				byte[] bytes = baos.toByteArray();
				// Records already present are overwritten in place; a new store gets them added in
				// table order.
				if(store.getNumRecords() > t)
				{
					store.setRecord(t + 1, bytes, 0, bytes.length);
				}
				else
				{
					store.addRecord(bytes, 0, bytes.length);
				}
			}
			store.closeRecordStore();
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}
}
