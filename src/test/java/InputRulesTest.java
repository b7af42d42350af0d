/*
 * Unit tests of TextInput multi-tap typing and LetterPuzzle cells, built directly without the
 * emulator. The typed helper feeds a sequence of keys to a fresh input, and each case compares the
 * resulting text. Only the landscape case touches shared state, the static screen size, and it
 * puts that back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The multi-tap rules of the text inputs and the trivia cells. */
public class InputRulesTest {

	/**
	 * Key codes matching the device's LEFT and clear keys.
	 */
	static final int LEFT_KEY = -3, CLEAR = -8;

	/**
	 * Passes the game action with each key: 2 (Canvas.LEFT) for the left key, 0 for every other
	 * key.
	 */
	static TextInput typed(int maxLength, int... keys) {
		TextInput input = new TextInput(null, "", maxLength);
		for (int key : keys)
			input.keyPressed(key, key == LEFT_KEY ? 2 : 0);
		return input;
	}

	@Test
	public void multiTapCyclesCommitsAndEdits() {
		assertEquals("c", typed(10, '2', '2', '2').toString());
		// Each key cycles through its letters and then its digit before wrapping, so five presses
		// of '2' go a, b, c, 2, a.
		assertEquals("a", typed(10, '2', '2', '2', '2', '2').toString());
		assertEquals("ad", typed(10, '2', '3').toString());
		// '#' commits the pending 'a' and types a space; '*' commits the 'b' and types itself.
		assertEquals("a b*", typed(10, '2', '#', '2', '2', '*').toString());
		// Six presses of '2' leave 'b' pending; LEFT moves the cursor before it, so '3' inserts
		// 'd' in front.
		assertEquals("db", typed(10, '2', '2', '2', '2', '2', '2', LEFT_KEY, '3').toString());
		assertEquals("a", typed(10, '2', '3', CLEAR).toString());
		assertEquals("", typed(10, CLEAR).toString());

		// the pending letter is committed after four ticks, so the same key starts a new one
		TextInput input = typed(10, '2');
		for (int i = 0; i < 4; i++)
			input.countPress();
		input.keyPressed('2', 0);
		assertEquals("aa", input.toString());

		// when full, a new key is ignored but the same key still cycles
		input = typed(2, '2', '3', '3');
		assertEquals("ae", input.toString());
		assertTrue(input.isFull());
		input.keyPressed('4', 0);
		assertEquals("ae", input.toString());
	}

	@Test
	public void aDisabledInputTakesDigitsOnly() {
		TextInput input = new TextInput(null, "", 3);
		// Without multi-tap only digits are taken, and '*' and '#' are dropped; three digits fill
		// the input to its length of 3.
		input.disableMultiTap();
		for (int key : new int[] { '5', '5', '*', '#', '1' })
			input.keyPressed(key, 0);
		assertEquals("551", input.toString());
		assertTrue(input.isComplete());
	}

	@Test
	public void puzzleCellsScoreOnlyARightAnswer() {
		LetterPuzzle puzzle = new LetterPuzzle("Ab");
		// Cell 0 refuses the key, while cell 1 takes it; the first press gives 'a' where 'b' is
		// expected, and countMissing reports -1 for it.
		assertFalse(puzzle.setLetter(0, '2'));
		assertTrue(puzzle.setLetter(1, '2'));
		assertEquals(-1, puzzle.countMissing());
		assertTrue(puzzle.setLetter(1, '2'));
		assertEquals("b", puzzle.letterAt(1));
		assertEquals(2, puzzle.countMissing());
		assertTrue(puzzle.hideLetter(1));
		assertEquals('\0', puzzle.letterAt(1).charAt(0));

		// the key's letters wrap around after its digit
		LetterPuzzle cycle = new LetterPuzzle("x");
		for (int i = 0; i < 5; i++)
			cycle.setLetter(0, '2');
		assertEquals("a", cycle.letterAt(0));

		// a revealed letter stays
		LetterPuzzle revealed = new LetterPuzzle("q");
		assertTrue(revealed.revealRandomLetter());
		assertFalse(revealed.hideLetter(0));
		assertEquals(0, revealed.countMissing());
		// After reset, cell 0 shows the answer's own letter from "Ab" and still refuses to be
		// hidden.
		puzzle.reset();
		assertEquals("a", puzzle.letterAt(0));
		assertFalse(puzzle.hideLetter(0));
	}

	@Test
	public void aLandscapeScreenTakesTheKeyAsTheLetter() {
		// A 320 by 240 screen counts as landscape, where the key code itself is the letter, so one
		// 'k' press fills the cell.
		ListView.screenWidth = 320;
		ListView.screenHeight = 240;
		try {
			LetterPuzzle puzzle = new LetterPuzzle("k");
			assertTrue(puzzle.setLetter(0, 'k'));
			assertEquals(1, puzzle.countMissing());
		} finally {
			// The sizes are static and shared, so they are set back to 0 for the tests that
			// follow.
			ListView.screenWidth = 0;
			ListView.screenHeight = 0;
		}
	}
}
