/*
 * Gathers form parameters into one string and runs each request as an HttpRequestTask on a new
 * thread. The task shares this object's device headers, cookie table and callbacks. startRequest
 * drains the parameter buffer, numbers the request and records the task in activeRequests, where
 * cancel finds it. The task reads its settings back through the package-level getters and sets the
 * loading flag that consumeLoading reports.
 */
import java.util.Hashtable;

/**
 * Collects form parameters and sends HTTP requests on background threads,
 * keeping cookies between requests.
 */

public final class HttpRequest {

	private boolean post = false;

	private final String userAgent;

	private final String subscriberNo;

	private final String deviceId;

	private final int maxLength;

	private final StringBuffer params = new StringBuffer();

	private final Hashtable cookies = new Hashtable(3);

	private final String encoding;

	private final Hashtable activeRequests = new Hashtable();

	private final Billboard billboard;

	private final SessionManager callback;

	public int requestId = 0;

	private boolean loading;
	
	/**
	 * Aggregate constructor
	 */

	public HttpRequest(Billboard billboard, String userAgent, String subscriberNo, String deviceId, String encoding, int maxLength, SessionManager callback) {
		this.userAgent = userAgent;
		this.subscriberNo = subscriberNo;
		this.deviceId = deviceId;
		// Any encoding other than "utf8" makes the task encode bodies and decode text as
		// ISO-8859-1.
		this.encoding = (encoding == null ? "8859" : encoding);
		this.maxLength = maxLength;
		params.setLength(0);
		this.billboard = billboard;
		this.callback = callback;
		this.loading = false;
	}

	public final String getEncoding() {
		return encoding;
	}

	/**
	 * Returns the loading flag and clears it, so a set flag is reported to one caller only.
	 */
	public final boolean consumeLoading() {
		boolean result = loading;
		loading = false;
		return result;
	}

	/**
	 * Only ASCII letters and digits pass unencoded; every other character, including '-', '.', '_'
	 * and '~', is escaped.
	 */
	private static boolean isUnreserved(char c) {
		if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
			return true;
		else
			return false;
	}

	// Lookup table for hexadecimal values
	private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

	private static String urlEncode(String s) {
		StringBuffer sb = new StringBuffer();

		int length = s.length();

		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);

			if (isUnreserved(c)) {
				sb.append(c);
			}
			else if (c == ' ') {
				sb.append('+');
			}
			else {
				// Each loop step emits one hex digit from the bits that shift selects. Odd steps
				// open a new %XX byte and OR in the UTF-8 lead or continuation bits. For 'é'
				// (0xE9), shift starts at 4 with pattern 0xC, giving %C3%A9; for '&', shift starts
				// at 2 and gives %26.
				int shift = 2;
				int mask = 0xF;
				int pattern = 0x0;

				// characters above ASCII are written as UTF-8 byte sequences
				if (c >= 0x80) {
					mask = 0x0;
					if (c >= 0x800) {
						shift = 6;
						pattern = 0xE;
					}
					else {
						shift = 4;
						pattern = 0xC;
					}
				}

				while (shift > 0) {
					shift--;

					int code = (c >>> (3 * shift + (shift & 0x1))) & ((0xF - (0xC * (shift & 0x1))) | mask);
					if ((shift & 0x1) != 0) {
						sb.append('%');
						code |= pattern;
						pattern = 0x8;
					}

					sb.append(hexDigits[code]);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * A null value adds nothing, not even the name; pairs are joined with '&' in the order added.
	 */
	public final void addParam(String name, String value, boolean doUrlEncoding) {
		if (value != null) {
			if (params.length() > 0)
				params.append('&');
			params.append(name);
			params.append('=');
			params.append(doUrlEncoding ? urlEncode(value) : value);
		}
	}

	public final void addParam(String name, String value) {
		addParam(name, value, true);
	}

	/**
	 * Only the most recently started request can be cancelled, since requestId holds the latest
	 * number.
	 */
	public final void cancel() {
		HttpRequestTask rt = (HttpRequestTask) activeRequests.get(new Integer(requestId));
		if (rt != null)
			rt.cancel();
	}

	public final void sendRequest(String url, int reqId) {
		startRequest(url, reqId, false);
	}

	public final void startRequest(String url, int reqId, boolean post) {
		// enumerate requests
		requestId++;
		// post must be stored before the task is built, because the task constructor copies it
		// from isPost().
		this.post = post;
		String content = "";
		if (params.length() > 0) {
			content = params.toString();
			params.setLength(0);
		}

		// reqId travels as the task's kind for handleResponse, while requestId is its key in
		// activeRequests.
		HttpRequestTask rt = new HttpRequestTask(this, url, content, reqId, false, true, requestId);
		activeRequests.put(new Integer(requestId), rt);
		new Thread(rt).start();
	}

	final void setLoading(boolean loading) {
		this.loading = loading;
	}

	final SessionManager getCallback() {
		return callback;
	}

	final boolean isPost() {
		return post;
	}

	final String getUserAgent() {
		return userAgent;
	}

	final String getSubscriberNo() {
		return subscriberNo;
	}

	final String getDeviceId() {
		return deviceId;
	}

	final Hashtable getCookies() {
		return cookies;
	}

	final Billboard getBillboard() {
		return billboard;
	}

	final int getMaxLength() {
		return maxLength;
	}

	final Hashtable getActiveRequests() {
		return activeRequests;
	}
}
