import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Arrays;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the parts the screens are built from, in the running emulator. */
public class PartsTest extends Harness {

	static BitmapFont font;

	@BeforeClass
	public static void start() throws Exception {
		startMidlet(true);
		font = new BitmapFont("font", 0);
	}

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
		// a width narrower than one glyph still takes a glyph a line
		assertEquals(Arrays.asList("a", "b"), font.wrapText("ab", 1));
		// a width narrower than one glyph still takes a glyph a line
		assertEquals(Arrays.asList("a", "b"), font.wrapText("ab", 1));
		assertEquals(0, font.wrapText(null, 100).size());
	}

	@Test
	public void aTableStretchesOneColumnAndPlacesItsRows() {
		TableView table = new TableView(3, 3, font, 0xFFFFFF, Graphics.LEFT, 100);
		table.setColumnWidth(0, 10);
		table.setColumnWidth(1, -1);
		table.setColumnWidth(2, 20);
		table.setSelectedCell(2, -2);
		int row = font.getHeight() + 2 + 1;
		assertEquals(2 * row, table.getSelectedY());
		assertEquals(2 * row + font.getHeight(), table.getSelectedBottom());
		table.layout();
		assertEquals(100 - 13 - 23, table.getColumnWidth(1));
	}

	@Test
	public void aListShortensItsTitleAndKeepsTheSelectionInRange() {
		ListView list = new ListView("A title much too long to fit on the small screen of this phone");
		list.setItems(new String[] { "one", "two" });
		assertEquals("", list.getItem(2));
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
		list.paint(javax.microedition.lcdui.Image.createImage(ListView.screenWidth, 100).getGraphics(), 0, 100);
		for (int i = 0; i < 19; i++)
			list.handleKey(Canvas.DOWN, Canvas.UP, Canvas.DOWN);
		list.handleKey(Canvas.UP, Canvas.UP, Canvas.DOWN);
		int row = font.getHeight() + 8;
		assertEquals(18, list.getItemAt(0, 100 - row - 1));

		// new items, longer than the last ones, are wrapped afresh
		String wide = "an entry much too long for one line of the small screen of this phone";
		list.setItems(new String[] { wide });
		list.setItems(new String[] { "one", "two", wide });
		assertEquals(wide, list.getItem(2));

		// moving up onto an item in view keeps the scroll
		String[] items = new String[20];
		Arrays.fill(items, "entry");
		list = new ListView(null);
		list.setItems(items);
		list.paint(javax.microedition.lcdui.Image.createImage(ListView.screenWidth, 100).getGraphics(), 0, 100);
		for (int i = 0; i < 19; i++)
			list.handleKey(Canvas.DOWN, Canvas.UP, Canvas.DOWN);
		list.handleKey(Canvas.UP, Canvas.UP, Canvas.DOWN);
		int row = font.getHeight() + 8;
		assertEquals(18, list.getItemAt(0, 100 - row - 1));

		// new items, longer than the last ones, are wrapped afresh
		String wide = "an entry much too long for one line of the small screen of this phone";
		list.setItems(new String[] { wide });
		list.setItems(new String[] { "one", "two", wide });
		assertEquals(wide, list.getItem(2));
	}

	@Test
	public void aMarqueeScrollsOnlyATextWiderThanItsBox() {
		assertFalse(scrolls(new Marquee(font, "short", 0xFFFFFF, 100, 20)));
		assertTrue(scrolls(new Marquee(font, "a text that is wider than its box", 0xFFFFFF, 100, 20)));
	}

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
		request.addParam("q", "a b/é€&=");
		request.addParam("none", null);
		request.sendRequest(ContentServer.BASE + "/get", 0);
		await("the query", () -> ContentServer.lastParams.containsKey("/get"));
		Map<String, String> query = ContentServer.lastParams.get("/get");
		assertEquals("a b/é€&=", query.get("q"));
		assertFalse(query.containsKey("none"));

		request.addParam("q", "x y");
		request.startRequest(ContentServer.BASE + "/post", 0, true);
		await("the form", () -> ContentServer.lastParams.containsKey("/post"));
		assertEquals("x y", ContentServer.lastParams.get("/post").get("q"));
	}

	@Test
	public void aResponseShorterThanItSaysShowsTheProblem() throws Exception {
		SessionManager session = new SessionManager(billboard);
		// a title, then a logo length past the end
		session.handleResponse(new byte[] { 0, 1, 'T', 0, 0, 0, 9 }, 2, 77);
		await("the problem text", () -> kind() == MainScreen.TEXT);
		assertTrue(text(), text().startsWith("THERE WAS A PROBLEM WITH THE REQUEST"));
		assertTrue(text(), text().contains("Invalid length 9"));
	}
}
