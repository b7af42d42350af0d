/*
 * Checks the settings tab end to end against the server: restarts without a saved phone number,
 * switching text messages off and on, registering the personal details, and managing alerts set
 * from a chart. Each step reads the query parameters the server last saw for a path. The steps
 * depend on one another, since the saved number and the two alerts created here are what later
 * steps expect.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MyBillboardTest extends Harness {

	@Test
	public void messagesSettingsAndAlerts() throws Exception {
		startMidlet(true);
		// starts without a stored phone number keep none
		for (int i = 0; i < 2; i++) {
			billboard.restart();
			await("a new start", () -> kind() == MainScreen.TABS && !billboard.screen.busy);
		}
		// Two starts without a saved number leave the user name empty.
		assertEquals("", billboard.userName);

		// LEFT from the first tab wraps to the last one, the settings tab.
		keys(LEFT);
		keysTo(MainScreen.SETTINGS, FIRE);
		keysTo(MainScreen.MESSAGES, FIRE);
		keysTo(MainScreen.TEXT, DOWN, FIRE);
		assertEquals("Text messages are now off.", text());
		// Switching messages off sends Q "Dc" to the /mserver path.
		assertEquals("Dc", ContentServer.lastParams.get("/mserver").get("Q"));
		keysTo(MainScreen.MESSAGES, SOFT_RIGHT);
		keysTo(MainScreen.TEXT, UP, FIRE);
		assertEquals("Text messages are now on.", text());
		assertEquals("on", billboard.serviceState);

		// personal settings: digits only but for the nickname
		keysTo(MainScreen.SETTINGS, SOFT_RIGHT, SOFT_RIGHT);
		MainScreen.Page form = keysTo(MainScreen.PROFILE_FORM, DOWN, FIRE);
		// Each DOWN moves to the next field: phone, 10001, birth year 1990, 5, 7; the sixth field,
		// the nickname, takes multi-tap, so '22' '666' type "bo".
		keys('5', '5', '5', '1', '2', '3', '4', '5', '6', '7', DOWN, '1', '0', '0', '0', '1', DOWN, '1', '9', '9', '0', DOWN, '5', DOWN, '7', DOWN, '2', '2', '6', '6', '6');
		assertEquals("5551234567", form.fields[0].toString());
		assertEquals("bo", form.fields[5].toString());
		keysTo(MainScreen.TEXT, DOWN, FIRE);
		assertEquals("Phone number registered successfully.", text());
		assertEquals("1990", ContentServer.lastParams.get("/bb/purchase.do").get("birthyear"));

		// the number is kept on the device: a new start sends it
		billboard.restart();
		await("the new start", () -> kind() == MainScreen.TABS && !billboard.screen.busy);
		assertEquals("5551234567", ContentServer.lastParams.get("/router").get("SU"));
		assertEquals("5551234567", billboard.userName);

		// two alerts from a chart
		keys(RIGHT);
		keysTo(MainScreen.CHARTS, FIRE);
		keysTo(MainScreen.CHART, FIRE);
		// KEY_STAR opens the artist menu on the first chart entry; its second item sets an alert
		// for that artist.
		keys(KEY_STAR, DOWN);
		assertTrue(keysTo(MainScreen.TEXT, FIRE).text.contains("Madonna"));
		keysTo(MainScreen.CHART, SOFT_RIGHT);
		// DOWN selects the second chart entry, and the same menu path sets its alert.
		keys(DOWN, KEY_STAR, DOWN);
		assertTrue(keysTo(MainScreen.TEXT, FIRE).text.contains("Green Day"));

		// Three BACKs climb from the text through the chart to the tab screen, and LEFT selects
		// the settings tab again.
		keysTo(MainScreen.TABS, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, LEFT);
		keysTo(MainScreen.SETTINGS, FIRE);
		MainScreen.Page alerts = keysTo(MainScreen.ALERTS, DOWN, DOWN, FIRE);
		assertArrayEquals(new String[] { "Madonna", "Green Day" }, alerts.names);
		// FIRE on the first alert deletes it, so reopening the list after two BACKs shows only
		// Green Day.
		assertTrue(keysTo(MainScreen.TEXT, FIRE).text.contains("deleted"));
		keysTo(MainScreen.SETTINGS, SOFT_RIGHT, SOFT_RIGHT);
		assertArrayEquals(new String[] { "Green Day" }, keysTo(MainScreen.ALERTS, FIRE).names);
	}
}
