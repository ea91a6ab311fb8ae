/*
 * Runs the play screen from static state: update handles phase (6 clears the counters, 3 builds a
 * level) and then calls tick, which moves the shot and the chain, bursts runs and checks the hole.
 * keyPressed steers and fires, and render draws only in phase 0. balls[0..count) is the chain,
 * head first, with ball i at path distance (pos >> 4) - i * size, which point turns into px and
 * py.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The play screen: a chain of balls runs along a snake of rows to the hole at the end of the
 * last row, and the shooter at the bottom shoots balls into it. Three or more of a colour burst.
 */
public final class GameSettings
{
	static boolean altCtrl = false;
	static boolean survival = false;
	static int barHeight = 0;
	
	// 6 - новая игра, 3 - построить уровень, 0 - игра идёт
	
	static int phase = 6;
	
	// счётчики игры, сохраняются в GameFlow.saveSettings
	
	static int
		score, lives, hits, lifePlus, kills, misses, combo, chain, maxChain,
		timeLeft, accuracy, streak, best, level, bestLevel, bonus;
	
	// цепочка: цвет в младших четырёх битах, вид артефакта + 1 в старших
	
	static int[] balls = new int[256];
	static int count = 0;
	static int pos = 0; // путь головы цепочки, 1/16 пикселя
	static int slow = 0;
	
	// поле: размер шара, длина ряда, число рядов, шаг рядов, длина пути
	
	static int size, rowLength, rowCount, rowStep, pathLength;
	static int colours = 3;
	
	// стрелок и летящий шар
	
	static int shooterX, current, next;
	static int shotX, shotY = -1, shotColour;
	
	// точка пути, вычисленная point
	
	static int px, py;
	
	static int loadDifficulty()
	{
		return GameFlow.difficulty;
	}
	
	static void reset()
	{
		count = 0;
		phase = 3;
	}
	
	private static int random(int n)
	{
		return (AppConfig.randomInt() >>> 1) % n;
	}
	
	private static int newBall()
	{
		int ball = random(colours);
		// About one ball in ten gets an artefact kind, 1 or 2 in bits 4 and up, which burst acts
		// on.
		if(ArtefactOptions.enabled && random(10) == 0)
		{
			ball |= (ArtefactOptions.pickIndex() + 1) << 4;
		}
		return ball;
	}
	
	// случайный цвет из тех, что есть в цепочке
	
	private static int randomColour()
	{
		// A new shooter colour is one the chain holds at that moment; an empty chain allows any
		// colour.
		return (count == 0) ? random(colours) : (balls[random(count)] & 15);
	}
	
	static void point(int s)
	{
		// Rows alternate direction: with rowLength 200, s = 250 is row 1 at t = 50, which runs
		// right to left, so px = size/2 + 150; the clamp keeps pathLength, the hole, at the end of
		// the last row.
		int r = Math.min(s / rowLength, rowCount - 1);
		int t = s - r * rowLength;
		px = (size >> 1) + (((r & 1) == 0) ? t : rowLength - t);
		py = barHeight + (size >> 1) + r * rowStep;
	}
	
	private static void buildLevel()
	{
		// E.g. 16-pixel balls on a 240x320 screen with no bar give rowLength 224, rowStep 20 and
		// (320 - 48) / 20 = 13 rows.
		size = Toggles.balls[0].getWidth();
		rowLength = Screen.width - size;
		rowStep = size + (size >> 2);
		rowCount = Math.max(1, (Screen.height - barHeight - 3 * size) / rowStep);
		pathLength = rowCount * rowLength;
		colours = Math.min(3 + GameFlow.difficulty, 6);
		// Quest chains grow two balls a level: level 34 starts with 88.
		count = survival ? 20 : 20 + 2 * level;
		for(int i = 0; i < count; i++)
		{
			balls[i] = newBall();
		}
		pos = 0;
		slow = 0;
		shotY = -1;
		timeLeft = 1200;
		shooterX = Screen.width >> 1;
		current = randomColour();
		next = randomColour();
	}
	
	static void update()
	{
		if(phase == 6)
		{
			score = hits = kills = misses = combo = chain = maxChain = accuracy = bonus = level = 0;
			lifePlus = 3;
			ScoreEntry.entries.removeAllElements();
			phase = 3;
		}
		if(lifePlus <= 0)
		{
			GameFlow.playSound(GameFlow.sndGameOver, 1);
			GameFlow.state = 11;
			return;
		}
		if(phase == 3)
		{
			GameFlow.updateProgress(0);
			buildLevel();
			GameFlow.updateProgress(101);
			phase = 0;
		}
		tick();
	}
	
