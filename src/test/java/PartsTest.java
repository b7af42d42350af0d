/*
 * Tests the building blocks of the screens inside the emulator that @BeforeClass starts once: font
 * wrapping, table and list layout, marquee scrolling, and the HTTP request and response handling.
 * A second local HttpServer records each path's method and answers with the status code named by
 * the path's last segment. It can also break a response body off partway, to test retries and
 * cancelling. The maps and latch are static and shared across the test methods; the /broken count
 * relies on the test that uses it being its only caller.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The rules of the parts the screens are built from, in the running emulator. */
public class PartsTest extends Harness {

	/**
	 * Created after the MIDlet starts, as the font is loaded inside the running emulator.
	 */
	static BitmapFont font;

	/**
	 * A second server: it notes each path's method, and answers with the code that ends the path;
	 * it counts the requests to "/broken", and those after the first wait for release.
	 */
	static final String PROBE = "http://localhost:18081";
	static final Map<String, String> methods = new ConcurrentHashMap<>();
	static final Map<String, Integer> requests = new ConcurrentHashMap<>();
	static final CountDownLatch release = new CountDownLatch(1);

	@BeforeClass
	public static void start() throws Exception {
		startMidlet(true);
		font = new BitmapFont("font", 0);
		// Backlog 0 lets HttpServer choose its default queue length.
		HttpServer probe = HttpServer.create(new InetSocketAddress("localhost", 18081), 0);
		probe.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			methods.put(path, ex.getRequestMethod());
			// The whole request body is read before any answer is sent.
			ex.getRequestBody().readAllBytes();
			if (path.startsWith("/broken")) {
				// merge returns the new count, so only the first request to a path answers at
				// once; later ones block until release counts down.
				if (requests.merge(path, 1, Integer::sum) > 1)
					try { release.await(); } catch (InterruptedException e) { }
				// Length 0 selects a chunked body; one byte is written, then the thrown exception
				// breaks the exchange off, so the client sees a body that ends early.
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write(1);
				ex.getResponseBody().flush();
				throw new java.io.IOException("the body breaks off");
			}
			// The last path segment is the status, as in "/accepted/202" → 202, and -1 sends no
			// body.
			ex.sendResponseHeaders(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), -1);
			ex.close();
		});
		probe.start();
	}

	/**
	 * The timeout stops a wrapping loop that never ends from hanging the run.
	 */
	@Test(timeout = 20000)
	public void textWrapsAtSpacesAndNewlinesWithinItsWidth() {
		assertEquals(font.charWidth('a') + font.charWidth('b'), font.measureWidth("ab"));
		assertEquals(0, font.charWidth('\n'));
		// a line breaks once it reaches the width
		int width = font.measureWidth("aaaa bbbb") + 1;
		Vector lines = font.wrapText("aaaa bbbb cccc dddd\n   eeee", width);
		assertEquals("aaaa bbbb", lines.elementAt(0));
		assertEquals("cccc dddd", lines.elementAt(1));
		assertEquals("eeee", lines.elementAt(2));
		for (Object line : font.wrapText("a long text that is wrapped to the screen's width, word by word, line by line", 100))
			assertTrue((String) line, font.measureWidth((String) line) <= 100);
		// a word longer than the width is cut
		Vector cut = font.wrapText("mmmmmmmmmmmmmmmmmmmm", font.measureWidth("mmmmm"));
		assertTrue(cut.size() > 1);
		// a width narrower than one glyph still takes a glyph a line
		assertEquals(Arrays.asList("a", "b"), font.wrapText("ab", 1));
		// Null text wraps to no lines.
		assertEquals(0, font.wrapText(null, 100).size());
	}

	@Test
	public void aTableStretchesOneColumnAndPlacesItsRows() {
		// Three columns in 100 pixels; width -1 marks the column that takes the space left over.
		TableView table = new TableView(3, 3, font, 0xFFFFFF, Graphics.LEFT, 100);
		table.setColumnWidth(0, 10);
		table.setColumnWidth(1, -1);
		table.setColumnWidth(2, 20);
		table.setSelectedCell(2, -2);
		// A row is the font height plus 3 pixels, so row 2 starts at 2 × row and its text ends one
		// font height lower.
		int row = font.getHeight() + 2 + 1;
		assertEquals(2 * row, table.getSelectedY());
		assertEquals(2 * row + font.getHeight(), table.getSelectedBottom());
		table.layout();
		// Each fixed column takes 3 pixels more than its set width, 13 and 23, leaving 100 − 13 −
		// 23 = 64 for the stretched column.
		assertEquals(100 - 13 - 23, table.getColumnWidth(1));
	}

	@Test
	public void aListShortensItsTitleAndKeepsTheSelectionInRange() {
		ListView list = new ListView("A title much too long to fit on the small screen of this phone");
		list.setItems(new String[] { "one", "two" });
		// An index past the last item gives an empty string.
		assertEquals("", list.getItem(2));
		// Two DOWNs on two items stop at index 1, and three UPs then stop at 0; neither end can
		// scroll further.
		list.handleKey(Canvas.DOWN, Canvas.UP, Canvas.DOWN);
		list.handleKey(Canvas.DOWN, Canvas.UP, Canvas.DOWN);
		assertEquals(1, list.getSelected());
		assertFalse(list.canScrollDown());
		list.handleKey(Canvas.UP, Canvas.UP, Canvas.DOWN);
		list.handleKey(Canvas.UP, Canvas.UP, Canvas.DOWN);
		list.handleKey(Canvas.UP, Canvas.UP, Canvas.DOWN);
		assertEquals(0, list.getSelected());
		assertFalse(list.canScrollUp());

		// moving up onto an item in view keeps the scroll
		String[] items = new String[20];
		Arrays.fill(items, "entry");
		list = new ListView(null);
		list.setItems(items);
		// Painting once into 100 pixels of height measures the rows, which the scroll checks need.
		list.paint(javax.microedition.lcdui.Image.createImage(ListView.screenWidth, 100).getGraphics(), 0, 100);
		for (int i = 0; i < 19; i++)
			list.handleKey(Canvas.DOWN, Canvas.UP, Canvas.DOWN);
		list.handleKey(Canvas.UP, Canvas.UP, Canvas.DOWN);
		int row = font.getHeight() + 8;
		// After 19 DOWNs item 19 sits at the bottom; UP onto item 18 leaves the scroll in place,
		// so the row just above the last one still holds 18.
		assertEquals(18, list.getItemAt(0, 100 - row - 1));

		// new items, longer than the last ones, are wrapped afresh
		String wide = "an entry much too long for one line of the small screen of this phone";
		// A one-item list, then a longer one, checks that the new items are wrapped and read back
		// whole.
		list.setItems(new String[] { wide });
		list.setItems(new String[] { "one", "two", wide });
		assertEquals(wide, list.getItem(2));
	}

	@Test
	public void aMarqueeScrollsOnlyATextWiderThanItsBox() {
		assertFalse(scrolls(new Marquee(font, "short", 0xFFFFFF, 100, 20)));
		assertTrue(scrolls(new Marquee(font, "a text that is wider than its box", 0xFFFFFF, 100, 20)));
	}

	/**
	 * Paints the marquee, advances it once and paints again, reporting whether any pixel of the
	 * 100 by 20 box changed.
	 */
	static boolean scrolls(Marquee marquee) {
		int[] before = new int[100 * 20], after = new int[100 * 20];
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(100, 20);
		marquee.paint(image.getGraphics(), 0, 0);
		image.getRGB(before, 0, 100, 0, 0, 100, 20);
		marquee.tick();
		marquee.paint(image.getGraphics(), 0, 0);
		image.getRGB(after, 0, 100, 0, 0, 100, 20);
		return !Arrays.equals(before, after);
	}

	@Test
	public void parametersArriveEncodedByQueryAndByForm() throws Exception {
		HttpRequest request = new HttpRequest(billboard, "ua", "sub", "dev", "utf8", 9000, null);
		// A space, a slash, non-ASCII letters, '&' and '=' must all arrive unchanged at the
		// server; a null value is left out of the request.
		request.addParam("q", "a b/é€&=");
		request.addParam("none", null);
		request.sendRequest(ContentServer.BASE + "/get", 0);
		await("the query", () -> ContentServer.lastParams.containsKey("/get"));
		Map<String, String> query = ContentServer.lastParams.get("/get");
		assertEquals("a b/é€&=", query.get("q"));
		assertFalse(query.containsKey("none"));

		request.addParam("q", "x y");
		// With true the request goes out as a form POST, while sendRequest uses GET, as the probe
		// records below.
		request.startRequest(ContentServer.BASE + "/post", 0, true);
		await("the form", () -> ContentServer.lastParams.containsKey("/post"));
		assertEquals("x y", ContentServer.lastParams.get("/post").get("q"));

		// each request keeps its own method, though the next one starts at once
		request.startRequest(PROBE + "/form/200", 0, true);
		request.sendRequest(PROBE + "/query/200", 0);
		await("both requests", () -> methods.containsKey("/form/200") && methods.containsKey("/query/200"));
		assertEquals("POST", methods.get("/form/200"));
		assertEquals("GET", methods.get("/query/200"));
	}

	@Test
	public void aCancelStopsARequestBetweenItsAttempts() throws Exception {
		// With a SessionManager, a failed attempt is tried again, which is what lets the cancel
		// fall between attempts.
		HttpRequest request = new HttpRequest(billboard, "ua", "sub", "dev", "utf8", 9000, new SessionManager(billboard));
		request.sendRequest(PROBE + "/broken", 0);
		// the first attempt failed; the second waits at the server
		await("the second attempt", () -> requests.getOrDefault("/broken", 0) == 2);
		// Cancelling while the second attempt is held, then releasing it and waiting a second,
		// shows that no third request was made.
		request.cancel();
		release.countDown();
		Thread.sleep(1000);
		assertEquals(2, (int) requests.get("/broken"));
	}

	@Test
	public void aResponseThatCannotBeReadShowsTheProblem() throws Exception {
		SessionManager session = new SessionManager(billboard);
		// a title, then a logo length past the end
		session.handleResponse(new byte[] { 0, 1, 'T', 0, 0, 0, 9 }, 2, 77);
		await("the problem text", () -> kind() == MainScreen.TEXT);
		assertTrue(text(), text().startsWith("THERE WAS A PROBLEM WITH THE REQUEST"));
		assertTrue(text(), text().contains("Invalid length 9"));

		// a router answer without its separator is a problem text
		session.handleResponse("Service unavailable".getBytes(), 27, 78);
		await("the router's text", () -> text().endsWith("Service unavailable"));

		// a success code other than 200 ends the request with the problem
		HttpRequest request = new HttpRequest(billboard, "ua", "sub", "dev", "utf8", 9000, session);
		// The probe answers 202, and the problem text reports that code.
		request.sendRequest(PROBE + "/accepted/202", 2);
		await("the code", () -> text().contains("code=202"));
	}
}
