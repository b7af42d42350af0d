/*
 * Drives the running MIDlet with Harness key presses from the tab screen through a genre list and
 * one artist's page, opening each of its seven sections in turn. Every keysTo waits for the named
 * page kind with the screen no longer busy, so each assertion reads the page the preceding keys
 * opened. SOFT_RIGHT goes back one page, and the pages keep their selection across it, which is
 * why a single DOWN each time reaches the next entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArtistsTest extends Harness {

	@Test
	public void genresLeadToArtistsWhosePageOpensEachSection() throws Exception {
		startMidlet(true);
		// Two RIGHT presses move the tab selection two places on from the first tab.
		keys(RIGHT, RIGHT);
		MainScreen.Page genres = keysTo(MainScreen.GENRES, FIRE);
		assertArrayEquals(new String[] { "Pop", "Rock" }, genres.names);

		// the link is selected first: the search
		MainScreen.Page search = keysTo(MainScreen.CONCERTS, FIRE);
		assertEquals(4, search.table.getRowCount());
		keysTo(MainScreen.GENRES, SOFT_RIGHT);

		// DOWN moves off the search link onto the first genre.
		MainScreen.Page pop = keysTo(MainScreen.GENRE, DOWN, FIRE);
		assertArrayEquals(new String[] { "Madonna", "Kylie Minogue" }, pop.names);
		keysTo(MainScreen.GENRES, SOFT_RIGHT);
		// The genres page kept its selection on Pop across BACK, so one more DOWN reaches Rock.
		MainScreen.Page rock = keysTo(MainScreen.GENRE, DOWN, FIRE);
		assertArrayEquals(new String[] { "Foo Fighters", "Green Day" }, rock.names);

		// The genre list starts on its first name, Foo Fighters, so DOWN selects Green Day.
		MainScreen.Page artist = keysTo(MainScreen.ARTIST, DOWN, FIRE);
		assertEquals("Green Day", artist.callback.target);
		assertEquals(7, artist.list.getItemCount());

		MainScreen.Page albums = keysTo(MainScreen.ALBUMS, FIRE);
		assertArrayEquals(new String[] { "American Idiot" }, albums.names);
		MainScreen.Page albumTracks = keysTo(MainScreen.TRACKS, FIRE);
		assertArrayEquals(new String[] { "Boulevard of Broken Dreams", "American Idiot" }, albumTracks.names);
		// Two BACKs leave the album's tracks and then the album list, returning to the artist page
		// with its first section still selected.
		keysTo(MainScreen.ARTIST, SOFT_RIGHT, SOFT_RIGHT);

		// From here each section is one DOWN below the last one opened: tracks, clips, news text,
		// concerts, reviews, then a second clip list.
		assertEquals(2, keysTo(MainScreen.TRACKS, DOWN, FIRE).names.length);
		keysTo(MainScreen.ARTIST, SOFT_RIGHT);
		assertArrayEquals(new String[] { "American Idiot (Video)" }, keysTo(MainScreen.CLIPS, DOWN, FIRE).names);
		keysTo(MainScreen.ARTIST, SOFT_RIGHT);
		assertTrue(keysTo(MainScreen.PLAIN, DOWN, FIRE).text.contains("American Idiot returns"));
		keysTo(MainScreen.ARTIST, SOFT_RIGHT);
		MainScreen.Page concerts = keysTo(MainScreen.PLAIN, DOWN, FIRE);
		assertEquals("Green Day - The Fillmore, San Francisco, Oct 2", concerts.list.getItem(0));
		keysTo(MainScreen.ARTIST, SOFT_RIGHT);
		MainScreen.Page reviews = keysTo(MainScreen.REVIEWS, DOWN, FIRE);
		assertArrayEquals(new String[] { "American Idiot" }, reviews.names);
		// FIRE on the first review opens its text as a plain page.
		assertTrue(keysTo(MainScreen.PLAIN, FIRE).text.contains("concept record"));
		keysTo(MainScreen.ARTIST, SOFT_RIGHT, SOFT_RIGHT);
		assertArrayEquals(new String[] { "Basket Case" }, keysTo(MainScreen.CLIPS, DOWN, FIRE).names);
	}
}
