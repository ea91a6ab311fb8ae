/*
 * Plays numbered sounds of one format: type 0, 1 or 2 picks the file extension and MIME type from
 * the parallel arrays. Each player is created and realized on the first play of its index and then
 * reused, and release closes them so later plays build new ones. The soundOn switch is shared by
 * every instance.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	static boolean soundOn = true;
	
	private static final String[] EXTENSIONS = { ".mid", ".wav", ".amr" };
	private static final String[] TYPES = { "audio/midi", "audio/x-wav", "audio/amr" };
	
	private String[] names;
	private int type;
	private Player[] players;
	private int volume = -1; // -1 оставляет громкость телефона
	
	SoundPlayer(String[] names, int type)
	{
		this.names = names;
		this.type = type;
		players = new Player[names.length];
	}
	
	void setVolume(String text)
	{
		if(text.length() > 0)
		{
			// Applied only when a player is created, so players made earlier keep their level.
			volume = Integer.parseInt(text.trim());
		}
	}
	
	void play(int index, int repeats) throws Exception
	{
		if(!soundOn)
		{
			return;
		}
		if(players[index] == null)
		{
			Player p = Manager.createPlayer(getClass().getResourceAsStream(names[index] + EXTENSIONS[type]), TYPES[type]);
			p.realize();
			if(volume >= 0)
			{
				((VolumeControl)p.getControl("VolumeControl")).setLevel(volume);
			}
			players[index] = p;
		}
		// MMAPI loop count: 1 plays once, -1 repeats until stopped.
		players[index].setLoopCount(repeats);
		players[index].start();
	}
	
	boolean isPlaying()
	{
		for(int i = 0; i < players.length; i++)
		{
			if(players[i] != null && players[i].getState() == Player.STARTED)
			{
				return true;
			}
		}
		return false;
	}
	
	void stop() throws Exception
	{
		for(int i = 0; i < players.length; i++)
		{
			if(players[i] != null && players[i].getState() == Player.STARTED)
			{
				players[i].stop();
			}
		}
	}
	
	void release()
	{
		for(int i = 0; i < players.length; i++)
		{
			if(players[i] != null)
			{
				players[i].close();
				players[i] = null;
			}
		}
	}
}
