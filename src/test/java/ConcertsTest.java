/*
 * Fills the concert search form by multi-tap and checks which field the search request carries and
 * how many rows match. The same form page is reused between searches, so each search first moves
 * back to a field and clears what the last one typed. An empty form is also searched, which sends
 * an empty location.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConcertsTest extends Harness {

	/**
	 * Key code that deletes the last typed letter in a form field.
	 */
	static final int CLEAR = -8;

	@Test
	public void aTypedSearchListsOnlyTheMatchingConcerts() throws Exception {
		startMidlet(true);
		keys(RIGHT, RIGHT, RIGHT);
		MainScreen.Page form = keysTo(MainScreen.CONCERT_FORM, FIRE);

		// "kyl" by multi-tap in the artist field
		keys('5', '5', '9', '9', '9', '5', '5', '5');
		assertEquals("kyl", form.fields[0].toString());
		// Three DOWNs move from the artist field past the venue and location fields to the search
		// item.
		MainScreen.Page results = keysTo(MainScreen.CONCERTS, DOWN, DOWN, DOWN, FIRE);
		assertEquals(1, results.table.getRowCount());
		assertEquals("kyl", ContentServer.lastParams.get("/bb/concertsrch.do").get("artist"));

		// the venue is sent only when the artist is empty
		keysTo(MainScreen.CONCERT_FORM, SOFT_RIGHT);
		// Back on the form, focus is on the search item; three UPs reach the artist field, three
		// CLEARs delete "kyl", and '333' '444' '555' type "fil" in the venue field.
		keys(UP, UP, UP, CLEAR, CLEAR, CLEAR, DOWN, '3', '3', '3', '4', '4', '4', '5', '5', '5');
		assertEquals("", form.fields[0].toString());
		assertEquals("fil", form.fields[1].toString());
		results = keysTo(MainScreen.CONCERTS, FIRE, FIRE, FIRE);
		assertEquals(1, results.table.getRowCount());

		// then the location
		keysTo(MainScreen.CONCERT_FORM, SOFT_RIGHT);
		// Two UPs reach the venue field to clear it; in the location field '66' '33' '9' give
		// "new", '#' a space, and '999' '666' give "yo".
		keys(UP, UP, CLEAR, CLEAR, CLEAR, DOWN, '6', '6', '3', '3', '9', KEY_POUND, '9', '9', '9', '6', '6', '6');
		assertEquals("new yo", form.fields[2].toString());
		results = keysTo(MainScreen.CONCERTS, DOWN, FIRE);
		assertEquals(2, results.table.getRowCount());
		keys(DOWN);
		assertEquals(1, results.table.getSelectedRow());

		// an empty form sends an empty location, which matches nothing
		keysTo(MainScreen.TABS, SOFT_RIGHT, SOFT_RIGHT);
		keysTo(MainScreen.CONCERT_FORM, FIRE);
		keysTo(MainScreen.TEXT, DOWN, DOWN, DOWN, FIRE);
		assertEquals("", ContentServer.lastParams.get("/bb/concertsrch.do").get("location"));
		assertTrue(text(), text().startsWith("No concerts were found"));
	}
}
