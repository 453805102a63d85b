// Stand-in for the opencaching sites: classic search.php, opencaching.cz XML, the opencaching.com API and OKAPI with OAuth 1.0a.
package stubserver;

import static stubserver.StubServer.data;
import static stubserver.StubServer.enc;
import static stubserver.StubServer.esc;
import static stubserver.StubServer.map;
import static stubserver.StubServer.num;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubserver.StubServer.Rec;
import stubserver.StubServer.Req;

/**
 * Answers HTTP requests for opencaching-style endpoints out of StubServer's in-memory cache
 * records: handle routes on the lowercased path to classic XML search and GPX, a JSON geocache
 * API, or OKAPI services. OAuth tokens live in the static tokens map, which persists across
 * requests. The intended order is request_token, which stores a callback, then authorize, which
 * sets a verifier and a user, then access_token, which swaps the request token for an access
 * token. Only requests signed with such an access token can post logs through ocgLog or
 * logs/submit, and each posted log is added to the cache record with addLog.
 */
class Oc {
	static final String KEY = "columbus-consumer-key", SECRET = "columbus-consumer-secret";
	static final List<String> CLASSIC_TYPES = List.of("Other", "Traditional", "Multi", "Virtual", "Webcam", "Event", "Quiz", "Math", "Moving", "DriveIn");
	static final List<String> STATES = List.of("Available", "Temporarily unavailable", "Archived");
	static final List<String> SIZES = List.of("", "other", "micro", "small", "regular", "large", "xlarge", "none");
	static final List<String> LOG_TYPES = List.of("Found it", "Didn't find it", "Comment");
	static final Map<String, Tok> tokens = new HashMap<>();
	static int lastLogId = 1000;

	/** An OAuth request token (until exchanged) or access token. */
	static class Tok {
		String token = StubServer.token(10), secret = StubServer.token(20), callback, verifier, user;
		boolean access;
	}

	static void handle(Req r, String site) throws IOException {
		String p = r.path.toLowerCase();
		if (p.equals("/search.php")) {
			classic(r, site);
		} else if (p.equals("/xml/viewcache.php")) {
			viewcache(r, site);
		} else if (p.equals("/api/geocache")) {
			ocgSearch(r, site);
		} else if (p.equals("/api/log")) {
			ocgLog(r, site);
		} else if (p.startsWith("/okapi/services/")) {
			okapi(r, site, p.substring(16));
		} else if (p.matches(".*\\.(png|gif|jpg|jpeg)")) {
			r.send(200, "image/png", StubServer.imagePng);
		} else {
			r.send(404, "text/html", "<html><body><p>Page not found.</p></body></html>");
		}
	}

	static Rec cache(String site, String code) {
		for (Rec c : data.caches(site)) {
			if (c.code.equalsIgnoreCase(code)) {
				return c;
			}
		}
		return null;
	}

	static String iso(String date) {
		return date + "T12:00:00+00:00";
	}

