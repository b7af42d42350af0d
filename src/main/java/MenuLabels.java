/**
 * Holds the fixed labels for the main tabs and for the artist, settings, letter, answer and next
 * menus as public static string arrays.
 */
final class MenuLabels {
	
	// main tabs 
	
	public static final String tabNames[] = { "CHARTS", "NEWS & REVIEWS", "ARTISTS", "CONCERTS", "GAMES", "MY BILLBOARD"  };
	
	// artist context menu

	public static final String[] artistMenu = new String[] { "*", "Artist Page", "Get Artist Update", "Get More Tones By This Artist" };
	
	// my billboard menus

	public static final String[] settingsMenu = new String[] { "Text Message Preferences", "Personal Settings", "View/Delete Alerts" };

	
	/**
	 * Like artistMenu, this menu begins with a "*" entry.
	 */
	public final static String[] letterMenu = new String[] { "*", "Skip", "Delete Letter" };

	public final static String[] answerMenu = new String[] { "Reveal Answer", "Next" };
	
	public final static String[] nextMenu = new String[] { "Next" };
}
