import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the program's content server, which cannot be had. It answers each request that
 * SessionManager sends, in the layout that SessionManager.handleResponse reads, from the plain-text
 * catalog beside it and the request's parameters, and keeps each user's profile, alerts and
 * text-message state in memory. Images are blank placeholders and the preview clip is a tone it
 * makes. Run with arguments, it also starts MicroEmulator's window with them.
 */
public final class ContentServer {

	static final int PORT = 18080;
	static final String BASE = "http://localhost:" + PORT;

	private static boolean subscribed;
	private static HttpServer server;

	/** The values a request for each path carried last, by parameter name. */
	static final Map<String, Map<String, String>> lastParams = new HashMap<>();

	private static final List<String[]> catalog = new ArrayList<>();
	private static final Map<String, Map<String, String>> profiles = new HashMap<>();
	/** Each user's alerts: the artist's name and id. */
	static final Map<String, List<String[]>> alerts = new HashMap<>();

	/** Sets the subscription that every profile reports; it is off unless test code sets it. */
	static void setSubscribed(boolean on) {
		subscribed = on;
	}

	public static void main(String[] args) throws Exception {
		start();
		if (args.length > 0)
			org.microemu.app.Main.main(args);
	}

	static synchronized void start() throws IOException {
		if (server != null)
			return;
		if (catalog.isEmpty()) {
			try (BufferedReader in = new BufferedReader(new FileReader("stubs/catalog.txt", StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;)
					if (!line.startsWith("#") && line.length() > 0)
						catalog.add(line.split("\\|"));
			}
		}
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", ContentServer::handle);
		server.start();
	}

	static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	// ---- the catalog ----

	private static List<String[]> all(String kind) {
		List<String[]> list = new ArrayList<>();
		for (String[] r : catalog)
			if (r[0].equals(kind))
				list.add(r);
		return list;
	}

	/** The records of a kind whose field at index equals value. */
	private static List<String[]> where(String kind, int index, String value) {
		List<String[]> list = new ArrayList<>();
		for (String[] r : all(kind))
			if (r[index].equalsIgnoreCase(value))
				list.add(r);
		return list;
	}

	private static String[] first(String kind, int index, String value) {
		List<String[]> list = where(kind, index, value);
		return list.isEmpty() ? null : list.get(0);
	}

	private static String[] artistNamed(String name) {
		return name == null ? null : first("artist", 2, name);
	}

	private static String artistName(String id) {
		String[] a = first("artist", 1, id);
		return a == null ? "" : a[2];
	}

	// ---- requests ----

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			synchronized (ContentServer.class) {
				lastParams.put(path, p);
			}
			String user = ex.getRequestHeaders().getFirst("x-nm-subno");
			if (p.containsKey("U"))
				user = p.get("U");
			byte[] body;
			String type = "application/octet-stream";
			synchronized (ContentServer.class) {
				if (path.equals("/router")) {
					type = "text/plain";
					body = (BASE + "/mserver|" + BASE + "/bb").getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/mserver")) {
					body = p.containsKey("Q") ? result(0, textService(user, "off")) : profile(user, p.get("SU"));
				} else if (path.startsWith("/clip/")) {
					type = "audio/x-wav";
					body = first("clip", 1, path.substring(6)) == null ? null : tone();
				} else {
					body = answer(path, p, user);
				}
			}
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} finally {
			ex.close();
		}
	}

	/** The query's parameters, and those of a form body. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String form;
		try (InputStream in = ex.getRequestBody()) {
			form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				p.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	private static byte[] answer(String path, Map<String, String> p, String user) throws IOException {
		String name = p.getOrDefault("name", "");
		String id = p.getOrDefault("id", "");
		switch (path) {
			case "/bb/collection.do": return collection(p.getOrDefault("type", ""), name, id, user);
			case "/bb/chart.do": return chart(id);
			case "/bb/preview.do": return preview(id);
			case "/bb/purchase.do": return purchase(p, user);
			case "/bb/artist.do": return artist(name);
			case "/bb/genre.do": return genres();
			case "/bb/newslist.do": return newsList();
			case "/bb/news.do": return news(name, id);
			case "/bb/reviewlist.do": return reviewList(name, id);
			case "/bb/review.do": return review(id);
			case "/bb/concertsrch.do": return concerts(p);
			case "/bb/search.do": return search();
			case "/bb/quiz.do": return quiz();
			default: return null;
		}
	}

	// ---- answers, each in the layout its handleResponse case reads ----

	private static final class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		void strings(List<String> list) throws IOException {
			writeInt(list.size());
			for (String s : list)
				writeUTF(s);
		}

		void ints(List<Integer> list) throws IOException {
			for (int i : list)
				writeInt(i);
		}

		void image() throws IOException {
			byte[] png = placeholder();
			writeInt(png.length);
			write(png);
		}
	}

	/** handleResponse case 1: four unused strings, no urls, then the profile. */
	private static byte[] profile(String user, String phone) throws IOException {
		Map<String, String> pr = profileOf(user);
		if (phone == null || phone.isEmpty())
			phone = pr.getOrDefault("name", "");
		Out o = new Out();
		for (int i = 0; i < 4; i++)
			o.writeUTF("");
		o.writeInt(0);
		o.writeUTF(phone);
		o.writeUTF("");
		String year = pr.getOrDefault("birthyear", "");
		o.writeShort(year.isEmpty() ? 0 : Integer.parseInt(year));
		o.writeShort(0);
		o.writeShort(0);
		o.writeUTF(pr.getOrDefault("nickname", ""));
		o.writeUTF(phone.length() > 3 ? phone.substring(0, 3) : "");
		o.writeUTF(phone.length() > 3 ? phone.substring(3) : phone);
		o.writeUTF(pr.getOrDefault("service", "off"));
		o.writeShort(subscribed ? 1 : 0);
		return o.bytes();
	}

	private static Map<String, String> profileOf(String user) {
		return profiles.computeIfAbsent(String.valueOf(user), u -> new HashMap<>());
	}

	/** handleResponse case 19: a result code and a message. */
	private static byte[] result(int code, String message) throws IOException {
		Out o = new Out();
		o.writeInt(code);
		o.writeUTF(message);
		return o.bytes();
	}

	private static String textService(String user, String state) {
		profileOf(user).put("service", state);
		return "Text messages are now " + state + ".";
	}

	/**
	 * handleResponse case 2: a title, no logo, the titles and their formats, no price titles, the
	 * options when there are any, and the ids. A format of 19 makes the first title a message.
	 */
	private static byte[] list(String title, List<String> titles, List<Integer> ids, List<String> options, int format) throws IOException {
		Out o = new Out();
		o.writeUTF(title);
		o.writeInt(0);
		o.strings(titles);
		for (int i = 0; i < titles.size(); i++)
			o.writeInt(format);
		o.writeInt(0);
		o.write(options == null ? 0 : 1);
		if (options != null)
			for (String s : options)
				o.writeUTF(s);
		o.ints(ids);
		return o.bytes();
	}

	private static byte[] message(String title, String text) throws IOException {
		return list(title, List.of(text), List.of(0), null, 19);
	}

	private static byte[] clips(String title, List<String[]> clips) throws IOException {
		List<String> titles = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		for (String[] c : clips) {
			titles.add(c[4]);
			ids.add(Integer.parseInt(c[1]));
		}
		return list(title, titles, ids, null, 1);
	}

	private static List<String[]> clipsOf(String artistId, String kind) {
		List<String[]> list = new ArrayList<>();
		for (String[] c : where("clip", 3, artistId))
			if (c[2].equals(kind))
				list.add(c);
		return list;
	}

	private static byte[] collection(String type, String name, String id, String user) throws IOException {
		String[] artist = artistNamed(name);
		List<String> titles = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		switch (type) {
			case "1": // the charts
				for (String[] c : all("chart")) {
					titles.add(c[2]);
					ids.add(Integer.parseInt(c[1]));
				}
				return list("Charts", titles, ids, null, 1);
			case "2": { // tracks of an album, else of an artist
				String[] album = first("album", 1, id);
				if (album != null && album[3].equalsIgnoreCase(name)) {
					List<String[]> songs = where("clip", 6, id);
					return clips(album[3], songs);
				}
				if (artist == null || clipsOf(artist[1], "song").isEmpty())
					return message("Tracks", "No tones were found for " + name + ".");
				return clips(artist[2], clipsOf(artist[1], "song"));
			}
			case "6": // albums
				if (artist != null)
					for (String[] a : where("album", 2, artist[1])) {
						titles.add(a[3]);
						ids.add(Integer.parseInt(a[1]));
					}
				return list("Albums: " + name, titles, ids, null, 1);
			case "12": // music videos
				return clips("Music Videos: " + name, artist == null ? List.of() : clipsOf(artist[1], "video"));
			case "14": // favorites
				return clips("Favorites: " + name, artist == null ? List.of() : clipsOf(artist[1], "favorite"));
			case "15": { // a genre's artists
				String[] genre = first("genre", 1, id);
				for (String[] a : where("artist", 3, id)) {
					titles.add(a[2]);
					ids.add(Integer.parseInt(a[1]));
				}
				return list(genre == null ? name : genre[2], titles, ids, null, 1);
			}
			case "11": // the user's alerts
				for (String[] a : alerts.getOrDefault(String.valueOf(user), List.of())) {
					titles.add(a[0]);
					ids.add(Integer.parseInt(a[1]));
				}
				return list("My Alerts", titles, ids, null, 1);
			default:
				return null;
		}
	}

	/** handleResponse case 5: a chart's entries with their artists, labels and artist ids. */
	private static byte[] chart(String id) throws IOException {
		String[] chart = first("chart", 1, id);
		if (chart == null)
			return null;
		List<String> titles = new ArrayList<>(), artists = new ArrayList<>(), labels = new ArrayList<>();
		List<Integer> ids = new ArrayList<>(), links = new ArrayList<>();
		for (String clipId : chart[3].split(",")) {
			String[] c = first("clip", 1, clipId);
			titles.add(c[4]);
			artists.add(artistName(c[3]));
			labels.add(c[5]);
			ids.add(Integer.parseInt(c[1]));
			links.add(Integer.parseInt(c[3]));
		}
		Out o = new Out();
		o.writeUTF(chart[2]);
		o.writeInt(0);
		o.strings(titles);
		o.strings(artists);
		o.strings(labels);
		o.writeInt(ids.size());
		o.ints(ids);
		o.ints(links);
		return o.bytes();
	}

	/** handleResponse case 3: the clip's artist, details, the artist's other songs and the clip's url. */
	private static byte[] preview(String id) throws IOException {
		String[] c = first("clip", 1, id);
		if (c == null)
			return null;
		List<String> titles = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		for (String[] s : clipsOf(c[3], "song"))
			if (s != c) {
				titles.add(s[4]);
				ids.add(Integer.parseInt(s[1]));
			}
		Out o = new Out();
		o.writeUTF(artistName(c[3]));
		o.image();
		o.writeUTF(c[4] + "\n" + c[5]);
		o.strings(titles);
		o.ints(ids);
		o.writeUTF(BASE + "/clip/" + c[1]);
		o.writeUTF("More by " + artistName(c[3]));
		o.ints(ids);
		o.writeInt(Integer.parseInt(c[1]));
		return o.bytes();
	}

	/** handleResponse case 19 for purchase.do: alerts (type 2) and the text service or profile (type 3). */
	private static byte[] purchase(Map<String, String> p, String user) throws IOException {
		String name = p.getOrDefault("name", "");
		if (p.getOrDefault("type", "").equals("2")) {
			List<String[]> list = alerts.computeIfAbsent(String.valueOf(user), u -> new ArrayList<>());
			list.removeIf(a -> a[0].equalsIgnoreCase(name));
			if ("delete".equals(p.get("action")))
				return result(0, "The alert for " + name + " was deleted.");
			list.add(new String[] { name, p.getOrDefault("id", "0") });
			return result(0, "You will get updates for " + name + ".");
		}
		if (p.containsKey("action"))
			return result(0, textService(user, p.get("action")));
		Map<String, String> pr = profileOf(user);
		pr.put("name", name);
		pr.put("birthyear", p.getOrDefault("birthyear", ""));
		pr.put("nickname", p.getOrDefault("nickname", ""));
		return result(0, "Profile saved.");
	}

	/** handleResponse case 7: the artist's name, image, about text and the page's sections. */
	private static byte[] artist(String name) throws IOException {
		String[] a = artistNamed(name);
		if (a == null)
			return null;
		String[] sections = { "Albums", "Tracks", "Music Videos", "News", "Concerts", "Reviews", "Favorites" };
		Out o = new Out();
		o.writeUTF(a[2]);
		o.image();
		o.writeUTF(a[4]);
		o.strings(List.of(sections));
		for (int j = 0; j < 2 * sections.length; j++)
			o.writeInt(j % sections.length);
		return o.bytes();
	}

	/** handleResponse case 17: the genres, with the search url as the link. */
	private static byte[] genres() throws IOException {
		List<String> names = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		for (String[] g : all("genre")) {
			names.add(g[2]);
			ids.add(Integer.parseInt(g[1]));
		}
		Out o = new Out();
		o.writeUTF("Artists");
		o.image();
		o.writeUTF(BASE + "/bb/search.do");
		o.writeUTF("Browse artists by genre");
		o.strings(names);
		o.ints(ids);
		o.ints(ids);
		o.writeInt(0);
		return o.bytes();
	}

	/** The search link's results: every artist and its genre (handleResponse case 2 with options). */
	private static byte[] search() throws IOException {
		List<String> names = new ArrayList<>(), options = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		for (String[] a : all("artist")) {
			names.add(a[2]);
			options.add(first("genre", 1, a[3])[2]);
			ids.add(Integer.parseInt(a[1]));
		}
		return list("Search", names, ids, options, 1);
	}

	/** handleResponse case 12: the articles, then the review lists from index on. */
	private static byte[] newsList() throws IOException {
		List<String> titles = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		for (String[] n : all("news")) {
			titles.add(n[3]);
			ids.add(Integer.parseInt(n[1]));
		}
		int index = titles.size();
		for (String[] r : all("reviewlist")) {
			titles.add(r[2]);
			ids.add(Integer.parseInt(r[1]));
		}
		return imageList("News & Reviews", titles, ids, index);
	}

	private static byte[] imageList(String label, List<String> titles, List<Integer> ids, int index) throws IOException {
		Out o = new Out();
		o.writeUTF("");
		o.image();
		o.writeUTF(label);
		o.writeUTF("");
		o.strings(titles);
		o.ints(ids);
		o.ints(ids);
		o.writeInt(index);
		return o.bytes();
	}

	/** handleResponse case 11: an article by id, else the newest about the named artist. */
	private static byte[] news(String name, String id) throws IOException {
		String[] n = first("news", 1, id);
		String[] a = artistNamed(name);
		if (n == null && a != null)
			n = first("news", 2, a[1]);
		Out o = new Out();
		o.writeUTF(n == null ? "News" : n[3]);
		o.image();
		o.writeUTF(n == null ? name : n[4]);
		o.writeUTF(n == null ? "" : n[5]);
		o.writeUTF(n == null ? "There is no news about " + name + "." : n[6]);
		o.writeInt(0);
		return o.bytes();
	}

	/** handleResponse case 15: a review list by id, else the reviews of the named artist. */
	private static byte[] reviewList(String name, String id) throws IOException {
		String[] list = first("reviewlist", 1, id);
		String[] a = artistNamed(name);
		List<String[]> reviews = list != null ? where("review", 2, id) : a != null ? where("review", 3, a[1]) : List.of();
		List<String> titles = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		for (String[] r : reviews) {
			titles.add(r[4]);
			ids.add(Integer.parseInt(r[1]));
		}
		return imageList(list != null ? list[2] : "Reviews: " + name, titles, ids, 0);
	}

	/** handleResponse case 14: a review by id. */
	private static byte[] review(String id) throws IOException {
		String[] r = first("review", 1, id);
		if (r == null)
			return null;
		Out o = new Out();
		o.writeUTF(r[4]);
		o.image();
		for (int i = 5; i <= 9; i++)
			o.writeUTF(r[i]);
		o.writeInt(0);
		return o.bytes();
	}

	/** handleResponse case 2: the concerts that match the one field sent, with their dates as options. */
	private static byte[] concerts(Map<String, String> p) throws IOException {
		List<String> items = new ArrayList<>(), dates = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		String field = p.containsKey("artist") ? "artist" : p.containsKey("venue") ? "venue" : "location";
		String value = p.getOrDefault(field, "").toLowerCase(Locale.ROOT);
		for (String[] c : all("concert")) {
			String artist = artistName(c[1]);
			String text = field.equals("artist") ? artist : field.equals("venue") ? c[2] : c[3];
			boolean match = "artist".equals(p.get("exact")) ? text.equalsIgnoreCase(value) : !value.isEmpty() && text.toLowerCase(Locale.ROOT).contains(value);
			if (match) {
				items.add(artist + " - " + c[2] + ", " + c[3]);
				dates.add(c[4]);
				ids.add(Integer.parseInt(c[1]));
			}
		}
		if (items.isEmpty())
			return message("Concerts", "No concerts were found for " + field + " \"" + value + "\".");
		boolean byArtist = "artist".equals(p.get("exact"));
		if (byArtist)
			for (int i = 0; i < items.size(); i++)
				items.set(i, items.get(i) + ", " + dates.get(i));
		return list("Concerts", items, ids, byArtist ? null : dates, 1);
	}

	/** handleResponse case 18: the questions, then their answers. */
	private static byte[] quiz() throws IOException {
		List<String> questions = new ArrayList<>(), answers = new ArrayList<>();
		for (String[] t : all("trivia")) {
			questions.add(t[1]);
			answers.add(t[2]);
		}
		Out o = new Out();
		o.strings(questions);
		for (String s : answers)
			o.writeUTF(s);
		return o.bytes();
	}

	// ---- media ----

	private static byte[] placeholder;

	/** A blank grey PNG. */
	private static byte[] placeholder() throws IOException {
		if (placeholder == null) {
			BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 48; x++)
				for (int y = 0; y < 48; y++)
					img.setRGB(x, y, 0xCCCCCC);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			placeholder = out.toByteArray();
		}
		return placeholder;
	}

	/** One second of a 440 Hz tone, as 8 kHz 16-bit mono WAV. */
	static byte[] tone() throws IOException {
		int rate = 8000, samples = rate;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeBytes("RIFF");
		o.writeInt(Integer.reverseBytes(36 + 2 * samples));
		o.writeBytes("WAVEfmt ");
		o.writeInt(Integer.reverseBytes(16));
		o.writeShort(Short.reverseBytes((short) 1));
		o.writeShort(Short.reverseBytes((short) 1));
		o.writeInt(Integer.reverseBytes(rate));
		o.writeInt(Integer.reverseBytes(2 * rate));
		o.writeShort(Short.reverseBytes((short) 2));
		o.writeShort(Short.reverseBytes((short) 16));
		o.writeBytes("data");
		o.writeInt(Integer.reverseBytes(2 * samples));
		for (int i = 0; i < samples; i++)
			o.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate))));
		return bytes.toByteArray();
	}
}