	static long millis(String date) {
		return LocalDate.parse(date).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	static String ocSize(Rec c) {
		return c.get("size", "other");
	}

	/** Votes average, or null without votes. */
	static Double rating(Rec c) {
		if (c.get("votes").isEmpty()) {
			return null;
		}
		double sum = 0;
		String[] v = c.get("votes").split(",");
		for (String s : v) {
			sum += num(s, 0);
		}
		return Math.round(sum / v.length * 10) / 10.0;
	}

	static int count(Rec c, String type) {
		int n = 0;
		for (String[] l : c.logs) {
			n += l[1].equals(type) ? 1 : 0;
		}
		return n;
	}

	// ---------------------------------------------------------------- classic search.php and opencaching.cz XML

	static void classic(Req r, String site) throws IOException {
		boolean byDist = r.p("searchto").equals("searchbydistance"), byWp = r.p("searchto").equals("searchbywaypoint");
		if (byWp && !r.p("output").equalsIgnoreCase("xml")) {
			gpx(r, site, cache(site, r.p("waypoint")));
			return;
		}
		double lat = (num(r.p("lat_h"), 0) + num(r.p("lat_min"), 0) / 60) * (r.p("latNS").equals("S") ? -1 : 1);
		double lon = (num(r.p("lon_h"), 0) + num(r.p("lon_min"), 0) / 60) * (r.p("lonEW").equals("W") ? -1 : 1);
		double dist = num(r.p("distance"), 100) * (r.p("unit").equals("sm") ? 1.609 : r.p("unit").equals("nm") ? 1.852 : 1);
		String name = r.p("cachename").toLowerCase();
		List<Rec> found = new ArrayList<>();
		for (Rec c : data.caches(site)) {
			if ((!r.p("f_inactive").equals("1") || c.status().equals("Available"))
					&& (byWp ? c.code.equalsIgnoreCase(r.p("waypoint"))
							: byDist ? StubServer.distance(lat, lon, c.lat(), c.lon()) <= dist : c.get("name").toLowerCase().contains(name))) {
				found.add(c);
			}
		}
		found.sort(byDist ? Comparator.comparingDouble(c -> StubServer.distance(lat, lon, c.lat(), c.lon())) : Comparator.comparing(c -> c.get("name").toLowerCase()));
		int start = (int) num(r.p("startat"), 0), n = (int) num(r.p("count"), 20);
		List<Rec> page = found.subList(Math.min(start, found.size()), Math.min(start + n, found.size()));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n<docinfo><results>" + page.size() + "</results><startat>"
				+ start + "</startat><perpage>" + n + "</perpage><total>" + found.size() + "</total></docinfo>\n");
		for (Rec c : page) {
			sb.append("<cache>\n<name>").append(esc(c.get("name"))).append("</name>\n<owner id=\"").append(Math.abs(c.get("owner").hashCode())).append("\">")
					.append(esc(c.get("owner"))).append("</owner>\n<id>").append(c.id).append("</id>\n<waypoint>").append(c.code).append("</waypoint>\n<hidden>")
					.append(c.get("hidden")).append("</hidden>\n<status id=\"").append(STATES.indexOf(c.status()) + 1).append("\">").append(c.status())
					.append("</status>\n<lon>").append(c.lon()).append("</lon>\n<lat>").append(c.lat()).append("</lat>\n")
					.append(byDist ? String.format(Locale.US, "<distance unit=\"km\">%.2f</distance>\n", StubServer.distance(lat, lon, c.lat(), c.lon())) : "")
					.append("<type id=\"").append(CLASSIC_TYPES.indexOf(c.get("type")) + 1).append("\">").append(c.get("type")).append("</type>\n<difficulty>")
					.append(c.get("difficulty")).append("</difficulty>\n<terrain>").append(c.get("terrain")).append("</terrain>\n<size id=\"")
					.append(ocSize(c).equals("nano") ? 2 : SIZES.indexOf(ocSize(c))).append("\">").append(ocSize(c)).append("</size>\n<country>")
					.append(esc(c.get("country"))).append("</country>\n</cache>\n");
		}
		r.send(200, "text/xml", sb.append("</result>\n").toString());
	}

