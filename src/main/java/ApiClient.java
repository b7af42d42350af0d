import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches a preview clip over HTTP on its own thread and plays it through an AudioPlayer. The
 * player's events are handed on to the listener; the end of the clip and shutdown() send
 * EVENT_CLOSED.
 */
final class ApiClient implements Runnable, Listener {

	/** Sent to the listener once playback is over and the client is idle again. */
	static final int EVENT_CLOSED = 7;

	private final String userAgent;

	private final String userId;

	private Listener listener;

	private String url;

	/** The player of the current clip, or null. */
	AudioPlayer player;

	ApiClient(String userAgent, String userId) {
		this.userAgent = userAgent;
		this.userId = userId;
	}

	final void start(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Stops any clip that plays and fetches the one at url.
	 */
	final void play(String url) {
		stopPlayer();
		this.url = url;
		new Thread(this).start();
	}

	public final void run() {
		HttpConnection connection = null;
		InputStream input = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			// the same headers HttpRequestTask sends
			if (userId != null)
				connection.setRequestProperty("x-nm-subno", userId);
			connection.setRequestProperty("User-Agent", userAgent);
			connection.setRequestProperty("x-nm-User-Agent", userAgent);
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP error (code=" + connection.getResponseCode() + ")");
			input = connection.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = input.read(buf)) != -1;)
				data.write(buf, 0, n);
			player = AudioPlayer.create(data.toByteArray(), connection.getType(), this);
			player.play(1, false);
		} catch (Exception e) {
			e.printStackTrace();
			listener.onEvent(AudioPlayer.EVENT_ERROR);
		} finally {
			try {
				if (input != null)
					input.close();
				if (connection != null)
					connection.close();
			} catch (IOException e) {
			}
		}
	}

	public final void onEvent(int event) {
		listener.onEvent(event);
		if (event == AudioPlayer.EVENT_COMPLETE)
			shutdown();
	}

	private void stopPlayer() {
		AudioPlayer p = player;
		player = null;
		if (p != null)
			p.stop();
	}

	final void shutdown() {
		stopPlayer();
		listener.onEvent(EVENT_CLOSED);
	}
}
