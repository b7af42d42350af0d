import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class SignInTest extends Harness {

	@Test
	public void anEndedSubscriptionStopsTheStartAndASubscribedOneReachesTheTabs() throws Exception {
		startMidlet(false);
		assertEquals(MainScreen.TEXT, kind());
		assertTrue(text(), text().contains("subscription to Chartwave has expired"));

		// BACK before the tab screen starts again
		ContentServer.setSubscribed(true);
		MainScreen.Page tabs = keysTo(MainScreen.TABS, SOFT_RIGHT);
		assertArrayEquals(MenuLabels.tabNames, new String[] { tabs.list.getItem(0), tabs.list.getItem(1), tabs.list.getItem(2), tabs.list.getItem(3), tabs.list.getItem(4), tabs.list.getItem(5) });
		keys(RIGHT);
		assertEquals(1, tabs.list.getSelected());
		keys(LEFT, LEFT);
		assertEquals(5, tabs.list.getSelected());
		keys(RIGHT);
		assertEquals(0, tabs.list.getSelected());

		// an install time older than the trial ends it at the next start
		// (no phone number was saved; the restart keeps the stored user id and install time)
		RecordStore rs = RecordStore.openRecordStore("firm_eri-Z750", false);
		rs.setRecord(2, "0".getBytes(), 0, 1);
		String userId = new String(rs.getRecord(1));
		rs.closeRecordStore();
		billboard.restart();
		await("the trial ends", () -> kind() == MainScreen.TEXT);
		assertEquals(userId, ContentServer.lastParams.get("/router").get("U"));
		assertTrue(text(), text().contains("trial period for Chartwave has expired"));
		assertEquals(MainScreen.ALERT_MENU, billboard.screen.menu);

		// Yes asks the device to open the page of the full version
		List<String> requests = new Vector<>();
		Message.addListener((level, title, text, error) -> requests.add(text));
		keys(FIRE);
		await("the platform request", () -> requests.stream().anyMatch(r -> r.endsWith("http://localhost:18080/buy")));

		// No ends the MIDlet
		billboard.restart();
		await("the trial ends", () -> kind() == MainScreen.TEXT && billboard.screen.menu == MainScreen.ALERT_MENU);
		keys(DOWN, FIRE);
		await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != billboard);
	}
}
