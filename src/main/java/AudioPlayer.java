/**
 * Plays audio data and reports progress to a Listener through the EVENT_ codes below.
 */
public abstract class AudioPlayer {

	/**
	 * Create an audio player.
	 * 
	 * @param data The data to be played
	 * @param type The MIME type of the data to be played, as defined by the MMAPI specification
	 * @param listener the listener which handles AudioPlayer events
	 */
	static AudioPlayer create(byte[] data, String type, Listener listener) throws Exception {
		// Always returns a SoundClip.
		return new SoundClip(data, type, listener);
	}

	abstract void play(int numberOfLoops, boolean stopOnly);

	abstract void stop();

	abstract void pause();

	abstract void setVolume(int volume);

	abstract int getVolume();

	static final int EVENT_ERROR = 1;

	static final int EVENT_DEVICE_AVAILABLE = 2;

	static final int EVENT_BUFFERING_STARTED = 3;

	static final int EVENT_STARTED = 4;

	static final int EVENT_STOPPED = 5;

	static final int EVENT_COMPLETE = 8;

	static final int EVENT_VOLUME_CHANGE = 9;
}
