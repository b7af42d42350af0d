/*
 * Opens the news tab, scrolls an article to its end and back, and opens a review list and one
 * review. The news list has four entries, and the entries from index 2 on open review lists rather
 * than articles.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewsTest extends Harness {

	@Test
	public void articlesScrollToTheirEndAndReviewListsOpenReviews() throws Exception {
		startMidlet(true);
		keys(RIGHT);
		MainScreen.Page news = keysTo(MainScreen.NEWS, FIRE);
		assertEquals(4, news.names.length);

		MainScreen.Page article = keysTo(MainScreen.PLAIN, FIRE);
		assertTrue(article.text.startsWith("The singer will open the tour"));
		assertTrue(article.list.canScrollDown());
		// Thirty DOWNs are more than the article needs to reach its last line; scrolling then
		// stops there, and one UP makes it scrollable again.
		for (int i = 0; i < 30; i++)
			keys(DOWN);
		assertFalse(article.list.canScrollDown());
		keys(UP);
		assertTrue(article.list.canScrollDown());

		keysTo(MainScreen.NEWS, SOFT_RIGHT);
		assertTrue(keysTo(MainScreen.PLAIN, DOWN, FIRE).text.contains("follow-up"));

		// the entries from the index on are review lists
		keysTo(MainScreen.NEWS, SOFT_RIGHT);
		MainScreen.Page reviews = keysTo(MainScreen.REVIEWS, DOWN, DOWN, FIRE);
		assertArrayEquals(new String[] { "Confessions on a Dance Floor", "Fever", "American Idiot" }, reviews.names);
		MainScreen.Page review = keysTo(MainScreen.PLAIN, DOWN, FIRE);
		// A review's text starts with its rating line and a blank line.
		assertTrue(review.text, review.text.startsWith("Rating: 5/5\n\nThe album that made her a star"));
	}
}
