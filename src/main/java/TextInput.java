import javax.microedition.lcdui.Canvas;

/**
 * A utility class that handles key events
 */
public final class TextInput {
	/** Characters cycled through by the digit keys 0-9 */
	public static final char[][] keyChars = {
		{'.', '0'}, {'1', '-', '_'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'},
		{'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'},
		{'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}
	};

	/** Text string being edited */
	private StringBuffer text;
	private BitmapFont font;
	/** Whether multi-tap letter input is enabled; otherwise digits are entered directly */
	private boolean multiTap;
	/** Previous key */
	private int lastKey;
	/** Index of the next character in the current key's cycle */
	private int keyIndex;
	/** Counter advanced by countPress(); the pending character is committed once it exceeds 3 */
	private int repeatCount;

	/** Maximum number of characters a given instance of TextInput can contain */
	private int maxLength;
	/** Editing index */
	private int cursor;

	/**
	 * Creates a TextInput
	 * @param value        Initial value of the input field
	 */
	public TextInput(BitmapFont font, String value, int maxLength) {
		// value must not be null. The cursor starts at the end, and a value longer than maxLength
		// is kept as is.
		this.text = new StringBuffer(value);
		this.font = font;
		this.multiTap = true;
		this.lastKey = -1;
		this.keyIndex = 0;
		this.repeatCount = 0;
		this.maxLength = maxLength;

		this.cursor = text.length();
	}


	// key handler methods
	final void disableMultiTap() {
		multiTap = false;
	}

	/**
	 * The pending multi-tap character is committed on the fourth call since the last key press.
	 */
	public final void countPress() {
		++repeatCount;
		if (repeatCount > 3) {
			commit();
		}
	}


    public final String toString() {
		return text.toString();
	}

	/**
	 * Whether the text has reached its maximum length
	 */
	public final boolean isFull() {
		if (maxLength <= this.text.length())
			return true;
		return false;
	}

	/**
	 * True once the text is full and its last character is committed, that is, the cursor is past
	 * it.
	 */
	public final boolean isComplete () {
		if (maxLength <= this.text.length() && cursor == this.text.length())
			return true;
		return false;
	}

	/**
	 * Returns the cursor position in pixels
	 */
    public final int getCursorX() {
		return measureToCursor(this.text);
	}

	/**
	 * Injects char to this Component
	 */
	private void insertChar(char c) {
		// monitor, using cursor position check whether to append or inject c to internal strbuff
		if (cursor < text.length()) {
			// if editing word and not typing new
			text.insert(cursor, c);
		}
		else {
			// printing further
			text.append(c);
		}
	}

	/**
	 * This method returns the cursor position in pixels.
	 * @param text text whose part before the cursor is measured
	 */
	private int measureToCursor(StringBuffer text) {

		if (text.length() == 0) {
			return 0;
		}
        // Works on a copy so setLength() does not cut the edited text; the cursor never exceeds
        // the length.
        StringBuffer beforeCursor = new StringBuffer(text.toString());

		beforeCursor.setLength(this.cursor);

		return this.font.measureWidth(beforeCursor.toString());
	}

	/**
	 * Handles a key press
	 * @param keyCode Code of the key
	 * @param action Game action of the key
	 */
	public final void keyPressed(int keyCode, int action) {
        // Any key restarts the count used by countPress().
        repeatCount = 0;

		// With empty text, a backspace falls through to the handling below.
		if (keyCode == -8) {
			// backspace
			commit();
			if (text.length() > 0) {
				// nothing precedes a cursor at 0, so nothing is deleted
				if (cursor > 0)
					text.deleteCharAt(--cursor);
				return;
			}
		}

		// Only non-digit codes are checked for navigation, so digits always type.
		if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) { //not digit

			switch (action) {

				case Canvas.LEFT:
					commit();
					if (text.length() > 0) {
						cursor = Math.max(--cursor, 0);
					}
					return;

				case Canvas.RIGHT:
					commit();
					cursor = Math.min(++cursor, text.length());
					return;
			}
		}

		if (lastKey != keyCode) {
			// Pressed a different key than last time, so commit the pending character
			commit();
		}

		switch (keyCode) {
			case Canvas.KEY_STAR: {
				if (multiTap) {
					if (text.length() < maxLength) {
						insertChar('*');
						cursor = Math.min(++cursor, text.length());
					}
				}
			}
			break;
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9: {
				// When full, a new key is ignored, but the same key may still cycle the pending
				// character.
				if (text.length() >= maxLength && lastKey != keyCode) {
					// maximum length reached, but still we can change character if we're on the same key pressed
					break;
				}

				if (multiTap) {
					// The pending character sits at the cursor, because the cursor only moves past
					// it in commit(). Key 2 pressed three times gives a, b, c; the fourth press
					// gives '2' and the fifth wraps to 'a'.
					if (lastKey == keyCode) {
						// Clicked in a row
						text.setCharAt(cursor, keyChars[keyCode - Canvas.KEY_NUM0][keyIndex]);
					}
					else {
						// New char entered
						commit();
						insertChar(keyChars[keyCode - Canvas.KEY_NUM0][keyIndex]);
					}

					// advance key index
					keyIndex = (keyIndex + 1) % keyChars[keyCode - Canvas.KEY_NUM0].length;

					// change last key
					lastKey = keyCode;
				}
				else {
					// Without multi-tap the digit itself is inserted and the cursor advances at
					// once, so nothing is left pending.
					insertChar((char) keyCode);
					cursor = Math.min(++cursor, text.length());
				}

			}
			break;

			case Canvas.KEY_POUND: {
				if (multiTap) {
					if (text.length() < maxLength) {
						insertChar(' ');
						cursor = Math.min(++cursor, text.length());
					}
				}
			}
		}
	}

	/**
	 * Commits the pending character and moves the cursor past it
	 */
	private void commit() {
		// With nothing pending the cursor stays where it is; the repeat count is cleared either
		// way.
		if (lastKey != -1) {
			// negate last key press
			lastKey = -1;

			// bring back key index to default value
			keyIndex = 0;
			// move cursor forward
			cursor = Math.min(++cursor, text.length());
		}

		/* reset repeat counter */
		repeatCount = 0;
	}
}
