/*
 * Fetches cache search and detail pages over HTTP and keeps a logged-in session for them with a
 * cookie. The constructor restores a saved cookie from shared preferences and logs in again when
 * it is empty or more than 30 minutes old. When a session is required, each reply read through
 * doHttpGet or doHttpPostData is checked for the logged-in marker, and a missing marker triggers a
 * new login. Paged searches rely on hidden view-state fields, which every response refreshes
 * through SetViewstate and the next page's postback sends back.
 */
package geocaching.columbus.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import geocaching.columbus.GpsData;
import geocaching.columbus.MessageSender;
import geocaching.columbus.R;
import geocaching.columbus.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpDataPL {

	/**
	 * Filled from the settings store by Login just before httpLogin posts them.
	 */
	private String LOGIN_USER_NAME = "";
	private String LOGIN_PASSWORD = "";
	private static final String POST_CONTENT_TYPE = "application/x-www-form-urlencoded";

	/**
	 * Last non-empty view-state values seen in any response, sent back when a search asks for a
	 * page after the first.
	 */
	public String viewstate = "";
	public String viewstate1 = "";

	public boolean Logged = false;

	/**
	 * Sent as the Cookie header on requests whenever it is non-empty; httpLogin sets it only
	 * briefly during the verify request.
	 */
	public String Cookie = "";
	/**
	 * Time the cookie was last saved; DeleteCookies sets it to null.
	 */
	public Calendar LastCookieDate = Calendar.getInstance();

	/**
	 * Holds the most recent connection so httpLogin can read the Set-Cookie headers of its login
	 * post after doHttpPostData returns.
	 */
	HttpURLConnection urlConnection = null;

	/**
	 * When false, replies are not checked for the login marker and doHttpGetStream sends no
	 * cookie.
	 */
	private boolean needToBeLogged = true;
	private GpsData base;
	/**
	 * Used both to store and to parse LastCookieDate, so both sides must keep this pattern.
	 */
	DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");
	public boolean noconnection = false;

	public HttpDataPL(boolean login, GpsData base) {
		this.base = base;
		noconnection = false;

		// Offline at construction: no request is made, and noconnection tells callers why.
		if (!Utils.isOnline(base)) {
			this.Logged = false;
			noconnection = true;
			base.SendMessage(R.string.not_connected, MessageSender.MessageType.Normal);
		} else {
			if (login) {
				needToBeLogged = true;
				SharedPreferences settings = base.ctx
						.getSharedPreferences("httpdatapl", Context.MODE_PRIVATE);
				Cookie = settings.getString("cookie", "");
				String dt = settings.getString("LastCookieDate", "");
				Date dt1;

				try {
					dt1 = df.parse(dt);
					LastCookieDate.setTime(dt1);
				} catch (Exception ex) {
					Log.e("E", "" + ex.getMessage());
				}

				Calendar date = Calendar.getInstance();
				// Cut-off for a stale cookie: one saved at 12:00 and checked at 12:40 gives a
				// cut-off of 12:10, so it is before the cut-off and a new login follows.
				date.add(Calendar.MINUTE, -30);

				if (Cookie.equals("") || LastCookieDate == null
						|| (LastCookieDate != null && LastCookieDate.before(date))) {
					Log.e("HTTPDATA", "LOGIN");
					if (Cookie.equals(""))
						Log.e("I", "Empty cookie");
					if (LastCookieDate == null)
						Log.e("I", "Empty LastCookieDate");
					if (LastCookieDate != null && LastCookieDate.before(date))
						Log.e("I", "LastCookieDate.before "
								+ df.format(LastCookieDate.getTime()) + " "
								+ df.format(date.getTime()));

					// Clears any stale cookie first, so a failed login leaves nothing reusable
					// behind.
					DeleteCookies();
					Login();
					if (!Logged) {
						base.SendMessage(R.string.badloginorpassword,
								MessageSender.MessageType.Normal);
					}
				} else {
					Logged = true;
				}
			} else {
				needToBeLogged = false;
			}
		}// end onLine
	}

	/**
	 * Does nothing when the settings store is absent, leaving Logged as it was.
	 */
	private void Login() {
		if (base.db != null) {
			LOGIN_USER_NAME = base.db.getSetting("loginpl");
			LOGIN_PASSWORD = base.db.getSetting("passwordpl");
			httpLogin();
		}
	}

	public String GetCachesByKeyword(String keyword, int page)
			throws UnsupportedEncodingException {
		String html = "";

		// A later page needs view-state from a prior response, so the first page is fetched first
		// to obtain it.
		if (viewstate.equals("") && page > 1) {
			html = this
					.doHttpGet("https://www.geocaching.com/seek/nearest.aspx?key="
							+ URLEncoder.encode(keyword, "UTF-8") + "&submit4=Go");
			SetViewstate(html);
		}
		if (page == 1) {
			html = this
					.doHttpGet("https://www.geocaching.com/seek/nearest.aspx?key="
							+ URLEncoder.encode(keyword, "UTF-8") + "&submit4=Go");
			SetViewstate(html);
		} else {
			// The postback names the pager link for the wanted page, e.g. page 3 targets the link
			// ending in lbGoToPage_3.
			String preparedata = "__EVENTTARGET="
					+ URLEncoder.encode("ctl00$ContentBody$pgrTop$lbGoToPage_"
							+ page, "UTF-8");

			preparedata += "&__EVENTARGUMENT=&=&__VIEWSTATE="
					+ URLEncoder.encode(viewstate, "UTF-8") + "&__VIEWSTATE1="
					+ URLEncoder.encode(viewstate1, "UTF-8") + "&__VIEWSTATEFIELDCOUNT=2";

			html = this.doHttpPostData(
					"https://www.geocaching.com/seek/nearest.aspx?key="
							+ URLEncoder.encode(keyword, "UTF-8") + "&submit4=Go",
					preparedata, false, false);
			SetViewstate(html);
		}

		return html;
	}

	public String doHttpPost(String url, String[] names, String[] values,
			String content, boolean getViewstate, boolean json,
			boolean isLoginPost) {
		String postcontent = "";
		String result = "";

		// Mismatched arrays send no request and yield an empty string.
		if (names.length != values.length) {
			result = "";
		} else {

			// Builds a form body such as names {a,b} and values {1,"x y"} giving "a=1&b=x+y";
			// content is then appended as given, with no separator added.
			for (int i = 0; i < names.length; i++) {
				if (i > 0) {
					postcontent += "&";
				}
				postcontent += URLEncoder.encode(names[i]) + "="
						+ URLEncoder.encode(values[i]);
			}
			if (content != null && !content.equals("")) {
				postcontent += content;
			}
			result = doHttpPostData(url, postcontent, json, isLoginPost);
		}
		return result;
	}

	public String GetCachesByLocation(String lat, String longi, int page)
			throws UnsupportedEncodingException {

		String html = "";
		if (viewstate.equals("") && page > 1) {
			html = this
					.doHttpGet("https://www.geocaching.com/seek/nearest.aspx?origin_lat="
							+ lat + "&origin_long=" + longi + "&dist=100&submit3=Search");
			SetViewstate(html);
		}

		if (page == 1) {
			html = this
					.doHttpGet("https://www.geocaching.com/seek/nearest.aspx?origin_lat="
							+ lat + "&origin_long=" + longi + "&dist=100&submit3=Search");
			SetViewstate(html);
		} else {
			// Same postback as the keyword search, built here from name/value pairs instead of a
			// ready-made string.
			String[] names = { "__EVENTTARGET", "__EVENTARGUMENT",
					"__VIEWSTATEFIELDCOUNT", "__VIEWSTATE", "__VIEWSTATE1" };
			String[] values = {
					"ctl00$ContentBody$pgrTop$lbGoToPage_" + page, "", "2",
					viewstate, viewstate1 };

			html = this
					.doHttpPost(
							"https://www.geocaching.com/seek/nearest.aspx?origin_lat="
									+ lat + "&origin_long=" + longi + "&dist=100&submit3=Search",
							names, values, "", false, false, false);
			SetViewstate(html);
		}
		return html;
	}

	public void SetViewstate(String html) {
		String v = GetViewstate(html);
		String v1 = GetViewstate1(html);

		// An empty match keeps the earlier value, so pages without the hidden fields do not erase
		// the view-state.
		if (!v.equals(""))
			viewstate = v;
		if (!v1.equals(""))
			viewstate1 = v1;
	}

	public String GetViewstate(String html) {
		return GetRegexString(html, ".*id=\"__VIEWSTATE\"[\\s]*value=\"([^\"]*)\".*");
	}

	public String GetViewstate1(String html) {
		return GetRegexString(html, ".*id=\"__VIEWSTATE1\"[\\s]*value=\"([^\"]*)\".*");
	}

	/**
	 * Returns capture group 1 of a pattern that must match the whole page, or "" when html is null
	 * or nothing matches.
	 */
	public static String GetRegexString(String html, String pattern) {
		String foundedString = "";
		if (html != null) {
			Pattern viewstatePattern = Pattern.compile(pattern);
			// Line breaks are stripped because '.' does not cross them; readResponse ends every
			// line with "\r\n". Because the leading .* is greedy, the last occurrence in the page
			// wins.
			Matcher fit = viewstatePattern.matcher(html.replace("\r\n", ""));

			if (fit.matches()) {
				foundedString = fit.group(1);
			}
		}
		return foundedString;
	}

	public String GetDetail(String id) throws UnsupportedEncodingException {
		return this.doHttpGet("https://www.geocaching.com/seek/cache_details.aspx?guid="
				+ id);
	}

	public String GetDetailPrint(String id)
			throws UnsupportedEncodingException {
		return this
				.doHttpGet("https://www.geocaching.com/seek/cdpf.aspx?guid=" + id + "&lc=10");
	}

	public String GetDetailGC(String gc) throws UnsupportedEncodingException {
		return this.doHttpGet("https://www.geocaching.com/seek/cache_details.aspx?wp="
				+ URLEncoder.encode(gc, "UTF-8") + "&submit6=Go");
	}

	public void WriteToFile(String text) {
		try {
			// Overwrites a file at a relative path; any error is ignored.
			FileWriter fstream = new FileWriter("out2.txt");
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(text);
			out.close();
		} catch (Exception e) {
		}
	}

	public String doHttpPostData(String url, String postdata, boolean json,
			boolean isLoginPost) {
		String response = "";

		// The connection is kept in the field, not disconnected here, so httpLogin can still read
		// its headers.
		urlConnection = doHttpPost(url, postdata, json);

		try {
			response = readResponse(urlConnection);
		} catch (Exception ioex) {
			Log.e("ERROR", ioex.getMessage());
		}

		// A failed read leaves response empty, which SetViewstate ignores.
		SetViewstate(response);

		if (needToBeLogged) {
			// JSON replies and the login post itself are not checked for the marker.
			if (!json && !isLoginPost) {
				Logged = IsLogged(response);
				if (!Logged)
					Login();
			}
		}

		return response;
	}

	public void httpLogin() {
		String cookieValue = null;
		// The two-step login posts the credentials, then requests the cookie-verify page with the
		// cookies the post returned.
		String[] names = { "email", "password", "action", "target", "LogMeIn" };
		String[] valuesPost = { LOGIN_USER_NAME, LOGIN_PASSWORD, "login",
				"index.php", "Login" };

		String response = this.doHttpPost("https://opencaching.pl/login.php",
				names, valuesPost, "", true, false, true);

		Map<String, List<String>> headers = urlConnection.getHeaderFields();
		if (headers != null) {
			List<String> values = headers.get("set-cookie");
			List<String> values2 = headers.get("Set-Cookie");

			// Header names are matched exactly, so both spellings are tried.
			if (values == null)
				values = values2;

			if (values != null) {
				// join all cookies with ';'
				Iterator<String> iter = values.iterator();
				while (iter.hasNext()) {
					String v = iter.next();
					if (cookieValue == null) {
						cookieValue = v;
					} else {
						cookieValue += ";" + v;
					}
				}
			}
		}

		// The joined cookies are used only for the verify request and then cleared, so IsLogged
		// does not save them; they are saved explicitly below once the marker appears.
		Cookie = cookieValue;
		response = this.doHttpGet(
				"https://www.opencaching.pl/login.php?action=cookieverify&target=index.php",
				true);
		Cookie = "";
		Logged = IsLogged(response);
		if (Logged)
			SaveCookies(cookieValue);
		urlConnection = null;
	}

	private void SaveCookies() {
		SaveCookies(Cookie);
	}

	private void SaveCookies(String cookie) {
		this.Cookie = cookie;
		this.LastCookieDate = Calendar.getInstance();
		SharedPreferences settings = base.ctx
				.getSharedPreferences("httpdatapl", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("cookie", Cookie);
		editor.putString("LastCookieDate", df.format(LastCookieDate.getTime()));
		editor.commit();
	}

	private void DeleteCookies() {
		this.Cookie = "";
		this.LastCookieDate = null;
		SharedPreferences settings = base.ctx
				.getSharedPreferences("httpdatapl", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("cookie", "");
		editor.putString("LastCookieDate", "");
		editor.commit();
	}

	/**
	 * Success refreshes the saved cookie's timestamp, which restarts the 30-minute window; failure
	 * wipes the stored cookie.
	 */
	private boolean IsLogged(String response) {
		boolean logged = false;

		if (response != null && response.contains("<a href=\"myhome.php\">")) {
			if ((Cookie != "") && !Cookie.equals("")) {
				SaveCookies();
			}
			logged = true;
		} else {
			DeleteCookies();
		}
		return logged;
	}

	private HttpURLConnection doHttpPost(String targetUrl, String content,
			boolean json) {
		DataOutputStream dataOutputStream = null;
		HttpURLConnection urlConnection = null;

		try {
			urlConnection = (HttpURLConnection) ((new URL(
					targetUrl).openConnection()));

			if (Cookie != null && Cookie != "") {
				// For JSON posts a cookie such as ";a=1;b=2" is reduced to its first pair, "a=1".
				if (json && Cookie.startsWith(";"))
					Cookie = Cookie.substring(1, Cookie.indexOf(";", 1));

				urlConnection.setRequestProperty("Cookie", Cookie);
			}

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			if (json) {
				urlConnection.setRequestProperty("Content-Type",
						"application/json; charset=UTF-8");
			} else {
				urlConnection.setRequestProperty("Content-Type",
						POST_CONTENT_TYPE);
			}

			urlConnection.setRequestMethod("POST");

			// Write the request
			dataOutputStream = new DataOutputStream(
					urlConnection.getOutputStream());
			// writeBytes keeps only the low byte of each char, which suits URL-encoded ASCII form
			// bodies.
			dataOutputStream.writeBytes(content);
			dataOutputStream.flush();
			dataOutputStream.close();

		} catch (IOException e) {
			// On failure the connection is disconnected but still returned (or null if it was
			// never opened), so the caller's read then fails and is logged.
			System.out
					.println("I/O problems while trying to do a HTTP post.");
			e.printStackTrace();
			if (dataOutputStream != null) {
				try {
					dataOutputStream.close();
				} catch (Throwable t) {
				}
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return urlConnection;
	}

	/**
	 * Returns the raw body stream, which the caller must close, or null on any error; the reply is
	 * not checked for the login marker.
	 */
	public InputStream doHttpGetStream(String targetUrl) {
		InputStream stream = null;
		try {
			HttpURLConnection urlConnection;

			urlConnection = (HttpURLConnection) ((new URL(
					targetUrl).openConnection()));

			if (needToBeLogged)
				if (Cookie != null && Cookie != "") {
					urlConnection.setRequestProperty("Cookie", Cookie);
				}
			stream = urlConnection.getInputStream();
		} catch (IOException ioex) {
			Log.e("ERROR", ioex.getMessage());
		} catch (Exception ioex) {
			Log.e("ERROR", ioex.getMessage());
		}

		return stream;
	}

	public String doHttpGet(String targetUrl) {
		return doHttpGet(targetUrl, false);
	}

	public String doHttpGet(String targetUrl, boolean IsLoginGet) {
		// Reset so the field never holds a connection from an earlier call.
		urlConnection = null;
		String content = null;

		try {
			urlConnection = (HttpURLConnection) ((new URL(
					targetUrl).openConnection()));

			if (Cookie != null && Cookie != "") {
				urlConnection.setRequestProperty("Cookie", Cookie);
			}

			content = readResponse(urlConnection);

		} catch (IOException e) {
			Log.e("ERROR", e.getMessage());
		} catch (Exception e) {
			Log.e("ERROR", e.getMessage());
		} finally {
			// Disconnecting is safe here because the whole body has already been read into
			// content.
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		// A failed request leaves content null, which IsLogged treats as logged out, so a login
		// attempt follows.
		if (needToBeLogged)
			if (!IsLoginGet) {
				Logged = IsLogged(content);
				if (!Logged)
					Login();
			}

		return content;
	}

	private String readResponse(HttpURLConnection urlConnection)
			throws IOException {
		StringBuilder response;
		BufferedReader reader = null;
		String responseLine;
		IOException ioe = null;
		String result;

		try {
			// A failure to open the stream, such as an HTTP error status, is logged and rethrown
			// to the caller.
			reader = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));
		} catch (IOException ex) {
			ioe = ex;

		}
		if (ioe != null) {
			System.out.println("Problems while reading the response");
			ioe.printStackTrace();
			throw ioe;
		}

		try {
			response = new StringBuilder();

			try {
				// A read error partway through is rethrown, so no truncated page is returned.
				while ((responseLine = reader.readLine()) != null) {
					response.append(responseLine);
					// Every line, the last one included, ends with "\r\n", so the page's line
					// structure is kept.
					response.append("\r\n");
				}
			} catch (Exception ex) {
				Log.e("ERROR", ex.getMessage());
				throw ex;
			}

			result = response.toString(); // Read the HTTP response

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Throwable t) {
				}
			}
		}

		return result;
	}

}
