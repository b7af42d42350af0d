/*
 * Runs the application's MIDlet lifecycle and sits between the screen and the network session.
 * Each request method hands its work to the SessionManager and then calls endUpdate on the
 * MainScreen. The show methods, handleEvent and onRegistered pass their data or text on to the
 * screen. A session must exist before any request, initClient or reconnect, so startSession has to
 * run first, and each startSession call builds a new one. The skipNextEvent flag links addAlert to
 * the next event callback, and wasPaused links pauseApp to the next startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public class Billboard extends com.mforma.mserver.jci.BaseMIDlet implements Listener {

   public Display display;
   public ApiClient client;
   /**
    * Null until startSession runs, which is why pauseApp checks it before use.
    */
   private SessionManager session;
   public MainScreen screen;
   /**
    * Stay at these defaults until applyProfile stores the values passed to it; userName is sent
    * with every alert toggle.
    */
   public String userName = "";
   public String password = "";
   public String areaCode = null;
   public String phoneNumber = null;
   /**
    * Compared case-insensitively with "OFF" in addAlert, which sets it to "on" after asking the
    * session to switch the service on.
    */
   public String serviceState = null;
   /**
    * Set only by pauseApp when it cuts a live session, so startApp reconnects only after such a
    * pause and never on the first start.
    */
   private boolean wasPaused;
   public boolean enabled = true;

   public Billboard() {
      // appName is set on the base class before the screen is built, and the screen gets this
      // instance to call back into.
      super.appName = "Billboard";
      screen = new MainScreen(this);
   }

   protected void startApp() throws MIDletStateChangeException {
      display = Display.getDisplay(this);

      try {
         // If the base class refuses to start, the method returns without a reconnect and without
         // changing the current screen.
         super.startApp();
      } catch (MIDletStateChangeException e) {
         return;
      }

      // session cannot be null here, since wasPaused is only set when pauseApp found one; the flag
      // is then cleared so a later start does not reconnect again.
      if (wasPaused) session.connect();
      wasPaused = false;
      display.setCurrent(screen);
   }

   protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      super.destroyApp(unconditional);
   }

   protected void pauseApp() {
      // if connected,
      //    interrupt request
      //    inform user: "A request was interrupted."
      if (session != null && session.isConnected()) {
         // Order matters: the flag is set, the pending request is cancelled, and only then is the
         // connection closed.
         wasPaused = true;
         cancelRequest();
         session.disconnect();
         screen.showMessage("Application Paused.\nA Network request was interrupted.  Please try again.");
      }
   }

   final void showMessage(String s) { screen.showMessage(s); }
   final void showError(String s) { screen.showError(s); }
   final void cancelRequest() { session.cancelRequest(); }

   public final void quit() {
      try {
         // If destroyApp throws, notifyDestroyed is skipped and the MIDlet keeps running.
         destroyApp(true);
         notifyDestroyed();
      } catch (MIDletStateChangeException e) {
         /* failed to destroy or suspend the MIDlet */
      }
   }

   final void initClient() {
      // The user agent joins three application properties with single spaces, for example "Agent
      // 12 1.0". session.carrierId is read here, so a session must already exist.
      client = new ApiClient(getAppProperty("app-UserAgent") + " " + getAppProperty("app-buildVersion") + " " + getAppProperty("MIDlet-Version"), session.carrierId);
      client.start(this);
   }

   final void restart() {
      startSession();
   }

   public boolean active = true;

   /**
    * Drops any earlier session and brackets the router request between beginUpdate and endUpdate.
    */
   final void startSession() {
      session = new SessionManager(this);
      screen.beginUpdate();
      session.sendRouterRequest();
      screen.endUpdate();
   }

   /**
    * Reuses the current session for the URL request, then builds a new ApiClient and starts it,
    * passing this instance.
    */
   final void reconnect() {
      screen.beginUpdate();
      session.sendUrlRequest();
      screen.endUpdate();
      initClient();
   }

   /**
    * Each request method forwards its arguments to the session and then calls endUpdate on the
    * screen.
    */
   final void requestCharts() { session.requestCharts(); screen.endUpdate();  }
   final void requestChart  (String name, int id) { session.requestChart(name, id);  screen.endUpdate(); }
   final void requestPreview(String name, int id) { session.requestPreview(name, id); screen.endUpdate(); }
   final void requestArtist (String name, int id) { session.requestArtist(name, id); screen.endUpdate(); }
   final void requestAlbum  (String name, int id) { session.requestAlbum(name, id);  screen.endUpdate(); }
   final void requestTrack  (String name, int id) { session.requestTrack(name, id);  screen.endUpdate(); }
   final void requestMusicVideo(String name, int id) { session.requestMusicVideo(name, id);  screen.endUpdate(); }
   final void requestNews   (String name, int id) { session.requestNews(name, id);  screen.endUpdate(); }
   final void requestNewsFeed(String name, int id) { session.requestNewsFeed(name, id);  screen.endUpdate(); }
   final void requestConcertsByArtist(String name, int id) { session.requestConcertsByArtist(name, id);  screen.endUpdate(); }
   final void requestConcerts(String artist, String venue, String location) { session.requestConcerts(artist, venue, location); screen.endUpdate(); }
   /**
    * The short form passes a null extName.
    */
   final void addAlert      (String name, int id, int switchValue) { addAlert(name, null, id, switchValue);}

   private boolean skipNextEvent = false;
   final void addAlert(String name, String extName, int id, int switchValue) {
      // toUpperCase makes the check case-insensitive, so "off" and "Off" both switch the service
      // on first. skipNextEvent makes the next handleEvent call be ignored, or the next
      // onRegistered call leave the screen uncleared.
      if (serviceState.toUpperCase().equals("OFF")) {
         skipNextEvent = true;
         serviceState = "on";
         // For example, a joined value of "555" becomes "0555"; longer values are sent as they
         // are.
         String phone = areaCode + phoneNumber;
         // pad a 3-digit number with a leading zero
         if (phone.length() == 3) phone = "0" + phone;
         sendServiceState(phone, serviceState);
      }
      // Runs after sendServiceState, so the switch-on request is issued before the alert's.
      session.toggleAlert(name, extName, id, switchValue, true, userName); screen.endUpdate();
   }

   /**
    * Calls the other toggleAlert form with switch value -1 and false, where addAlert passes true.
    */
   final void deleteAlert(String name, int id) { session.toggleAlert(name, id, -1, false, userName); screen.endUpdate(); }

   final void requestAlerts() { session.requestAlerts();  screen.endUpdate();}
   final void requestNewsList() {
      session.requestNewsList(); screen.endUpdate();  }

   final void requestReviews(String name, int id) { session.requestReviews(name, id); screen.endUpdate(); }
   final void requestReview (String name, int id) { session.requestReview(name, id);  screen.endUpdate(); }

   final void requestArtists() { session.requestArtists();  screen.endUpdate(); }
   final void requestGenreCollection(String name, int id) { session.requestGenreCollection(name, id);  screen.endUpdate(); }

   final void requestFavorites(String name, int id) { session.requestFavorites(name, id); screen.endUpdate(); }
   final void requestSearch (String url) { session.requestSearch(url);  screen.endUpdate(); }
   final void sendServiceState(String phone, String state) { session.sendServiceState(phone, state);   screen.endUpdate(); }
   final void requestServiceOff() { session.requestServiceOff();  screen.endUpdate(); }
   final void requestTrivia()    { session.requestTrivia();  screen.endUpdate(); }
   final void updateProfile(String phone, String zip, String year, String month, String day, String nickname) { session.updateProfile(phone, zip, year, month, day, nickname); screen.endUpdate(); }

   public final long getRemainingTrial(){ return session.getRemainingTrial(); }

   final void showTrialExpired() {
      screen.showAlert("Your trial period for Chartwave has expired. Would you like to download the full version?");
   }

   final void applyProfile(String username, String pass, int birthYear, int birthMonth, int birthDay, String nickname, String area, String phone, String service, int subscribed) {
      userName = username;
      password = pass;

      // year becomes a two-digit offset. 1985 gives 85, a value from 1 to 100 is kept as is, and 0
      // or 1900 give 0.
      int year = 0;
      if (birthYear != 1900) {
         if (birthYear > 100) year = birthYear - 1900;
         else if (birthYear != 0) year = birthYear;
      }
      areaCode = area;
      phoneNumber = phone;
      serviceState = service;
      // The subscription is checked before the trial, so it wins when both apply; either case
      // returns before screen 34 is shown. The credentials and phone fields are stored first, so
      // they are set even then.
      if (subscribed == 0) {
         screen.showError("Your subscription to Chartwave has expired.\n\nPlease exit the application.");
         return;
      }
      else if (session.isTrialOver()) {
         showTrialExpired();
         return;
      }

      screen.showScreen(34);
   }

   final void showCharts(String title, String[] titles, int[] ids) {
      screen.showCharts(title, titles, ids);
   }

   final void showChart(String title, String[] titles, String[] artists, String[] labels, int[] ids, int[] links) {
      screen.showChart(title, titles, artists, labels, ids, links);
   }

   final void showPreview(String title, String details, String heading, Callback callback, String[] titles) {
      screen.showPreview(title, details, heading, callback, titles);
   }

   final void showArtist(Callback callback, String label, String[] sections, int[] sectionIds, int[] sectionLinks) {
      screen.showArtist(callback, label, sections);
   }

   final void showAlbums(String title, String[] titles, int[] ids) {
      screen.showAlbums(title, titles, ids);
   }

   final void showAlerts(String title, String[] titles, int[] ids, int[] sizes) {
      screen.showAlerts(title, titles, sizes);
   }

   final void showMusicVideos(String title, String[] titles, int[] ids) {
      screen.showMusicVideos(title, titles, ids);
   }

   final void showArticle(String title, Image image, String subtitle, String details, String body) {
      screen.showArticle(image, subtitle, details, body);
   }

   final void showItems(String title, String[] list) {
      screen.showItems(title, list);
   }

   final void showNewsList(Image image, String label, int index, String[] list, int[] itemIds, int[] linkIds) {
      screen.showNewsList(image, label, index, list, linkIds);
   }

   final void showReviews(Image image, String label, int index, String[] list, int[] itemIds, int[] linkIds) {
      screen.showReviews(image, label, index, list, linkIds);
   }

   final void handleEvent(int result, String message) {
      // The flag is consumed by whichever of handleEvent or onRegistered runs first after addAlert
      // set it; here the whole event, message included, is dropped.
      if (skipNextEvent) {
         skipNextEvent = false;
         return;
      }

      screen.showText(message);
   }

   final void onRegistered(int result, String message) {
      // With the flag set, it is cleared and the screen is left as it was; either way the success
      // text is shown.
      if (skipNextEvent) {
         skipNextEvent = false;
      } else {
         screen.clearScreen();
      }
      screen.showText("Phone number registered successfully.");
   }

   final void showReview(String title, Image image, String subtitle, String author, String date, String rating, String body) {
      screen.showReview(title, image, subtitle, author, date, rating, body);
   }

   final void showGenres(Callback callback, String label, String[] genres, int[] genreIds, int[] kinds) {
      screen.showGenres(callback, label, genres, kinds);
   }

   final void showFavorites(String title, String[] titles, int[] ids) {
      screen.showFavorites(title, titles, ids);
   }

   final void showGenreList(String title, String[] titles, int[] ids) {
      screen.showGenreList(title, titles, ids);
   }

   final void showConcerts(String title, String[] items, String[] options, int[] ids) {
      // When the first id is 19, only the first item is shown, as plain text, so ids must hold at
      // least one element.
      if (ids[0] == 19) {
         screen.showText(items[0]);
         return;
      }

      // Without options the items are shown as a plain list.
      if (options == null)
         screen.showItems(title, items);
      else
         screen.showConcerts(title, items, options);
   }

   final void showTracks(String title, String[] titles, int[] ids, int[] flags) {
      // Same check on the first id as in showConcerts; flags go to the screen in place of ids.
      if (ids[0] == 19) {
         screen.showText(titles[0]);
         return;
      }
      screen.showTracks(title, titles, flags);
   }

   final void showTrivia(String[] questions, String[] answers) {
      screen.showTrivia(questions, answers);
   }

   public final void launchUrl(String url) {
      try {
         // In MIDP, platformRequest returns true when the MIDlet must exit before the request can
         // be served, so only then is the app destroyed, not unconditionally, and ended. Any
         // exception from the request or destroyApp is ignored and the app stays up.
         if (this.platformRequest(url)) {
             destroyApp(false);
             notifyDestroyed();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Unknown events change nothing but still clear the busy flag below.
    */
   public final void onEvent(int event) {
    switch (event) {
        case AudioPlayer.EVENT_VOLUME_CHANGE:
            screen.showInfo();
            break;
        case AudioPlayer.EVENT_ERROR:
            // A player error hides both the tabs and the menu and shuts the client down.
            screen.setTabsVisible(false);
            screen.setMenuVisible(false);
            // client must have been created by initClient before this event arrives.
            client.shutdown();
            break;
        case AudioPlayer.EVENT_STARTED:
            screen.setTabsVisible(false);
            // Playing and buffering both hide the tabs and show the menu; only EVENT_CLOSED brings
            // the tabs back.
            screen.setMenuVisible(true);
            break;
        case AudioPlayer.EVENT_BUFFERING_STARTED:
            screen.setTabsVisible(false);
            screen.setMenuVisible(true); break;
        case ApiClient.EVENT_CLOSED:
            screen.setTabsVisible(true); break;
    }
    // Reached after every event, recognised or not, so the screen is no longer marked busy.
    screen.busy = false;
  }
}
