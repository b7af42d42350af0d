/*
 * Keeps a stack of Page objects in a Vector, with top() always the last one. Billboard calls the
 * show methods, which each build a Page around a ListView (plus a TableView, ScrollPanel,
 * TextInput fields or a LetterPuzzle) and push it; push clears the loading notice and any open
 * menu. keyPressed hands each key to exactly one handler, in this order: the playing menu, an open
 * menu, Back, then by page kind. A Timer made in showNotify and cancelled in hideNotify calls tick
 * every 150 ms to advance the marquee, the focused text input, the info box and the trivia check.
 * Key handling, painting, tick and most show methods synchronize on the screen, so they share one
 * lock.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The program's one screen. It keeps a stack of pages (BACK returns to the one below), paints the
 * top one under the tab bar, and turns the keys into Billboard requests. It owns the fonts and one
 * timer that ticks the marquee, the scroll panel and the text inputs.
 */
final class MainScreen extends Canvas {

	// what a page shows, and so what FIRE does on it
	static final int TEXT = 0;
	static final int TABS = 1;
	static final int CHARTS = 2;
	static final int CHART = 3;
	static final int PREVIEW = 4;
	static final int ARTIST = 5;
	static final int ALBUMS = 6;
	static final int TRACKS = 7;
	static final int CLIPS = 8;
	static final int GENRES = 9;
	static final int GENRE = 10;
	static final int NEWS = 11;
	static final int REVIEWS = 12;
	static final int PLAIN = 13;
	static final int CONCERT_FORM = 14;
	static final int CONCERTS = 15;
	static final int SETTINGS = 16;
	static final int MESSAGES = 17;
	static final int PROFILE_FORM = 18;
	static final int ALERTS = 19;
	static final int TRIVIA = 20;

	// the menus that open over a page
	static final int ARTIST_MENU = 1;
	static final int LETTER_MENU = 2;
	static final int ANSWER_MENU = 3;
	static final int NEXT_MENU = 4;
	static final int ALERT_MENU = 5;

	/**
	 * Raw key codes compared directly with keyCode; only negative codes are also put through
	 * getGameAction in keyPressed.
	 */
	private static final int SOFT_LEFT = -6;
	private static final int SOFT_RIGHT = -7;
	private static final int CLEAR = -8;

	private static final String[] alertMenu = { "Yes", "No" };
	private static final String[] onOffMenu = { "On", "Off" };
	private static final String[] concertLabels = { "Artist", "Venue", "Location" };
	private static final String[] profileLabels = { "Phone number", "Zip", "Birth year", "Birth month", "Birth day", "Nickname" };
	/**
	 * Parallel to profileLabels: the most characters each field takes. The first five fields are
	 * the ones showForm makes digits-only, because the settings page passes digits = 5.
	 */
	private static final int[] profileLengths = { 10, 5, 4, 2, 2, 12 };

	private static final int TAB_COLOR = 0x00003366;
	private static final int WHITE = 0x00FFFFFF;
	private static final int BLACK = 0x00000000;

	/** One screen of the stack and what its entries lead to. */
	static final class Page {
		/**
		 * One of the page constants above; it decides what FIRE, the arrows and paint do on this
		 * page.
		 */
		int kind;
		ListView list;
		TableView table;
		ScrollPanel panel;
		/**
		 * Pixels the table is moved up when painted, kept by selectRow so the selected row stays
		 * in view.
		 */
		int scroll;
		String text;
		/**
		 * names and ids run parallel, one per list entry, and are indexed by the selected entry in
		 * fire.
		 */
		String[] names;
		int[] ids;
		/**
		 * One artist and link per chart row, read by the artist menu for the selected row.
		 */
		String[] artists;
		int[] links;
		Callback callback;
		String[] labels;
		TextInput[] fields;
		/**
		 * On a form, the focused field, with fields.length meaning the button. On news and review
		 * lists it is instead the index where entries stop being news items and become reviews.
		 */
		int focus;

		Page(int kind) {
			this.kind = kind;
		}
	}

	/** Set while a request is under way; painted as a notice. */
	public boolean busy;

	private final Billboard billboard;
	private final BitmapFont font;
	private final BitmapFont titleFont;
	private final BitmapFont tabFont;
	private final int width;
	private final int height;
	private final int lineHeight;

	private final Vector pages = new Vector();
	private boolean started;
	/**
	 * Set once the tab page is shown. Before that the tab bar is not drawn and Back on a text page
	 * restarts instead of popping.
	 */
	private boolean tabsReached;
	boolean tabsVisible = true;
	/**
	 * While true, every key goes to playerKey and the soft keys read Stop and Paused.
	 */
	boolean menuVisible;
	boolean paused;
	private int tab;
	private Marquee marquee;
	/**
	 * The single tabs page, reused each time showScreen rebuilds the stack.
	 */
	private final Page tabs = new Page(TABS);

	/**
	 * The open menu, one of the menu constants, or 0 when none is open; that is why those
	 * constants start at 1.
	 */
	int menu;
	private String[] menuEntries;
	private int menuIndex;