	private static void tick()
	{
		if(shotY >= 0)
		{
			// The shot climbs half a ball per tick and hits the first ball from the head whose
			// centre is within one ball width; balls not yet on the path, at negative distance,
			// are skipped.
			shotY -= size >> 1;
			int hit = -1;
			for(int i = 0; i < count && hit < 0; i++)
			{
				int s = (pos >> 4) - i * size;
				point(s);
				if(s >= 0 && (px - shotX) * (px - shotX) + (py - shotY) * (py - shotY) < size * size)
				{
					hit = i;
				}
			}
			if(hit >= 0)
			{
				// The shot takes the hit ball's index, pushing that ball and everything behind it
				// one place toward the tail.
				System.arraycopy(balls, hit, balls, hit + 1, count - hit);
				balls[hit] = shotColour;
				count++;
				hits++;
				shotY = -1;
				chain = burst(hit) ? chain + 1 : 0;
				maxChain = Math.max(chain, maxChain);
			}
			else if(shotY < barHeight)
			{
				misses++;
				chain = 0;
				shotY = -1;
			}
			if(shotY < 0)
			{
				// Only reached after a hit or a miss, so hits + misses is at least 1.
				accuracy = hits * 100 / (hits + misses);
			}
		}
		// Speed is in 1/16 pixel per tick: level 0 at difficulty 0 moves 16, one pixel a tick, and
		// a slow artefact halves it for 100 ticks.
		int speed = 16 + 2 * level + 8 * GameFlow.difficulty;
		pos += (slow > 0) ? speed >> 1 : speed;
		if(slow > 0)
		{
			slow--;
		}
		if(survival)
		{
			// Survival appends a ball once the slot behind the tail reaches the path start,
			// keeping the chain fed up to 200 balls; timeLeft 1200 shows as 60s on the bar.
			if(count < 200 && (pos >> 4) >= count * size)
			{
				balls[count++] = newBall();
			}
			if(--timeLeft <= 0)
			{
				winLevel();
			}
		}
		else if(count == 0)
		{
			winLevel();
		}
		// голова цепочки дошла до лунки
		if(count > 0 && (pos >> 4) >= pathLength)
		{
			lifePlus--;
			GameFlow.playSound(GameFlow.sndFault, 1);
			phase = 3;
			if(lifePlus <= 0)
			{
				GameFlow.state = 30;
			}
		}
		for(int i = ScoreEntry.entries.size() - 1; i >= 0; i--)
		{
			if(--((ScoreEntry)ScoreEntry.entries.elementAt(i)).time <= 0)
			{
				ScoreEntry.entries.removeElementAt(i);
			}
		}
	}
	
	/**
	 * Bursts the run of three or more that holds ball i, then the run that meets at the gap, with
	 * combo + 1 each time. Returns whether anything burst.
	 */
	private static boolean burst(int i)
	{
		combo = 0;
		while(i >= 0)
		{
			int colour = balls[i] & 15, a = i, b = i;
			while(a > 0 && (balls[a - 1] & 15) == colour)
			{
				a--;
			}
			while(b < count - 1 && (balls[b + 1] & 15) == colour)
			{
				b++;
			}
			int n = b - a + 1;
			if(n < 3)
			{
				break;
			}
			// Each further burst from one shot is worth more: a first run of 3 scores 30, and a
			// following run of 4 with combo 1 scores 80.
			int points = 10 * n * (combo + 1);
			score += points;
			kills += n;
			GameFlow.playSound(GameFlow.sndDisappear, 1);
			point((pos >> 4) - i * size);
			if(Toggles.effects)
			{
				ScoreEntry entry = new ScoreEntry(px, py);
				entry.score = points;
				ScoreEntry.entries.addElement(entry);
				if(ScoreEntry.entries.size() > 5)
				{
					ScoreEntry.entries.removeElementAt(0);
				}
			}
			for(int k = a; k <= b; k++)
			{
				if(balls[k] >> 4 == 1)
				{
					slow = 100;
				}
				if(balls[k] >> 4 == 2)
				{
					// 3 * size is shifted, so this pushes the chain back three balls in 1/16 pixel
					// units.
					pos -= 3 * size << 4;
				}
				if(balls[k] >> 4 != 0)
				{
					GameFlow.playSound(GameFlow.sndBonus, 1);
				}
			}
			System.arraycopy(balls, b + 1, balls, a, count - b - 1);
			count -= n;
			// Lowering pos pulls the head-side balls back by the removed length, closing the gap
			// while the tail stays where it was.
			pos -= n * size << 4;
			combo++;
			// After the gap closes, balls a - 1 and a touch; if they share a colour the loop tests
			// the run around a, otherwise it stops, and a < count covers a gap at the tail end.
			i = (a > 0 && a < count && (balls[a - 1] & 15) == (balls[a] & 15)) ? a : -1;
		}
		return combo > 0;
	}
	
