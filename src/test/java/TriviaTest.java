import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TriviaTest extends Harness {

	/** Types the answer's letters by multi-tap into the empty cells, moving right after each. */
	static void type(String answer) throws InterruptedException {
		for (int i = 0; i < answer.length(); i++) {
			if (billboard.screen.puzzle.letterAt(i).charAt(0) == '\0') {
				int key = 0, presses = 0;
				for (int k = 0; k < 10; k++)
					for (int j = 0; j < TextInput.keyChars[k].length; j++)
						if (TextInput.keyChars[k][j] == answer.charAt(i)) {
							key = k;
							presses = j + 1;
						}
				for (int n = 0; n < presses; n++)
					keys('0' + key);
			}
			keys(RIGHT);
		}
	}

	@Test
	public void rightAnswersScoreAndWrongOnesOfferTheAnswer() throws Exception {
		startMidlet(true);
		keys(LEFT, LEFT);
		keysTo(MainScreen.TRIVIA, FIRE);
		MainScreen screen = billboard.screen;

		// a right answer scores its typed letters
		type("foofighters");
		await("the check", () -> screen.menu != 0);
		assertEquals(MainScreen.NEXT_MENU, screen.menu);
		assertEquals(10, screen.score);

		// a wrong one offers the answer
		keys(FIRE);
		assertEquals(1, screen.question);
		type("zzzzz");
		await("the check", () -> screen.menu != 0);
		assertEquals(MainScreen.ANSWER_MENU, screen.menu);
		keys(FIRE);
		for (int i = 0; i < 5; i++)
			assertEquals("kylie".substring(i, i + 1), screen.puzzle.letterAt(i));
		assertEquals(MainScreen.NEXT_MENU, screen.menu);
		assertEquals(10, screen.score);

		// Delete Letter clears a typed letter but not the revealed one
		keys(FIRE);
		int revealed = screen.puzzle.letterAt(0).charAt(0) == '\0' ? 1 : 0;
		int typed = 1 - revealed;
		while (screen.cell != typed)
			keys(RIGHT);
		keys('2');
		assertEquals("a", screen.puzzle.letterAt(typed));
		keys(KEY_STAR, DOWN, FIRE);
		assertEquals('\0', screen.puzzle.letterAt(typed).charAt(0));
		keys(KEY_STAR, FIRE);
		assertEquals((typed + 1) % 7, screen.cell);
		while (screen.cell != revealed)
			keys(RIGHT);
		String letter = screen.puzzle.letterAt(revealed);
		keys(KEY_STAR, DOWN, FIRE);
		assertEquals(letter, screen.puzzle.letterAt(revealed));

		// after the last question the score shows
		while (screen.cell != 0)
			keys(RIGHT);
		type("madonna");
		await("the check", () -> screen.menu != 0);
		keysTo(MainScreen.TEXT, FIRE);
		assertTrue(text(), text().endsWith("Your score: 16"));
	}
}
