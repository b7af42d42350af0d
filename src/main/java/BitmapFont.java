import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font loaded from a resource, with methods for drawing text and word-wrapping it.
 */
public final class BitmapFont {

    private Image image;

    /** The glyph height, in pixels. */
    private int height;
    /** The distance from the top of a glyph to the baseline, in pixels. */
    private int baseline;

    /** The spacing between lines, in pixels. */
    private int lineSpacing;
    /** The spacing of a space character, in pixels. */
    private int spaceWidth;
    /** The overlap between adjacent glyphs, in pixels. */
    private int tracking;

    /** Starting X offset for each character, and the end edge of the last character. */
    private short[] glyphX;

    /** Whether the font carries extra accent glyphs. */
    private boolean extended;

    /**
     * Resource layout: four skipped bytes, then height, baseline, space width and tracking (one
     * byte each). Next come big-endian 16-bit glyph edges, the PNG length, the palette chunk
     * offset, the colour patch offset, a second offset, and finally the PNG bytes.
     */
    private BitmapFont(String name, int color, int patch) {
        try {
            String resourceName = "/" + name + ".mf";
            DataInputStream data = new DataInputStream(getClass().getResourceAsStream(resourceName));

            data.read();
            data.read();
            data.read();
            data.read();
            height = data.read();
            extended = false;
            // A height byte above 100 flags the extended layout. For example, 112 means height 12
            // with extended glyphs.
            if (height - 100 > 0) {
                height -= 100;
                extended = true;
            }
            baseline = data.read();
            lineSpacing = 1;
            spaceWidth = data.read();
            tracking = data.read();

            // Entries 0..94 hold the left edges of '!'..'~' plus an end edge. The extended layout
            // adds 9 entries: slots up to 97 for the mapped characters from 0x7f, and accent
            // strips at 98..103.
            glyphX = new short[95 + (extended ? 9 : 0)];

            for (int c = 0; c < 95 + (extended ? 9 : 0); c++) {
                int high = data.read();
                int low = data.read();
                glyphX[c] = (short)( (high & 0xFF) << 8 | (low & 0xFF) );
            }

            int pngLength = (data.read() & 0xFF)<<8 | (data.read() & 0xFF);
            int clutOffset = (data.read() & 0xFF)<<8 | (data.read() & 0xFF);
            // 0xFFFF marks a missing offset
            int high = data.read();
            int low = data.read();
            // 0xFFFF becomes -1. Because patching needs an offset above 0, an offset of 0 also
            // disables it.
            int colorOffset = (high == 255 && low == 255) ? -1 : (high & 0xFF)<<8 | (low & 0xFF);
            // This value is used as the second colour offset in patchChunks, with the
            // constructor's patch argument as its colour.
            int secondColorOffset = (data.read() & 0xFF)<<8 | (data.read() & 0xFF);

            DataInputStream in = new DataInputStream(data);
            byte[] png = new byte[pngLength];
            in.readFully(png);
            in.close();

            if (colorOffset > 0) {
                patchChunks(png, clutOffset, colorOffset, color, secondColorOffset, patch);
            }

            // The image is decoded only after patching, because the palette chunk's CRC has to
            // match the new colours.
            image = Image.createImage(png, 0, png.length);
        } catch (Exception ex) {
            throw new RuntimeException("MFont: " + name + " - " + ex);
        }
    }

    public final int measureWidth(String str) {
        if (str == null) return 0;
        char[] chars = str.toCharArray();
        return measureWidthRange(chars, 0, chars.length);
    }

    public final int measureWidthRange(char[] chars, int offset, int length) {
        int width = 0;
        for (int i = offset, n = offset + length; i < n; i++) {
            // Tracking is subtracted for every glyph, as drawChars does; a space and a character
            // without a glyph take no tracking. For example, three glyphs 6 wide with tracking 1
            // measure 15.
            width += charWidth(chars[i]) - (chars[i] > 32 && chars[i] < 256 ? tracking : 0);
        }
        return width;
    }

    public final int charWidth(char ch) {
        int width = 0;

        // Characters at or above 127 are mapped first. Control characters and anything above 255
        // measure 0.
        if (ch > 32 && ch < 256) {
            ch = (ch < 127) ? ch : replaceSpecialCharacters(ch);
            width = glyphX[ch - 33 + 1] - glyphX[ch - 33];
        } else if (ch == 32) {
            width = spaceWidth;
        }

        return width;
    }

    public final int getHeight() { return height; }

