import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PreviewClipTest extends Harness {

	static boolean playing() {
		MainScreen s = billboard.screen;
		return s.menuVisible && !s.tabsVisible;
	}

	static boolean stopped() {
		MainScreen s = billboard.screen;
		return !s.menuVisible && s.tabsVisible;
	}

	@Test
	public void aPreviewsLinkPlaysItsClipWhoseEventsDriveTheScreen() throws Exception {
		startMidlet(true);
		keysTo(MainScreen.CHARTS, FIRE);
		keysTo(MainScreen.CHART, FIRE);
		keysTo(MainScreen.PREVIEW, FIRE);

		// the link plays; the clip ends by itself and the tabs return
		keys(FIRE);
		await("the clip plays", PreviewClipTest::playing);
		await("the clip ends", PreviewClipTest::stopped);
		assertNull(billboard.client.player);

		// the volume keys; FIRE pauses, which MicroEmulator's player reports as the clip's end
		keys(FIRE);
		await("the clip plays", PreviewClipTest::playing);
		keys(DOWN);
		assertEquals(90, billboard.client.player.getVolume());
		assertTrue(billboard.screen.info, billboard.screen.info.endsWith("Volume: 90"));
		keys(FIRE);
		assertTrue(billboard.screen.paused);
		await("the paused clip ends", PreviewClipTest::stopped);

		// Stop
		keys(FIRE);
		await("the clip plays", () -> playing() && !billboard.screen.paused);
		keys(SOFT_LEFT);
		await("the clip stops", PreviewClipTest::stopped);
		assertNull(billboard.client.player);

		// no clip at the target: the error path, and the program keeps working
		billboard.client.play(ContentServer.BASE + "/clip/999");
		await("the error is handled", () -> stopped() && ContentServer.lastParams.containsKey("/clip/999"));
		keysTo(MainScreen.CHART, SOFT_RIGHT);
		keysTo(MainScreen.PREVIEW, DOWN, FIRE);
	}
}