	/**
	 * Text of the info box; infoTicks counts the 150 ms ticks it stays up.
	 */
	String info;
	private int infoTicks;

	private String[] questions;
	private String[] answers;
	/**
	 * Index into questions, -1 before the first one is asked; cell is the puzzle cell under the
	 * cursor.
	 */
	int question;
	LetterPuzzle puzzle;
	int cell;
	int score;
	/** Ticks left before a filled puzzle is checked, so the last cell can still be multi-tapped. */
	private int checkTicks;

	private Timer timer;

	/**
	 * selectTab(0) must run here because tick calls marquee.tick() and marquee is only ever set by
	 * selectTab. The ListView settings are static, so they apply to every ListView made
	 * afterwards.
	 */
	MainScreen(Billboard billboard) {
		this.billboard = billboard;
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		font = new BitmapFont("font", BLACK);
		titleFont = new BitmapFont("font", 0x00000080);
		tabFont = new BitmapFont("font", WHITE);
		lineHeight = font.getHeight() + 2;
		ListView.screenWidth = width;
		ListView.screenHeight = height;
		ListView.defaultFont = titleFont;
		ListView.bodyFont = font;
		ListView.backgroundColor = 0x00DDDDDD;
		ListView.highlightColor = 0x00FFCC66;
		selectTab(0);
		tabs.list = new ListView(null);
		tabs.list.setItems(MenuLabels.tabNames);
	}

	// ---- the host's calls ----

