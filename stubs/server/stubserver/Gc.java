// Stand-in pages of geocaching.com, its map tile service and GCVote, computed from the server's data.
package stubserver;

import static stubserver.StubServer.data;
import static stubserver.StubServer.esc;
import static stubserver.StubServer.json;
import static stubserver.StubServer.map;
import static stubserver.StubServer.num;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer.Rec;
import stubserver.StubServer.Req;

class Gc {
	static final String SP = " ".repeat(28);
	static final String BASE = "http://www.geocaching.com";
	/** Session cookie value to user name. */
	static final Map<String, String> sessions = new LinkedHashMap<>();

	static void handle(Req r) throws IOException {
		String p = r.path.toLowerCase(), user = sessions.get(r.cookies.getOrDefault("gspkauth", ""));
		switch (p) {
		case "/login/default.aspx": login(r); break;
		case "/seek/nearest.aspx": nearest(r, user); break;
		case "/seek/cache_details.aspx": detail(r, user); break;
		case "/seek/geocache.logbook": logbook(r); break;
		case "/seek/log.aspx": logCache(r, user); break;
		case "/track/search.aspx": trackSearch(r, user); break;
		case "/track/details.aspx": trackDetail(r, user); break;
		case "/track/log.aspx": trackLog(r, user); break;
		case "/map/default.aspx": mapPage(r, user); break;
		default:
			if (p.matches(".*\\.(png|gif|jpg|jpeg)")) {
				// Every path ending in an image extension gets the same PNG bytes with an
				// image/png type, even for .gif or .jpg names, whereas the real site serves each
				// actual image in its own format.
				r.send(200, "image/png", StubServer.imagePng);
			} else {
				r.send(404, "text/html", page(r, user, "Not found", "<p>The page you requested was not found.</p>"));
			}
		}
	}

	// ---------------------------------------------------------------- page parts

	static String page(Req r, String user, String title, String body) {
		String g = user == null ? "" : data.user(user).guid();
		// The __VIEWSTATE written into every form is just the request's raw query in base64, or a
		// fixed value when the query is empty. ASP.NET view state instead carries serialized page
		// state. nearest() depends on this encoding: it decodes a posted __VIEWSTATE back into the
		// first page's query to rebuild the same search.
		String state = Base64.getEncoder().encodeToString(r.rawQuery.getBytes(StandardCharsets.UTF_8));
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\" /><title>" + esc(title) + " - Geocaching</title></head><body>\n"
				+ "<div id=\"hd\">" + (user == null ? "<a href=\"/login/default.aspx\">Sign In</a>"
						: "<span class=\"SignedInText\">You are signed in as <a href=\"/profile/?guid=" + g + "\">" + esc(user)
								+ "</a></span> <a href=\"/login/default.aspx?RESET=Y&amp;uid=" + g + "\">Sign Out</a>") + "</div>\n"
				+ "<form name=\"aspnetForm\" method=\"post\" action=\"" + esc(r.path + (r.rawQuery.isEmpty() ? "" : "?" + r.rawQuery)) + "\" id=\"aspnetForm\">\n"
				+ hidden("__VIEWSTATE", state.isEmpty() ? "L3dFUERnPT0=" : state) + hidden("__VIEWSTATE1", "L3dFUGFBOFBGRGhr")
				+ hidden("__VIEWSTATEGENERATOR", "CA0B0334") + body + "\n</form></body></html>\n";
	}

