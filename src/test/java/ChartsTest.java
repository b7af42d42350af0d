import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ChartsTest extends Harness {

	@Test
	public void chartsOpenTheirEntriesPreviewsAndTheArtistMenu() throws Exception {
		startMidlet(true);
		MainScreen.Page charts = keysTo(MainScreen.CHARTS, FIRE);
		assertTrue(charts.names.length >= 2);

		MainScreen.Page first = keysTo(MainScreen.CHART, FIRE);
		// the selected row's long title scrolls sideways as the screen paints
		keys(DOWN);
		assertEquals(1, first.panel.selectedRow);
		paint();
		assertTrue(first.panel.scrollDelta > 0);
		keysTo(MainScreen.CHARTS, SOFT_RIGHT);
		MainScreen.Page second = keysTo(MainScreen.CHART, DOWN, FIRE);
		assertNotEquals(first.names[0], second.names[0]);
		assertEquals("Can't Get You Out of My Head", second.names[0]);
		assertEquals("Kylie Minogue", second.artists[0]);

		// the selection moves, and FIRE previews the selected entry
		MainScreen.Page preview = keysTo(MainScreen.PREVIEW, DOWN, FIRE);
		assertTrue(preview.callback.target.endsWith("/clip/100"));
		assertEquals(-1, preview.list.getSelected());

		// the artist menu on the selected entry
		keysTo(MainScreen.CHART, SOFT_RIGHT);
		keys(KEY_STAR);
		assertEquals(MainScreen.ARTIST_MENU, billboard.screen.menu);
		MainScreen.Page artist = keysTo(MainScreen.ARTIST, FIRE);
		assertEquals("Madonna", artist.callback.target);

		keysTo(MainScreen.CHART, SOFT_RIGHT);
		keys(KEY_STAR, DOWN);
		keysTo(MainScreen.TEXT, FIRE);
		// the switch-on and the alert go out on two threads, so either may reach the server last
		await("the alert is kept", () -> {
			synchronized (ContentServer.class) {
				return ContentServer.alerts.values().stream().flatMap(List::stream).anyMatch(a -> a[0].equals("Madonna"));
			}
		});
		// the text service was off, so it was switched on first
		assertEquals("on", billboard.serviceState);

		keysTo(MainScreen.CHART, SOFT_RIGHT);
		keys(KEY_STAR, DOWN, DOWN);
		MainScreen.Page tracks = keysTo(MainScreen.TRACKS, FIRE);
		assertEquals(3, tracks.names.length);
		assertEquals("Frozen", tracks.names[0]);
	}
}
