/*
 * Keeps a user's session with a content server: the user id, install time and phone number persist
 * in a record store, one HttpRequest connection carries every request, and handleResponse decodes
 * the binary replies. The constructor loads the stored state, or makes a preload id on a first
 * run, and then builds the connection with that id. sendRouterRequest has to succeed first,
 * because its reply sets routerUrl and basePath: sendUrlRequest and requestServiceOff post to
 * routerUrl, and the content requests build their paths on basePath. Each request method adds
 * parameters and then starts the request with a numeric type. handleResponse checks the first run
 * and the trial, drops replies to cancelled ids, maps the type to a layout group, reads the fields
 * in a fixed order and hands them to Billboard display methods.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One instance is tied to one Billboard, which supplies the application properties and receives
 * every parsed result, message and error.
 */
public final class SessionManager {
	// Active network connection for requesting content updates.
	private HttpRequest connection;
	// Base path used to build the request URLs.
	private String basePath;
	// Endpoint returned by the router.
	private String routerUrl;
	// Unique user token sent with requests.
	public String carrierId;
	// Device model from the application properties.
	public String deviceModel;
	// User's phone number.
	private String phoneNumber;
	// Set once the trial period has expired.
	private boolean trialOver;
	// True when no stored state was found.
	private boolean firstRun;
	// Time stamp for the first install
	private long installTime;
	// Time stamp determined by a request.
	public long currentTime;
	// Trial length in milliseconds.
	private final long trialLength;
	
	// Ids of recently cancelled requests; responses to them are ignored.
	private int[] recentRequestIds;
	// Next slot in recentRequestIds.
	private int requestIndex;
	
	/**
	 * Used for property lookups, messages and every display call made from handleResponse.
	 */
	private final Billboard billboard;
	
	/**
	 * The stored state is loaded before the connection is built, because the connection receives
	 * carrierId at construction and is never told about a later change to it.
	 */
	SessionManager (Billboard billboard) {
		this.billboard = billboard;
		recentRequestIds = new int[5];
		deviceModel = billboard.getAppProperty("Mserver-Device-Model");
		String app_encoding = billboard.getAppProperty("app-encoding");
		String app_UserAgent = billboard.getAppProperty("app-UserAgent");
		trialOver = false;
		// The day count is converted to milliseconds in long arithmetic, for example 7 days gives
		// 7*24*60*60*1000 = 604,800,000 ms, and 30 days gives 2,592,000,000 ms, which would
		// overflow an int. A missing or non-numeric property makes Integer.parseInt throw here.
		trialLength = Integer.parseInt(billboard.getAppProperty("Trial-Length"))*24L*60L*60L*1000L;
		// loadState returns false when the store or a record cannot be read, and it then deletes
		// the store, so firstRun also means that no install time is set yet.
		firstRun = !loadState();
		// Without stored state a generated preload id is used as the user id.
		if (firstRun) {
			carrierId = generatePreloadId();
			phoneNumber = null;
		}
		
		// 9000 bytes is the response limit unless the property is present and non-empty; a
		// non-numeric value throws from parseInt.
		int maxResponseSize = 9000;
		String mServerLimit = billboard.getAppProperty("Mserver-Max-Response-Size");
		if (mServerLimit != null && !mServerLimit.equals(""))
			maxResponseSize = Integer.parseInt(mServerLimit);
		
		connection = new HttpRequest(billboard, app_UserAgent, carrierId, deviceModel, app_encoding, maxResponseSize, this);
	}
	
	/**
	 * Returns false when there is no connection; otherwise the answer comes from the connection's
	 * consumeLoading.
	 */
	public final boolean isConnected () {
		if (connection == null)
			return false;
		return connection.consumeLoading();
	}
	
	// Ids of the dropped connection's requests were recorded as cancelled; the next connection
	// numbers on from them, so no new request takes a cancelled id.
	private int lastRequestId;
	
	/**
	 * The request counter is saved before the connection is dropped so that connect can continue
	 * it. Call this only while connected, since connection.requestId is read without a null check.
	 */
	public final void disconnect () {
		lastRequestId = connection.requestId;
		connection = null;	
	}
	
	/**
	 * Does nothing while a connection exists; otherwise it builds a new one the same way the
	 * constructor does.
	 */
	public final void connect () {
		if (connection == null) {
			String app_encoding = billboard.getAppProperty("app-encoding");
			String app_UserAgent = billboard.getAppProperty("app-UserAgent");
			
			int maxResponseSize = 9000;
			String mServerLimit = billboard.getAppProperty("Mserver-Max-Response-Size");
			if (mServerLimit != null && !mServerLimit.equals(""))
				maxResponseSize = Integer.parseInt(mServerLimit);			
			
			connection = new HttpRequest(billboard, app_UserAgent, carrierId, deviceModel, app_encoding, maxResponseSize, this);
			// The counter continues from the dropped connection, so ids that cancelRequest
			// recorded in recentRequestIds are not handed out again.
			connection.requestId = lastRequestId;
		}
	}
	
	public final boolean isTrialOver () {
		return trialOver;
	}
	
	/**
	 * Both times are in milliseconds. With a 604,800,000 ms trial and currentTime one day
	 * (86,400,000 ms) past installTime, this gives 518,400,000 ms; once the trial has run out the
	 * result is negative.
	 */
	public final long getRemainingTrial () {
		return (trialLength - (currentTime - installTime));
	}

	/**
	 * The id is the prefix, then the current time in milliseconds, then the absolute value of a
	 * random long seeded with that same time, all joined as decimal text.
	 */
	private static String generatePreloadId () {
		// Time stamp followed by a random long seeded with the clock.
		return "BBPRELOAD" + System.currentTimeMillis() + "" + Math.abs(new Random(System.currentTimeMillis()).nextLong());
	}
	
