/*
 * Maintains one HTTP session against a site whose form pages carry hidden __VIEWSTATE fields. The
 * constructor restores a saved cookie from SharedPreferences. If that cookie is missing or older
 * than 30 minutes, it clears it and logs in with credentials from base.db. Every fetch goes
 * through doHttpGet or doHttpPostData, which send the shared Cookie string, follow redirects in
 * readResponse and capture view-state values into fields. When the instance was built with login,
 * they also check each HTML reply for signed-in markers and log in again if the markers are
 * missing. Paging through cache searches posts the captured view state back with a pager event
 * target, and map session values are scraped on demand and saved beside the cookie.
 */
package geocaching.columbus.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import geocaching.columbus.GpsData;
import geocaching.columbus.MessageSender;
import geocaching.columbus.R;
import geocaching.columbus.Utils;
import geocaching.columbus.classes.FinderOptions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpData {
    
    //***********************************************************
    // Common
    //*******
    CookieManager msCookieManager = new CookieManager();

    private GpsData base;
    private String LOGIN_USER_NAME = "";
    private String LOGIN_PASSWORD = "";
    /**
     * Latest hidden view-state values scraped from a reply. Paging posts send them back, and
     * SetViewstate overwrites them only with non-empty matches.
     */
    public String viewstate = "";
    public String viewstate1 = "";
    private String mapUserSession = "";
    public String mapSessionToken = "";
    public boolean Logged = false;
    /**
     * Cookie header value shared by every request. When it is empty, no Cookie header is sent.
     */
    public String Cookie = "";
    /**
     * Time the cookie was last saved. The constructor treats a cookie older than 30 minutes as
     * expired.
     */
    public Calendar LastCookieDate = Calendar.getInstance();
    /**
     * Connection of the most recent form post, kept so httpLogin can read Set-Cookie headers from
     * it after the post returns.
     */
    HttpURLConnection urlConnection = null;
    /**
     * Set only by the constructor when login is requested. It turns on the signed-in check that
     * doHttpGet and doHttpPostData run after each response.
     */
    private boolean needToBeLogged = false;
    private	static final String POST_CONTENT_TYPE = "application/x-www-form-urlencoded";
    /**
     * The same pattern both writes and parses LastCookieDate in preferences, so the two must stay
     * identical.
     */
    DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");
    public boolean noconnection = false;
    /**
     * Set by httpLogin when a failed login page reports maintenance. The constructor reads it to
     * choose which message to show.
     */
    public boolean isUpdate = false;
    public String userdguid = "";

    /**
     * When the device is offline, this marks the instance as not connected and returns before any
     * preference is read or any login is tried, so Logged stays false.
     */
    public HttpData(boolean login, GpsData base) {
        this.base = base;
        noconnection = false;
        if (!Utils.isOnline(base)) {
            Logged = false;
            noconnection = true;
            base.SendMessage(R.string.not_connected, MessageSender.MessageType.Normal);
            return;
        }
        if (login) {
            needToBeLogged = true;
            SharedPreferences settings = base.ctx.getSharedPreferences("httpdata", Context.MODE_PRIVATE);
            Cookie = settings.getString("cookie", "");
            String dt = settings.getString("LastCookieDate", "");
            userdguid = settings.getString("userdguid", "");
            mapUserSession = settings.getString("mapUserSession", "");
            mapSessionToken = settings.getString("mapSessionToken", "");
            // An empty or malformed saved date makes parse throw. The exception is only logged,
            // and LastCookieDate keeps the current time from its initializer.
            try {
                Date dt1 = df.parse(dt);
                LastCookieDate.setTime(dt1);
            } catch (Exception ex) {
                Log.e("E", "" + ex.getMessage());
            }
            // Example: at 12:00 the cutoff is 11:30, so a cookie saved at 11:20 is discarded and a
            // fresh login runs, while one saved at 11:45 is reused.
            Calendar date = Calendar.getInstance();
            date.add(Calendar.MINUTE, -30);
            if (Cookie.equals("") || LastCookieDate == null || (LastCookieDate != null && LastCookieDate.before(date))) {
                if (Cookie.equals("")) {
                    Log.e("I", "Empty cookie");
                }
                if (LastCookieDate == null) {
                    Log.e("I", "Empty LastCookieDate");
                }
                if (LastCookieDate != null && LastCookieDate.before(date)) {
                    Log.e("I", "LastCookieDate.before " + df.format(LastCookieDate.getTime()) + " " + df.format(date.getTime()));
                }
                // Clearing first makes the login request go out without the stale cookie and
                // forces the map session values to be fetched again.
                DeleteCookies();
                Login();
                if (!Logged) {
                    // Resetting the flag means a later plain login failure shows the
                    // bad-credentials message instead.
                    if (isUpdate) {
                        isUpdate = false;
                        base.SendMessage(R.string.gc_com_maintance, MessageSender.MessageType.Normal);
                    } else {
                        base.SendMessage(R.string.badloginorpassword, MessageSender.MessageType.Normal);
                    }
                }
            } else {
                // A recent cookie is accepted without a network check. The first page fetch then
                // confirms it through IsLogged.
                Logged = true;
            }
        }
    }

    /**
     * Takes the user name and password from entries 0 and 1 of the stored login settings and posts
     * the login form. When base.db is null it does nothing, and Logged is left unchanged.
     */
    private void Login() {
        if (base.db != null) {
            String[] data = base.db.getLoginSetting();
            LOGIN_USER_NAME = data[0].toString();
            LOGIN_PASSWORD = data[1].toString();
            httpLogin();
        }
    }

    //*******
    // Common
    //***********************************************************

    public String GetCachesByKeyword(String Keyword, int Page) throws UnsupportedEncodingException {
        // Unless found caches are to be shown, the query gets f=1 to leave them out.
        FinderOptions fo = FinderOptions.Load(base);
        String IsFound;
        if (fo.ShowFoundGC) {
            IsFound = "";
        } else {
            IsFound = "&f=1";
        }
        String html;
        // A page-change post needs view state taken from a first page. If none is held yet, the
        // first result page is fetched only to capture it.
        if (viewstate.equals("") && Page > 1) {
            html = doHttpGet("https://www.geocaching.com/seek/nearest.aspx?key=" + URLEncoder.encode(Keyword, "UTF-8") + "&submit4=Go" + IsFound);
            SetViewstate(html);
        }
        if (Page == 1) {
            html = doHttpGet("https://www.geocaching.com/seek/nearest.aspx?key=" + URLEncoder.encode(Keyword, "UTF-8") + "&submit4=Go" + IsFound);
            SetViewstate(html);
        } else {
            // Any page other than 1, including 0 or a negative number, is requested by posting the
            // pager link as the event target. For example, page 3 sends
            // __EVENTTARGET=ctl00$ContentBody$pgrTop$lbGoToPage_3 with both view-state fields and
            // a field count of 2.
            String preparedata = "__EVENTTARGET="
                    + URLEncoder.encode("ctl00$ContentBody$pgrTop$lbGoToPage_" + Page, "UTF-8");
            preparedata += "&__EVENTARGUMENT=&=&__VIEWSTATE="
                    + URLEncoder.encode(viewstate, "UTF-8") + "&__VIEWSTATE1="
                    + URLEncoder.encode(viewstate1, "UTF-8")
                    + "&__VIEWSTATEFIELDCOUNT=2";
            html = doHttpPostData("https://www.geocaching.com/seek/nearest.aspx?key="
                    + URLEncoder.encode(Keyword, "UTF-8") + "&submit4=Go", preparedata, false, false);
            SetViewstate(html);
        }
        return html;
    }

    /**
     * Overload that never re-reads the __VIEWSTATE1 field before posting.
     */
    public String doHttpPost(String url, String[] names, String[] values, String content, boolean getViewstate, boolean json, boolean IsLoginPost) {
        return doHttpPost(url, names, values, content, getViewstate, json, IsLoginPost, false);
    }

    /**
     * Builds a URL-encoded form body from matching name and value arrays, optionally adds
     * view-state fields taken from a fresh GET of the same URL, appends the raw content and posts.
     */
    public String doHttpPost(String url, String[] names, String[] values,
                             String content, boolean getViewstate, boolean json,
                             boolean IsLoginPost, boolean getViewstate2) {
        String postcontent = "";
        try {
            // Arrays of different lengths return an empty string, and no request is made.
            if (names.length != values.length) {
                return "";
            }
            // Example: names {a,b} with values {1,"x y"} give a=1&b=x+y.
            for (int i = 0; i < names.length; i++) {
                if (i > 0) {
                    postcontent += "&";
                }
                postcontent += URLEncoder.encode(names[i], "UTF-8")
                        + "="
                        + URLEncoder.encode(values[i], "UTF-8");
            }
            if (getViewstate || getViewstate2) {
                // The GET reuses IsLoginPost as its login flag. For the login form this pre-fetch
                // therefore also collects cookies and skips the signed-in check.
                String data = doHttpGet(url, IsLoginPost);
                if (getViewstate) {
                    String tempViewstate = GetViewstate(data);
                    viewstate = tempViewstate;
                    if (!postcontent.equals("")) {
                        postcontent += "&";
                    }
                    postcontent += URLEncoder.encode("__VIEWSTATE", "UTF-8")
                            + "=" + URLEncoder.encode(tempViewstate, "UTF-8");
                    tempViewstate = GetViewstateGenerator(data);
                    if (!postcontent.equals("")) {
                        postcontent += "&";
                    }
                    postcontent += URLEncoder.encode("__VIEWSTATEGENERATOR", "UTF-8")
                            + "=" + URLEncoder.encode(tempViewstate, "UTF-8");
                }
                if (getViewstate2) {
                    String tempViewstate = GetViewstate1(data);
                    viewstate1 = tempViewstate;
                    if (!postcontent.equals("")) {
                        postcontent += "&";
                    }
                    postcontent += URLEncoder.encode("__VIEWSTATE1", "UTF-8")
                            + "=" + URLEncoder.encode(tempViewstate, "UTF-8");
                }
            }
        } catch (Exception ex) {
            // Any exception while building the body is only logged, and the post goes ahead with
            // whatever body was built so far.
            Log.e("E", "" + ex.toString());
        }
        // The content is appended with no separator, so callers must include a leading '&' when
        // the body is not empty.
        if (content != null && !content.equals("")) {
            postcontent += content;
        }
        return doHttpPostData(url, postcontent, json, IsLoginPost);
    }

    /**
     * Uses the same paging scheme as the keyword search, keyed by origin coordinates and distance.
     * Later pages use the array form of doHttpPost, which URL-encodes the view-state values.
     */
    public String GetCachesByLocation(String lat, String longi, int page, int distance) throws UnsupportedEncodingException {
        FinderOptions fo = FinderOptions.Load(base);
        String IsFound;
        if (fo.ShowFoundGC) {
            IsFound = "";
        } else {
            IsFound = "&f=1";
        }
        String html;
        if (viewstate.equals("") && page > 1) {
            html = doHttpGet("https://www.geocaching.com/seek/nearest.aspx?origin_lat=" + lat + "&origin_long=" + longi + "&dist=" + Integer.toString(distance) + "&submit3=Search" + IsFound);
            SetViewstate(html);
        }
        if (page == 1) {
            html = doHttpGet("https://www.geocaching.com/seek/nearest.aspx?origin_lat=" + lat + "&origin_long=" + longi + "&dist=" + Integer.toString(distance) + "&submit3=Search" + IsFound);
            SetViewstate(html);
        } else {
            String[] names = {"__EVENTTARGET", "__EVENTARGUMENT", "__VIEWSTATEFIELDCOUNT", "__VIEWSTATE", "__VIEWSTATE1"};
            String[] values = {"ctl00$ContentBody$pgrTop$lbGoToPage_" + page, "", "2", viewstate, viewstate1};
            html = doHttpPost("https://www.geocaching.com/seek/nearest.aspx?origin_lat=" + lat + "&origin_long=" + longi + "&dist=" + Integer.toString(distance) + "&submit3=Search",
                    names, values, "", false, false, false);
            SetViewstate(html);
        }
        return html;
    }

    /**
     * Because only non-empty matches replace the stored values, a reply without these fields keeps
     * the previous view state for the next paging post.
     */
    public void SetViewstate(String html) {
        String v = GetViewstate(html);
        String v1 = GetViewstate1(html);
        if (!v.equals("")) {
            viewstate = v;
        }
        if (!v1.equals("")) {
            viewstate1 = v1;
        }
    }


    /**
     * Captures the value attribute that follows id="__VIEWSTATE", with optional whitespace between
     * the two.
     */
    public String GetViewstate(String html) {
        return GetRegexString(html, ".*id=\"__VIEWSTATE\"[\\s]*value=\"([^\"]*)\".*");
    }

    public String GetViewstateGenerator(String html) {
        return GetRegexString(html, ".*id=\"__VIEWSTATEGENERATOR\"[\\s]*value=\"([^\"]*)\".*");
    }

    public String GetViewstate1(String html) {
        return GetRegexString(html, ".*id=\"__VIEWSTATE1\"[\\s]*value=\"([^\"]*)\".*");
    }

    /**
     * Returns group 1 of a whole-string match, or an empty string when html is null or doesn't
     * match. matches() must cover the whole input and '.' does not cross line breaks, so CRLF
     * pairs are removed first to make the page one line. Because the leading '.*' is greedy, the
     * last matching occurrence in the page is the one captured.
     */
    public static String GetRegexString(String html, String pattern) {
        String foundedString = "";
        if (html != null) {
            Pattern viewstatePattern = Pattern.compile(pattern);
            Matcher fit = viewstatePattern.matcher(html.replace("\r\n", ""));
            if (fit.matches()) {
                foundedString = fit.group(1);
            }
        }
        return foundedString;
    }

    public String GetDetail(String id) throws UnsupportedEncodingException {
        // The guid is placed in the URL as given, without URL encoding.
        return doHttpGet("https://www.geocaching.com/seek/cache_details.aspx?guid=" + id);
    }

    public String GetDetailPrint(String id) throws UnsupportedEncodingException {
        // Fetches the printable detail view for the same guid.
        return doHttpGet("https://www.geocaching.com/seek/cdpf.aspx?guid=" + id + "&lc=10");
    }

    public String GetDetailGC(String gc) throws UnsupportedEncodingException {
        // Looks the cache up by its waypoint code, which is URL-encoded.
        return doHttpGet("https://www.geocaching.com/seek/cache_details.aspx?wp=" + URLEncoder.encode(gc, "UTF-8") + "&submit6=Go");
    }

    /* Testovaci funkce zapise vstupni reazec do souboru out2.txt
     * 
     */
    public void WriteToFile(String text) {
        try {
            // The relative path is resolved against the process working directory and overwrites
            // any existing file. Any failure is silently ignored.
            FileWriter fstream = new FileWriter("out2.txt");
            BufferedWriter out = new BufferedWriter(fstream);
            out.write(text);
            out.close();
        } catch (Exception e) {
        }
    }

    //***********************************************************
    // HTTP
    //*******	

    public String doHttpPostData(String url, String postdata, boolean json, boolean isLoginPost) {
        // Kept in the field so httpLogin can read this post's headers afterwards.
        urlConnection = doHttpPost(url, postdata, json);
        String response = "";
        try {
            // If reading fails, the response stays an empty string, which then fails the signed-in
            // check below.
            response = readResponse(urlConnection);
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
        }
        SetViewstate(response);
        // JSON posts and login posts skip the check. A failed check triggers a re-login, but the
        // reply returned is still the one from before it.
        if (needToBeLogged && !json && !isLoginPost) {
            Logged = IsLogged(response);
            if (!Logged) {
                Login();
            }
        }

        return response;
    }

    public void httpLogin() {
        // Fills the sign-in form fields, with the user name and password loaded by Login.
        String[] names = {"__EVENTTARGET", "__EVENTARGUMENT", "ctl00$ContentBody$tbUsername", "ctl00$ContentBody$tbPassword", "ctl00$ContentBody$btnSignIn"};
        String[] valuesPost = {"", "", LOGIN_USER_NAME, LOGIN_PASSWORD, "Sign In"};
        // getViewstate true makes doHttpPost first GET the login page for its view state.
        // IsLoginPost true keeps the reply check from calling Login again recursively.
        String response = doHttpPost("https://www.geocaching.com/login/default.aspx", names, valuesPost, "", true, false, true);
        // Must run right after the post, before any other request replaces urlConnection.
        GetCookie(urlConnection);

        if ((Cookie != null) && (!Cookie.equals(""))) {
            SaveCookies(Cookie);
        }
        Logged = IsLogged(response);
        if (!Logged) {
            // A short page, under 5000 characters, that mentions maintenance is taken as an outage
            // rather than bad credentials.
            if (response.length() < 5000 && response.toLowerCase().contains("geocaching.com is temporarily down for maintenance")) {
                isUpdate = true;
            }
        }
        urlConnection = null;
    }

    private void GetCookie(URLConnection urlConnection) {
        // Each Set-Cookie header is parsed and its first cookie added to the store with no URI.
        // The whole store is then joined with ';' into Cookie, so cookies gathered from earlier
        // redirects are included too.
        if (urlConnection.getHeaderFields() != null) {
            List<String> cookiesHeader = urlConnection.getHeaderFields().get(COOKIES_HEADER);

            if (cookiesHeader != null) {
                for (String cookie : cookiesHeader) {
                    msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }

                Cookie = TextUtils.join(";", msCookieManager.getCookieStore().getCookies());
            }
        }
    }

    final String COOKIES_HEADER = "Set-Cookie";

    private void SaveCookies() {
        SaveCookies(Cookie);
    }

    /**
     * Saves the cookie, the current time as LastCookieDate and userdguid. The map session values
     * are saved separately by LoginMap.
     */
    private void SaveCookies(String cookie) {
        Cookie = cookie;
        LastCookieDate = Calendar.getInstance();
        SharedPreferences settings = base.ctx.getSharedPreferences("httpdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("cookie", Cookie);
        editor.putString("LastCookieDate", df.format(LastCookieDate.getTime()));
        editor.putString("userdguid", userdguid);
        editor.commit();
    }

    /**
     * Clears the cookie, its date and both map session values in memory and in preferences, while
     * userdguid is left as it is. IsLogged calls this for every reply that lacks the signed-in
     * markers.
     */
    private void DeleteCookies() {
        Cookie = "";
        LastCookieDate = null;
        mapUserSession = "";
        mapSessionToken = "";
        SharedPreferences settings = base.ctx.getSharedPreferences("httpdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("cookie", "");
        editor.putString("LastCookieDate", "");
        editor.putString("mapUserSession", "");
        editor.putString("mapSessionToken", "");
        editor.commit();
    }

    public String MapUserSession() {
        // Scrapes the map session lazily on first use. If LoginMap fails, the value returned can
        // still be empty.
        if (mapUserSession.equals("")) {
            LoginMap();
        }
        return mapUserSession;
    }

    public String MapSessionToken() {
        if (mapSessionToken.equals("")) {
            LoginMap();
        }
        return mapSessionToken;
    }

    /**
     * Runs only while Logged is true. The map page is fetched with IsLoginGet false, so that reply
     * also goes through the signed-in check. Both values are saved even when empty, and true is
     * returned only when both were found.
     */
    public boolean LoginMap() {
        boolean result = false;
        if (Logged) {
            String data = doHttpGet("https://www.geocaching.com/map/default.aspx", false);
            mapUserSession = GetRegexString(data, ".*Groundspeak.UserSession\\('([^']*).*");
            mapSessionToken = GetRegexString(data, ".*sessionToken:'([^']*).*");
            SharedPreferences settings = base.ctx.getSharedPreferences("httpdata", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("mapUserSession", mapUserSession);
            editor.putString("mapSessionToken", mapSessionToken);
            editor.commit();
            if (!mapUserSession.equals("") && !mapSessionToken.equals("")) {
                result = true;
            }
        }
        return result;
    }

    private boolean IsLogged(String response) {
        boolean result = false;
        // A reply counts as signed in if it contains the greeting text or a reset link. A null or
        // unmarked reply counts as logged out and wipes the stored session.
        if (response != null && (response.contains("You are signed in as") || response.contains("default.aspx?RESET=Y"))) {
            // The user guid is the text after "&amp;uid=" up to the next double quote.
            if (response.contains("RESET=Y") && response.contains("&amp;uid=")) {
                String uidPart = response.substring(response.indexOf("&amp;uid=") + "&amp;uid=".length());
                userdguid = uidPart.substring(0, uidPart.indexOf("\""));
            }
            // Saving again refreshes LastCookieDate, so each successful check extends the
            // 30-minute window.
            if (Cookie != "" && !Cookie.equals("")) {
                SaveCookies();
            }
            result = true;
        } else {
            DeleteCookies();
        }
        return result;
    }

    /**
     * Opens a POST, attaches the shared cookie and writes the body. The reply is read later by
     * readResponse. After an I/O failure the connection is disconnected but still returned, so the
     * caller's read fails and gives an empty response.
     */
    private HttpURLConnection doHttpPost(String targetUrl, String content, boolean json) {

        HttpURLConnection urlConnection = null;
        DataOutputStream dataOutputStream = null;

        try {
            // Setup the connection.
            urlConnection = (HttpURLConnection) new URL(targetUrl).openConnection();
            // Redirects are handled by hand in readResponse, so Set-Cookie headers on each hop can
            // be collected.
            urlConnection.setInstanceFollowRedirects(false);
            if ((Cookie != null) && (Cookie != "")) {
                // For JSON posts, a Cookie that starts with ';' is cut down to the text between
                // its first and second ';'. The shortened value replaces the shared field for all
                // later requests.
                if (json && Cookie.startsWith(";")) {
                    Cookie = Cookie.substring(1, Cookie.indexOf(";", 1));
                }
                urlConnection.setRequestProperty("Cookie", Cookie);

            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            // writeBytes keeps only the low 8 bits of each char. URL-encoded text is ASCII, so it
            // passes through unchanged.
            dataOutputStream.writeBytes(content);
            dataOutputStream.flush();
            dataOutputStream.close();
        } catch (IOException e) {
            System.out.println("I/O problems while trying to do a HTTP post.");
            e.printStackTrace();

            // Clean up the connection resources
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                }
                catch (Throwable t) {
                }
            }

            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return urlConnection;
    }

    /**
     * Plain GET with no cookie or redirect handling. It returns the open body stream, which the
     * caller must close, or null on failure.
     */
    public InputStream doHttpGetStream(String targetUrl) {
        InputStream content = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(targetUrl).openConnection();
            content = urlConnection.getInputStream();
        } catch (IOException e) {
            Log.e("ERROR", e.getMessage());
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
        }
        return content;

    }

    public String doHttpGet(String targetUrl) {
        return doHttpGet(targetUrl, false);
    }

    /**
     * Returns null, not an empty string, when the request fails.
     */
    public String doHttpGet(String targetUrl, boolean IsLoginGet) {
        HttpURLConnection urlConnection = null;
        String content = null;

        try {
            urlConnection = (HttpURLConnection) new URL(targetUrl).openConnection();
            urlConnection.setInstanceFollowRedirects(false);
            if ((Cookie != null) && (Cookie != "")) {
                urlConnection.setRequestProperty("Cookie", Cookie);
            }

            content = readResponse(urlConnection);

            // Only login-related GETs copy Set-Cookie headers into Cookie.
            if (IsLoginGet) {
                GetCookie(urlConnection);
            }
        } catch (IOException e) {
            Log.e("ERROR", e.getMessage());
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        // Null content fails IsLogged, which clears the session and starts a new login.
        if (needToBeLogged && !IsLoginGet) {
            Logged = IsLogged(content);
            if (!Logged) {
                Login();
            }
        }
        return content;
    }

    /**
     * Follows at most three 301, 302 or 303 responses, then reads the body of whichever connection
     * it ends on.
     */
    private String readResponse(HttpURLConnection urlConnection) throws IOException {

        BufferedReader bufferedReader = null;

        try {
            int i = 0;
            int max = 3;
            boolean redirect;
            do {
                redirect = false;
                // Trace for repeated 302s: hops are taken at i=0, 1 and 2, and the loop exits with
                // i=3. The fourth connection's status is then only checked below.
                int status = urlConnection.getResponseCode();

                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }
                if (redirect) {
                    String newUrl = urlConnection.getHeaderField("Location");
                    // Cookies set on a redirect reply are stored, so the next hop carries them in
                    // its Cookie header.
                    List<String> cookiesHeader = urlConnection.getHeaderFields().get(COOKIES_HEADER);
                    if (cookiesHeader != null) {
                        for (String cookie : cookiesHeader) {
                            msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                        }
                    }
                    if (!newUrl.startsWith("http")) {
                        newUrl = urlConnection.getURL().getProtocol() + "://" + urlConnection.getURL().getHost() + newUrl;
                    }
                    urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                    urlConnection.setRequestProperty("Cookie", TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
                }
                i++;
            } while (redirect && (i < max));

            // A 503 body is read from the error stream so a maintenance page can still be
            // inspected. For other error statuses, getInputStream throws an IOException that goes
            // to the caller.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
            } else {
                bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            }
            StringBuilder response = new StringBuilder();
            try {
                String responseLine;
                // Lines are joined again with CRLF, which GetRegexString removes before matching.
                while ((responseLine = bufferedReader.readLine()) != null) {
                    response.append(responseLine);
                    response.append("\r\n");
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage());
                throw e;
            }
            return response.toString();
        } catch (IOException ioException) {
            System.out.println("Problems while reading the response");
            ioException.printStackTrace();
            throw ioException;
        } finally {
            // Clean up the reader.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (Throwable t) {
                }
            }

        }
    }

    //*******
    // HTTP
    //***********************************************************

}
