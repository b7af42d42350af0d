/**
 * Starts the content-server stand-in with every profile subscribed, then the emulator's window
 * with the arguments: for trying the tabs by hand (see the README).
 */
public class TrySubscribed {

	public static void main(String[] args) throws Exception {
		ContentServer.setSubscribed(true);
		ContentServer.main(args);
	}
}
