import javax.microedition.lcdui.Graphics;

public final class Marquee {

	protected String text;

	protected int color;

	protected BitmapFont renderer;

	protected int width;

	protected int height;

	protected boolean visible;

	protected int initialPause;

	private int textWidth;

	private boolean centered = true;

	private boolean scrolling;

	private int pauseCounter;

	private int scrollOffset = 0;

	private int scrollStep = 10;

	public Marquee(BitmapFont renderer, String text, int color, int width, int height) {
		this.renderer = renderer;
		this.color = color;
		this.width = width;
		this.height = height;
		setText(text);
		visible = true;
		initialPause = 0;
		reset();
	}

	private void setText(String t) {
		// t must not be null. The ten trailing spaces form the gap between the end of the text and
		// the next copy.
		text = t.trim() + "          ";
		update(false);
	}

	public final void tick() {
		if (!scrolling || !visible || text == null)
			return;
		// The text is held still for initialPause ticks before scrolling starts.
		if (pauseCounter > 0) {
			pauseCounter--;
			return;
		}

		// advance scroll offset, wrapping around at the end of the text
		scrollOffset += scrollStep;
		// With scrollStep 10 and textWidth 200, the offsets run 0, 10, …, 200, and then 210 resets
		// to 0.
		if (scrollOffset > textWidth) {
			scrollOffset = 0;
		}
	}

	public final synchronized void paint(Graphics g, int x, int y) {
		if (!visible || text == null)
			return;
		// A color of -1 leaves the background undrawn.
		if (color != -1) {
			g.setColor(color);
			// draw the bounding-box of the marquee's content
			g.fillRect(x, y, width, height);
		}

		// Centres the font height vertically in the box.
		int textY = y + (height - renderer.getHeight()) / 2;

		// While scrolling, the caller's clip is saved and restored, so narrowing it to the box
		// does not affect later drawing.
		if (scrolling) {
			// store existing clipping settings
			int savedClipX = g.getClipX();
			int savedClipY = g.getClipY();
			int savedClipHeight = g.getClipHeight();
			int savedClipWidth = g.getClipWidth();
			// clip to display area
			g.clipRect(x, y, width, height);
			renderer.drawString(g, text, x - scrollOffset, textY, Graphics.LEFT | Graphics.TOP);
			// For example, with width 100, textWidth 200 and offset 150, only 50 pixels of text
			// remain, so a second copy starting at x+50 fills the rest.
			if (textWidth - scrollOffset < width) {
				// remaining text does not fill the width: draw a second copy after it
				renderer.drawString(g, text, x - scrollOffset + textWidth, textY, Graphics.LEFT | Graphics.TOP);
			}

			// restore existing clipping settings
			g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		}
		else if (centered) {
			// the gap after the text is left out of the centring
			renderer.drawString(g, text.trim(), x + width / 2, textY, Graphics.HCENTER | Graphics.TOP);
		}
		else {
			renderer.drawString(g, text, x, textY, Graphics.LEFT | Graphics.TOP);
		}
	}

	private synchronized void reset() {
		update(true);
	}

	private synchronized void update(boolean newText) {
		if (newText)
			scrollOffset = 0;
		if (text == null)
			return;
		textWidth = renderer.measureWidth(text);
		// Only text wider than the box scrolls; the gap after it is not counted.
		scrolling = renderer.measureWidth(text.trim()) > width;
		pauseCounter = initialPause;
	}
}
