import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LifecycleTest extends Harness {

	@Test
	public void pauseInfoNetworkErrorsAndExit() throws Exception {
		startMidlet(true);

		// the info: days of the trial left
		keys(SOFT_LEFT);
		assertTrue(billboard.screen.info, billboard.screen.info.startsWith("Trial days left: 30"));

		// a pause during a request cancels it; the next start reconnects
		synchronized (ContentServer.class) {
			keys(FIRE);
			// the server waits for this lock, so the request stays under way
			Thread.sleep(500);
			MIDletBridge.getMIDletAccess(billboard).pauseApp();
		}
		keysTo(MainScreen.TEXT);
		assertTrue(text(), text().startsWith("Application Paused."));
		MIDletBridge.getMIDletAccess(billboard).startApp();
		keysTo(MainScreen.TABS, SOFT_RIGHT);
		keysTo(MainScreen.CHARTS, FIRE);

		// with the server gone a request ends in the retry message; BACK goes back, and it works again
		ContentServer.stop();
		keysTo(MainScreen.TEXT, FIRE);
		assertTrue(text(), text().startsWith("HTTP error - Low or no connection"));
		ContentServer.start();
		keysTo(MainScreen.CHARTS, SOFT_RIGHT);
		keysTo(MainScreen.CHART, FIRE);

		// Exit on the tab screen ends the MIDlet
		keysTo(MainScreen.TABS, SOFT_RIGHT, SOFT_RIGHT);
		keys(SOFT_RIGHT);
		await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != billboard);
		assertNotSame(billboard, MIDletBridge.getCurrentMIDlet());
	}
}