	static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" id=\"" + name + "\" value=\"" + value + "\" />\n";
	}

	static String gcType(String t) {
		switch (t) {
		case "Traditional": return "Traditional Cache";
		case "Multi": return "Multi-cache";
		case "Virtual": return "Virtual Cache";
		case "Event": return "Event Cache";
		case "Webcam": return "Webcam Cache";
		default: return "Unknown Cache";
		}
	}

	static String gcSize(String s) {
		return s.equals("none") ? "Virtual" : s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	static String gcLogType(String t) {
		return t.equals("Comment") ? "Write note" : t;
	}

	static String logImage(String t) {
		return t.equals("Found it") ? "2.png" : t.equals("Didn't find it") ? "3.png" : "4.png";
	}

	/** yyyy-MM-dd to MM/dd/yyyy. */
	static String usDate(String d) {
		return d.substring(5, 7) + "/" + d.substring(8, 10) + "/" + d.substring(0, 4);
	}

	/** Degrees and minutes, e.g. "N 50° 05.221 E 014° 25.248". */
	static String coords(double lat, double lon) {
		return dm(lat, "N", "S", 2) + " " + dm(lon, "E", "W", 3);
	}

	static String dm(double v, String pos, String neg, int digits) {
		double a = Math.abs(v);
		int d = (int) a;
		return String.format(Locale.US, "%s %0" + digits + "d\u00b0 %06.3f", v < 0 ? neg : pos, d, (a - d) * 60);
	}

	static Rec cacheBy(String key, String value) {
		for (Rec c : data.caches("gc")) {
			if (key.equals("guid") ? c.guid().equalsIgnoreCase(value) : c.code.equalsIgnoreCase(value)) {
				return c;
			}
		}
		return null;
	}

	static String rot13(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			sb.append(c >= 'a' && c <= 'z' ? (char) ('a' + (c - 'a' + 13) % 26) : c >= 'A' && c <= 'Z' ? (char) ('A' + (c - 'A' + 13) % 26) : c);
		}
		return sb.toString();
	}

	/** A posted M/d/yyyy date as yyyy-MM-dd, or null. */
	static String postedDate(String s) {
		try {
			SimpleDateFormat in = new SimpleDateFormat("M/d/yyyy");
			in.setLenient(false);
			return new SimpleDateFormat("yyyy-MM-dd").format(in.parse(s));
		} catch (ParseException e) {
			return null;
		}
	}

	static String textToHtml(String s) {
		return esc(s).replace("\r\n", "\n").replace("\n", "<br />");
	}

	// ---------------------------------------------------------------- login and search

	static void login(Req r) throws IOException {
		String user = sessions.get(r.cookies.getOrDefault("gspkauth", "")), msg = "", cookie;
		if (r.post()) {
			Rec u = data.user(r.p("ctl00$ContentBody$tbUsername"));
			if (u != null && u.get("password").equals(r.p("ctl00$ContentBody$tbPassword"))) {
				String t = StubServer.token(16);
				sessions.put(t, u.code);
				user = u.code;
				cookie = "gspkauth=" + t + "; path=/; HttpOnly";
				msg = "<p>Welcome back, " + esc(user) + ".</p>";
			} else {
				user = null;
				cookie = "ASP.NET_SessionId=" + StubServer.token(12) + "; path=/; HttpOnly";
				msg = "<p class=\"Validation\">The username or password you entered does not match.</p>";
			}
		} else {
			cookie = "ASP.NET_SessionId=" + StubServer.token(12) + "; path=/; HttpOnly";
		}
		r.send(200, "text/html", page(r, user, "Sign In", msg
				+ "<input name=\"ctl00$ContentBody$tbUsername\" type=\"text\" id=\"ctl00_ContentBody_tbUsername\" />\n"
				+ "<input name=\"ctl00$ContentBody$tbPassword\" type=\"password\" id=\"ctl00_ContentBody_tbPassword\" />\n"
				+ "<input type=\"submit\" name=\"ctl00$ContentBody$btnSignIn\" value=\"Sign In\" id=\"ctl00_ContentBody_btnSignIn\" />"),
				"Set-Cookie", cookie);
	}

	/** Page 1 by GET; later pages by a postback whose __VIEWSTATE carries the first page's query. */
	static void nearest(Req r, String user) throws IOException {
		List<String[]> q = r.query;
		String state = r.post() ? new String(Base64.getDecoder().decode(r.p("__VIEWSTATE")), StandardCharsets.UTF_8) : "";
		if (!state.isEmpty()) {
			q = StubServer.parseForm(state);
		}
		Map<String, String> m = new LinkedHashMap<>();
		for (String[] kv : q) {
			m.putIfAbsent(kv[0], kv[1]);
		}
		String target = r.p("__EVENTTARGET");
		int page = target.contains("lbGoToPage_") ? Integer.parseInt(target.substring(target.indexOf("lbGoToPage_") + 11)) : 1;
		boolean byPlace = m.containsKey("origin_lat");
		double lat = num(m.getOrDefault("origin_lat", ""), 0), lon = num(m.getOrDefault("origin_long", ""), 0);
		double dist = num(m.getOrDefault("dist", ""), 100);
		String key = m.getOrDefault("key", "").toLowerCase();
		List<Rec> found = new ArrayList<>();
		for (Rec c : data.caches("gc")) {
			if (c.status().equals("Archived") || ("1".equals(m.get("f")) && user != null && c.foundBy(user))) {
				continue;
			}
			if (byPlace ? StubServer.distance(lat, lon, c.lat(), c.lon()) <= dist : c.get("name").toLowerCase().contains(key)) {
				found.add(c);
			}
		}
		found.sort(byPlace ? Comparator.comparingDouble(c -> StubServer.distance(lat, lon, c.lat(), c.lon()))
				: Comparator.comparing(c -> c.get("name").toLowerCase()));
		int pages = Math.max(1, (found.size() + 19) / 20);
		StringBuilder sb = new StringBuilder("<div id=\"ctl00_ContentBody_ResultsPanel\">\n<table class=\"NoBottomSpacing\"><tbody><tr>"
				+ "<td class=\"PageBuilderWidget\"><span>Total Records: <b>" + found.size() + "</b> - Page: <b>" + page + "</b> of <b>" + pages
				+ "</b></span></td><td class=\"PageBuilderWidget\">");
		for (int i = 1; i <= pages; i++) {
			sb.append(" <a id=\"ctl00_ContentBody_pgrTop_lbGoToPage_").append(i).append("\" href=\"javascript:__doPostBack('ctl00$ContentBody$pgrTop$lbGoToPage_")
					.append(i).append("','')\">").append(i).append("</a>");
		}
		sb.append("</td></tr></tbody></table>\n<table class=\"SearchResultsTable Table\"><tbody>\n<tr class=\"SolidRow\"><th></th><th>Distance</th>"
				+ "<th>Favorites</th><th></th><th></th><th>Cache Name</th><th></th><th>D/T</th><th>Size</th><th>Placed</th><th>Last Found</th></tr>\n");
		for (Rec c : found.subList(Math.min(found.size(), (page - 1) * 20), Math.min(found.size(), page * 20))) {
			String href = "/seek/cache_details.aspx?guid=" + c.guid(), type = gcType(c.get("type"));
			String mark = user == null ? "" : c.foundBy(user) ? "<img src=\"/images/icons/16/found.png\" alt=\"Found It!\" title=\"Found It!\" />"
					: c.get("owner").equalsIgnoreCase(user) ? "<img src=\"/images/icons/16/placed.png\" alt=\"My Cache\" title=\"My Cache\" />" : "";
			sb.append("<tr class=\"Data BorderTop\"><td></td><td>")
					.append(byPlace ? String.format(Locale.US, "%.1fkm", StubServer.distance(lat, lon, c.lat(), c.lon())) : "")
					.append("</td><td>").append(c.get("favorites", "0")).append("</td><td>").append(mark)
					.append("</td><td><a href=\"").append(href).append("\"><img src=\"/images/wpttypes/2.gif\" alt=\"").append(type).append("\" title=\"")
					.append(type).append("\" /></a></td><td><a href=\"").append(href).append("\" class=\"lnk")
					.append(c.status().equals("Available") ? "" : " Strike").append("\"><span>").append(esc(c.get("name")))
					.append("</span></a><br /><span class=\"small\">").append(SP).append("by ").append(esc(c.get("owner"))).append(SP).append("|")
					.append(SP).append(c.code).append(SP).append("|").append(SP).append(esc(c.get("country"))).append("</span></td><td>")
					.append(tbsIn(c).isEmpty() ? "" : "<a href=\"/track/search.aspx?wid=" + c.guid() + "\"><img src=\"/images/wpttypes/21.gif\" alt=\"Travel Bug\" /></a>")
					.append("</td><td>").append(c.get("difficulty")).append("/").append(c.get("terrain")).append("</td><td>")
					.append(gcSize(c.get("size"))).append("</td><td>").append(usDate(c.get("hidden"))).append("</td><td></td></tr>\n");
		}
		sb.append("</tbody></table>\n</div>");
		String body = page(r, user, "Nearest Cache Listing", sb.toString());
		if (!state.isEmpty()) {
			body = body.replaceFirst("id=\"__VIEWSTATE\" value=\"[^\"]*\"", "id=\"__VIEWSTATE\" value=\"" + r.p("__VIEWSTATE") + "\"");
		}
		r.send(200, "text/html", body);
	}

	static List<Rec> tbsIn(Rec cache) {
		List<Rec> l = new ArrayList<>();
		for (Rec t : data.tbs) {
			if (t.get("cache").equalsIgnoreCase(cache.code)) {
				l.add(t);
			}
		}
		return l;
	}

	// ---------------------------------------------------------------- cache detail, logbook, log

	static void detail(Req r, String user) throws IOException {
		Rec c = r.p("guid").isEmpty() ? cacheBy("code", r.p("wp")) : cacheBy("guid", r.p("guid"));
		if (c == null) {
			r.send(200, "text/html", page(r, user, "Cache not found", "<p>Sorry, the cache you are looking for does not exist.</p>"));
			return;
		}
		String g = c.guid(), type = gcType(c.get("type")), size = gcSize(c.get("size")).toLowerCase();
		String status = c.status();
		StringBuilder sb = new StringBuilder("<script type=\"text/javascript\">\n//<![CDATA[\nvar userToken = '" + c.code + "';\n//]]>\n</script>\n");
		if (!status.equals("Available")) {
			sb.append("<ul class=\"OldWarning\"><li>").append(status.equals("Archived") ? "This cache has been archived, but is available for viewing for archival purposes."
					: "This cache is temporarily unavailable. Read the logs below to read the status for this cache.").append("</li></ul>\n");
		}
		sb.append("<h2><span id=\"ctl00_ContentBody_CacheName\">").append(esc(c.get("name"))).append("</span></h2>\n")
				.append("<span id=\"ctl00_ContentBody_CoordInfoLinkControl1_uxCoordInfoCode\" class=\"CoordInfoCode\">").append(c.code).append("</span>\n")
				.append("<div id=\"cacheDetails\"><p class=\"cacheImage\"><a href=\"/about/cache_types.aspx\"><img src=\"/images/WptTypes/2.gif\" alt=\"")
				.append(type).append("\" title=\"").append(type).append("\" /></a></p></div>\n")
				.append("<div id=\"ctl00_ContentBody_mcd1\">A cache by <a href=\"/profile/?u=").append(esc(c.get("owner"))).append("\">")
				.append(esc(c.get("owner"))).append("</a></div>\n")
				.append("<div id=\"ctl00_ContentBody_mcd2\">").append(c.get("type").equals("Event") ? "Event Date" : "Hidden").append(" : ")
				.append(usDate(c.get("hidden"))).append("</div>\n")
				.append("<span id=\"ctl00_ContentBody_uxLegendScale\"><img src=\"/images/stars/stars.gif\" alt=\"").append(c.get("difficulty"))
				.append(" out of 5\" /></span>\n<span id=\"ctl00_ContentBody_Localize12\"><img src=\"/images/stars/stars.gif\" alt=\"")
				.append(c.get("terrain")).append(" out of 5\" /></span>\n")
				.append("<div id=\"ctl00_ContentBody_size\"><p>Size: <span class=\"minorCacheDetails\"><img src=\"/images/icons/container/").append(size)
				.append(".gif\" alt=\"Size: ").append(size).append("\" title=\"Size: ").append(size).append("\" /></span></p></div>\n")
				.append("<span class=\"favorite-value\">").append(c.get("favorites", "0")).append("</span>\n");
		if (user != null && c.foundBy(user)) {
			sb.append("<img id=\"ctl00_ContentBody_GeoNav_logTypeImage\" src=\"/images/logtypes/2.png\" alt=\"Found it\" />\n");
		}
		if (user != null && c.get("owner").equalsIgnoreCase(user)) {
			sb.append("<a href=\"/hide/report.aspx?guid=").append(g).append("\">Edit Listing</a>\n");
		}
		sb.append("<a id=\"ctl00_ContentBody_lnkPrintFriendly\" href=\"/seek/cdpf.aspx?guid=").append(g).append("\">Print</a>\n")
				.append("<span id=\"uxLatLon\">").append(coords(c.lat(), c.lon())).append("</span>\n")
				.append("<span id=\"ctl00_ContentBody_Location\">In ").append(esc(c.get("country"))).append("</span>\n")
				.append("<span id=\"ctl00_ContentBody_ShortDescription\">").append(c.get("short")).append("</span>\n")
				.append("<span id=\"ctl00_ContentBody_LongDescription\">").append(c.get("desc")).append("</span>\n")
				.append("<div id=\"div_hint\">").append(esc(rot13(c.get("hint")))).append("</div>\n")
				.append("<table class=\"Table\" id=\"ctl00_ContentBody_Waypoints\"><thead><tr><th></th><th></th><th>Prefix</th><th>Lookup</th><th></th>"
						+ "<th>Name</th><th>Coordinate</th><th></th></tr></thead><tbody>\n");
		for (String w : c.all("wpt")) {
			String[] f = w.split("\\|", -1);
			String wid = java.util.UUID.nameUUIDFromBytes((c.code + f[0]).getBytes(StandardCharsets.UTF_8)).toString();
			sb.append("<tr class=\"BorderBottom\"><td></td><td><img src=\"/images/wpttypes/sm/wpt.jpg\" alt=\"").append(f[1]).append("\" /></td><td>")
					.append(f[0]).append("</td><td>").append(f[0]).append(c.code.substring(2)).append("</td><td></td><td><a href=\"/hide/wptlist.aspx?WID=")
					.append(wid).append("&amp;REFWPT=").append(g).append("\">").append(esc(f[4])).append("</a> (").append(f[1]).append(")</td><td>")
					.append(coords(num(f[2], 0), num(f[3], 0))).append("</td><td></td></tr>\n<tr><td></td><td>Note:</td><td>")
					.append(esc(f[5])).append("</td><td colspan=\"5\"></td></tr>\n");
		}
		sb.append("</tbody></table>\n<div class=\"WidgetBody\">\n");
		for (String a : c.all("attr")) {
			sb.append("<img src=\"/images/attributes/").append(a.toLowerCase().replaceAll("[^a-z0-9]", "")).append("-yes.gif\" alt=\"").append(esc(a))
					.append("\" title=\"").append(esc(a)).append("\" width=\"30\" height=\"30\" /> ");
		}
		sb.append("<p><small><a href=\"/about/icons.aspx\" title=\"What are Attributes?\">What are Attributes?</a></small></p></div>\n<div class=\"WidgetBody\"><ul>\n");
		for (Rec t : tbsIn(c)) {
			sb.append("<li><a href=\"" + BASE + "/track/details.aspx?guid=").append(t.guid()).append("\" class=\"lnk\"><img src=\"" + BASE
					+ "/images/wpttypes/sm/21.gif\" width=\"16\" /><span>").append(esc(t.get("name"))).append("</span></a></li>\n");
		}
		sb.append("</ul><div id=\"ctl00_ContentBody_uxTravelBugList_uxTrackableItemsHistory\"><a href=\"/track/search.aspx?wid=").append(g)
				.append("\">View past Trackables</a></div></div>\n");
		r.send(200, "text/html", page(r, user, c.code + " " + c.get("name"), sb.toString()));
	}

	static void logbook(Req r) throws IOException {
		Rec c = cacheBy("code", r.p("tkn"));
		if (c == null) {
			r.json(200, map("status", "error", "msg", "Invalid token"));
			return;
		}
		List<String[]> logs = c.sortedLogs();
		int num = (int) num(r.p("num"), 10), idx = (int) num(r.p("idx"), 1);
		List<Object> out = new ArrayList<>();
		for (String[] l : logs.subList(Math.min(logs.size(), (idx - 1) * num), Math.min(logs.size(), idx * num))) {
			int finds = 0;
			for (Rec o : data.caches("gc")) {
				for (String[] ol : o.logs) {
					finds += ol[1].equals("Found it") && ol[2].equalsIgnoreCase(l[2]) ? 1 : 0;
				}
			}
			out.add(map("LogID", out.size() + (idx - 1) * num + 1, "LogGuid", l[4], "LogType", gcLogType(l[1]), "LogTypeImage", logImage(l[1]),
					"LogText", l[3], "Visited", usDate(l[0]), "UserName", l[2], "GeocacheFindCount", finds));
		}
		r.json(200, map("status", "success", "data", out, "pageInfo", map("idx", idx, "size", num, "totalRows", logs.size(),
				"totalPages", (logs.size() + num - 1) / num)));
	}

	static final String[][] CACHE_LOG_TYPES = {{"2", "Found it"}, {"3", "Didn't find it"}, {"4", "Comment"}};

	static String options(String[][] types) {
		StringBuilder sb = new StringBuilder("<select name=\"ctl00$ContentBody$LogBookPanel1$ddLogType\" id=\"ctl00_ContentBody_LogBookPanel1_ddLogType\">\n"
				+ "<option selected=\"selected\" value=\"-1\">- Select Type of Log -</option>\n");
		for (String[] t : types) {
			sb.append("<option value=\"").append(t[0]).append("\">").append(esc(gcLogType(t[1]))).append("</option>\n");
		}
		return sb.append("</select>\n<input name=\"ctl00$ContentBody$LogBookPanel1$uxDateVisited\" type=\"text\" id=\"ctl00_ContentBody_LogBookPanel1_uxDateVisited\" />\n"
				+ "<textarea name=\"ctl00$ContentBody$LogBookPanel1$uxLogInfo\" id=\"ctl00_ContentBody_LogBookPanel1_uxLogInfo\"></textarea>\n").toString();
	}

	static String typeOf(String[][] types, String value) {
		for (String[] t : types) {
			if (t[0].equals(value)) {
				return t[1];
			}
		}
		return null;
	}

	static void logCache(Req r, String user) throws IOException {
		Rec c = cacheBy("guid", r.p("guid"));
		String body;
		if (user == null) {
			body = "<p>Please sign in to post a log.</p>";
		} else if (c == null) {
			body = "<p>Sorry, the cache you are looking for does not exist.</p>";
		} else if (r.post()) {
			String type = typeOf(CACHE_LOG_TYPES, r.p("ctl00$ContentBody$LogBookPanel1$ddLogType"));
			String date = postedDate(r.p("ctl00$ContentBody$LogBookPanel1$uxDateVisited"));
			if (type == null || date == null) {
				body = "<p class=\"Validation\">Please choose a log type and a valid date.</p>" + options(CACHE_LOG_TYPES);
			} else {
				c.addLog(date, type, user, textToHtml(r.p("ctl00$ContentBody$LogBookPanel1$uxLogInfo")));
				// Trackable actions: "<id>_DroppedOff" or "<id>_Visited" for bugs the user holds.
				for (String a : r.p("ctl00$ContentBody$LogBookPanel1$uxTrackables$hdnSelectedActions").split(",")) {
					for (Rec t : inventory(user)) {
						if (a.equals(t.id + "_Visited") || a.equals(t.id + "_DroppedOff")) {
							t.addLog(date, a.endsWith("_Visited") ? "Visited" : "Dropped Off", user, "In " + esc(c.get("name")));
							if (a.endsWith("_DroppedOff")) {
								t.set("cache", c.code);
								t.set("holder", "");
							}
						}
					}
				}
				body = "<p id=\"ctl00_ContentBody_LogBookPanel1_lbConfirm\">Your log for " + esc(c.get("name")) + " has been posted.</p>";
			}
		} else {
			body = "<h2>" + esc(c.get("name")) + "</h2>\n" + options(CACHE_LOG_TYPES) + inventoryTable(user)
					+ "<input type=\"submit\" name=\"ctl00$ContentBody$LogBookPanel1$btnSubmitLog\" value=\"Submit Log Entry\" />";
		}
		r.send(200, "text/html", page(r, user, "Post a New Log", body));
	}

	/** The travel bugs the user holds. */
	static List<Rec> inventory(String user) {
		List<Rec> l = new ArrayList<>();
		for (Rec t : data.tbs) {
			if (t.get("holder").equalsIgnoreCase(user)) {
				l.add(t);
			}
		}
		return l;
	}

	/** The log form's inventory: code, name and an action per bug, then a footer row. */
	static String inventoryTable(String user) {
		StringBuilder sb = new StringBuilder("<table id=\"tblTravelBugs\"><tbody>\n");
		for (Rec t : inventory(user)) {
			sb.append("<tr><td>").append(t.code).append("</td><td>").append(esc(t.get("name"))).append("</td><td><select id=\"ddl").append(t.id)
					.append("\"><option value=\"").append(t.id).append("\">No Action</option><option value=\"").append(t.id)
					.append("_DroppedOff\">Dropped Off</option><option value=\"").append(t.id).append("_Visited\">Visited</option></select></td></tr>\n");
		}
		return sb.append("<tr><td colspan=\"3\"><a href=\"#\">Apply to all</a></td></tr>\n</tbody></table>\n").toString();
	}

	// ---------------------------------------------------------------- trackables

	static Rec tbBy(Req r) {
		for (Rec t : data.tbs) {
			if (t.guid().equalsIgnoreCase(r.p("guid")) || t.guid().equalsIgnoreCase(r.p("wid")) || String.valueOf(t.id).equals(r.p("id"))
					|| (!r.p("tracker").isEmpty() && (t.code.equalsIgnoreCase(r.p("tracker")) || t.get("tracking").equalsIgnoreCase(r.p("tracker"))))) {
				return t;
			}
		}
		return null;
	}

	/** Where the bug is: a link to its cache, its holder, or an unknown place. */
	static String location(Rec t, String id) {
		Rec c = cacheBy("code", t.get("cache"));
		if (c != null) {
			return "<a" + id + " href=\"" + BASE + "/seek/cache_details.aspx?guid=" + c.guid() + "\">In " + esc(c.get("name")) + "</a>";
		}
		if (!t.get("holder").isEmpty()) {
			return "<a" + id + " href=\"/profile/?u=" + esc(t.get("holder")) + "\">In the hands of " + esc(t.get("holder")) + ".</a>";
		}
		return "<a" + id + ">Unknown Location</a>";
	}

	static void trackSearch(Req r, String user) throws IOException {
		String uid = r.p("uid"), k = r.p("k").toLowerCase(), wid = r.p("wid");
		StringBuilder sb = new StringBuilder("<table class=\"Table\"><thead><tr><th></th><th>Trackable Name</th><th>Owner</th><th>Released</th>"
				+ "<th>Last Location</th></tr></thead><tbody>\n");
		int n = 0;
		for (Rec t : data.tbs) {
			Rec owner = data.user(t.get("owner"));
			Rec in = cacheBy("code", t.get("cache"));
			boolean match = !uid.isEmpty() ? owner != null && owner.guid().equalsIgnoreCase(uid)
					: !wid.isEmpty() ? in != null && in.guid().equalsIgnoreCase(wid) : !k.isEmpty() && t.get("name").toLowerCase().contains(k);
			if (match) {
				n++;
				sb.append("<tr><td></td><td><img src=\"/images/wpttypes/sm/21.gif\" alt=\"\" /> <a href=\"/track/details.aspx?id=").append(t.id).append("\">")
						.append(esc(t.get("name"))).append("</a></td><td>").append(esc(t.get("owner"))).append("</td><td>")
						.append(usDate(t.get("released"))).append("</td><td>").append(location(t, "")).append("</td></tr>\n");
			}
		}
		if (n > 0) { // a found list ends with a row of its count, without a link
			sb.append("<tr><td colspan=\"5\">Total Records: ").append(n).append("</td></tr>\n");
		}
		r.send(200, "text/html", page(r, user, "Trackable Search", sb.append("</tbody></table>").toString()));
	}

	static void trackDetail(Req r, String user) throws IOException {
		Rec t = tbBy(r);
		if (t == null) {
			r.send(200, "text/html", page(r, user, "Trackable not found", "<p>This trackable item does not exist.</p>"));
			return;
		}
		String released;
		try {
			released = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd").parse(t.get("released")));
		} catch (ParseException e) {
			released = "";
		}
		int page = Math.max(1, (int) num(r.p("page"), 1));
		List<String[]> logs = t.sortedLogs();
		StringBuilder sb = new StringBuilder("<h2><span id=\"ctl00_ContentBody_lbHeading\">" + esc(t.get("name")) + "</span></h2>\n"
				+ "<img id=\"ctl00_ContentBody_BugTypeImage\" src=\"" + BASE + "/images/wpttypes/21.gif\" alt=\"Travel Bug\" />\n"
				+ "<span id=\"ctl00_ContentBody_BugDetails_BugTBNum\">Use <strong>" + t.code + "</strong> to reference this item.</span>\n"
				+ "<a id=\"ctl00_ContentBody_BugDetails_BugOwner\" href=\"/profile/?u=" + esc(t.get("owner")) + "\">" + esc(t.get("owner")) + "</a>\n"
				+ "<span id=\"ctl00_ContentBody_BugDetails_BugReleaseDate\">" + released + "</span>\n"
				+ "<span id=\"ctl00_ContentBody_BugDetails_BugOrigin\">" + esc(t.get("origin")) + "</span>\n"
				+ location(t, " id=\"ctl00_ContentBody_BugDetails_BugLocation\"") + "\n"
				+ "<div id=\"TrackableGoal\">" + t.get("goal") + "</div>\n<div id=\"TrackableDetails\">" + t.get("about") + "</div>\n"
				+ "<a id=\"ctl00_ContentBody_LogLink\" href=\"/track/log.aspx?wid=" + t.guid() + "\">Add a Log Entry</a>\n"
				+ (user != null && t.get("owner").equalsIgnoreCase(user) ? "<a id=\"ctl00_ContentBody_EditLink\" href=\"/track/edit.aspx?guid=" + t.guid() + "\">Edit</a>\n" : "")
				+ "<table class=\"TrackableItemLogTable Table\"><tbody>\n");
		for (String[] l : logs.subList(Math.min(logs.size(), (page - 1) * 10), Math.min(logs.size(), page * 10))) {
			sb.append("<tr class=\"Data BorderTop\"><td><img src=\"/images/logtypes/4.png\" alt=\"\" /> ").append(esc(l[1])).append("</td><td>")
					.append(usDate(l[0])).append("</td><td><a href=\"/profile/?u=").append(esc(l[2])).append("\">").append(esc(l[2]))
					.append("</a></td></tr>\n<tr class=\"Data BorderBottom\"><td colspan=\"3\">").append(l[3]).append("</td></tr>\n");
		}
		r.send(200, "text/html", page(r, user, t.code + " " + t.get("name"), sb.append("</tbody></table>").toString()));
	}

	static String[][] tbLogTypes(Rec t) {
		return t.get("cache").isEmpty() ? new String[][] {{"4", "Write note"}, {"48", "Discovered It"}, {"19", "Grab It (Not from its Cache)"}}
				: new String[][] {{"4", "Write note"}, {"48", "Discovered It"}, {"13", "Retrieve It from a Cache"}, {"19", "Grab It (Not from its Cache)"}};
	}

	static void trackLog(Req r, String user) throws IOException {
		Rec t = tbBy(r);
		String body;
		if (user == null) {
			body = "<p>Please sign in to post a log.</p>";
		} else if (t == null) {
			body = "<p>This trackable item does not exist.</p>";
		} else if (r.post()) {
			String type = typeOf(tbLogTypes(t), r.p("ctl00$ContentBody$LogBookPanel1$ddLogType"));
			String date = postedDate(r.p("ctl00$ContentBody$LogBookPanel1$uxDateVisited"));
			if (!t.get("tracking").equalsIgnoreCase(r.p("ctl00$ContentBody$LogBookPanel1$tbCode").trim())) {
				body = "<span id=\"ctl00_ContentBody_LogBookPanel1_RequiredFieldCode\" class=\"Validation\">The tracking code is not valid.</span>\n"
						+ options(tbLogTypes(t));
			} else if (type == null || date == null) {
				body = "<p class=\"Validation\">Please choose a log type and a valid date.</p>" + options(tbLogTypes(t));
			} else {
				t.addLog(date, type, user, textToHtml(r.p("ctl00$ContentBody$LogBookPanel1$uxLogInfo")));
				if (type.startsWith("Retrieve") || type.startsWith("Grab")) {
					t.set("cache", "");
					t.set("holder", user);
				}
				body = "<p>Your log for " + esc(t.get("name")) + " has been posted.</p>";
			}
		} else {
			body = "<h2>" + esc(t.get("name")) + "</h2>\n" + options(tbLogTypes(t))
					+ "<input name=\"ctl00$ContentBody$LogBookPanel1$tbCode\" type=\"text\" id=\"ctl00_ContentBody_LogBookPanel1_tbCode\" />\n"
					+ "<input type=\"submit\" name=\"ctl00$ContentBody$LogBookPanel1$btnSubmitLog\" value=\"Submit Log Entry\" />";
		}
		r.send(200, "text/html", page(r, user, "Post a Trackable Log", body));
	}

	// ---------------------------------------------------------------- map

	static void mapPage(Req r, String user) throws IOException {
		String session = r.cookies.getOrDefault("gspkauth", "");
		r.send(200, "text/html", page(r, user, "Geocaching Maps", user == null ? "<div id=\"map_canvas\"></div>"
				: "<div id=\"map_canvas\"></div>\n<script type=\"text/javascript\">\nvar gsSession = new Groundspeak.UserSession('"
						+ data.user(user).guid().substring(0, 8) + "', {userOptions:'XPTf', sessionToken:'" + session + "', subscriberType: 1});\n</script>"));
	}

	/** map.info: the 4-pixel cells of a 256-pixel Web-Mercator tile that hold caches; map.details: one cache. */
	static void tiles(Req r) throws IOException {
		String p = r.path.toLowerCase();
		if (p.equals("/map.info")) {
			int x = (int) num(r.p("x"), -1), y = (int) num(r.p("y"), -1), z = (int) num(r.p("z"), 0);
			double size = 256 * Math.pow(2, z);
			List<String> keys = new ArrayList<>();
			Map<String, List<Object>> cells = new LinkedHashMap<>();
			for (Rec c : data.caches("gc")) {
				double sin = Math.sin(Math.toRadians(c.lat()));
				double px = (c.lon() + 180) / 360 * size, py = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
				if (!c.status().equals("Archived") && (int) Math.floor(px / 256) == x && (int) Math.floor(py / 256) == y) {
					String key = "(" + (int) ((px - x * 256) / 4) + ", " + (int) ((py - y * 256) / 4) + ")";
					if (!cells.containsKey(key)) {
						keys.add(key);
						cells.put(key, new ArrayList<>());
					}
					cells.get(key).add(map("i", String.valueOf(c.id), "n", c.get("name")));
				}
			}
			// The grid is always sent empty. A UTFGrid response fills its grid with rows of
			// characters that tie each 4-pixel cell to one of the keys. A client here can locate
			// caches only by parsing the "(x, y)" cell keys and their data.
			r.json(200, map("grid", List.of(), "keys", keys, "data", cells));
		} else if (p.equals("/map.details")) {
			List<Object> out = new ArrayList<>();
			for (Rec c : data.caches("gc")) {
				if (String.valueOf(c.id).equals(r.p("i"))) {
					out.add(map("name", c.get("name"), "gc", c.code, "g", c.guid(), "available", c.status().equals("Available"),
							"archived", c.status().equals("Archived"), "fp", c.get("favorites", "0"), "difficulty", map("text", c.get("difficulty")),
							"terrain", map("text", c.get("terrain")), "hidden", usDate(c.get("hidden")), "container", map("text", gcSize(c.get("size"))),
							"type", map("text", gcType(c.get("type"))), "owner", map("text", c.get("owner"))));
				}
			}
			r.json(200, map("status", "success", "data", out));
		} else {
			// Any other tile path gets the same clear PNG, so no cache icons are ever drawn on a
			// tile, unlike the real tile service.
			r.send(200, "image/png", StubServer.clearPng);
		}
	}

	/** GCVote: the average and count of the stored votes of the asked caches. */
	static void votes(Req r) throws IOException {
		List<String> codes = List.of(r.p("waypoint").toUpperCase().split(",")), guids = List.of(r.p("cacheIds").toLowerCase().split(","));
		// The reply always says loggedIn='false', and each vote below carries voteUser='0',
		// whatever userName is sent. Real GCVote reports the signed-in user's own vote there.
		StringBuilder sb = new StringBuilder("<votes userName='" + esc(r.p("userName")) + "' currentVersion='2.4e' securityState='locked' loggedIn='false'>\n");
		for (Rec c : data.caches("gc")) {
			if ((codes.contains(c.code) || guids.contains(c.guid())) && !c.get("votes").isEmpty()) {
				String[] v = c.get("votes").split(",");
				java.util.Arrays.sort(v);
				double sum = 0;
				for (String s : v) {
					sum += num(s, 0);
				}
				sb.append(String.format(Locale.US, "<vote userName='%s' cacheId='%s' voteMedian='%s' voteAvg='%.2f' voteCnt='%d' voteUser='0' waypoint='%s' />\n",
						esc(r.p("userName")), c.guid(), v[v.length / 2], sum / v.length, v.length, c.code));
			}
		}
		r.send(200, "text/xml", sb.append("<errorstring></errorstring></votes>").toString());
	}
}
