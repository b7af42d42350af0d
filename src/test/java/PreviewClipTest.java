import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

	@Test
	public void aClipPlaysAsOftenAsAskedAndClosesThePlayerItDrops() throws Exception {
		List<Integer> events = new CopyOnWriteArrayList<>();
		SoundClip clip = new SoundClip(ContentServer.tone(), "audio/x-wav", events::add);
		// two plays after a stop
		clip.stop();
		clip.play(2, false);
		await("two plays", () -> ends(events) == 2);
		// two plays after a loop without end (which MicroEmulator's player plays once)
		clip.play(0, false);
		await("the loop's play", () -> ends(events) == 3);
		Thread.sleep(300);
		clip.play(2, false);
		await("two more plays", () -> ends(events) == 5);

		// a play while one plays closes the first player, so only one reaches its end
		events.clear();
		clip.play(1, false);
		clip.play(1, false);
		await("the end", () -> ends(events) >= 1);
		Thread.sleep(300);
		assertEquals(1, ends(events));
	}

	static int ends(List<Integer> events) {
		return (int) events.stream().filter(e -> e == AudioPlayer.EVENT_COMPLETE).count();
	}
}