	/** GPX of one cache (with its logs) followed by its additional waypoints. */
	static void gpx(Req r, String site, Rec c) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/0\" version=\"1.0\" "
				+ "creator=\"opencaching\" xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0\">\n");
		if (c != null) {
			String type = Gc.gcType(c.get("type"));
			sb.append("<wpt lat=\"").append(c.lat()).append("\" lon=\"").append(c.lon()).append("\">\n<time>").append(c.get("hidden"))
					.append("T00:00:00Z</time>\n<name>").append(c.code).append("</name>\n<desc>").append(esc(c.get("name"))).append(" by ")
					.append(esc(c.get("owner"))).append("</desc>\n<url>http://www.opencaching.").append(site).append("/viewcache.php?cacheid=").append(c.id)
					.append("</url>\n<sym>Geocache</sym>\n<type>Geocache|").append(type).append("</type>\n<groundspeak:cache id=\"").append(c.id)
					.append("\" available=\"").append(c.status().equals("Available") ? "True" : "False").append("\" archived=\"")
					.append(c.status().equals("Archived") ? "True" : "False").append("\">\n<groundspeak:name>").append(esc(c.get("name")))
					.append("</groundspeak:name>\n<groundspeak:placed_by>").append(esc(c.get("owner"))).append("</groundspeak:placed_by>\n<groundspeak:owner>")
					.append(esc(c.get("owner"))).append("</groundspeak:owner>\n<groundspeak:type>").append(type).append("</groundspeak:type>\n<groundspeak:container>")
					.append(Gc.gcSize(ocSize(c))).append("</groundspeak:container>\n<groundspeak:difficulty>").append(c.get("difficulty"))
					.append("</groundspeak:difficulty>\n<groundspeak:terrain>").append(c.get("terrain")).append("</groundspeak:terrain>\n<groundspeak:country>")
					.append(esc(c.get("country"))).append("</groundspeak:country>\n<groundspeak:long_description html=\"True\">").append(esc(c.get("desc")))
					.append("</groundspeak:long_description>\n<groundspeak:encoded_hints>").append(esc(c.get("hint")))
					.append("</groundspeak:encoded_hints>\n<groundspeak:logs>\n");
			for (String[] l : c.sortedLogs()) {
				sb.append("<groundspeak:log><groundspeak:date>").append(l[0]).append("T00:00:00Z</groundspeak:date><groundspeak:type>")
						.append(esc(Gc.gcLogType(l[1]))).append("</groundspeak:type><groundspeak:finder>").append(esc(l[2]))
						.append("</groundspeak:finder><groundspeak:text encoded=\"False\">").append(esc(l[3])).append("</groundspeak:text></groundspeak:log>\n");
			}
			sb.append("</groundspeak:logs>\n</groundspeak:cache>\n</wpt>\n");
			for (String w : c.all("wpt")) {
				String[] f = w.split("\\|", -1);
				sb.append("<wpt lat=\"").append(f[2]).append("\" lon=\"").append(f[3]).append("\">\n<time>").append(c.get("hidden"))
						.append("T00:00:00Z</time>\n<name>").append(c.code).append("-").append(f[0]).append("</name>\n<cmt>").append(esc(f[5]))
						.append("</cmt>\n<desc>").append(esc(f[4])).append("</desc>\n<sym>").append(f[1]).append("</sym>\n<type>Waypoint|").append(f[1])
						.append("</type>\n</wpt>\n");
			}
		}
		r.send(200, "application/gpx+xml", sb.append("</gpx>\n").toString());
	}

	static void viewcache(Req r, String site) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		Rec c = null;
		for (Rec x : data.caches(site)) {
			c = String.valueOf(x.id).equals(r.p("cacheid")) ? x : c;
		}
		if (c == null) {
			sb.append("<caches></caches>\n");
		} else {
			sb.append("<cache id=\"").append(c.id).append("\">\n<name>").append(esc(c.get("name"))).append("</name>\n<owner>").append(esc(c.get("owner")))
					.append("</owner>\n<waypoint>").append(c.code).append("</waypoint>\n<id>").append(c.id).append("</id>\n<lat raw=\"").append(c.lat())
					.append("\">").append(Gc.dm(c.lat(), "N", "S", 2)).append("'</lat>\n<lon raw=\"").append(c.lon()).append("\">")
					.append(Gc.dm(c.lon(), "E", "W", 3)).append("'</lon>\n<type id=\"").append(CLASSIC_TYPES.indexOf(c.get("type")) + 1).append("\">")
					.append(c.get("type")).append("</type>\n<status id=\"").append(STATES.indexOf(c.status()) + 1).append("\">").append(c.status())
					.append("</status>\n<size id=\"").append(ocSize(c).equals("nano") ? 2 : SIZES.indexOf(ocSize(c))).append("\">").append(ocSize(c))
					.append("</size>\n<difficulty>").append(c.get("difficulty")).append("</difficulty>\n<terrain>").append(c.get("terrain"))
					.append("</terrain>\n<country>").append(esc(c.get("country"))).append("</country>\n<hidden>").append(c.get("hidden"))
					.append("</hidden>\n<desc>").append(esc(c.get("desc"))).append("</desc>\n<hints>").append(esc(Gc.rot13(c.get("hint")))).append("</hints>\n</cache>\n");
		}
		r.send(200, "text/xml", sb.toString());
	}

	// ---------------------------------------------------------------- opencaching.com API

	static boolean inRange(String spec, double v) {
		String[] ab = spec.split("-");
		return spec.isEmpty() || ab.length != 2 || (v >= num(ab[0], 0) && v <= num(ab[1], 5));
	}

	static int ocgSize(Rec c) {
		int i = List.of("nano", "micro", "small", "regular", "large", "xlarge").indexOf(ocSize(c));
		return i < 0 ? 0 : Math.min(i + 1, 5);
	}

	static String ocgStatus(Rec c) {
		return c.status().equals("Available") ? "Active" : c.status().equals("Archived") ? "Archived" : "Unavailable";
	}

	static void ocgSearch(Req r, String site) throws IOException {
		if (!KEY.equals(r.p("Authorization")) && !KEY.equals(r.header("Authorization"))) {
			r.json(401, map("error", "Invalid API key"));
			return;
		}
		String[] box = r.p("bbox").split(","), center = r.p("center").split(",");
		List<String> types = List.of(r.p("type").split(",")), states = List.of(r.p("status").split(","));
		List<Rec> found = new ArrayList<>();
		for (Rec c : data.caches(site)) {
			boolean ok = r.p("oxcode").isEmpty() || c.code.equalsIgnoreCase(r.p("oxcode"));
			if (box.length == 4) {
				double a = num(box[0], 0), b = num(box[1], 0), cc = num(box[2], 0), d = num(box[3], 0);
				ok &= c.lat() >= Math.min(a, cc) && c.lat() <= Math.max(a, cc) && c.lon() >= Math.min(b, d) && c.lon() <= Math.max(b, d);
			}
			ok &= c.get("name").toLowerCase().contains(r.p("name").toLowerCase());
			ok &= inRange(r.p("difficulty"), num(c.get("difficulty"), 1)) && inRange(r.p("terrain"), num(c.get("terrain"), 1))
					&& inRange(r.p("size"), ocgSize(c)) && inRange(r.p("awesome"), rating(c) == null ? 3 : rating(c));
			ok &= r.p("type").isEmpty() || types.contains(Gc.gcType(c.get("type")));
			ok &= r.p("status").isEmpty() || states.contains(ocgStatus(c));
			if (ok) {
				found.add(c);
			}
		}
		if (center.length == 2) {
			double lat = num(center[0], 0), lon = num(center[1], 0);
			found.sort(Comparator.comparingDouble(c -> StubServer.distance(lat, lon, c.lat(), c.lon())));
		} else {
			found.sort(Comparator.comparing(c -> c.get("name").toLowerCase()));
		}
		int logLimit = (int) num(r.p("log_limit"), 5);
		List<Object> out = new ArrayList<>();
		for (Rec c : found.subList(0, Math.min(found.size(), (int) num(r.p("limit"), 100)))) {
			List<Object> logs = new ArrayList<>();
			for (String[] l : c.sortedLogs().subList(0, Math.min(c.logs.size(), logLimit))) {
				logs.add(map("log_time", millis(l[0]), "type", l[1], "comment", l[3], "user", map("name", l[2])));
			}
			out.add(map("oxcode", c.code, "name", c.get("name"), "location", map("lat", c.lat(), "lon", c.lon()), "type", Gc.gcType(c.get("type")),
					"size", ocgSize(c), "status", ocgStatus(c), "difficulty", num(c.get("difficulty"), 1), "terrain", num(c.get("terrain"), 1),
					"awesome", rating(c) == null ? 3.0 : rating(c), "region", map("country", c.get("country")), "hidden_by", map("name", c.get("owner")),
					"hidden", millis(c.get("hidden")), "description", c.get("desc"), "hint", c.get("hint"), "logs", logs));
		}
		r.json(200, out);
	}

	static void ocgLog(Req r, String site) throws IOException {
		Tok[] t = new Tok[1];
		String err = oauth(r, params(r), t);
		Rec c = cache(site, r.p("geocache"));
		if (err != null || t[0] == null || !t[0].access) {
			r.send(401, "text/plain", "Unauthorized");
		} else if (c == null || !LOG_TYPES.contains(r.p("type"))) {
			r.send(400, "text/plain", "Bad request");
		} else if (r.p("type").equals("Found it") && !c.get("password").isEmpty() && !c.get("password").equalsIgnoreCase(r.p("code_phrase"))) {
			r.send(403, "text/plain", "Wrong code phrase");
		} else {
			String date = LocalDate.ofEpochDay(Math.floorDiv((long) num(r.p("log_time"), System.currentTimeMillis()), 86400000L)).toString();
			c.addLog(date, r.p("type"), t[0].user, r.p("comment"));
			r.send(200, "text/plain", String.valueOf(++lastLogId));
		}
	}

	// ---------------------------------------------------------------- OAuth 1.0a

	/** The request's parameters plus those of an "Authorization: OAuth ..." header. */
	static List<String[]> params(Req r) {
		List<String[]> ps = new ArrayList<>(r.params);
		String auth = r.header("Authorization");
		if (auth.startsWith("OAuth ")) {
			for (String part : auth.substring(6).split(",")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && !kv[0].equals("realm")) {
					ps.add(new String[] {StubServer.decode(kv[0]), StubServer.decode(kv[1].replace("\"", ""))});
				}
			}
		}
		return ps;
	}

	static String first(List<String[]> ps, String name) {
		for (String[] kv : ps) {
			if (kv[0].equals(name)) {
				return kv[1];
			}
		}
		return "";
	}

	/** Checks an HMAC-SHA1 signature: null if valid (token in out[0]), "" if unsigned, else the fault. */
	static String oauth(Req r, List<String[]> ps, Tok[] out) {
		String key = first(ps, "oauth_consumer_key"), tk = first(ps, "oauth_token");
		if (key.isEmpty()) {
			return "";
		}
		Tok t = tk.isEmpty() ? null : tokens.get(tk);
		if (!key.equals(KEY)) {
			return "Invalid consumer key";
		} else if (!tk.isEmpty() && t == null) {
			return "Invalid or expired token";
		} else if (!first(ps, "oauth_signature_method").equals("HMAC-SHA1")) {
			return "Unsupported signature method";
		}
		// Neither oauth_timestamp nor oauth_nonce is checked before the signature is compared.
		// OAuth 1.0a lets a server refuse stale timestamps and reused nonces, but here a replayed
		// signed request is accepted.
		List<String> pairs = new ArrayList<>();
		for (String[] kv : ps) {
			if (!kv[0].equals("oauth_signature")) {
				pairs.add(enc(kv[0]) + " " + enc(kv[1]));
			}
		}
		pairs.sort(null);
		String base = r.method + "&" + enc((r.https ? "https" : "http") + "://" + r.host + r.path) + "&"
				+ enc(String.join("&", pairs).replace(" ", "="));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((enc(SECRET) + "&" + enc(t == null ? "" : t.secret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			if (!Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(first(ps, "oauth_signature"))) {
				return "Invalid signature";
			}
		} catch (Exception e) {
			return e.toString();
		}
		out[0] = t;
		return null;
	}

	// ---------------------------------------------------------------- OKAPI

	static void error(Req r, int status, String message) throws IOException {
		r.json(status, map("error", map("developer_message", message, "status", status)));
	}

	static void okapi(Req r, String site, String svc) throws IOException {
		List<String[]> ps = params(r);
		Tok[] t = new Tok[1];
		String err = oauth(r, ps, t);
		if (svc.equals("oauth/authorize")) {
			Tok rt = tokens.get(r.p("oauth_token"));
			if (rt == null || rt.access) {
				r.send(400, "text/html", "<html><body><p>This request token is unknown or has expired.</p></body></html>");
				return;
			}
			// The request token is approved at once for the first user in data.users, with no
			// login or consent step. On OKAPI, the user signs in and grants access before any
			// verifier is issued.
			rt.verifier = String.valueOf(10000000 + StubServer.RANDOM.nextInt(90000000));
			rt.user = data.users.get(0).code;
			if (rt.callback.equals("oob")) {
				r.send(200, "text/html", "<html><body><p>Your PIN code: " + rt.verifier + "</p></body></html>");
			} else {
				r.send(302, "text/html", new byte[0], "Location", rt.callback + (rt.callback.contains("?") ? "&" : "?") + "oauth_token=" + enc(rt.token)
						+ "&oauth_verifier=" + rt.verifier);
			}
			return;
		}
		if (err != null && (!err.isEmpty() || svc.startsWith("oauth/"))) {
			error(r, 401, err.isEmpty() ? "This method needs an OAuth signed request" : err);
			return;
		}
		if (svc.equals("oauth/request_token")) {
			Tok n = new Tok();
			n.callback = first(ps, "oauth_callback");
			if (n.callback.isEmpty()) {
				error(r, 400, "oauth_callback is required");
				return;
			}
			tokens.put(n.token, n);
			r.send(200, "text/plain", "oauth_token=" + enc(n.token) + "&oauth_token_secret=" + enc(n.secret) + "&oauth_callback_confirmed=true");
			return;
		}
		if (svc.equals("oauth/access_token")) {
			Tok rt = t[0];
			if (rt == null || rt.access || rt.verifier == null || !rt.verifier.equals(first(ps, "oauth_verifier"))) {
				error(r, 401, "Invalid request token or verifier");
				return;
			}
			tokens.remove(rt.token);
			Tok a = new Tok();
			a.access = true;
			a.user = rt.user;
			tokens.put(a.token, a);
			r.send(200, "text/plain", "oauth_token=" + enc(a.token) + "&oauth_token_secret=" + enc(a.secret));
			return;
		}
		if (err != null && !KEY.equals(r.p("consumer_key"))) {
			error(r, 401, "Invalid or missing consumer_key");
			return;
		}
		String user = err == null && t[0] != null && t[0].access ? t[0].user : null;
		switch (svc) {
		case "caches/search/nearest":
		case "caches/search/bbox":
		case "caches/search/all":
			search(r, site, svc.substring(14), user);
			break;
		case "caches/geocache":
			Rec c = cache(site, r.p("cache_code"));
			if (c == null) {
				error(r, 400, "This cache does not exist: " + r.p("cache_code"));
			} else {
				r.json(200, fields(c, site, r.p("fields"), user));
			}
			break;
		case "caches/geocaches":
			Map<String, Object> all = new LinkedHashMap<>();
			for (String code : r.p("cache_codes").split("\\|")) {
				Rec x = cache(site, code);
				all.put(code, x == null ? null : fields(x, site, r.p("fields"), user));
			}
			r.json(200, all);
			break;
		case "logs/submit":
			submit(r, site, user);
			break;
		default:
			error(r, 404, "Method not found");
		}
	}

	/** The search services with the filters difficulty, terrain, rating, size2, type, status and found_status. */
	static void search(Req r, String site, String kind, String user) throws IOException {
		String[] center = r.p("center").split("\\|"), box = r.p("bbox").split("\\|");
		String fs = r.p("found_status").isEmpty() ? "either" : r.p("found_status"), type = r.p("type").replaceFirst("^-", "");
		if ((kind.equals("nearest") && center.length != 2) || (kind.equals("bbox") && box.length != 4)) {
			error(r, 400, kind.equals("nearest") ? "Invalid center" : "Invalid bbox");
			return;
		} else if (!fs.equals("either") && user == null) {
			error(r, 401, "found_status needs Level 3 authentication");
			return;
		}
		List<String> states = List.of(r.p("status").isEmpty() ? new String[] {"Available"} : r.p("status").split("\\|"));
		String name = r.p("name").toLowerCase();
		Pattern glob = Pattern.compile(("\\Q" + name + "\\E").replace("*", "\\E.*\\Q"));
		double lat = num(center[0], 0), lon = center.length > 1 ? num(center[1], 0) : 0, radius = num(r.p("radius"), 1e9);
		List<Rec> found = new ArrayList<>();
		for (Rec c : data.caches(site)) {
			boolean ok = states.contains(c.status()) && (name.contains("*") ? glob.matcher(c.get("name").toLowerCase()).matches()
					: c.get("name").toLowerCase().contains(name));
			ok &= inRange(r.p("difficulty"), num(c.get("difficulty"), 1)) && inRange(r.p("terrain"), num(c.get("terrain"), 1))
					&& (r.p("rating").isEmpty() || (rating(c) != null && inRange(r.p("rating"), rating(c))));
			ok &= r.p("size2").isEmpty() || List.of(r.p("size2").split("\\|")).contains(ocSize(c));
			ok &= type.isEmpty() || List.of(type.split("\\|")).contains(c.get("type")) != r.p("type").startsWith("-");
			ok &= fs.equals("either") || c.foundBy(user) == fs.equals("found_only");
			if (kind.equals("nearest")) {
				ok &= StubServer.distance(lat, lon, c.lat(), c.lon()) <= radius;
			} else if (kind.equals("bbox")) {
				ok &= c.lat() >= num(box[0], 0) && c.lon() >= num(box[1], 0) && c.lat() <= num(box[2], 0) && c.lon() <= num(box[3], 0);
			}
			if (ok) {
				found.add(c);
			}
		}
		found.sort(kind.equals("nearest") ? Comparator.comparingDouble(c -> StubServer.distance(lat, lon, c.lat(), c.lon())) : Comparator.comparing(c -> c.code));
		int limit = Math.min(500, (int) num(r.p("limit"), 100)), offset = (int) num(r.p("offset"), 0);
		List<String> codes = new ArrayList<>();
		for (Rec c : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
			codes.add(c.code);
		}
		r.json(200, map("results", codes, "more", found.size() > offset + limit));
	}

	static String wptType(String t) {
		switch (t) {
		case "Parking Area": return "parking";
		case "Final Location": return "final";
		case "Stages of a Multicache": return "stage";
		case "Question to Answer": return "virtual-stage";
		case "Trailhead": return "path";
		case "Reference Point": return "poi";
		default: return "other";
		}
	}

	static Map<String, Object> person(String name) {
		return map("uuid", java.util.UUID.nameUUIDFromBytes(name.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString(), "username", name,
				"profile_url", "http://www.opencaching.pl/viewprofile.php?user=" + enc(name));
	}

	/** The asked OKAPI fields of a cache; unknown fields are left out. */
	static Map<String, Object> fields(Rec c, String site, String names, String user) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (String f : (names.isEmpty() ? "code|name|location|type|status" : names).split("\\|")) {
			switch (f) {
			case "code": m.put(f, c.code); break;
			case "name": m.put(f, c.get("name")); break;
			case "location": m.put(f, c.get("location")); break;
			case "type": m.put(f, c.get("type")); break;
			case "status": m.put(f, c.status()); break;
			case "owner": m.put(f, person(c.get("owner"))); break;
			case "size2": m.put(f, ocSize(c)); break;
			case "difficulty": m.put(f, num(c.get("difficulty"), 1)); break;
			case "terrain": m.put(f, num(c.get("terrain"), 1)); break;
			case "rating": m.put(f, rating(c)); break;
			case "rating_votes": m.put(f, c.get("votes").isEmpty() ? 0 : c.get("votes").split(",").length); break;
			case "recommendations": m.put(f, (int) num(c.get("recommendations"), 0)); break;
			case "founds": m.put(f, count(c, "Found it")); break;
			case "notfounds": m.put(f, count(c, "Didn't find it")); break;
			case "date_hidden": m.put(f, iso(c.get("hidden"))); break;
			case "description": m.put(f, c.get("desc")); break;
			case "hint2": m.put(f, c.get("hint")); break;
			case "hint": m.put(f, esc(c.get("hint"))); break;
			case "attrnames": m.put(f, c.all("attr")); break;
			case "country": m.put(f, c.get("country")); break;
			case "url": m.put(f, "http://www.opencaching." + site + "/viewcache.php?wp=" + c.code); break;
			case "internal_id": m.put(f, String.valueOf(c.id)); break;
			case "is_found": m.put(f, user != null && c.foundBy(user)); break;
			case "latest_logs":
				List<Object> logs = new ArrayList<>();
				for (String[] l : c.sortedLogs().subList(0, Math.min(10, c.logs.size()))) {
					logs.add(map("uuid", l[4], "date", iso(l[0]), "user", person(l[2]), "type", l[1], "comment", l[3]));
				}
				m.put(f, logs);
				break;
			case "alt_wpts":
				List<Object> wpts = new ArrayList<>();
				for (String w : c.all("wpt")) {
					String[] p = w.split("\\|", -1);
					wpts.add(map("name", c.code + "-" + p[0], "location", p[2] + "|" + p[3], "type", wptType(p[1]), "type_name", p[1], "sym", p[1],
							"description", p[4] + (p[5].isEmpty() ? "" : ": " + p[5])));
				}
				m.put(f, wpts);
				break;
			default:
			}
		}
		return m;
	}

	/** logs/submit: the reply is JSON without '&', '=', '+' or '%', since the app form-decodes it. */
	static void submit(Req r, String site, String user) throws IOException {
		Rec c = cache(site, r.p("cache_code"));
		String type = r.p("logtype"), when = r.p("when"), date;
		if (user == null) {
			error(r, 401, "This method needs an OAuth access token");
			return;
		} else if (c == null || !LOG_TYPES.contains(type)) {
			error(r, 400, c == null ? "This cache does not exist" : "Invalid logtype");
			return;
		}
		if (when.isEmpty()) {
			date = LocalDate.now().toString();
		} else if (when.matches("\\d{1,2}\\.\\d{1,2}\\.\\d{4}")) {
			String[] d = when.split("\\.");
			date = String.format("%s-%02d-%02d", d[2], Integer.parseInt(d[1]), Integer.parseInt(d[0]));
		} else if (when.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
			date = when.substring(0, 10);
		} else {
			error(r, 400, "Invalid when");
			return;
		}
		if (type.equals("Found it") && c.foundBy(user)) {
			r.json(200, map("success", false, "message", "You have already found this cache", "log_uuid", null));
		} else if (type.equals("Found it") && !c.get("password").isEmpty() && !c.get("password").equalsIgnoreCase(r.p("password"))) {
			r.json(200, map("success", false, "message", "Invalid password for this cache", "log_uuid", null));
		} else {
			c.addLog(date, type, user, r.p("comment"));
			r.json(200, map("success", true, "message", "Your cache log entry was posted successfully", "log_uuid", c.logs.get(c.logs.size() - 1)[4]));
		}
	}
}
