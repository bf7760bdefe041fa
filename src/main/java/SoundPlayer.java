/*
 * Plays one sound resource once through a MIDP Player that is realized and prefetched at
 * construction. play() rewinds and stops a running sound before starting it again, so repeated
 * calls restart rather than overlap. playerUpdate() turns playback off while the audio device is
 * unavailable and back on when it returns; toggleEnabled() flips the same enabled flag.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
	private Player player;
	private VolumeControl volumeControl;
	private String resourceName;
	private String mimeType;
	public boolean enabled;
	private boolean available;

	public SoundPlayer(String resourceName, String mimeType)
	{
		this.resourceName = resourceName;
		this.mimeType = mimeType;

		InputStream stream = getClass().getResourceAsStream(this.resourceName);
		
		try
		{
			// A missing resource or unsupported type leaves player null; each later use is guarded
			// by a null check or a catch.
			player = Manager.createPlayer(stream, this.mimeType);
			if (player != null)
			{
				player.realize();
				player.prefetch();
				player.setLoopCount(1);
			}
		}
		catch (Exception ex)
		{ }

		if (player != null)
		{
			player.addPlayerListener(this);
		}

		try
		{
			// Left null when the player is null or has no volume control, in which case setVolume
			// returns 0.
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
		}
		catch (Exception svfe)
		{ }

		enabled = true;
		available = true;
	}

	public final int setVolume(int volume)
	{
		try
		{
			return volumeControl.setLevel(50);
		}
		catch (Exception svec)
		{
			return 0;
		}
	}

	public final void rewindAndStop()
	{
		if ((player != null) && (player.getState() == Player.STARTED))
		{
			try
			{
				player.setMediaTime(0);
				player.stop();
			}
			catch (Exception ex)
			{
				try
				{
					player.stop();
				}
				catch (Exception smpe)
				{ }
			}
		}
	}

	public final void play()
	{
		try
		{
			rewindAndStop();

			if ((player != null) && enabled && available)
			{
				try
				{
					// Only starts from a prepared state; stopping a started player returns it to
					// PREFETCHED, so a rewound sound can start again.
					if ((player.getState() == Player.PREFETCHED) || (player.getState() == Player.REALIZED))
					{
						player.start();
					}
				}
				catch (MediaException smpe)
				{ }
			}
		}
		catch (Exception ex)
		{
		}
	}

	public final void toggleEnabled()
	{
		rewindAndStop();
		enabled = !enabled;
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		if (event == PlayerListener.DEVICE_UNAVAILABLE)
		{
			// Clears available as well as enabled, so toggleEnabled alone cannot resume playback
			// until the device comes back.
			enabled = false;
			available = false;
		}
		else if (event == PlayerListener.DEVICE_AVAILABLE)
		{
			enabled = true;
			available = true;
		}
	}
}
