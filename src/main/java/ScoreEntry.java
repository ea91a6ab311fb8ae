import java.util.Vector;

/**
 * A "+points" popup shown for about a second. entries keeps five at most.
 */
public final class ScoreEntry
{
	static Vector entries = new Vector();
	
	int x, y, score;
	int time = 20;
	
	ScoreEntry(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
