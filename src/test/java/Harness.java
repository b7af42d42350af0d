import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Billboard in MicroEmulator's headless mode against the content-server stand-in, and sends
 * it keys as the device would.
 */
abstract class Harness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_STAR = 42, KEY_POUND = 35;

	static Billboard billboard;

	/** Starts the server and the MIDlet, and waits for its first page. */
	static void startMidlet(boolean subscribed) throws Exception {
		ContentServer.setSubscribed(subscribed);
		ContentServer.start();
		new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "src/main/Billboard.jad", "Billboard" })).start();
		await("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof Billboard);
		billboard = (Billboard) MIDletBridge.getCurrentMIDlet();
		await("the first page", () -> page() != null && !billboard.screen.busy);
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static MainScreen.Page page() {
		synchronized (billboard.screen) {
			return billboard.screen.top();
		}
	}

	static int kind() {
		MainScreen.Page p = page();
		return p == null ? -1 : p.kind;
	}

	/** Presses keys, one after another, and waits until the device's event thread handled them. */
	static void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			DisplayAccess access = MIDletBridge.getMIDletAccess(billboard).getDisplayAccess();
			access.keyPressed(code);
			access.keyReleased(code);
		}
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		billboard.display.callSerially(done::countDown);
		done.await(5, java.util.concurrent.TimeUnit.SECONDS);
		paint();
	}

	/** Paints the screen once, as the device's display does; the lists measure themselves there. */
	static void paint() {
		billboard.screen.paint(javax.microedition.lcdui.Image.createImage(billboard.screen.getWidth(), billboard.screen.getHeight()).getGraphics());
	}

	/** Presses keys, then waits for a page of the kind. */
	static MainScreen.Page keysTo(int kind, int... codes) throws InterruptedException {
		keys(codes);
		await("page kind " + kind, () -> kind() == kind && !billboard.screen.busy);
		paint();
		return page();
	}

	static String text() {
		MainScreen.Page p = page();
		return p.text;
	}
}