	protected final void showNotify() {
		// A new Timer is made on each show: it first fires after 150 ms, then every 150 ms.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				tick();
			}
		}, 150, 150);
		// Only the first show restarts Billboard; later shows after a hide just resume ticking.
		if (!started) {
			started = true;
			billboard.restart();
		}
	}

	protected final void hideNotify() {
		// A cancelled Timer cannot take new tasks, so the field is cleared and showNotify builds a
		// fresh one.
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	private synchronized void tick() {
		marquee.tick();
		Page p = top();
		// focus may equal fields.length when the button is focused, which has no TextInput, hence
		// the bound check.
		if (p != null && p.fields != null && p.focus < p.fields.length)
			p.fields[p.focus].countPress();
		// The box goes away on the tick where infoTicks reaches 0: 20 ticks is about 3 seconds.
		if (info != null && --infoTicks <= 0)
			info = null;
		// checkTicks is set to 4 by triviaKey, so a filled puzzle is checked about 600 ms after
		// the last key. If a menu is open on the tick it reaches 0, the check does not run.
		if (checkTicks > 0 && --checkTicks == 0 && menu == 0)
			answered();
		repaint();
	}

	// ---- what Billboard shows ----

	final void beginUpdate() {
		// busy stays set until push or setText clears it; endUpdate only repaints.
		busy = true;
	}

	final void endUpdate() {
		repaint();
	}

	/** The tabs take the place of the playing menu, so showing them ends it. */
	final void setTabsVisible(boolean visible) {
		tabsVisible = visible;
		if (visible)
			menuVisible = false;
		repaint();
	}

	final void setMenuVisible(boolean visible) {
		menuVisible = visible;
		// Showing or hiding the playing menu always starts it unpaused.
		paused = false;
		repaint();
	}

	final synchronized void showScreen(int screen) {
		// The stack is emptied and holds only the tabs page, so Back from there quits.
		tabsReached = true;
		pages.removeAllElements();
		push(tabs);
	}

	final void showMessage(String message) {
		showTextPage(message);
	}

	final void showError(String message) {
		showTextPage(message);
	}

	/** Adds the message to the text page on top, or shows a new one. */
	final synchronized void showText(String message) {
		Page p = top();
		// A top text page that already has text gets the message appended after a blank line ("A"
		// then "B" gives "A\n\nB"); an empty one is reused as is; any other top page gets a new
		// text page pushed over it.
		if (p != null && p.kind == TEXT && p.text.length() > 0)
			message = p.text + "\n\n" + message;
		else if (p == null || p.kind != TEXT)
			p = push(new Page(TEXT));
		setText(p, message);
	}

	/** Shows an empty text page, for the next showText. */
	final synchronized void clearScreen() {
		Page p = top();
		if (p == null || p.kind != TEXT)
			p = push(new Page(TEXT));
		setText(p, "");
	}

	final synchronized void showAlert(String message) {
		showTextPage(message);
		// openMenu comes after showTextPage because push resets menu to 0.
		openMenu(ALERT_MENU, alertMenu);
	}

	final synchronized void showInfo() {
		AudioPlayer player = billboard.client == null ? null : billboard.client.player;
		// a part of a day still left counts as a day
		long day = 24L * 60L * 60L * 1000L;
		info = "Trial days left: " + (billboard.getRemainingTrial() + day - 1) / day
			+ (player == null ? "" : "\nVolume: " + player.getVolume());
		// 20 ticks of 150 ms keep the box up for about 3 seconds.
		infoTicks = 20;
		repaint();
	}

	final void showCharts(String title, String[] titles, int[] ids) {
		showEntries(CHARTS, title, titles, ids);
	}

	final void showAlbums(String title, String[] titles, int[] ids) {
		showEntries(ALBUMS, title, titles, ids);
	}

	final void showTracks(String title, String[] titles, int[] ids) {
		showEntries(TRACKS, title, titles, ids);
	}

	final void showMusicVideos(String title, String[] titles, int[] ids) {
		showEntries(CLIPS, title, titles, ids);
	}

	final void showFavorites(String title, String[] titles, int[] ids) {
		showEntries(CLIPS, title, titles, ids);
	}

	final void showGenreList(String title, String[] titles, int[] ids) {
		showEntries(GENRE, title, titles, ids);
	}

	final void showAlerts(String title, String[] titles, int[] ids) {
		showEntries(ALERTS, title, titles, ids);
	}

	final void showItems(String title, String[] titles) {
		showEntries(PLAIN, title, titles, null);
	}

	/** A chart: one table row an entry, its title scrolling in the scroll panel. */
	final synchronized void showChart(String title, String[] titles, String[] artists, String[] labels, int[] ids, int[] links) {
		Page p = new Page(CHART);
		p.list = new ListView(title);
		// A null titles array gives zero rows; otherwise labels and artists must have at least as
		// many entries as titles.
		int rows = titles == null ? 0 : titles.length;
		p.table = new TableView(rows, 3, font, WHITE, Graphics.LEFT, width - 4);
		p.panel = new ScrollPanel(height - lineHeight, width - 4);
		p.panel.table = p.table;
		p.panel.items = new Item[rows];
		for (int i = 0; i < rows; i++) {
			p.table.setText(i, 0, "" + (i + 1));
			p.table.setText(i, 1, "!!!");
			p.table.setText(i, 2, labels[i]);
			// With Integer.MAX_VALUE as the wrap width the title and artist stay on one line,
			// which the scroll panel can then move sideways.
			p.panel.items[i] = new Item(font, titles[i] + " - " + artists[i], Integer.MAX_VALUE);
		}
		// Column 0 is as wide as two digits, enough for row numbers up to 99; column 2 takes a
		// quarter of the screen.
		p.table.setColumnWidth(0, font.measureWidth("00"));
		p.table.setColumnWidth(1, -1);
		p.table.setColumnWidth(2, width / 4);
		p.table.setScrollPanel(p.panel);
		p.table.setSeparatorColor(0x00999999);
		p.names = titles;
		p.ids = ids;
		p.artists = artists;
		p.links = links;
		// Selection and scroll are set before pushing; with zero rows selectRow returns without
		// selecting.
		selectRow(p, 0);
		push(p);
	}

	/** Concert results: a row a concert, its option beside it. */
	final synchronized void showConcerts(String title, String[] items, String[] options) {
		Page p = new Page(CONCERTS);
		p.list = new ListView(title);
		// items and options are read in step, so options needs at least items.length entries.
		p.table = new TableView(items.length, 2, font, WHITE, Graphics.LEFT, width - 4);
		for (int i = 0; i < items.length; i++) {
			p.table.setText(i, 0, items[i]);
			p.table.setText(i, 1, options[i]);
		}
		p.table.setColumnWidth(0, -1);
		p.table.setColumnWidth(1, width / 3);
		p.table.setSeparatorColor(0x00999999);
		selectRow(p, 0);
		push(p);
	}

	/** A track's preview: icon and details, the heading and titles, and the link that plays. */
	final synchronized void showPreview(String title, String details, String heading, Callback callback, String[] titles) {
		Page p = new Page(PREVIEW);
		p.list = new ListView(title);
		// A target holding the text "null" gets no Play preview link, so there is no link entry to
		// fire.
		String link = "null".equals(callback.target) ? null : "Play preview";
		setImage(p.list, callback.icon, details, link);
		p.list.setItems(heading, titles == null ? new String[0] : titles);
		p.callback = callback;
		push(p);
	}

	/** An artist's page: its sections, each leading to its own request. */
	final synchronized void showArtist(Callback callback, String label, String[] sections) {
		Page p = new Page(ARTIST);
		// The page title is the callback's target, which fire also sends with callback.index for
		// every section request.
		p.list = new ListView(callback.target);
		setImage(p.list, callback.icon, label, null);
		p.list.setItems(sections == null ? new String[0] : sections);
		p.callback = callback;
		push(p);
	}

	/** The genres, with a link to a search. */
	final synchronized void showGenres(Callback callback, String label, String[] genres, int[] kinds) {
		Page p = new Page(GENRES);
		p.list = new ListView(null);
		// The Search link makes fire(-1) call requestSearch with this callback's target.
		setImage(p.list, callback.icon, label, "Search");
		p.list.setItems(genres == null ? new String[0] : genres);
		p.names = genres;
		p.ids = kinds;
		p.callback = callback;
		push(p);
	}

	final void showNewsList(Image image, String label, int index, String[] list, int[] ids) {
		// index becomes p.focus, the first entry that fire treats as a review rather than a news
		// item.
		showImageList(NEWS, image, label, index, list, ids);
	}

	final void showReviews(Image image, String label, int index, String[] list, int[] ids) {
		showImageList(REVIEWS, image, label, index, list, ids);
	}

	/** An article: image and details, then its body as text that scrolls. */
	final synchronized void showArticle(Image image, String subtitle, String details, String body) {
		Page p = new Page(PLAIN);
		p.list = new ListView(null);
		// As a PLAIN page, FIRE here neither sets busy nor sends any request.
		setImage(p.list, image, subtitle + "\n" + details, null);
		p.text = body;
		p.list.setFooter(new Item(font, body, width - 4));
		push(p);
	}

	/** A review: title, image and its details, then its body as text that scrolls. */
	final synchronized void showReview(String title, Image image, String subtitle, String author, String date, String rating, String body) {
		Page p = new Page(PLAIN);
		p.list = new ListView(title);
		setImage(p.list, image, subtitle + "\n" + author + "\n" + date, null);
		p.text = "Rating: " + rating + "\n\n" + body;
		p.list.setFooter(new Item(font, p.text, width - 4));
		push(p);
	}

	/** The trivia game: a LetterPuzzle a question. */
	final synchronized void showTrivia(String[] questions, String[] answers) {
		// With no questions a text page is shown and no trivia page is pushed.
		if (questions == null) {
			showTextPage("No trivia available.");
			return;
		}
		this.questions = questions;
		this.answers = answers;
		score = 0;
		// question starts at -1 so the increment in nextQuestion asks question 0. The page is
		// pushed first because nextQuestion may pop it: with an empty questions array, question
		// becomes 0, which is not below 0, and the page gives way to "Trivia over" with score 0.
		question = -1;
		Page p = new Page(TRIVIA);
		p.list = new ListView("Trivia");
		push(p);
		nextQuestion();
	}

	// ---- pages ----

	final Page top() {
		return pages.isEmpty() ? null : (Page) pages.lastElement();
	}

	private Page push(Page p) {
		// Any new page ends the loading notice and closes an open menu.
		busy = false;
		menu = 0;
		pages.addElement(p);
		repaint();
		return p;
	}

	private void showTextPage(String message) {
		// Locks the screen itself, the same lock the synchronized methods hold.
		synchronized (this) {
			setText(push(new Page(TEXT)), message);
		}
	}

	private void setText(Page p, String message) {
		p.text = message;
		// A new ListView replaces the old one, so the text is re-wrapped and shown from its start.
		p.list = new ListView(null);
		p.list.setFooter(new Item(font, message, width - 4));
		busy = false;
		repaint();
	}

	private synchronized void showEntries(int kind, String title, String[] titles, int[] ids) {
		Page p = new Page(kind);
		p.list = new ListView(title);
		p.list.setItems(titles == null ? new String[0] : titles);
		p.names = titles;
		p.ids = ids;
		push(p);
	}

	private synchronized void showImageList(int kind, Image image, String label, int index, String[] list, int[] ids) {
		Page p = new Page(kind);
		p.list = new ListView(null);
		setImage(p.list, image, label, null);
		p.list.setItems(list == null ? new String[0] : list);
		p.names = list;
		p.ids = ids;
		p.focus = index;
		push(p);
	}

	/** A page with a link needs an image to hold it, so a blank one stands in for a missing icon. */
	private void setImage(ListView list, Image image, String text, String link) {
		// With neither an image nor a link there is nothing to show above the list.
		if (image == null && link == null)
			return;
		if (image == null)
			image = Image.createImage(1, 2 * lineHeight + 3);
		list.setImage(image, new Item(font, text, width - image.getWidth() - 4), link, true);
	}

	/** A form of text inputs, the first holding value and the first digits of them digits only. */
	private Page showForm(int kind, String title, String[] labels, int[] lengths, int digits, String value) {
		Page p = new Page(kind);
		p.list = new ListView(title);
		p.labels = labels;
		p.fields = new TextInput[labels.length];
		for (int i = 0; i < labels.length; i++) {
			// Without lengths every field takes 20 characters; only the first field starts with
			// value.
			p.fields[i] = new TextInput(font, i == 0 ? value : "", lengths == null ? 20 : lengths[i]);
			// The first digits fields get disableMultiTap: 5 of them on the profile form, none on
			// the concert form.
			if (i < digits)
				p.fields[i].disableMultiTap();
		}
		return push(p);
	}

	private void selectRow(Page p, int row) {
		// Rows out of range are ignored, so UP on the first row and DOWN on the last change
		// nothing.
		if (row < 0 || row >= p.table.getRowCount())
			return;
		p.table.select(BLACK, ListView.highlightColor);
		p.table.setSelectedCell(row, -2);
		if (p.panel != null) {
			p.panel.selectedRow = row;
			// The panel is reset whenever the selection moves so the new row's title starts from
			// the beginning.
			p.panel.reset();
		}
		// keep the selected row in view
		int view = height - lineHeight - tabHeight() - titleFont.getHeight() - 5;
		if (p.table.getSelectedY() < p.scroll)
			p.scroll = p.table.getSelectedY();
		else if (p.table.getSelectedBottom() + 2 - p.scroll > view)
			p.scroll = p.table.getSelectedBottom() + 2 - view;
	}

	private void selectTab(int i) {
		// Adding the length before % keeps a step below 0 in range: with 6 names, -1 gives
		// (−1+6)%6 = 5 and 6 gives 0. The marquee fits between the "<" and ">" drawn at each end
		// of the tab bar.
		tab = (i + MenuLabels.tabNames.length) % MenuLabels.tabNames.length;
		marquee = new Marquee(tabFont, MenuLabels.tabNames[tab], TAB_COLOR, width - 2 * lineHeight, lineHeight);
	}

	private void openMenu(int kind, String[] entries) {
		menu = kind;
		// a menu whose first entry is "*" names the key that opens it
		menuEntries = entries;
		// A leading "*" entry is shown as no choice: selection starts at 1, and menuKey and
		// paintMenu skip it too.
		menuIndex = entries[0].equals("*") ? 1 : 0;
	}

	private void nextQuestion() {
		menu = 0;
		// After the last question the trivia page is popped and the score shown on a text page.
		if (++question >= questions.length) {
			pages.removeElement(top());
			showTextPage("Trivia over.\n\nYour score: " + score);
			return;
		}
		puzzle = new LetterPuzzle(answers[question]);
		// Each question gets a fresh puzzle with one letter revealed, and the cursor goes back to
		// the first cell.
		puzzle.revealRandomLetter();
		cell = 0;
	}

	// ---- keys ----

	protected final synchronized void keyPressed(int keyCode) {
		// Positive codes keep action 0, so number keys, which may map to game actions, reach the
		// forms and the puzzle as plain key codes. Codes with no game action throw
		// IllegalArgumentException, which leaves action at 0.
		int action = 0;
		try {
			if (keyCode < 0)
				action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		Page p = top();
		if (p == null) {
			return;
		}
		// The playing menu takes keys before an open menu, and both before Back, so SOFT_RIGHT
		// there stops playback or closes the menu rather than popping the page.
		if (menuVisible) {
			playerKey(keyCode, action);
		} else if (menu != 0) {
			menuKey(keyCode, action);
		} else if (keyCode == SOFT_RIGHT) {
			back(p);
		} else if (p.kind == TABS) {
			tabKey(p, keyCode, action);
		} else if (p.fields != null) {
			formKey(p, keyCode, action);
		} else if (p.kind == TRIVIA) {
			triviaKey(keyCode, action);
		} else if (p.table != null) {
			if (action == UP || action == DOWN)
				selectRow(p, p.table.getSelectedRow() + (action == UP ? -1 : 1));
			else if (action == FIRE && p.kind == CHART)
				billboard.requestPreview(p.names[p.table.getSelectedRow()], p.ids[p.table.getSelectedRow()]);
			else if (keyCode == KEY_STAR && p.kind == CHART)
				openMenu(ARTIST_MENU, MenuLabels.artistMenu);
		} else if (action == FIRE) {
			// getSelected gives -1 when the link under the image is selected, which fire treats as
			// the link.
			fire(p, p.list.getSelected());
		} else {
			p.list.handleKey(action, UP, DOWN);
		}
		repaint();
	}

	protected final void keyRepeated(int keyCode) {
		// Only negative codes repeat, so holding a number key types one letter while held arrows
		// keep moving.
		if (keyCode < 0)
			keyPressed(keyCode);
	}

	private void back(Page p) {
		// Back on the tabs page quits. On a text page shown before the tabs were reached, the
		// stack is cleared and Billboard restarted. Otherwise the page is popped unless it is the
		// last one.
		if (p.kind == TABS) {
			billboard.quit();
		} else if (p.kind == TEXT && !tabsReached) {
			pages.removeAllElements();
			billboard.restart();
		} else if (pages.size() > 1) {
			pages.removeElement(p);
		}
	}

	private void tabKey(Page p, int keyCode, int action) {
		if (keyCode == SOFT_LEFT) {
			showInfo();
		} else if (action == LEFT || action == UP || action == RIGHT || action == DOWN) {
			// LEFT and UP step back, RIGHT and DOWN step forward, and the tabs list selection
			// follows the tab.
			selectTab(tab + (action == LEFT || action == UP ? -1 : 1));
			p.list.setSelected(tab);
		} else if (action == FIRE) {
			// busy is set for every tab; for tabs 3 and 5 the page pushed at once clears it again,
			// since no request is sent.
			busy = true;
			switch (tab) {
				case 0: billboard.requestCharts(); break;
				case 1: billboard.requestNewsList(); break;
				case 2: billboard.requestArtists(); break;
				case 3: showForm(CONCERT_FORM, MenuLabels.tabNames[3], concertLabels, null, 0, ""); break;
				case 4: billboard.requestTrivia(); break;
				case 5: showEntries(SETTINGS, MenuLabels.tabNames[5], MenuLabels.settingsMenu, null); break;
			}
		}
	}

	/** FIRE on entry i of a list page; -1 is the link. */
	private void fire(Page p, int i) {
		// On a preview page the link plays the clip here, so busy is cleared again; on any other
		// page it sends a search for the callback's target.
		if (i == -1) {
			busy = true;
			if (p.kind == PREVIEW) {
				busy = false;
				billboard.client.play(p.callback.target);
			} else {
				billboard.requestSearch(p.callback.target);
			}
			return;
		}
		// An empty list has no entry to act on.
		if (p.list.getItemCount() == 0)
			return;
		// every page but these answers FIRE with a request
		busy = p.kind != PLAIN && p.kind != PREVIEW && p.kind != TEXT && p.kind != SETTINGS;
		switch (p.kind) {
			case CHARTS: billboard.requestChart(p.names[i], p.ids[i]); break;
			case ALBUMS: billboard.requestTrack(p.names[i], p.ids[i]); break;
			case TRACKS:
			case CLIPS: billboard.requestPreview(p.names[i], p.ids[i]); break;
			case GENRES: billboard.requestGenreCollection(p.names[i], p.ids[i]); break;
			case GENRE: billboard.requestArtist(p.names[i], p.ids[i]); break;
			case ALERTS: billboard.deleteAlert(p.names[i], p.ids[i]); break;
			case REVIEWS: billboard.requestReview(p.names[i], p.ids[i]); break;
			case NEWS:
				// Entries before p.focus are news items and the rest reviews: with focus 3,
				// entries 0 to 2 request news and entry 3 on requests reviews.
				if (i < p.focus)
					billboard.requestNews(p.names[i], p.ids[i]);
				else
					billboard.requestReviews(p.names[i], p.ids[i]);
				break;
			case ARTIST: {
				String a = p.callback.target;
				int n = p.callback.index;
				// Sections are matched by position, 0 to 6; any later entry does nothing.
				switch (i) {
					case 0: billboard.requestAlbum(a, n); break;
					case 1: billboard.requestTrack(a, n); break;
					case 2: billboard.requestMusicVideo(a, n); break;
					case 3: billboard.requestNewsFeed(a, n); break;
					case 4: billboard.requestConcertsByArtist(a, n); break;
					case 5: billboard.requestReviews(a, n); break;
					case 6: billboard.requestFavorites(a, n); break;
				}
				break;
			}
			case SETTINGS:
				if (i == 0) {
					showEntries(MESSAGES, MenuLabels.settingsMenu[0], onOffMenu, null);
				} else if (i == 1) {
					// The form's first field, the phone number, starts with Billboard's userName.
					showForm(PROFILE_FORM, MenuLabels.settingsMenu[1], profileLabels, profileLengths, 5, billboard.userName);
				} else {
					busy = true;
					billboard.requestAlerts();
				}
				break;
			case MESSAGES:
				if (i == 0) {
					// serviceState is updated before the request is sent, for both On and Off.
					billboard.serviceState = "on";
					billboard.sendServiceState(billboard.areaCode + billboard.phoneNumber, "on");
				} else {
					billboard.serviceState = "off";
					billboard.requestServiceOff();
				}
				break;
		}
	}

	private void formKey(Page p, int keyCode, int action) {
		int count = p.fields.length;
		if (action == UP || action == DOWN) {
			// focus is clamped to 0..count, where count is the button.
			p.focus = Math.max(0, Math.min(count, p.focus + (action == UP ? -1 : 1)));
		} else if (action == FIRE) {
			// FIRE on a field only moves to the next one; on the button it submits all fields in
			// order, three for concerts and six for the profile.
			if (p.focus < count) {
				p.focus++;
				return;
			}
			busy = true;
			String[] v = new String[count];
			for (int i = 0; i < count; i++)
				v[i] = p.fields[i].toString();
			if (p.kind == CONCERT_FORM)
				billboard.requestConcerts(v[0], v[1], v[2]);
			else
				billboard.updateProfile(v[0], v[1], v[2], v[3], v[4], v[5]);
		} else if (p.focus < count) {
			// Other keys go to the focused field; on the button they are ignored.
			p.fields[p.focus].keyPressed(keyCode, action);
		}
	}

	private void triviaKey(int keyCode, int action) {
		if (action == LEFT || action == RIGHT) {
			// Adding length - 1 is a step back that wraps: with 5 cells, LEFT from cell 0 gives (0
			// + 4) % 5 = 4.
			cell = (cell + (action == LEFT ? puzzle.length - 1 : 1)) % puzzle.length;
		} else if (keyCode == KEY_STAR) {
			openMenu(LETTER_MENU, MenuLabels.letterMenu);
		} else if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || (keyCode > 32 && width > height)) {
			checkTicks = puzzle.setLetter(cell, keyCode) ? 4 : 0;
		}
	}

	/** Every cell is filled: a wrong answer offers the answer, a right one scores. */
	private void answered() {
		// -1 marks a wrong answer; any other result is added to the score.
		int result = puzzle.countMissing();
		if (result == -1) {
			openMenu(ANSWER_MENU, MenuLabels.answerMenu);
		} else {
			score += result;
			openMenu(NEXT_MENU, MenuLabels.nextMenu);
		}
	}

	private void menuKey(int keyCode, int action) {
		int first = menuEntries[0].equals("*") ? 1 : 0;
		// SOFT_RIGHT closes the menu without a choice.
		if (keyCode == SOFT_RIGHT) {
			menu = 0;
		} else if (action == UP && menuIndex > first) {
			menuIndex--;
		} else if (action == DOWN && menuIndex < menuEntries.length - 1) {
			menuIndex++;
		} else if (action == FIRE) {
			// The kind is kept and menu cleared before acting, so an action may open the next
			// menu.
			int kind = menu;
			String choice = menuEntries[menuIndex];
			menu = 0;
			Page p = top();
			if (kind == ARTIST_MENU) {
				busy = true;
				// Entry 1 opens the row's artist, entry 2 adds an alert for it, and any other
				// entry requests its tracks.
				int row = p.table.getSelectedRow();
				if (menuIndex == 1)
					billboard.requestArtist(p.artists[row], p.links[row]);
				else if (menuIndex == 2)
					billboard.addAlert(p.artists[row], p.links[row], 1);
				else
					billboard.requestTrack(p.artists[row], p.links[row]);
			} else if (kind == LETTER_MENU) {
				if (menuIndex == 1)
					cell = (cell + 1) % puzzle.length;
				else
					puzzle.hideLetter(cell);
			} else if (kind == ALERT_MENU) {
				// The alert menu has no "*" entry, so Yes is index 0: it opens the application's
				// info URL, and No quits.
				if (menuIndex == 0)
					billboard.launchUrl(billboard.getAppProperty("MIDlet-Info-URL"));
				else
					billboard.quit();
			} else if (choice.equals("Reveal Answer")) {
				puzzle.reset();
				openMenu(NEXT_MENU, MenuLabels.nextMenu);
			} else {
				nextQuestion();
			}
		}
	}

	private void playerKey(int keyCode, int action) {
		AudioPlayer player = billboard.client.player;
		// Either soft key ends playback: shutdown stops the player and sends EVENT_CLOSED to the
		// listener.
		if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
			billboard.client.shutdown();
		} else if (player == null) {
			return;
		} else if (action == UP || action == DOWN) {
			// Volume moves in steps of 10 and the info box shows the new level.
			player.setVolume(player.getVolume() + (action == UP ? 10 : -10));
			showInfo();
		} else if (action == FIRE) {
			// FIRE toggles pause; resuming calls play(1, false) again.
			paused = !paused;
			if (paused)
				player.pause();
			else
				player.play(1, false);
		}
	}

	// ---- painting ----

	private int tabHeight() {
		return tabsReached && tabsVisible ? lineHeight : 0;
	}

	protected final synchronized void paint(Graphics g) {
		// The clip is reset first because painting ends with clips set for the page area.
		g.setClip(0, 0, width, height);
		g.setColor(WHITE);
		g.fillRect(0, 0, width, height);
		int y = tabHeight();
		if (y > 0) {
			g.setColor(TAB_COLOR);
			g.fillRect(0, 0, width, y);
			tabFont.drawString(g, "<", 3, 1, Graphics.TOP | Graphics.LEFT);
			tabFont.drawString(g, ">", width - 3, 1, Graphics.TOP | Graphics.RIGHT);
			// The marquee starts one lineHeight in, just right of the "<".
			marquee.paint(g, lineHeight, 0);
		}
		// The last line of the screen is kept for the soft key bar.
		int bottom = height - lineHeight;
		Page p = top();
		if (p != null) {
			// The list draws the page first; tables, forms and trivia are drawn over it, clipped
			// between the tab bar and the soft key bar.
			p.list.paint(g, y, bottom - y);
			g.setClip(0, y, width, bottom - y);
			if (p.table != null)
				paintTable(g, p, y);
			else if (p.fields != null)
				paintForm(g, p, y);
			else if (p.kind == TRIVIA)
				paintTrivia(g, y);
			g.setClip(0, 0, width, height);
		}
		// the soft keys
		g.setColor(TAB_COLOR);
		g.fillRect(0, bottom, width, lineHeight);
		// Labels follow the same order as keyPressed: playing menu first, then the tabs page, then
		// an open menu.
		String left = "", right = "Back";
		if (menuVisible) {
			left = "Stop";
			right = paused ? "Paused" : "";
		} else if (p != null && p.kind == TABS) {
			left = "Info";
			right = "Exit";
		} else if (menu != 0) {
			right = "Close";
		}
		tabFont.drawString(g, left, 2, bottom + 1, Graphics.TOP | Graphics.LEFT);
		tabFont.drawString(g, right, width - 2, bottom + 1, Graphics.TOP | Graphics.RIGHT);
		// The menu and the box are drawn last so they sit above the page and the soft key bar.
		if (menu != 0)
			paintMenu(g, bottom);
		if (info != null)
			paintBox(g, info);
		else if (busy)
			paintBox(g, "Loading...");
	}

	private void paintTable(Graphics g, Page p, int y) {
		// Leaves the title line plus 3 pixels above the table; selectRow's view counts these same
		// pixels.
		int tableTop = y + titleFont.getHeight() + 3;
		g.clipRect(0, tableTop, width, height);
		p.table.paint(g, 2, tableTop + 2 - p.scroll);
	}

	private void paintForm(Graphics g, Page p, int y) {
		y += titleFont.getHeight() + 3;
		g.clipRect(0, y, width, height);
		// scroll so that the focused field, or the button, stays in view
		int row = 2 * lineHeight + 3;
		// Each field takes a row of 2 * lineHeight + 3. With lineHeight 12 (row 27), height 160
		// and y 30, 118 pixels are free; focus 4 needs 5 * 27 = 135, so everything moves up 17.
		y -= Math.max(0, (p.focus + 1) * row - (height - lineHeight - y));
		// The loop runs one past the last field to draw the button.
		for (int i = 0; i <= p.fields.length; i++) {
			boolean focused = i == p.focus;
			if (i == p.fields.length) {
				String button = p.kind == CONCERT_FORM ? "Search" : "Save";
				g.setColor(focused ? ListView.highlightColor : 0x00DDDDDD);
				g.fillRect(width / 4, y + 3, width / 2, lineHeight + 2);
				font.drawString(g, button, width / 2, y + 5, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			font.drawString(g, p.labels[i] + ":", 2, y + 1, Graphics.TOP | Graphics.LEFT);
			y += lineHeight;
			g.setColor(focused ? ListView.highlightColor : BLACK);
			g.drawRect(2, y, width - 5, lineHeight);
			font.drawString(g, p.fields[i].toString(), 4, y + 2, Graphics.TOP | Graphics.LEFT);
			if (focused) {
				g.setColor(BLACK);
				// The cursor is a vertical line at the field's cursor x, drawn only in the focused
				// field.
				g.drawLine(4 + p.fields[i].getCursorX(), y + 2, 4 + p.fields[i].getCursorX(), y + lineHeight - 2);
			}
			y += lineHeight + 3;
		}
	}

	private void paintTrivia(Graphics g, int y) {
		y += titleFont.getHeight() + 3;
		font.drawString(g, "Question " + (question + 1) + " of " + questions.length + "   Score: " + score, 2, y + 2, Graphics.TOP | Graphics.LEFT);
		y += lineHeight + 2;
		// The question is wrapped each paint; paintScrolled returns its height, and the cells
		// start 4 pixels below it.
		y += new Item(font, questions[question], width - 4).paintScrolled(g, 2, y, 0, Graphics.TOP | Graphics.LEFT) + 4;
		// Cells are one line tall plus 2, shrunk so all fit: width 176 with 20 letters gives 172 /
		// 20 = 8.
		int size = Math.min(lineHeight + 2, (width - 4) / puzzle.length);
		for (int i = 0; i < puzzle.length; i++) {
			int x = 2 + i * size;
			if (i == cell) {
				g.setColor(ListView.highlightColor);
				g.fillRect(x, y, size - 1, size);
			}
			g.setColor(BLACK);
			g.drawRect(x, y, size - 1, size);
			String letter = puzzle.letterAt(i);
			// A cell holding '\0' is still empty and gets no letter.
			if (letter.charAt(0) != '\0')
				font.drawString(g, letter, x + size / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void paintMenu(Graphics g, int bottom) {
		int first = menuEntries[0].equals("*") ? 1 : 0;
		// The box is one line per entry, not counting a "*" entry, plus 4 pixels, and sits on top
		// of the soft key bar.
		int top = bottom - (menuEntries.length - first) * lineHeight - 4;
		g.setColor(0x00EEEEEE);
		g.fillRect(width / 4, top, width * 3 / 4 - 2, bottom - top);
		g.setColor(BLACK);
		g.drawRect(width / 4, top, width * 3 / 4 - 2, bottom - top);
		for (int i = first; i < menuEntries.length; i++) {
			int y = top + 2 + (i - first) * lineHeight;
			if (i == menuIndex) {
				g.setColor(ListView.highlightColor);
				g.fillRect(width / 4 + 1, y, width * 3 / 4 - 3, lineHeight);
			}
			font.drawString(g, menuEntries[i], width / 4 + 4, y + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void paintBox(Graphics g, String text) {
		Item item = new Item(font, text, width - 20);
		// Painting at y = -1000 draws nothing on screen but returns the wrapped text's height; 8
		// more pixels are added for padding.
		int h = item.paintScrolled(g, 0, -1000, 0, Graphics.TOP | Graphics.LEFT) + 8;
		// The box is centred vertically on the screen.
		int top = (height - h) / 2;
		g.setColor(0x00FFFFCC);
		g.fillRect(8, top, width - 16, h);
		g.setColor(BLACK);
		g.drawRect(8, top, width - 16, h);
		item.paint(g, 12, top + 4, Graphics.TOP | Graphics.LEFT);
	}
}
