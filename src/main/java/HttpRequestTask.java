/*
 * Performs one HTTP exchange for HttpRequest on its own thread. It opens a GET with the parameters
 * in the query, or a form-encoded POST, and adds the device headers and shared cookies. It stores
 * any Set-Cookie values back into the shared cookies and passes the body to the session callback.
 * run wraps execute in up to three attempts, then removes the task from activeRequests and clears
 * the loading flag; cancel closes the open connection so a blocked call fails and no further
 * attempt follows.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class HttpRequestTask implements Runnable {

	private String url;

	private String body;

	private final int kind;

	private final int requestId;

	private final boolean asText;

	private final boolean useCookies;

	/**
	 * Set by cancel from another thread; run and execute check it to stop retrying and to suppress
	 * error messages.
	 */
	private boolean cancelled;

	/** POST or GET, as the request was when this task was made. */
	private final boolean post;
	
	private InputStream input;

	private OutputStream output;

	private HttpConnection connection;
	
	private final HttpRequest request;

	HttpRequestTask(HttpRequest request, String url, String body, int kind, boolean asText, boolean useCookies, int requestId){
		this.request = request;
		this.cancelled = false;
		this.requestId = requestId;
		this.url = url;
		this.kind = kind;
		this.body = body;
		this.asText = asText;
		this.useCookies = useCookies;
		this.post = request.isPost();
	}
	
	/**
	 * Closing the connection makes a pending read or write on the worker thread fail, and run then
	 * sees cancelled and stops without another attempt.
	 */
	public final void cancel() {
		cancelled = true;
		try {
			if (connection != null) {
				connection.close();
			}
		}
		catch (java.lang.Exception e) {
		}
	}

	public final void run() {
		// A requestId of 0 or less does not raise the loading flag, though the flag is still
		// cleared when the task ends.
		if (requestId > 0)
			request.setLoading(true);
		
		// Up to three attempts are made. Only exceptions that leave execute(), which are
		// IOExceptions, lead to another try. The task stays in activeRequests until its last
		// attempt is over, so a cancel reaches it between attempts.
		int tries = 0;
		final int maxTries = 3; // max of 3 tries

		while (tries < maxTries) {
			try {
				execute();
				request.getActiveRequests().remove(new Integer(requestId));
				request.setLoading(false);
				return;
			}
			catch (Exception e) {
				if (cancelled) {
					request.getActiveRequests().remove(new Integer(requestId));
					request.setLoading(false);
					return;
				}
			}
			tries++;
		}
		// Reached only when all three attempts threw; the message is shown unless the task was
		// cancelled.
		request.getActiveRequests().remove(new Integer(requestId));
		request.setLoading(false);
		if (!cancelled)
			request.getCallback().showMessage("HTTP error - Low or no connection available at this time.\n\nPlease press BACK to retry.");
	}

	private void execute() throws IOException {
		try {

			// For a POST the body is written to the output stream below; for a GET it is appended
			// after '?' when not empty.
			if (post) {
				connection = (HttpConnection) Connector.open(url);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			else {
				String urlToOpen = null;
				if (body.length() > 0) {
					urlToOpen = url + "?" + body;
				}
				else {
					urlToOpen = url;
				}
				connection = (HttpConnection) Connector.open(urlToOpen);
			}

			if (request.getSubscriberNo() != null)
				connection.setRequestProperty("x-nm-subno", request.getSubscriberNo());

			connection.setRequestProperty("User-Agent", request.getUserAgent());
			connection.setRequestProperty("x-nm-User-Agent", request.getUserAgent());
			connection.setRequestProperty("Orig-Device-Id", request.getDeviceId());

			// Cookies are sent as one header in the Hashtable's enumeration order, for example
			// "a=1; b=2".
			if (useCookies && !request.getCookies().isEmpty()) {
				StringBuffer cookies = new StringBuffer();
				boolean first = true;
				for (Enumeration e = request.getCookies().keys(); e.hasMoreElements();) {
					String cookieName = (String) e.nextElement();
					String cookieValue = (String) request.getCookies().get(cookieName);
					if (first)
						first = false;
					else
						cookies.append("; ");
					cookies.append(cookieName);
					cookies.append("=");
					cookies.append(cookieValue);
				}
				connection.setRequestProperty("Cookie", cookies.toString());
			}
			if (post) {
				byte[] postData = body.getBytes(request.getEncoding().equals("utf8") ? "UTF-8" : "ISO-8859-1");
				output = connection.openOutputStream();
				output.write(postData, 0, postData.length);
			}

			// Any failure opening the input stream becomes an IOException, so run retries it.
			try {
				input = connection.openInputStream();
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e.getMessage());
			}

			int rc;

			// Codes above 300 are shown on the billboard and end the request without a retry.
			// Other non-200 codes, such as 204, throw a RuntimeException that the generic handler
			// below reports.
			if ((rc = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
				if (rc > 300) {
					request.getBillboard().showMessage("HTTP error (code=" + rc + ") : " + connection.getResponseMessage());
					return;
				}
				else
					throw new RuntimeException("HTTP error (code=" + rc + ") : " + connection.getResponseMessage());
			}

			if (useCookies) {
				String key;
				// Header keys are walked by index until null. For "sid=42; Path=/" the name is
				// "sid" and the value "42". A header without '=' is skipped, and a later cookie of
				// the same name replaces the earlier one.
				for (int i = 0; (key = connection.getHeaderFieldKey(i)) != null; i++) {
					if (key.toUpperCase().equals("SET-COOKIE")) {
						String cookie = connection.getHeaderField(i);
						int eqPos = cookie.indexOf('=');
						if (eqPos != -1) {
							int semiPos = cookie.indexOf(';', eqPos);
							String cookieName = cookie.substring(0, eqPos);
							String cookieValue = cookie
									.substring(eqPos + 1, (semiPos == -1) ? cookie.length() : semiPos);
							request.getCookies().put(cookieName, cookieValue);
						}
					}
				}
			}

			// getDate gives the Date header in milliseconds, or 0 when the response has none.
			request.getCallback().currentTime = connection.getDate();
				
			int len = (int) connection.getLength();
			// A length of 0 or less, including -1 for an unknown length, falls through to the
			// byte-by-byte read below.
			if (len > 0) {
				// buffer size is known
				if (asText && len > request.getMaxLength())
					throw new RuntimeException("Response too long (" + len + ")");
				byte[] buf = new byte[len];
				for (int offs = 0; len > 0;) {
					int read = input.read(buf, offs, len);
					if (read == -1)
						break;
					offs += read;
					len -= read;
				}
				if (asText) {
					String result = new String(buf, request.getEncoding().equals("utf8") ? "UTF-8" : "ISO-8859-1"); 
					request.getCallback().notifyError(result);
				}
				else {
					request.getCallback().handleResponse(buf, kind, requestId);
				}
				return;
			}

			// buffer size is unknown
			int cnt = 0;
			ByteArrayOutputStream buf = new ByteArrayOutputStream(128);
			int b;
			// When asText is set, the limit is checked before each byte is kept, so at most
			// maxLength bytes are accepted.
			while ((b = input.read()) != -1) {
				cnt++;
				// cap length of text response at limit
				if (asText && cnt > request.getMaxLength())
					throw new RuntimeException("Response too long > " + request.getMaxLength());
				buf.write(b);
			}
			if (asText) {
				String result = new String(buf.toByteArray(), request.getEncoding().equals("utf8") ? "UTF-8" : "ISO-8859-1"); 
				request.getCallback().notifyError(result);
			}
			else
				request.getCallback().handleResponse(buf.toByteArray(), kind, requestId);
		}
		catch (IOException e) {
			// IOExceptions are rethrown so run can retry; the finally block still closes the
			// streams first.
			throw e;
		}
		catch (SecurityException se) {
			request.getCallback().notifyError("Network permission has been denied.  This application requires network access.");
		}
		catch (Exception e) {
			// other failures are logged, shown unless the request was cancelled, and end the
			// request without a retry
			e.printStackTrace();
			if (!cancelled)
				request.getCallback().showMessage("THERE WAS A PROBLEM WITH THE REQUEST. TRY AGAIN LATER " + e);
		}
		finally {

			final int maxClose = 3;

			// Each resource is closed in its own try, so a failure closing the input still lets
			// the output and connection close. The fields are nulled so a later cancel finds no
			// connection to close.
			for (int t = 0; t < maxClose; t++) {
				try {
					switch (t) {
						case 0:
							if (input != null)
								input.close();
							input = null;
						break;

						case 1:
							if (output != null)
								output.close();
							output = null;
						break;

						case 2:
							if (connection != null)
								connection.close();
							connection = null;
						break;
					}
				}

				catch (Exception e) {
				}
			}
		}
	}
}