    /**
     * Used for BOTTOM anchoring. Returns the full height if any descender is present, otherwise
     * the row below the baseline.
     */
    private int descentHeight(char[] chars, int start, int length) {
        for (int i = start, n = start + length; i < n; ++i) {
            if ("gjpqy,;_|\u00e7\u00a1\u00bf".indexOf(chars[i]) != -1) { // descenders
                return height;
            }
        }
        return baseline + 1;
    }

    /**
     * Every line, the last included, is counted with its line spacing.
     */
    public final int measureBlock(Vector lines) { return (height + lineSpacing) * lines.size(); }
    public final int getLineSpacing() { return lineSpacing; }

    public final int drawString(Graphics g, String str, int x, int y, int anchor) {
        return drawSubstring(g, str, 0, str.length(), x, y, anchor);
    }

    /** Draws the lines with the specified anchor. Lines not within the clip bounds are not drawn. */
    public final int drawLines(Graphics g, Vector lines, int x, int y, int clipY2, int anchor) {
        int startY = y;
        int lineHeight = height + lineSpacing;
        for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
            String line = (String)e.nextElement();
            // Lines partly above 0 are still drawn. Skipped lines still advance y, so the result
            // is the height of all lines.
            if (y + lineHeight >= 0 && y < clipY2) {
                char[] chars = line.toCharArray();
                drawChars(g, chars, 0, line.length(), x, y, anchor);
            }
            y += lineHeight;
        }
        return y - startY;
    }

    public final int drawSubstring(Graphics g, String str, int offset, int length, int x, int y, int anchor) {
        return drawChars(g, str.substring(offset, offset + length).toCharArray(), 0, length, x, y, anchor);
    }

    private int drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        // The caller's clip is saved, because clipRect only narrows it. It is restored before each
        // glyph and on return.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // Adjust anchor to draw left, top.
        if ((anchor & Graphics.HCENTER) != 0) {
            // Integer halving, so odd widths shift the text half a pixel to the right.
            x -= measureWidthRange(chars, offset, length) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureWidthRange(chars, offset, length);
        }
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= descentHeight(chars, offset, length);
        else if ((anchor & Graphics.BASELINE) != 0)
            y -= baseline;

        int origx = x;
        int end = offset + length;
        int textHeight = height;

        int glyphWidth;
        int advance = 0;

        for (int i = offset; i < end; i++) {
            // Stops once past the right clip edge and returns the advance drawn so far.
            if (x > clipX + clipWidth) {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                return x - origx;
            }

            char origCh = chars[i];
            // index of the accent glyph drawn over the letter, or -1 for none
            int accent = -1;
            int accentShift = 0;

            if (origCh == 32) {
                // Space advances by spaceWidth alone, without subtracting tracking.
                x += spaceWidth;
                advance += spaceWidth;
            } else if (origCh > 32 && origCh < 256) {
                if (origCh >= 127) {
                    switch (origCh) {
                        // An accented letter is drawn as its base letter plus an accent strip.
                        // accentShift moves the accent's x position and widens its clip.
                        case 0x00e0: origCh = 'a'; accent = 0; accentShift = 1; break;
                        case 0x00e1: origCh = 'a'; accent = 1; accentShift = 1; break;
                        case 0x00e2: origCh = 'a'; accent = 2; accentShift = 1; break;
                        case 0x00e3: origCh = 'a'; accent = 3; accentShift = 1; break;
                        case 0x00e4: origCh = 'a'; accent = 4; accentShift = 1; break;
                        case 0x00e8: origCh = 'e'; accent = 0; accentShift = 1; break;
                        case 0x00e9: origCh = 'e'; accent = 1; accentShift = 1; break;
                        case 0x00ea: origCh = 'e'; accent = 2; accentShift = 1; break;
                        case 0x00ec: origCh = 'i'; accent = 0; accentShift = -1; break;
                        case 0x00ed: origCh = 'i'; accent = 1; accentShift = 0; break;
                        case 0x00ee: origCh = 'i'; accent = 2; accentShift = -1; break;
                        case 0x00f1: origCh = 'n'; accent = 3; accentShift = 1; break;
                        case 0x00f3: origCh = 'o'; accent = 1; accentShift = 1; break;
                        case 0x00f4: origCh = 'o'; accent = 2; accentShift = 1; break;
                        case 0x00f5: origCh = 'o'; accent = 3; accentShift = 1; break;
                        case 0x00f6: origCh = 'o'; accent = 4; accentShift = 1; break;
                        case 0x00f9: origCh = 'u'; accent = 0; accentShift = 1; break;
                        case 0x00fa: origCh = 'u'; accent = 1; accentShift = 1; break;
                        case 0x00fb: origCh = 'u'; accent = 2; accentShift = 1; break;
                        case 0x00fc: origCh = 'u'; accent = 4; accentShift = 1; break;
                        default: origCh = replaceSpecialCharacters(origCh); break;
                    }
                }

                int leftOffset  = glyphX[origCh - 33];
                glyphWidth = glyphX[origCh - 33 + 1] - leftOffset;

                int accentLeft, accentSpan;
                if (extended) {
                    // When accent is -1 these edges are read but never used.
                    accentLeft   = glyphX[98 + accent];
                    accentSpan = glyphX[98 + accent + 1] - accentLeft;
                } else {
                    accentLeft = 0;
                    accentSpan = 0;
                }

                // Glyphs that lie wholly left of the clip are skipped but still advance x.
                if (x + glyphWidth - tracking >= clipX)
                {
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    if (origCh == 'i' && accent >= 0) {
                        // For an accented 'i', the base glyph's top pixel row is clipped away.
                        g.clipRect(x, y + 1, glyphWidth, textHeight);
                    } else {
                        g.clipRect(x, y, glyphWidth, textHeight);
                    }
                    g.drawImage(image, x - leftOffset, y, Graphics.TOP | Graphics.LEFT);

                    if (accent >= 0) {
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        // Accent 4 gets one extra pixel of width.
                        int accentWidth = (accent == 4) ? accentSpan + 1 : accentSpan;
                        if (origCh == 'i' && accent >= 0) {
                            g.clipRect(x - 1, y - 1, accentWidth + accentShift, textHeight);
                        } else {
                            g.clipRect(x, y - 1, accentWidth + accentShift, textHeight);
                        }
                        // Accents are drawn one pixel above the glyph.
                        g.drawImage(image, x - accentLeft + accentShift, y - 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
                x += glyphWidth - tracking; // snip off space with tracking
                advance += glyphWidth - tracking; // snip off space with tracking
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return advance;
    }

    /** Returns a Vector<String> with the specified text word wrapped to the specified width.
    @param text The text; may be null.
    @param width The maximum width for the lines.
    @return A non-null Vector<String>. */
    public final Vector wrapText(String text, int width) {
        Vector lines = new Vector();
        int textLength = text == null ? 0 : text.length();
        if (textLength == 0) {
            return lines;
        }

        char[] chars = text.toCharArray();

        // Short single lines that fit need no wrapping.
        if (textLength < 64 && text.indexOf('\n') == -1 && measureWidthRange(chars, 0, textLength) <= width) {
            lines.addElement(text);
            return lines;
        }

        // Split text into lines (LTR, top to bottom).
        for (int lineStart = 0;;) {
            int lineWidth = 0;
            int left = lineStart; // LTR left boundary.

            for (int c = 1; true; c++) {
                // c counts the characters taken into the current line, so index is its last
                // character.
                int index = left + c - 1; // Character index.
                if (index >= textLength) {
                    if (left < textLength) {
                        lines.addElement(new String(chars, left, textLength - left));
                    }
                    return lines;
                }

                char ch = chars[index];
                lineWidth += charWidth(ch);

                if (ch == '\n') {
                    // Skip the spaces at the start of the new line.
                    for (lineStart = index + 1; lineStart < textLength && chars[lineStart] == ' '; lineStart++);
                    // The newline itself is not part of the line. Only a newline skips the spaces
                    // that follow it.
                    lines.addElement(new String(chars, left, index - left));
                    break;
                }

                // A line breaks as soon as its width reaches the limit, not only when it exceeds
                // it.
                if (lineWidth < width) continue;

                // Line is too long, break at the last space.
                int right;
                for (right = index; right > left && chars[right] != ' '; right--);
                if (chars[right] == ' ') {
                    lineStart = right + 1;
                    lines.addElement(new String(chars, left, right - left));
                } else {
                    // Did not find a space to break on, just chop at index; a line takes at least
                    // one character, so a glyph wider than the width still moves on.
                    lineStart += Math.max(c - 1, 1);
                    lines.addElement(new String(chars, left, lineStart - left));
                }
                break;
            }
        }
    }

    /**
     * ¡, ¿, ß and ç map to glyph slots 0x81, 0x82, 0x7f and 0x80. Accented vowels and ñ map to the
     * base letter, and anything else maps to '.'.
     */
    private char replaceSpecialCharacters(char ch) {
        switch (ch) {
            case 0x00a1: return '\u0081'; // inverted exclamation mark
            case 0x00bf: return '\u0082'; // inverted question mark
            case 0x00df: return '\u007f'; // latin small letter sharp s
            case 0x00e0: return 'a'; // latin small letter a with grave
            case 0x00e1: return 'a'; // latin small letter a with acute
            case 0x00e2: return 'a'; // latin small letter a with circumflex
            case 0x00e3: return 'a'; // latin small letter a with tilde
            case 0x00e4: return 'a'; // latin small letter a with diaeresis
            case 0x00e7: return '\u0080'; // latin small letter c with cedilla
            case 0x00e8: return 'e'; // latin small letter e with grave
            case 0x00e9: return 'e'; // latin small letter e with acute
            case 0x00ea: return 'e'; // latin small letter e with circumflex
            case 0x00ec: return 'i'; // latin small letter i with grave
            case 0x00ed: return 'i'; // latin small letter i with acute
            case 0x00ee: return 'i'; // latin small letter i with circumflex
            case 0x00f1: return 'n'; // latin small letter n with tilde
            case 0x00f3: return 'o'; // latin small letter o with acute
            case 0x00f4: return 'o'; // latin small letter o with circumflex
            case 0x00f5: return 'o'; // latin small letter o with tilde
            case 0x00f6: return 'o'; // latin small letter o with diaeresis
            case 0x00f9: return 'u'; // latin small letter u with grave
            case 0x00fa: return 'u'; // latin small letter u with acute
            case 0x00fb: return 'u'; // latin small letter u with circumflex
            case 0x00fc: return 'u'; // latin small letter u with diaeresis
            default: return '.';
        }
    }

    private void patchChunks(byte[] png, int indexOffset, int clrRef, int clrVal, int clrRefB, int clrValB) {
        // Reads the PNG chunk length (4 bytes, big-endian) at indexOffset. The chunk type and data
        // follow it, then the CRC.
        int chunkLength = ((png[indexOffset+0] & 0xFF)<<24) | ((png[indexOffset+1] & 0xFF)<<16)
                        | ((png[indexOffset+2] & 0xFF)<<8) | (png[indexOffset + 3] & 0xFF);

        // reassign text color

        png[clrRef] = (byte) (clrVal >> 16);
        png[clrRef + 1] = (byte) (clrVal >> 8);
        png[clrRef + 2] = (byte) (clrVal);

        // The second colour is written only when its offset is above 0 and its value is
        // non-negative. The public constructor passes -1, so that path skips it.
        if (clrRefB > 0 && clrValB >= 0) {
            png[clrRefB] = (byte) (clrValB >> 16);
            png[clrRefB + 1] = (byte) (clrValB >> 8);
            png[clrRefB + 2] = (byte) (clrValB);
        }

        // recompute the chunk's crc32
        int crc32 = crc32(png, indexOffset + 4, 4 + chunkLength);
        indexOffset = indexOffset + 8 + chunkLength;
        png[indexOffset] = (byte) (crc32 >> 24);
        png[indexOffset + 1] = (byte) (crc32 >> 16);
        png[indexOffset + 2] = (byte) (crc32 >> 8);
        png[indexOffset + 3] = (byte) crc32;
    }

    static private int[] crcTable;

    // Initialize the CRC table.
    static {
        // CRC-32 table for the reflected polynomial 0xEDB88320, the one PNG uses.
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int j = 0; j < 8; j++) {
                if ((c & 1) != 0)
                    c = 0xedb88320 ^ (c >>> 1);
                else
                    c = c >>> 1;
            }
            crcTable[i] = c;
        }
    }

    static private int crc32(byte[] data, int i, int len) {
        // Starts from all ones and inverts at the end, as standard CRC-32 does.
        int crc = 0xffffffff;
        for (int n = len; --n >= 0; )
            crc = crcTable[(crc ^ data[i++]) & 0xFF] ^ (crc >>> 8);

        return crc ^ 0xffffffff;
    }

    /** Creates a new instance with the specified font name and color.
     * A resource using the pattern "/fontName.mf" must exist.
     * @param fontName The font resource name, without the ".mf" suffix.
     * @param color The text color.
     */
    public BitmapFont(String fontName, int color) {
        this(fontName, color, -1);
    }

}