	private static void winLevel()
	{
		GameFlow.playSound(GameFlow.sndWinLevel, 1);
		bonus = 100 * (level + 1);
		score += bonus;
		level++;
		bestLevel = Math.max(level, bestLevel);
		phase = 3;
		// Quest ends once level 35 is won; survival keeps going.
		if(!survival && level > 34)
		{
			GameFlow.playSound(GameFlow.sndWinGame, 1);
			GameFlow.state = 11;
		}
	}
	
	static void keyPressed(int code)
	{
		if(code == -6)
		{
			Menu.show("strPause", AppConfig.getText("pauseText"), "strMenu", "strBack");
			GameFlow.state = 10;
			return;
		}
		if(code == -7)
		{
			AppConfig.menuRequested = true;
			return;
		}
		int action = (code < -5) ? 0 : Platform.canvas.getGameAction(code);
		if(action == Canvas.LEFT)
		{
			shooterX = Math.max(size >> 1, shooterX - (size >> 1));
		}
		else if(action == Canvas.RIGHT)
		{
			shooterX = Math.min(Screen.width - (size >> 1), shooterX + (size >> 1));
		}
		else if(action == (altCtrl ? Canvas.UP : Canvas.FIRE) && shotY < 0)
		{
			// A shot fires only while none is in flight, and altCtrl swaps UP and FIRE between
			// shooting and swapping; the next colour moves up to current.
			shotX = shooterX;
			shotY = Screen.height - (size >> 1);
			shotColour = current;
			current = next;
			next = randomColour();
			GameFlow.playSound(GameFlow.sndShot, 1);
		}
		else if(action == (altCtrl ? Canvas.FIRE : Canvas.UP))
		{
			int c = current;
			current = next;
			next = c;
		}
	}
	
	private static void drawBall(Graphics g, int ball, int x, int y)
	{
		g.drawImage(Toggles.balls[ball & 15], x, y, Graphics.VCENTER | Graphics.HCENTER);
		if(ball >> 4 != 0)
		{
			g.setColor(0xFFFFFF);
			g.drawArc(x - (size >> 1), y - (size >> 1), size - 1, size - 1, 0, 360);
		}
	}
	
	static void render(Graphics g)
	{
		if(phase != 0)
		{
			return;
		}
		Menu.drawBack(g);
		g.setColor(0x332211);
		for(int r = 0; r < rowCount; r++)
		{
			point(r * rowLength);
			g.fillRect(0, py - (size >> 1), Screen.width, size);
		}
		point(pathLength);
		g.setColor(0);
		g.fillArc(px - (size >> 1), py - (size >> 1), size, size, 0, 360);
		for(int i = 0; i < count; i++)
		{
			int s = (pos >> 4) - i * size;
			if(s >= 0 && s <= pathLength)
			{
				point(s);
				drawBall(g, balls[i], px, py);
			}
		}
		int y = Screen.height - (size >> 1);
		drawBall(g, current, shooterX, y);
		drawBall(g, next, (shooterX + size < Screen.width) ? shooterX + size : shooterX - size, y);
		if(shotY >= 0)
		{
			drawBall(g, shotColour, shotX, shotY);
		}
		if(Toggles.effects)
		{
			for(int i = 0; i < ScoreEntry.entries.size(); i++)
			{
				ScoreEntry e = (ScoreEntry)ScoreEntry.entries.elementAt(i);
				// time counts down from 20, so each popup rises 20 pixels before it goes.
				GameFlow.smallFont.draw(g, "+" + e.score, e.x, e.y - 20 + e.time, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		g.setColor(0x222222);
		g.fillRect(0, 0, Screen.width, barHeight);
		int anchor = Graphics.TOP | Graphics.LEFT;
		GameFlow.smallFont.draw(g, "" + score, 2, 0, anchor);
		GameFlow.smallFont.draw(g, "x" + lifePlus, Screen.width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		GameFlow.smallFont.draw(g, survival ? (timeLeft / 20) + "s" : "L" + (level + 1), Screen.width - 2, 0, Graphics.TOP | Graphics.RIGHT);
	}
}
