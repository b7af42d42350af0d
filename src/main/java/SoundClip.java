/*
 * Plays a byte array through an MMAPI Player and forwards the player's events to a Listener as
 * AudioPlayer codes. play either restarts the current player or closes it and builds a new one
 * through realize, prefetch and start, applying the stored volume. On endOfMedia, playerUpdate
 * calls play again unless stop has been called since the last play.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundClip extends AudioPlayer implements PlayerListener {

	private Player player;

	private Listener listener;

	private String mimeType;

	private boolean looping;

	private boolean loopForever;

	private int loopCount;

	private VolumeControl volumeControl;

	private int volume;

	private byte[] data;
	
	private boolean stopRequested = false;

	public SoundClip(byte[] data, String mimeType, Listener listener) {
		this.listener = listener;
		player = null;
		this.data = data;
		this.mimeType = mimeType;
		looping = false;
		loopCount = 1;
		volumeControl = null;
		volume = 100;
		loopForever = false;
	}

	public final void play(int numberOfLoops, boolean stopOnly) {
		// When stopOnly is true, playback is only stopped and nothing starts.
		if (stopOnly) {
			stop();
			return;
		}
		stopRequested = false;

		// A count of 0 means endless looping, done by restarting after each endOfMedia; any other
		// count stores one less for the repeat check in playerUpdate.
		if (numberOfLoops == 0) {
			loopForever = true;
			loopCount = 1;
		}
		else {
			loopForever = false;
			loopCount = numberOfLoops - 1;
		}

		/*
		 * a paused or looping player is restarted instead of being created again.
		 */

		if (looping) {
			// Clearing looping means a later play builds a new player unless pause or endless
			// looping sets it again.
			looping = false;
			try {
				player.setLoopCount(loopCount);
				player.start();
			}
			catch (Exception e) {
				e.printStackTrace();
				listener.onEvent(AudioPlayer.EVENT_ERROR);
			}
			return;
		}

		// The previous player is closed and dropped and a collection is requested, so its memory
		// can be reclaimed before a new player is built.
		if (player != null) {
			player.close();
			player = null;
			volumeControl = null;
			System.gc();
		}

		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
			player.setLoopCount(loopCount);
			player.addPlayerListener(this);
		}
		catch (Exception e) {
			// If creation fails, the partly made player is closed and only EVENT_ERROR is
			// reported.
			if (player != null) {
				player.close();
				player = null;
				volumeControl = null;
			}
			listener.onEvent(EVENT_ERROR);
			e.printStackTrace();
			return;
		}
		try {
			// The listener hears DEVICE_AVAILABLE after realize and BUFFERING_STARTED after
			// prefetch; the volume control is looked up only after prefetch and may be absent.
			player.realize();
			listener.onEvent(AudioPlayer.EVENT_DEVICE_AVAILABLE);
			player.prefetch();
			listener.onEvent(AudioPlayer.EVENT_BUFFERING_STARTED);
			volumeControl = (VolumeControl) ((Controllable) player)
					.getControl("javax.microedition.media.control.VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(volume);
			}
			player.start();
		}
		catch (Exception e) {
			e.printStackTrace();
			if (player != null) {
				player.close();
				player = null;
				volumeControl = null;
			}
			listener.onEvent(EVENT_ERROR);
		}
	}

	public final void stop() {
		// This flag stays set until the next play(), so endOfMedia does not replay a stopped clip.
		this.stopRequested = true;
		try {
			if (player != null) {
				player.stop();
				player.close();
				player = null;
				volumeControl = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void pause() {
		if (player == null)
			return;

		// The player is kept and marked for reuse, so the next play calls start on it instead of
		// recreating it.
		looping = true;

		try {
			player.stop();
		}
		catch (Exception e) {
		}
	}

	/**
	 * The level is remembered even without a control, and is applied when play builds the next
	 * player.
	 */
	public final void setVolume(int level) {
		volume = level;
		if (volumeControl != null)
			volumeControl.setLevel(volume);
	}

	public final int getVolume() {
		// Refreshes the stored level from the control, so changes made elsewhere on the player are
		// seen.
		if (volumeControl != null)
			volume = volumeControl.getLevel();
		return volume;
	}

	public final void playerUpdate(Player player, String event, Object info) {
		System.out.println(event);
		if (event.equals("started")) {
			listener.onEvent(AudioPlayer.EVENT_STARTED);
		}
		else if (event.equals("stopped")) {
			listener.onEvent(AudioPlayer.EVENT_STOPPED);
		}
		else if (event.equals("volumeChanged")) {
			listener.onEvent(AudioPlayer.EVENT_VOLUME_CHANGE);
		}
		else if (event.equals("endOfMedia")) {
			listener.onEvent(AudioPlayer.EVENT_COMPLETE);
			if (stopRequested)
				return;
			// With loopForever, play takes the restart branch because looping has just been set; a
			// finite count rebuilds the player with the remaining count.
			if (loopForever) {
				looping = true;
				play(0, stopRequested);
			}
			else if (loopCount > 0) {
				play(loopCount, stopRequested);
			}
			
		}
	}
}
