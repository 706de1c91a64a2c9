import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one .wav resource from the jar. A device that cannot play it stays silent.
 */
final class SoundTask implements Runnable, PlayerListener
{
	private BlackjackCanvas canvas;
	private String filename;

	SoundTask(BlackjackCanvas canvas, String filename)
	{
		this.canvas = canvas;
		this.filename = filename;
	}

	public final void run()
	{
		try
		{
			Player player = Manager.createPlayer(this.canvas.getClass().getResourceAsStream("/" + this.filename), "audio/x-wav");
			player.addPlayerListener(this);
			player.start();
		}
		catch (Throwable e)
		{
			// no sound on this device
		}
	}

	// frees the player once the sound has played
	public final void playerUpdate(Player player, String event, Object data)
	{
		if (event.equals(PlayerListener.END_OF_MEDIA))
		{
			player.close();
		}
	}
}