	/**
	 * Reads the user id, install time and phone number from persistent storage.
	 * @return true if the stored state was read; false otherwise
	 */
	private boolean loadState () {
		// Records 1, 2 and 3 hold the user id, the install time as decimal text and the phone
		// number, the same order in which saveState and savePhoneNumber write them.
		String prefs_id = "firm_eri-Z750";
		RecordStore rs = null;
		try {
			// createIfNecessary is false, so a missing store throws and ends in the catch branch,
			// which reports no state.
			rs = RecordStore.openRecordStore(prefs_id, false /*createIfNecessary*/);
			String data;
			byte[] raw;
			
			// A record that holds no data reads as null and leaves its field unchanged, while a
			// missing record id throws.
			if ((raw = rs.getRecord(1)) != null) {
				data = new String(raw);
				carrierId = data;
		    }
			if ((raw = rs.getRecord(2)) != null) {
				data = new String(raw);
				installTime = Long.parseLong(data);
			}
			// Record 3 exists only after savePhoneNumber has run, so the count is checked first to
			// keep a two-record store from throwing.
			if (rs.getNumRecords() > 2 && (raw = rs.getRecord(3)) != null) {
				data = new String(raw);
				phoneNumber = data;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			// an open store cannot be deleted, so it is closed first
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception closeError) {
			}
			// Any failure, including an install time that is not a number, deletes the whole store
			// and resets carrierId to "" and installTime to 0, and the constructor then replaces
			// carrierId with a new preload id.
			clearState();
			return false;
		}
		return true;
	}
	
