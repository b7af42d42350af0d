import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text drawn with a BitmapFont, word-wrapped to a width when it is built.
 */
final class Item {

	private final BitmapFont font;

	private final Vector lines;

	private final int width;

	Item(BitmapFont font, String text, int wrapWidth) {
		this.font = font;
		lines = font.wrapText(text, wrapWidth);
		int widest = 0;
		for (int i = 0; i < lines.size(); i++) {
			widest = Math.max(widest, font.measureWidth((String) lines.elementAt(i)));
		}
		width = widest;
	}

	/** Width of the widest line, in pixels. */
	final int getWidth() {
		return width;
	}

	final void paint(Graphics g, int x, int y, int anchor) {
		font.drawLines(g, lines, x, y, g.getClipY() + g.getClipHeight(), anchor);
	}

	/**
	 * Paints the text moved up by scroll and returns its whole height.
	 */
	final int paintScrolled(Graphics g, int x, int y, int scroll, int anchor) {
		return font.drawLines(g, lines, x, y - scroll, g.getClipY() + g.getClipHeight(), anchor);
	}

	final void draw(Graphics g, int x, int y, int align) {
		paint(g, x, y, align);
	}

	/**
	 * Draws the text moved left by shift, cut off left of x, and returns the x where it ends.
	 */
	final int drawShifted(Graphics g, int shift, int x, int y, int align) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, clipY, clipX + clipWidth - x, clipHeight);
		paint(g, x - shift, y, align);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		return x - shift + width;
	}
}
