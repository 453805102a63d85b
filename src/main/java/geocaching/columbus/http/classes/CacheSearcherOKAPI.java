/*
 * Searches and reads caches from one OKAPI node, chosen by gctype, and runs its OAuth login.
 * Searches fetch a page of cache codes and then one batch of list fields. Details come from a
 * single geocache call, and Fill maps the JSON into CacheInfo, logs and waypoints. Login stores
 * the request token and secret in preferences and opens the browser. VerifyLogin, run when the
 * browser calls back, swaps them for an access token stored per gctype. loggedAccessor reads that
 * token back; only the found filter sends signed calls.
 */
package geocaching.columbus.http.classes;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import geocaching.columbus.GpsData;
import geocaching.columbus.MessageSender;
import geocaching.columbus.R;
import geocaching.columbus.classes.CacheListRecords;
import geocaching.columbus.classes.FinderOptions;
import geocaching.columbus.http.HttpDataPL;
import geocaching.columbus.http.factory.CacheInfoFactory;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthServiceProvider;
import net.oauth.client.OAuthClient;
import net.oauth.client.httpclient4.HttpClient4;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches an OKAPI node (http://{domain}.{extension}/okapi/services/) and keeps its OAuth tokens
 * in the "tokens" preferences: the request token while the browser authorises it, then the access
 * token of each gctype.
 */
public class CacheSearcherOKAPI extends CacheSearcher {

	/**
	 * The fields Fill reads for any cache; DETAIL_FIELDS adds the rest, and Fill uses
	 * "description" to tell which set came back.
	 */
	private static final String LIST_FIELDS = "code|name|location|type|status|owner|size2|difficulty|terrain|country|internal_id|date_hidden";
	private static final String DETAIL_FIELDS = LIST_FIELDS
			+ "|rating|rating_votes|recommendations|description|hint2|attrnames|latest_logs|alt_wpts";

	public GpsData base = null;
	protected int gctype;
	String lang;
	boolean fromHome = false;

	public String domain = "www.opencaching";
	public String extension;

	public CacheSearcherOKAPI(GpsData base, int gctype, String lang) {
		this(base, gctype, lang, false);
	}

	public CacheSearcherOKAPI(GpsData base, int gctype, String lang, boolean fromHome) {
		this.base = base;
		this.gctype = gctype;
		this.lang = lang;
		this.fromHome = fromHome;
		// The node's domain and extension come from the cache class of this gctype, which must be
		// a CacheInfoOC.
		CacheInfoOC ci = (CacheInfoOC) CacheInfoFactory.GetCache(gctype);
		this.extension = ci.extension;
		this.domain = ci.domain;
	}

	/**
	 * Protected, so a subclass can return another key pair; used in the OAuth consumer and as
	 * consumer_key on unsigned calls.
	 */
	protected String consumerKey() {
		return "columbus-consumer-key";
	}

	protected String consumerSecret() {
		return "columbus-consumer-secret";
	}

	private String BaseUrl() {
		return "http://" + domain + "." + extension + "/okapi/services/";
	}

	private OAuthConsumer Consumer() {
		String url = BaseUrl() + "oauth/";
		// The callback URI decides which activity the browser returns to after authorising.
		return new OAuthConsumer(fromHome ? "columbus://columbusloginhome" : "columbus://callback",
				consumerKey(), consumerSecret(), new OAuthServiceProvider(url + "request_token",
						url + "authorize", url + "access_token"));
	}

	/** Null until VerifyLogin has stored an access token for this gctype. */
	public OAuthAccessor loggedAccessor() {
		SharedPreferences settings = base.ctx.getSharedPreferences("tokens", Context.MODE_PRIVATE);
		// Keys end in the gctype, so each node keeps its own login.
		String token = settings.getString("accessToken" + gctype, null);
		if (token == null)
			return null;
		OAuthAccessor accessor = new OAuthAccessor(Consumer());
		accessor.accessToken = token;
		accessor.tokenSecret = settings.getString("accessTokenSecret" + gctype, "");
		return accessor;
	}

	@Override
	public void Login() {
		// The first OAuth step: get a request token, save what the callback needs, then send the
		// user to the authorize page.
		OAuthAccessor accessor = new OAuthAccessor(Consumer());
		try {
			new OAuthClient(new HttpClient4()).getRequestToken(accessor, "POST",
					OAuth.newList("oauth_callback", accessor.consumer.callbackURL));
		} catch (Exception e) {
			Log.e("E", "" + e.getMessage());
			base.SendMessage(R.string.oauth_connect_failed, MessageSender.MessageType.Normal);
			return;
		}
		// OKAPI.java reads gctype and tokenSecret back when the browser returns to the app.
		SharedPreferences.Editor editor = base.ctx.getSharedPreferences("tokens", Context.MODE_PRIVATE).edit();
		// The browser leaves the app, so the gctype, secret and request token needed to finish go
		// to preferences.
		editor.putInt("gctype", gctype);
		editor.putString("tokenSecret", accessor.tokenSecret);
		editor.putString("requestToken", accessor.requestToken);
		editor.commit();
		base.ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BaseUrl()
				+ "oauth/authorize?oauth_token=" + Enc(accessor.requestToken) + "&langpref=" + Enc(lang))));
	}

	/** Runs in the callback activity, whose intent data carries oauth_token and oauth_verifier. */
	@Override
	public boolean VerifyLogin(String tokenSecret) {
		SharedPreferences settings = base.ctx.getSharedPreferences("tokens", Context.MODE_PRIVATE);
		OAuthAccessor accessor = new OAuthAccessor(Consumer());
		try {
			// If the activity was not opened by the callback, the data is null and the resulting
			// exception makes this return false.
			Uri uri = ((Activity) base.ctx).getIntent().getData();
			accessor.requestToken = uri.getQueryParameter("oauth_token");
			// Falls back to the request token saved by Login when the callback omits it.
			if (accessor.requestToken == null)
				accessor.requestToken = settings.getString("requestToken", "");
			// The caller passes the secret that Login saved, which the access-token request is
			// signed with.
			accessor.tokenSecret = tokenSecret;
			new OAuthClient(new HttpClient4()).getAccessToken(accessor, "POST",
					OAuth.newList("oauth_verifier", uri.getQueryParameter("oauth_verifier")));
		} catch (Exception e) {
			Log.e("E", "" + e.getMessage());
			return false;
		}
		SharedPreferences.Editor editor = settings.edit();
		// Replaces the request token with the access token and its secret for this gctype only.
		editor.putString("accessToken" + gctype, accessor.accessToken);
		editor.putString("accessTokenSecret" + gctype, accessor.tokenSecret);
		editor.commit();
		return true;
	}

	@Override
	public CacheListRecords GetCachesByBox(Float lat1, Float longi1, Float lat2, Float longi2) {
		// Corners may come in any order: lat 50.1/49.9 and lon 14.5/14.3 become
		// "49.9|14.3|50.1|14.5". One page of up to 500, without the options panel filters.
		return Search("caches/search/bbox?bbox=" + Enc(Math.min(lat1, lat2) + "|" + Math.min(longi1, longi2)
				+ "|" + Math.max(lat1, lat2) + "|" + Math.max(longi1, longi2)), 1, 500);
	}

	@Override
	public CacheInfo GetCacheByGC(String gc) {
		// Null when the detail call or its parsing fails.
		CacheInfo ci = CacheInfoFactory.GetCache(gctype);
		ci.GCcode = gc;
		if (!ReadDetail(ci))
			ci = null;
		return ci;
	}

	@Override
	public CacheListRecords GetCacheByKeyword(String keyword, int page) {
		base.SendMessage(R.string.readingcaches, MessageSender.MessageType.Continued);
		return Search("caches/search/all?name=" + Enc(keyword) + Options(), page, 20);
	}

	@Override
	public CacheListRecords GetCacheByLocation(Float lat, Float longi, int page, int distance) {
		// A distance of 0, below 0 or above 100 is sent as 100.
		if (distance <= 0 || distance > 100)
			distance = 100;
		base.SendMessage(R.string.readingcaches, MessageSender.MessageType.Continued);
		return Search("caches/search/nearest?center=" + Enc(lat + "|" + longi) + "&radius=" + distance + Options(), page, 20);
	}

	@Override
	public boolean ReadDetail(CacheInfo ci) {
		// SendMessage comes from CacheSearcher and lets callers silence the progress text.
		if (SendMessage)
			base.SendMessage(R.string.parsedetail, MessageSender.MessageType.Continued);
		JSONObject o = Get("caches/geocache?cache_code=" + Enc(ci.GCcode) + "&fields=" + Enc(DETAIL_FIELDS)
				+ "&langpref=" + Enc(lang));
		if (o == null)
			return false;
		try {
			Fill(ci, o);
		} catch (Exception e) {
			Log.e("E", "" + e.getMessage());
			return false;
		}
		return true;
	}

	/** Finder's options panel (FinderOptions) as OKAPI search parameters; the found filter needs a login. */
	private String Options() {
		FinderOptions fo = FinderOptions.Load(base);
		String o = "", types = "", others = "", status = "";
		String[] typeNames = { "Traditional", "Multi", "Quiz" }, states = { "Available", "Temporarily unavailable", "Archived" };
		// The full 1-5 range is the default and is left out of the query.
		if (fo.DiffMin != 1 || fo.DiffMax != 5)
			o += "&difficulty=" + fo.DiffMin + "-" + fo.DiffMax;
		if (fo.TerrainMin != 1 || fo.TerrainMax != 5)
			o += "&terrain=" + fo.TerrainMin + "-" + fo.TerrainMax;
		if (fo.RatingMin != 1 || fo.RatingMax != 5)
			o += "&rating=" + fo.RatingMin + "-" + fo.RatingMax;
		if (fo.sizes.size() > 0)
			o += "&size2=" + Enc(TextUtils.join("|", fo.sizes));
		// Splits the three named types into ticked and unticked; ticking Traditional and Other
		// sends "-Multi|Quiz", ticking only Multi sends "Multi".
		for (int i = 0; i < typeNames.length; i++)
			if (fo.Type.contains(i))
				types += "|" + typeNames[i];
			else
				others += "|" + typeNames[i];
		// "Other" means every type but the unticked ones, which OKAPI takes as a "-" list.
		if (fo.Type.size() > 0 && fo.Type.size() < 4)
			o += "&type=" + Enc(fo.Type.contains(FinderOptions.TYPE_OTHER) ? "-" + others.substring(1) : types.substring(1));
		// Status entries are 1-based: 1 Available, 2 Temporarily unavailable, 3 Archived.
		for (int s : fo.Status)
			status += "|" + states[s - 1];
		if (status.length() > 0)
			o += "&status=" + Enc(status.substring(1));
		// Needs a stored access token; Get then signs the call because of this parameter.
		if (!fo.ShowFoundOKAPI && loggedAccessor() != null)
			o += "&found_status=notfound_only";
		return o;
	}

	/** One page of codes from a search service, then their list fields in one geocaches call. */
	private CacheListRecords Search(String search, int page, int limit) {
		// Page 3 with limit 20 asks for offset 40.
		JSONObject found = Get(search + "&limit=" + limit + "&offset=" + ((page - 1) * limit));
		if (found == null)
			return null;
		CacheListRecords clr = new CacheListRecords(limit);
		try {
			JSONArray codes = found.getJSONArray("results");
			clr.morerecords = found.getBoolean("more");
			String list = "";
			for (int i = 0; i < codes.length(); i++)
				list += (i > 0 ? "|" : "") + codes.getString(i);
			if (codes.length() > 0) {
				// The reply is an object keyed by cache code, so the loop below keeps the search
				// order.
				JSONObject caches = Get("caches/geocaches?cache_codes=" + Enc(list) + "&fields="
						+ Enc(LIST_FIELDS) + "&langpref=" + Enc(lang));
				for (int i = 0; i < codes.length(); i++) {
					CacheInfo ci = CacheInfoFactory.GetCache(gctype);
					Fill(ci, caches.getJSONObject(codes.getString(i)));
					clr.List.add(ci);
				}
			}
		} catch (Exception e) {
			Log.e("E", "" + e.getMessage());
		}
		// One more than this page when the server has more, so the pager offers the next page.
		clr.TotalRecords = (page - 1) * limit + clr.List.size() + (clr.morerecords ? 1 : 0);
		return clr;
	}

	/**
	 * A Level 1 call (consumer key only), or signed with the access token for the found filter;
	 * null when offline, refused or not JSON.
	 */
	private JSONObject Get(String service) {
		HttpDataPL data = new HttpDataPL(false, base);
		// Only a query carrying the found filter is signed with the access token.
		OAuthAccessor accessor = service.contains("&found_status=") ? loggedAccessor() : null;
		try {
			// With no connection nothing is requested and null comes back; unsigned calls add
			// consumer_key to the query.
			String out = data.noconnection ? null : accessor == null
					? data.doHttpGet(BaseUrl() + service + "&consumer_key=" + Enc(consumerKey()))
					: new OAuthClient(new HttpClient4()).invoke(accessor, "GET", BaseUrl() + service, null).readBodyAsString();
			return out == null ? null : new JSONObject(out);
		} catch (Exception e) {
			Log.e("E", "" + e.getMessage());
			return null;
		}
	}

	/** The list fields always; the detail fields only when they were asked for. */
	private void Fill(CacheInfo ci, JSONObject o) throws JSONException {
		ci.GCcode = o.getString("code");
		ci.Name = o.getString("name");
		ci.cacheid = o.getString("internal_id");
		SetLocation(ci, o.getString("location"));
		ci.SetType(o.getString("type"));
		// Any type that is not a cache type is stored as Other.
		if (!ci.IsCache())
			ci.type = CacheInfo.EnumCacheType.Other;
		String status = o.getString("status");
		// Every status other than Archived or Available counts as Disabled.
		if (status.equals("Archived"))
			ci.State = CacheInfo.EnumCacheState.Archived;
		else if (status.equals("Available"))
			ci.State = CacheInfo.EnumCacheState.Enabled;
		else
			ci.State = CacheInfo.EnumCacheState.Disabled;
		ci.author = o.getJSONObject("owner").getString("username");
		String size = o.getString("size2");
		// "none" and "xlarge" have no matching name for SetSize, so they are mapped here.
		if (size.equals("none"))
			ci.size = CacheInfo.EnumCacheSize.NoContainer;
		else if (size.equals("xlarge"))
			ci.size = CacheInfo.EnumCacheSize.VeryLarge;
		else
			ci.SetSize(size);
		ci.difficulty = (float) o.getDouble("difficulty");
		ci.terain = (float) o.getDouble("terrain");
		ci.Country = o.optString("country");
		ci.hiddendate = ParseDate(o.optString("date_hidden"));
		// A list-field object ends here, leaving the detail fields untouched.
		if (!o.has("description"))
			return;

		ci.gcvote = (float) o.optDouble("rating", 0);
		ci.gcvotes = o.optInt("rating_votes");
		ci.favorites = o.optInt("recommendations");
		ci.Listing = o.getString("description");
		ci.Hint = ci.EncodeHint(o.optString("hint2"));
		JSONArray attrs = o.getJSONArray("attrnames");
		// Attribute names are joined with "|"; none gives an empty string.
		ci.Attributes = "";
		for (int i = 0; i < attrs.length(); i++)
			ci.Attributes += (i > 0 ? "|" : "") + attrs.getString(i);

		JSONArray logs = o.getJSONArray("latest_logs");
		ci.Logs = "";
		for (int i = 0; i < logs.length(); i++) {
			JSONObject log = logs.getJSONObject(i);
			LogClass lc = new LogClass();
			lc.date = ParseDate(log.getString("date"));
			lc.logtypetext = log.getString("type");
			String type = lc.logtypetext.toLowerCase();
			// "didn't find" is tested before "found" because it contains "found"; types matching
			// nothing keep LogClass's default.
			if (type.contains("didn't find"))
				lc.logtype = LogClass.EnumLogType.NotFound;
			else if (type.contains("found"))
				lc.logtype = LogClass.EnumLogType.Found;
			else if (type.contains("comment"))
				lc.logtype = LogClass.EnumLogType.Note;
			else if (type.contains("moved"))
				lc.logtype = LogClass.EnumLogType.Moved;
			else if (type.contains("maintenance"))
				lc.logtype = LogClass.EnumLogType.NeedMaintance;
			lc.text = log.getString("comment");
			lc.user = log.getJSONObject("user").getString("username");
			// The same order rule as the OC GPX reader: reverseLog keeps the server's order.
			if (ci.reverseLog)
				ci.Logs += lc.toString();
			else
				ci.Logs = lc.toString() + ci.Logs;
		}

		JSONArray wpts = o.getJSONArray("alt_wpts");
		for (int i = 0; i < wpts.length(); i++) {
			JSONObject w = wpts.getJSONObject(i);
			CacheInfo ciw = null;
			// Matching by name updates a waypoint read before instead of adding a copy; with
			// several matches the last one is used.
			for (CacheInfo cc : ci.waypoints)
				if (w.getString("name").equals(cc.waypointid))
					ciw = cc;
			if (ciw == null) {
				ciw = CacheInfoFactory.GetCache(ci.gctype);
				ci.waypoints.add(ciw);
			}
			ciw.cacheid = ci.cacheid;
			ciw.waypointid = w.getString("name");
			ciw.GCcode = ciw.waypointid;
			ciw.Name = w.getString("type_name");
			ciw.SetType(ciw.Name);
			// A waypoint whose type name reads as a cache type is set to Undefined, keeping
			// waypoints apart from caches.
			if (ciw.IsCache())
				ciw.type = CacheInfo.EnumCacheType.Undefined;
			ciw.Listing = w.getString("description");
			SetLocation(ciw, w.getString("location"));
			// A waypoint keeps its own group unless the cache has a positive group.
			if (ci.GroupID > 0)
				ciw.GroupID = ci.GroupID;
		}
	}

	private static void SetLocation(CacheInfo ci, String location) {
		// OKAPI gives "lat|lon"; CoordsTransformer fills each coordinate in its three stored
		// forms.
		String[] latlon = location.split("\\|");
		CacheInfo.CoordsTransformer ct = new CacheInfo.CoordsTransformer(Float.parseFloat(latlon[0]),
				Float.parseFloat(latlon[1]));
		ci.Latitude = ct.Latitude;
		ci.Latitude1 = ct.Latitude1;
		ci.Latitude2 = ct.Latitude2;
		ci.Longitude = ct.Longitude;
		ci.Longitude1 = ct.Longitude1;
		ci.Longitude2 = ct.Longitude2;
	}

	/** Only the day of an ISO 8601 date (time and offset dropped), or null. */
	private static Date ParseDate(String iso) {
		try {
			// Keeps the leading "yyyy-MM-dd"; an empty or short string throws and gives null.
			return new SimpleDateFormat("yyyy-MM-dd").parse(iso.substring(0, 10));
		} catch (Exception e) {
			return null;
		}
	}

	private static String Enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			// UTF-8 is always supported, so the raw string is returned only in theory.
			return s;
		}
	}
}