	/**
	 * Saves the user id and the install time to persistent storage.
	 *
	 * @param time install time stamp
	 */
	private void saveState (String time) {
		// Runs once from handleResponse on the first reply after a first run. Failures are
		// swallowed, so the next start finds no store and counts as a first run again.
		String prefs_id = "firm_eri-Z750";
		
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(prefs_id, true /*createIfNecessary*/);
			// In a new store, the first add gets record id 1 and the second gets id 2, which are
			// the ids loadState reads the user id and the install time from.
			rs.addRecord(carrierId.getBytes(), 0, carrierId.length());
			rs.addRecord(time.getBytes(), 0, time.length());
			rs.closeRecordStore();
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Writes phoneNumber as record 3. If the store has exactly two records the number is added and
	 * takes the next id; otherwise record 3 is overwritten. The store is not created, so with no
	 * stored state the exception is swallowed and nothing is saved.
	 */
	private void savePhoneNumber () {
		String prefs_id = "firm_eri-Z750";
		
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(prefs_id, false);
			if (rs.getNumRecords() == 2) {
				rs.addRecord(phoneNumber.getBytes(), 0, phoneNumber.length());
			} else {
				rs.setRecord(3, phoneNumber.getBytes(), 0, phoneNumber.length());
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			return;
		}	
	}
	
	/**
	 * Deletion errors, such as a missing store, are ignored, and the in-memory fields are reset
	 * either way.
	 */
	private void clearState () {
		String prefs_id = "firm_eri-Z750";
		
		try {
			RecordStore.deleteRecordStore(prefs_id);
		} catch (Exception e) {
		}
		carrierId = "";
		installTime = 0;
	}
	
	public final void showMessage (String message) {
		billboard.showMessage(message);
	}
	
	/**
	 * The router address comes from the BB_Router-URL property and not from the session, so this
	 * request needs no earlier reply.
	 */
	public final void sendRouterRequest() {
		if (connection == null)
			connect();
		try {
			// a stored state holds a phone number only once Personal Settings were saved
			if (carrierId == null && !firstRun)
				throw new Exception("There is no _carrierId");
		
			String router_url = billboard.getAppProperty("BB_Router-URL");
			
			connection.addParam("version", billboard.getAppProperty("app-buildVersion"));
			connection.addParam("U", carrierId);
			connection.addParam("SU", phoneNumber);
			connection.addParam("C", billboard.getAppProperty("Mserver-Carrier-Id"));
			connection.addParam("A", billboard.getAppProperty("Mserver-Product-Id"));
			connection.addParam("M", billboard.getAppProperty("Mserver-Device-Model"));
			
			// Type 27 maps to group 22, where the reply is read as plain text that sets routerUrl
			// and basePath. It also gets through the trial check after expiry, with trialOver set.
			connection.startRequest(router_url, 27, true);
		} catch (Exception e) {
			// Any exception, including the one thrown above, is reported as the same install error
			// 2001.
			billboard.showMessage("Billboard was not installed correctly.  Please retry download.  Error code: 2001");
		}
	}
	
	/**
	 * Posts to routerUrl, which is set only by a successful router reply. Type 1 maps to group 1
	 * (profile) and, like 27, is still handled after the trial has ended.
	 */
	public final void sendUrlRequest () {
		if (connection == null)
			connect();
		try {
			connection.addParam("version", billboard.getAppProperty("app-buildVersion"));
			connection.addParam("U", carrierId);
			connection.addParam("SU", phoneNumber);
			connection.addParam("C", billboard.getAppProperty("Mserver-Carrier-Id"));
			connection.addParam("A", billboard.getAppProperty("Mserver-Product-Id"));
			
			connection.startRequest(routerUrl, 1, true);
		} catch (Exception e) {
			billboard.showMessage("Billboard was not installed correctly.  Please retry download.  Error code: 2001");
		}
	}
	
	public final void requestServiceOff () {
		if (connection == null)
			connect();
		try {
			connection.addParam("version", billboard.getAppProperty("app-buildVersion"));
			connection.addParam("U", carrierId);
			connection.addParam("SU", phoneNumber);
			connection.addParam("C", billboard.getAppProperty("Mserver-Carrier-Id"));
			connection.addParam("A", billboard.getAppProperty("Mserver-Product-Id"));
			connection.addParam("Q", "Dc");
			// cbp carries the current millisecond clock, so each service-off request has a
			// different query.
			connection.addParam("cbp", "" + System.currentTimeMillis());
			
			// Type 24 maps to group 19, so the reply is read as a result code and a message.
			connection.startRequest(routerUrl, 24, true);
		} catch (Exception e) {
			billboard.showMessage("Billboard was not installed correctly.  Please retry download.  Error code: 2001");
		}
	}
	
	/**
	 * This method and every other basePath request build their path by string concatenation, so
	 * before a router reply sets basePath the path begins with the text "null". The type parameter
	 * selects the collection on collection.do: 1 for charts, 6 for albums, 2 for tracks, 12 for
	 * music videos, 11 for alerts, 15 for genres and 14 for favorites.
	 */
	public final void requestCharts() {
		if (connection == null)
			connect();
		connection.addParam("type", "1");
		connection.addParam("version", "0");
		connection.addParam("name", "Charts");
		
		String request = basePath + "/collection.do";
		// Type 2 maps to group 2, the shared list layout, and is shown with showCharts.
		connection.sendRequest(request, 2);
	}

	/**
	 * Type 3 maps to group 5: the chart name, an image that is skipped, three string lists and two
	 * id lists.
	 */
	public final void requestChart(String chartName, int id) {
		if (connection == null)
			connect();
			
		connection.addParam("version", "0");
		connection.addParam("name", chartName);
		connection.addParam("id", "" + id);

		String request = basePath + "/chart.do";
		connection.sendRequest(request, 3);
	}
	
	/**
	 * Type 4 maps to group 3, the preview layout with an optional artist image.
	 */
	public final void requestPreview(String previewName, int id) {
		if (connection == null)
			connect();
		
		connection.addParam("version", "0");
		connection.addParam("name", previewName);
		connection.addParam("id", "" + id);
		
		String request = basePath + "/preview.do";
		connection.sendRequest(request, 4);
	}
	
	/**
	 * Type 5 maps to group 7, the artist layout with a callback target, an icon and sections.
	 */
	public final void requestArtist(String name, int id) {
		if (connection == null)
			connect();
		connection.addParam("version", "0");
		connection.addParam("name", name);
		connection.addParam("id", "" + id);
		String request = basePath + "/artist.do";
		connection.sendRequest(request, 5);
	}
	
	public final void requestAlbum(String name, int id) {
		if (connection == null)
			connect();
		connection.addParam("type", "6");
		connection.addParam("version", "0");
		connection.addParam("name", name);
		connection.addParam("id", "" + id);
		String request = basePath + "/collection.do";
		connection.sendRequest(request, 6);
	}
	
	public final void requestTrack(String name, int id) {
		if (connection == null)
			connect();
		connection.addParam("type", "2");
		connection.addParam("version", "0");
		connection.addParam("name", name);
		connection.addParam("id", "" + id);
		String request = basePath + "/collection.do";
		connection.sendRequest(request, 7);
	}
	
	public final void requestMusicVideo(String name, int id) {
		if (connection == null)
			connect();
		connection.addParam("type", "12");
		connection.addParam("version", "0");
		connection.addParam("name", name);
		connection.addParam("id", "" + id);
		String request = basePath + "/collection.do";
		connection.sendRequest(request, 8);
	}
	
	public final void requestNews(String name, int id) {
		if (connection == null)
			connect();
		connection.addParam("version", "0");
		connection.addParam("name", name);
		connection.addParam("id", "" + id);
		String request = basePath + "/news.do";
		connection.sendRequest(request, 9);
	}
	
	/**
	 * Sends the same parameters and the same type 9 as requestNews, so both replies are parsed as
	 * an article.
	 */
	public final void requestNewsFeed(String name, int id) {
		if (connection == null)
			connect();
		connection.addParam("version", "0");
		connection.addParam("name", name);
		connection.addParam("id", "" + id);
		String request = basePath + "/news.do";
		connection.sendRequest(request, 9);
	}
	
	/**
	 * Sent as type 10 and parsed as a group 2 list, but shown with showItems, which receives only
	 * the title and the item titles.
	 */
	public final void requestConcertsByArtist(String artistName, int id) {
		if (connection == null)
			connect();
		connection.addParam("exact", "artist");
		connection.addParam("type", "1");
		connection.addParam("version", "0");
		connection.addParam("artist", artistName);
		connection.addParam("id", "" + id);
		String request = basePath + "/concertsrch.do";
		connection.sendRequest(request, 10);
	}
	
	/**
	 * Sent with type 18, the same type as requestSearch, so both replies reach showConcerts.
	 */
	public final void requestConcerts (String artistName, String venueName, String location) {
		if (connection == null)
			connect();
		connection.addParam("type", "1");
		connection.addParam("version", "0");

		// Only one search key is sent. A non-empty artist wins over the venue, and location is
		// sent only when both are empty, even if it is null itself.
		if (artistName != null && artistName.length() > 0) 
			connection.addParam("artist", artistName);
		else if (venueName != null && venueName.length() > 0) 
			connection.addParam("venue", venueName);
		else 
			connection.addParam("location", location);
		
		String request = basePath + "/concertsrch.do";
		connection.sendRequest(request, 18);		
	}
	
	public final void requestAlerts() {
		if (connection == null)
			connect();
		connection.addParam("type", "11");
		connection.addParam("version", "0");
		connection.addParam("name", "5551234567");
		connection.addParam("cbp", "" + System.currentTimeMillis());
		String request = basePath + "/collection.do";
		connection.sendRequest(request, 19);
	}
	
	/**
	 * Delegates with extName set to null. The connection check is repeated in the overload, so
	 * calling it here only makes the connect happen earlier.
	 */
	public final void toggleAlert(String name, int id, int switchValue, boolean add, String userName) {
		if (connection == null)
			connect();
		toggleAlert(name, null, id, switchValue, add, userName);
	}
	
	public final void toggleAlert(String name, String extName, int id, int switchValue, boolean add, String userName) { 
		if (connection == null)
			connect();
		connection.addParam("type", "2");
		connection.addParam("version", "0");
		connection.addParam("id", "" + id, false);
		connection.addParam("name", name);
		connection.addParam("extName", extName);
		if (add)
			connection.addParam("action", "add");
		else
			connection.addParam("action", "delete");
		connection.addParam("phone", userName);
		connection.addParam("cbp", "" + System.currentTimeMillis());
		// The switch value is sent only when adding; a delete request carries no switch parameter.
		if (add)
			connection.addParam("switch", "" + switchValue);

		String request = basePath + "/purchase.do";
		// Type 11 maps to group 19, and the result code and message go to billboard.handleEvent.
		connection.sendRequest(request, 11);
	}
	
	public final void requestNewsList() {
		if (connection == null)
			connect();
		connection.addParam("version", "0");
		connection.addParam("name", "News");
		connection.addParam("id", null);
		String request = basePath + "/newslist.do";
		connection.sendRequest(request, 12);
	}
	
	public final void requestReviews(String name, int id) {
		if (connection == null)
			connect();
		
		connection.addParam("version", "0");
		connection.addParam("name", name);
		connection.addParam("id", "" + id, false);
		String request = basePath + "/reviewlist.do";
		connection.sendRequest(request, 13);
	}
	
	public final void requestReview(String name, int id) {
		if (connection == null)
			connect();
		connection.addParam("version", "0");
		connection.addParam("name", name);
		connection.addParam("id", "" + id, false);
		String request = basePath + "/review.do";
		connection.sendRequest(request, 14);
	}
	
	public final void requestArtists() {
		if (connection == null)
			connect();
		connection.addParam("version", "0");
		connection.addParam("name", "Artists");
		String request = basePath + "/genre.do";
		connection.sendRequest(request, 15);
	}
	
	public final void requestGenreCollection(String name, int id) {
		if (connection == null)
			connect();
		connection.addParam("type", "15");
		connection.addParam("version", "0");
		connection.addParam("name", name);
		connection.addParam("id", "" + id);
		String request = basePath + "/collection.do";
		connection.sendRequest(request, 16);
	}
	
	public final void requestFavorites(String name, int id) {
		if (connection == null)
			connect();
		connection.addParam("type", "14");
		connection.addParam("version", "0");
		connection.addParam("name", name);
		connection.addParam("id", "" + id, false);
		String request = basePath + "/collection.do";
		connection.sendRequest(request, 17);
	}
	
	/**
	 * The argument is used as the whole request URL, without basePath. Type 18 makes the reply go
	 * to showConcerts through the group 2 list layout.
	 */
	public final void requestSearch(String name) {
		if (connection == null)
			connect();
		connection.sendRequest(name, 18);
	}
	
	/**
	 * Type 20 maps to group 19, so the reply is a result code and a message passed to handleEvent.
	 */
	public final void sendServiceState(String phone, String state) {
		if (connection == null)
			connect();
		connection.addParam("type", "3");
		connection.addParam("version", "0");
		connection.addParam("time", phone);
		connection.addParam("action", state);
		String request = basePath + "/purchase.do";
		connection.sendRequest(request, 20);
	}
	
	/**
	 * The phone number is stored in memory and in record 3 before the request is sent, so it is
	 * kept even if the request fails. Later requests send it as SU.
	 */
	public final void updateProfile(String phone, String zipCode, String year, String month, String day, String nickname) {
		if (connection == null)
			connect();
		phoneNumber = phone;
		savePhoneNumber();
		connection.addParam("type", "3");
		connection.addParam("version", "0");
		connection.addParam("name", phone);
		connection.addParam("zip", zipCode);
		connection.addParam("birthyear", year);
		connection.addParam("birthmonth", month);
		connection.addParam("birthday", day);
		connection.addParam("nickname", nickname);
		String request = basePath + "/purchase.do";
		// Type 21 is the one group 19 type whose result goes to billboard.onRegistered instead of
		// handleEvent.
		connection.sendRequest(request, 21);
	}
	
	public final void requestTrivia() {
		if (connection == null)
			connect();
		connection.addParam("version", "0");
		connection.addParam("name", "Trivia");
		String request = basePath + "/quiz.do";
		connection.sendRequest(request, 22);
	}
	
	// Remembers the id of the current request and cancels it.
	public final void cancelRequest () {
		// Five cancelled ids are kept in a ring; the sixth cancel overwrites the oldest slot, so a
		// reply to that older request is no longer dropped.
		if (connection != null) {
			recentRequestIds[requestIndex] = connection.requestId;
			if (++requestIndex >= recentRequestIds.length) {
				requestIndex = 0;
			}
			connection.cancel();
		}
	}
	
	public final void notifyError (String message) {
		billboard.showError(message);
	}
	
	// Reads an element count or byte length; it cannot exceed the bytes left in the response.
	private static int readLength (DataInputStream dis) throws IOException {
		// A negative count is not rejected here, so callers either guard with a check for more
		// than 0 or clamp with Math.max. For example, a count of 500 with 120 bytes left throws,
		// while 3 with 120 left passes.
		int length = dis.readInt();
		if (length > dis.available())
			throw new IOException("Invalid length " + length);
		return length;
	}
	
	/**
	 * The checks run in a fixed order: the first-run save, then the trial check, then the
	 * cancelled-id filter, then parsing. Because of this order, the install time is saved even
	 * from a reply to a cancelled request.
	 */
	public final void handleResponse(byte[] response, int requestType, int requestId) {
		ByteArrayInputStream bais = new ByteArrayInputStream(response);
		DataInputStream dis = new DataInputStream(bais);
		
		// A request type missing from the first switch leaves this at -1, which no case of the
		// second switch handles, so the reply is ignored.
		int request = -1;
		// The first reply after a first run fixes installTime to currentTime and persists it.
		// Until then, getRemainingTrial counts from an installTime of 0.
		if (firstRun) {
			installTime = currentTime;
			saveState("" + installTime);
			firstRun = false;
		} else if ((currentTime - installTime) > trialLength) {
			if (requestType == 27 || requestType == 1) {
				trialOver = true;		
			} else {
				billboard.showTrialExpired();
				return;
			} 
		} 
		
		for (int i = 0; i < recentRequestIds.length; ++i) {
			if (recentRequestIds[i] == requestId) {
				return;
			}
		}
		
		// Maps the request type to the layout of its reply. Several types share group 2, the list
		// layout, and group 19, a result code with a message; type 25 is parsed as a list, but no
		// display case is given for it.
		switch(requestType) {
			case 22: request = 18; break; // requestTrivia
			case 24: request = 19; break; // requestServiceOff
			case 3: request = 5; break; // requestChart
			case 15: request = 17; break; // requestArtists
			case 13: request = 15; break; // requestReviews
			case 6: request = 2; break; // requestAlbum
			case 5: request = 7; break; // requestArtist
			case 7: request = 2; break; // requestTrack
			case 4: request = 3; break; // requestPreview
			case 2: request = 2; break; // requestCharts
			case 9: request = 11; break; // requestNews, requestNewsFeed
			case 12: request = 12; break; // requestNewsList
			case 11: request = 19; break; // toggleAlert
			case 10: request = 2; break; // requestConcertsByArtist
			case 17: request = 2; break; // requestFavorites
			case 8: request = 2; break; // requestMusicVideo
			case 1: request = 1; break; // sendUrlRequest
			case 14: request = 14; break; // requestReview
			case 20: request = 19; break; // sendServiceState 
			case 16: request = 2; break; // requestGenreCollection
			case 18: request = 2; break; // requestConcerts, requestSearch
			case 19: request = 2; break; // requestAlerts
			case 21: request = 19; break; // updateProfile
			case 25: request = 2; break;
			case 27: request = 22; break; // sendRouterRequest
		}
		
		
		switch (request)
		{
			// The profile reply holds four strings, then a count with that many image references
			// and ints, then the profile fields in the order passed to applyProfile. The
			// references and ints are read only to move past them.
			case 1: { // sendUrlRequest
				try {
					
					/* four leading strings are not used */
					dis.readUTF(); 
					dis.readUTF(); 
					dis.readUTF(); 
					dis.readUTF(); 
					int urlCount = readLength(dis);
					// Math.max keeps a negative count from making the array allocation throw; with
					// a count of 0 or less, no strings or ints are read.
					String[] urlImageRefs = new String[Math.max(urlCount, 0)];
					if (urlCount > 0) {
						for (int i = 0; i < urlCount; ++i) {
							urlImageRefs[i] = dis.readUTF();
						}
						
						int[] urlIds = new int[urlCount];
						for (int i = 0; i < urlCount; ++i) {
							urlIds[i] = dis.readInt();
						}
					}
					
					String name = dis.readUTF();
					String password = dis.readUTF();
					short birthYear = dis.readShort();
					short birthMonth = dis.readShort();
					short birthDay = dis.readShort();
					String nickname = dis.readUTF();
					String areaCode =  dis.readUTF();
					String phone = dis.readUTF();
					String serviceState = dis.readUTF();
					short fTabRating = dis.readShort();
					// The name field of the reply becomes the SU value on later requests. It is
					// held only in memory here and is not written to record 3.
					phoneNumber = name;
					billboard.applyProfile(name, password, birthYear, birthMonth, birthDay, nickname, areaCode, phone, serviceState, fTabRating);
					
				} catch (IOException error) {
					billboard.handleEvent(0, "THERE WAS A PROBLEM WITH THE REQUEST. TRY AGAIN LATER " + error);
				}
				
				break;
			}
			
		// The list layout: a title, then the logo length and bytes, then the title count with the
		// titles followed by one format int per title, then the price-title count with its
		// strings, then a one-byte flag, then one price field per title if the flag is set, then
		// one id per title.
		case 2: 
			try {
				String[] titles = null;
				int[] iDs = null;
				String[] priceFields = null;
				int[] formats = null;
				
				String title = dis.readUTF();
				/* the logo bytes are skipped */ 
				int logoLength = readLength(dis); 
				// The logo is read in full only to move the stream past it.
				if (logoLength > 0) {
					byte[] logo = new byte[logoLength];
					dis.readFully(logo);
				}
				/* item titles and their formats */
				int titlesLength = readLength(dis);
				// The formats are read only when titles exist, and their count always equals the
				// title count.
				if (titlesLength > 0)
				{
					titles = new String[titlesLength];
					
					for (int i = 0; i < titlesLength; ++i)
						titles[i] = dis.readUTF();
					
					formats = new int[titlesLength];
					for (int i = 0; i < titlesLength; ++i)
						formats[i] = dis.readInt();
				}
				
				/* the price titles are read and skipped */
				int priceFieldsLength = readLength(dis);
				// The price titles are read only to move past them; they are not passed on.
				if (priceFieldsLength > 0)
				{
					String[] priceTitles = new String[priceFieldsLength];
					for (int i = 0; i < priceFieldsLength; ++i)
						priceTitles[i] = dis.readUTF();
				}
				
				/* receive the price field labels if they exists */
				int length = dis.read();
				if (length > 0	&& titles != null) {
					
					priceFields = new String[titles.length];
					for (int i = 0; i < titles.length; ++i)
						priceFields[i] = dis.readUTF();					
				}
				
				/* Receive the category or item ids if they exist */
				if (titles != null) {
					iDs = new int[titles.length];
					for (int i = 0; i < iDs.length; ++i) {
						iDs[i] = dis.readInt();
					}
				}
				
				// Chooses the display by the original request type. Types 25 and 1 reach group 2
				// without a case here, so nothing is shown for them.
				switch(requestType)
				{
					case 2: // requestCharts
						billboard.showCharts(title, titles, iDs); 
						break;
					case 10: // requestConcertsByArtist
						billboard.showItems(title, titles);
						break;
					case 8: // requestMusicVideo	
						billboard.showMusicVideos(title, titles, iDs);
						break;
					case 16: // requestGenreCollection
						billboard.showGenreList(title, titles, iDs);
						break;
					case 6: // requestAlbum
						billboard.showAlbums(title, titles, iDs);
						break;
					case 7: // requestTrack
						billboard.showTracks(title, titles, formats, iDs);
						break;
					case 17: // requestFavorites
						billboard.showFavorites(title, titles, iDs);
						break;
					case 18: // requestConcerts, requestSearch
						// Concert and search results get the price fields and formats instead of
						// ids.
						billboard.showConcerts(title, titles, priceFields, formats);
						break;
					case 19: // requestAlerts
						billboard.showAlerts(title, titles, formats, iDs);
						break;
				}
				
			} catch (IOException error) {
				billboard.handleEvent( 0, "THERE WAS A PROBLEM WITH THE REQUEST. TRY AGAIN LATER " + error);
			}
			break;
		case 3: // requestPreview
			// The preview layout: the artist name, an optional image, song details, a count with
			// that many titles and then that many item ids, the callback target, a header, one
			// album id per item, and finally the callback index.
			try {
				Callback previewCallback = new Callback();
				
				String artistName = dis.readUTF();
				
				// optional image next to the artist name.					
				int artistImageBytes = readLength(dis);
				// An image that fails to decode leaves the icon null instead of failing the whole
				// reply.
				if (artistImageBytes > 0)
				{
					byte[] artistImageBuffer = new byte[artistImageBytes];
					dis.readFully(artistImageBuffer);
					try {
						previewCallback.icon = Image.createImage(artistImageBuffer, 0, artistImageBuffer.length);
					} catch (Exception e) {
						previewCallback.icon = null;
					}
				}
				
				String previewSongDetails = dis.readUTF();
				String[] previewSongItemTitles = null;
				int[] previewSongItemIds = null;
				int[] previewSongAlbumIds = null;
				
				int previewSongSize = readLength(dis);
				if (previewSongSize > 0)
				{
					previewSongItemTitles = new String[previewSongSize];
					
					for (int i = 0; i < previewSongSize; ++i)
						previewSongItemTitles[i] = dis.readUTF();					
					previewSongItemIds = new int[previewSongSize];
					
					for (int i = 0; i < previewSongSize; ++i)
						previewSongItemIds[i] = dis.readInt();
				}
				// The callback target comes after the song lists and before the header, so the
				// header cannot be read until the target has been read.
				previewCallback.target = dis.readUTF();
				
				if (previewCallback.equals("null") ) {
					previewCallback = null;
				}
				String previewHeader = dis.readUTF();
				
				// The text "null" in the reply stands for no header and is turned into a Java
				// null.
				if (previewHeader.equals("null") ) {
					previewHeader = null;
				}
				// The album ids are read only when there were items, one per item, and are not
				// passed to showPreview.
				if (previewSongItemIds != null)
				{
					previewSongAlbumIds = new int[previewSongItemIds.length];
					
					for (int i = 0; i < previewSongAlbumIds.length; ++i)
						previewSongAlbumIds[i] = dis.readInt();
				}
				// The index is the last field and is read after the album ids, which fixes where
				// it sits in the stream.
				previewCallback.index = dis.readInt();
				billboard.showPreview(artistName, previewSongDetails, previewHeader, previewCallback, previewSongItemTitles);
			} catch (IOException e) { 
				billboard.handleEvent( 0, "THERE WAS A PROBLEM WITH THE REQUEST. TRY AGAIN LATER " + e);
			}
			break;
			
		case 5: // requestChart
			// The chart layout: the name, an image that is skipped, three counted string lists for
			// titles, subtitles and labels, then the item ids and an equal number of link ids.
			try {
				String chartName = dis.readUTF();
				
				/* the image bytes are skipped */
				int chartImageBytes = readLength(dis);
				if (chartImageBytes > 0)
				{
					byte[] chartImageBuffer = new byte[chartImageBytes];
					dis.readFully(chartImageBuffer);
				}
				
				String[] titles = null;
				int titlesLength = readLength(dis);
				if (titlesLength > 0)
				{
					titles = new String[titlesLength];
					for (int i = 0; i < titlesLength; ++i)
						titles[i] = dis.readUTF();
				}
				
				String[] subtitles = null;
				int subtitlesLength = readLength(dis);
				if (subtitlesLength > 0)
				{
					subtitles = new String[subtitlesLength];
					for (int i = 0; i < subtitlesLength; ++i)
						subtitles[i] = dis.readUTF();
				}
				
				String[] labels = null;
				int labelsLength = readLength(dis);
				if (labelsLength > 0)
				{
					labels = new String[labelsLength];
					for (int i = 0; i < labelsLength; ++i)
						labels[i] = dis.readUTF();
				}
				
				int itemIdsLength = readLength(dis);
				// A negative count gives an empty array, so the loop and the link-id loop below
				// read nothing. A count of 3 reads 3 item ids followed by 3 link ids.
				int[] itemIds = new int[Math.max(itemIdsLength, 0)];
				for (int i = 0; i < itemIdsLength; ++i)
					itemIds[i] = dis.readInt();
				
				int[] linkIds = new int[itemIds.length];
				for (int i = 0; i < linkIds.length; ++i)
					linkIds[i] = dis.readInt();
				
				billboard.showChart(chartName, titles, subtitles, labels, itemIds, linkIds);
			} catch (IOException error) { 
				billboard.handleEvent(0, "THERE WAS A PROBLEM WITH THE REQUEST. TRY AGAIN LATER " + error);
			}
			break;
			
		case 7: // requestArtist
			// The artist layout: the callback target, an optional icon, a label, then a section
			// count followed by that many names, ids and link ids.
			try {
				
				Callback artistCallback = new Callback();
				
				artistCallback.target = dis.readUTF();
				
				int imageLength = readLength(dis);
				if (imageLength > 0)
				{
					byte[] imageBuffer = new byte[imageLength];
					dis.readFully(imageBuffer);
					
					try
					{
						artistCallback.icon = Image.createImage(imageBuffer, 0, imageBuffer.length);
					}
					catch (Exception e)
					{
						artistCallback.icon = null;
					}
				}
				String label = dis.readUTF();
				
				int sectionCount = readLength(dis);
				
				String[] sections = null;
				int[] sectionIds = null;
				int[] sectionLinks = null;
				// All three section arrays stay null when the count is 0 or less.
				if (sectionCount > 0)
				{
					sections = new String[sectionCount];
					
					for (int i = 0; i < sectionCount; ++i)
						sections[i] = dis.readUTF();
					sectionIds = new int[sectionCount];
					
					for (int i = 0; i < sectionCount; ++i)
						sectionIds[i] = dis.readInt();
					sectionLinks = new int[sectionCount];
					
					for (int i = 0; i < sectionCount; ++i)
						sectionLinks[i] = dis.readInt();
				}
				
				billboard.showArtist(artistCallback, label, sections, sectionIds, sectionLinks);
			} catch (IOException error) { 
				billboard.handleEvent( 0, "THERE WAS A PROBLEM WITH THE REQUEST. TRY AGAIN LATER " + error);
			}
			break;
			
		case 11: // requestNews, requestNewsFeed
			// The article layout: a title, an optional image, then the subtitle, details and body,
			// followed by related items that are read only to move past them.
			try {
				String title = dis.readUTF();
				
				Image image = null;
				int imageLength = readLength(dis);
				if (imageLength > 0)
				{
					byte[] imageBuffer = new byte[imageLength];
					dis.readFully(imageBuffer);
					try {
						image = Image.createImage(imageBuffer, 0, imageBuffer.length);
					} catch (Exception e) {
						image = null;
					}
				}
				
				String subtitle = dis.readUTF();
				String details = dis.readUTF();
				String body = dis.readUTF();
				
				/* the related items are read and skipped */
				int relatedLength = readLength(dis);
				if (relatedLength > 0)
				{
					String[] relatedTitles = new String[relatedLength];
					for (int i = 0; i < relatedLength; ++i)
						relatedTitles[i] = dis.readUTF();
					int[] relatedIds = new int[relatedLength];
					for (int i = 0; i < relatedLength; ++i)
						relatedIds[i] = dis.readInt();
					int[] relatedLinkIds = new int[relatedLength];
					for (int i = 0; i < relatedLength; ++i)
						relatedLinkIds[i] = dis.readInt();
				}
				
				billboard.showArticle(title, image, subtitle, details, body);
			} catch (IOException error) { 
				billboard.handleEvent(0, "THERE WAS A PROBLEM WITH THE REQUEST. TRY AGAIN LATER " + error);
			}
			break;
			
		case 12: // requestNewsList
		case 15: // requestReviews
			
			// The news-list and review-list replies share one layout: an unused string, an
			// optional image, a label, another unused string, a counted list of items with ids and
			// link ids, and then a position int.
			try {
				
				/* the first string is not used */
				dis.readUTF();
				
				Image image = null;
				int imageLength = readLength(dis);
				if (imageLength > 0)
				{
					byte[] imageBuffer = new byte[imageLength];
					dis.readFully(imageBuffer);
					try
					{
						image = Image.createImage(imageBuffer, 0, imageBuffer.length);
					}
					catch (Exception e)
					{
						image = null;
					}
				}
				
				String label = dis.readUTF();
				// This second string is skipped, so the item count that follows is read from the
				// right place.
				dis.readUTF();
				String[] items = null;
				int[] itemIds = null;
				int[] linkIds = null;
				int length = readLength(dis);
				
				if (length > 0)
				{
					items = new String[length];
					for (int i = 0; i < length; ++i)
						items[i] = dis.readUTF();
					itemIds = new int[length];
					for (int i = 0; i < length; ++i)
						itemIds[i] = dis.readInt();
					linkIds = new int[length];
					for (int i = 0; i < length; ++i)
						linkIds[i] = dis.readInt();
				}
				
				// The position is read after the lists and goes to the display as its starting
				// position.
				int pos = dis.readInt();
				
				// Chooses the display by the request type, 12 for news lists and 13 for review
				// lists, because both map to this group.
				switch (requestType)
				{
					case 12: // requestNewsList
						billboard.showNewsList(image, label, pos, items, itemIds, linkIds);
						break;
						
					case 13: // requestReviews
						billboard.showReviews(image, label, pos, items, itemIds, linkIds);
						break;
				}
				
			} catch (IOException error) { 
				billboard.handleEvent(0, "THERE WAS A PROBLEM WITH THE REQUEST. TRY AGAIN LATER " + error);
			}
			break;
			
		case 14: // requestReview
			// The review layout: a title, an optional image, then subtitle, author, date, rating
			// and body, followed by related items that are read only to move past them.
			try {
				String title = dis.readUTF();
				
				Image image = null;
				int imageLength = readLength(dis);
				if (imageLength > 0)
				{
					byte[] imageBuffer = new byte[imageLength];
					dis.readFully(imageBuffer);
					try {
						image = Image.createImage(imageBuffer, 0, imageBuffer.length);
					} catch (Exception e) {
						image = null;
					}
				}
				
				String subtitle = dis.readUTF();
				String author = dis.readUTF();
				String date = dis.readUTF();
				String rating = dis.readUTF();
				String body = dis.readUTF();
				
				/* the related items are read and skipped */
				int relatedLength = readLength(dis);
				if (relatedLength > 0)
				{
					String[] relatedTitles = new String[relatedLength];
					for (int i = 0; i < relatedLength; ++i)
						relatedTitles[i] = dis.readUTF();
					int[] relatedIds = new int[relatedLength];
					for (int i = 0; i < relatedLength; ++i)
						relatedIds[i] = dis.readInt();
					int[] relatedLinkIds = new int[relatedLength];
					for (int i = 0; i < relatedLength; ++i)
						relatedLinkIds[i] = dis.readInt();
				}
				
				billboard.showReview(title, image, subtitle, author, date, rating, body);
			} catch (IOException error) { 
				billboard.handleEvent(0, "THERE WAS A PROBLEM WITH THE REQUEST. TRY AGAIN LATER " + error);
			}
			break;
			
		case 19: // toggleAlert, sendServiceState, updateProfile, requestServiceOff
		
			// Every reply in this group is an int result code followed by a message string,
			// whatever the request type was.
			try {
				
				// Obtain the coded result from the server.
				int result = dis.readInt();
				String message = dis.readUTF();
				
				// Profile updates (type 21) report to onRegistered and return; the other types go
				// to handleEvent.
				if (requestType == 21) {
					billboard.onRegistered(result, message);
					return;
				}
				billboard.handleEvent(result, message);
			} catch (IOException error) { 
				billboard.handleEvent( 0, "THERE WAS A PROBLEM WITH THE REQUEST. TRY AGAIN LATER " + error);
			}
			break;
		
		case 17: // requestArtists
			
			// The genre layout: an unused string, an optional icon, the callback target, a label,
			// a count with names, ids and kind ints, and then the callback index.
			try {
				
				Callback genresCallback = new Callback();
				dis.readUTF();				
				
				int imageLength = readLength(dis);
				if (imageLength > 0)
				{
					byte[] imageBuffer = new byte[imageLength];
					dis.readFully(imageBuffer);
					try {
						genresCallback.icon = Image.createImage(imageBuffer, 0, imageBuffer.length);
					} catch (Exception error) {
						genresCallback.icon = null;
					}
				}
				else
				{
					// Without image bytes the icon is set to null explicitly.
					genresCallback.icon = null;
				}
				
				genresCallback.target = dis.readUTF();
				
				String label = dis.readUTF();
				
				int genreCount = readLength(dis);
				String[] genres = null;
				int[] genreIds = null;
				int[] kinds = null;
				if (genreCount > 0)
				{
					genres = new String[genreCount];
					for (int i = 0; i < genreCount; ++i)
						genres[i] = dis.readUTF();
					
					genreIds = new int[genreCount];
					for (int i = 0; i < genreCount; ++i)
						genreIds[i] = dis.readInt();
					
					kinds = new int[genreCount];
					for (int i = 0; i < genreCount; ++i)
						kinds[i] = dis.readInt();
				}
				
				genresCallback.index = dis.readInt();
				billboard.showGenres(genresCallback, label, genres, genreIds, kinds);
				
			} catch (IOException error) { 
				billboard.handleEvent(0, "THERE WAS A PROBLEM WITH THE REQUEST. TRY AGAIN LATER " + error);
			}
			
			break;
			
		case 18: // requestTrivia
			// Trivia holds all the questions first and then all the answers, so entry i of each
			// array belongs to the same item. With a count of 0 or less, both stay null.
			try {
				int count = readLength(dis);
				String[] questions = null;
				String[] answers = null;
				if (count > 0) {
					questions = new String[count];
					answers = new String[count];
					for (int i = 0; i < count; ++i) {
						questions[i] = dis.readUTF();
					}
					for (int i = 0; i < count; ++i) {
						answers[i] = dis.readUTF();
					}
				}
				billboard.showTrivia(questions, answers);
			} catch (IOException error) { 
				billboard.handleEvent(0, "THERE WAS A PROBLEM WITH THE REQUEST. TRY AGAIN LATER " + error);
			}
			break;
			
		case 22: { // sendRouterRequest
			// The response holds the router URL and the base path separated by '|'. Without the
			// separator it is a problem text, which is shown.
			String route = new String(response);
			if (route.indexOf('|') == -1) {
				billboard.handleEvent(0, "THERE WAS A PROBLEM WITH THE REQUEST. TRY AGAIN LATER " + route);
				return;
			}
			// Only the first '|' splits the text: "A|B|C" gives routerUrl "A" and basePath "B|C".
			routerUrl = route.substring(0, route.indexOf('|'));
			basePath = route.substring(route.indexOf('|') + 1);
			// Control then passes to billboard.reconnect, with routerUrl and basePath now set for
			// the requests that depend on them.
			billboard.reconnect();
			return;
		}
		
		}
	}

}
