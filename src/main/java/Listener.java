/**
 * Receives the numbered events of an AudioPlayer (see its EVENT_ codes) and of the ApiClient.
 */
public interface Listener {

	void onEvent(int event);
}
