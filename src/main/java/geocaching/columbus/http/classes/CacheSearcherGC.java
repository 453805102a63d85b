/*
 * Fetches cache search results, cache detail pages, travel bug forms and logbook entries, and
 * parses them into CacheInfo and TravelBug objects. The search and detail entry points reuse or
 * create an HttpData session, report progress through base.SendMessage, fetch HTML, and pass it to
 * parsers built on HtmlCleaner with small XPath helpers that return "" or null instead of
 * throwing. Parsing order matters: list parsing sets records and recordsPerPage before callers
 * copy them into the result. The public Stop flag is checked between steps so a running search or
 * detail read can be abandoned, leaving partial data. The cleaner and serializer fields are
 * replaced by each detail-style parser.
 */
package geocaching.columbus.http.classes;

import android.util.Log;

import geocaching.columbus.CacheDbAdapter;
import geocaching.columbus.GpsData;
import geocaching.columbus.MessageSender;
import geocaching.columbus.R;
import geocaching.columbus.classes.CacheListRecords;
import geocaching.columbus.classes.GCVote;
import geocaching.columbus.http.HttpData;
import geocaching.columbus.http.TravelBug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.htmlcleaner.BrowserCompactXmlSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.json.JSONArray;
import org.json.JSONObject;

public class CacheSearcherGC extends CacheSearcher {

	/**
	 * Replaced by a new HtmlCleaner at the start of ReadActionsForLogTB, ReadTB and ReadDetail;
	 * ReadDetail also passes it to NodeValueInnerHTML for the listing text.
	 */
	private HtmlCleaner cleaner;
	/**
	 * Built from the cleaner's properties and used by ReadDetail to turn each spoiler link back
	 * into markup.
	 */
	private BrowserCompactXmlSerializer serializer;
	public GpsData base = null;
	/**
	 * Total result count read from the pager of the last parsed result page; it keeps its previous
	 * value when the pager is missing or not a number.
	 */
	public int records = 0;
	/**
	 * Number of caches parsed from the last result page that had any table rows.
	 */
	public int recordsPerPage = 1;
	/**
	 * Session shared by the search methods; it is rebuilt when it is null or its previous attempt
	 * had no connection. GetHTML and the logbook reader create their own sessions instead.
	 */
	HttpData data = null;
	/**
	 * Cancel flag; when set, the searches return null, the detail parser returns false, and loops
	 * stop part way.
	 */
	public boolean Stop = false;

	/**
	 * Only stores base, which supplies messages, context strings and the database; no connection
	 * is made until a search runs.
	 */
	public CacheSearcherGC(GpsData base) {
		this.base = base;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public CacheListRecords GetCachesByBox(Float lat1, Float longi1,
			Float lat2, Float longi2) {
		return null;
	}

	/**
	 * Result is null when stopped, without a connection, when login fails or when html is null;
	 * TotalRecords is read from the records field, which GetCacheListFromHTML has just updated.
	 */
	@Override
	public CacheListRecords GetCacheByKeyword(String keyword, int page) {
		List<CacheInfo> list;
		CacheListRecords clr = null;
		base.SendMessage(R.string.connecting, MessageSender.MessageType.Continued);
		// Reuses the existing session unless the last one could not connect.
		if (data == null || data.noconnection == true) {
			data = new HttpData(true, base);			
		}		
		if (!Stop && (data.noconnection == false)) {
			if (!data.Logged) {
				base.SendMessage(R.string.badloginorpassword,
						MessageSender.MessageType.Normal);
			} else {
				if (!Stop) {
					base.SendMessage(R.string.readingcaches,
							MessageSender.MessageType.Continued);
					String html = "";
					try {
						// On an encoding error html stays "", which passes the null check and goes
						// on to the parser.
						html = data.GetCachesByKeyword(keyword, page);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					if (!Stop) {
						if (html != null) {
							list = GetCacheListFromHTML(html);
							if (list != null) {
								clr = new CacheListRecords(list.size());
								clr.List = list;
								clr.TotalRecords = records;
							}
						}
					}
				}
			}
		}
		return clr;		
	}

	@Override
	public CacheInfo GetCacheByGC(String gc) {
		CacheInfo ci = null;
		base.SendMessage(R.string.connecting, MessageSender.MessageType.Continued);
		if (data == null || data.noconnection == true)
			data = new HttpData(true, base);		
		if (!Stop && (data.noconnection == false)) {
			if (!data.Logged) {
				base.SendMessage(
						R.string.badloginorpassword,
						MessageSender.MessageType.Normal);
			} else {
				base.SendMessage(
						R.string.readingcaches,
						MessageSender.MessageType.Continued);
				String html = "";
				try {
					html = data.GetDetailGC(gc);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Log.e("html",""+html);
				if (html != null) {
					ci = new CacheInfoGC();
					boolean ok = ReadDetail(html, ci);
					if (!ok) {
						base.SendMessage(R.string.cachenotfound, MessageSender.MessageType.Continued);
						ci = null;
					}
				}
			}
		}
		return ci;
	}

	@Override
	public CacheListRecords GetCacheByLocation(Float lat, Float longi, int page, int distance) {
		List<CacheInfo> list;
		CacheListRecords clr = null;
		// Distance is clamped to 1..100: 0, negative values and e.g. 250 all become 100, while 5
		// is kept.
		if (distance <= 0 || distance > 100)
			distance = 100;
		base.SendMessage(R.string.connecting,
				MessageSender.MessageType.Continued);
		if (data == null || data.noconnection==true) {
			data = new HttpData(true, base);
		}
		if (!Stop && (data.noconnection==false)) {
			base.SendMessage(R.string.readingcaches,
					MessageSender.MessageType.Continued);
			String html = "";
			try {
				html = data.GetCachesByLocation(Float.toString(lat),
						Float.toString(longi), page, distance);
			} catch (UnsupportedEncodingException e) {
				Log.e("ERROR", e.getMessage());
			}
			if (!Stop) {
				list = GetCacheListFromHTML(html);
				if (!Stop) {
					if (list != null) {
						clr = new CacheListRecords(list.size());
						clr.List = list;
						clr.TotalRecords = records;
					}
				}
			}
		}
		return clr;
	}

	/**
	 * Walks the rows of the second table in the results panel, turning each into a CacheInfo
	 * through ReadInfo and dropping rows that give null. Returns an empty list when the page
	 * cannot be parsed or has no table, and null only when Stop is seen inside the row loop.
	 */
	private List<CacheInfo> GetCacheListFromHTML(String html) {
		base.SendMessage(R.string.parsingcaches,
				MessageSender.MessageType.Continued);

		List<CacheInfo> list = new ArrayList<CacheInfo>();
		HtmlCleaner cleaner = new HtmlCleaner();

		TagNode node = null;
		try {
			node = cleaner.clean(html);
		} catch (Exception e) {
			Log.e("ERROR", "E:" + e.getMessage());
		}
		if (node == null) {
			base.SendMessage(
					R.string.parsing_problem,
					MessageSender.MessageType.Continued);
		} else {
			Object[] myNodes = null;
			try {
				myNodes = node
						.evaluateXPath(".//*[@id='ctl00_ContentBody_ResultsPanel']/table[2]/tbody/tr");
			} catch (Exception e) {
				Log.e("ERROR", e.getMessage());
			}
			// The first bold element in the pager widget holds the total result count; an
			// unparsable value leaves records unchanged.
			String pages = NodeValue(node, ".//td[@class='PageBuilderWidget']/span/b[1]")
					.toLowerCase();
			if (!pages.equals("")) {
				try {
					records = Integer.parseInt(pages);
				} catch (Exception e) {
				}
			}

			if (myNodes != null) {
				for (int ii = 0; ii < myNodes.length; ii++) {
					if (Stop)
						return null;
					// Progress shows a one-based row number, e.g. the first row is reported as 1.
					base.SendMessage(base.ctx.getString(R.string.parsingcachenumber)
							+ String.valueOf(ii + 1),
							MessageSender.MessageType.Continued);
					TagNode nod = (TagNode) myNodes[ii];
					CacheInfo ci = ReadInfo(nod);
					if (ci != null)
						list.add(ci);
				}
				// An empty page keeps the earlier recordsPerPage; otherwise it counts kept caches,
				// which can be fewer than rows when some rows have no name.
				if (myNodes.length > 0)
					recordsPerPage = list.size();
				return list;
			}
		}
		return list;
	}

	/**
	 * Column layout per row: td4 found icon, td5 type icon, td6 name link and info span, td7
	 * travel bug icon. A row with no name span returns null.
	 */
	private CacheInfo ReadInfo(TagNode node) {
		CacheInfo ci = new CacheInfoGC();
		ci.Name = StringEscapeUtils.unescapeHtml(NodeValue(node, "//td[6]/a/span"));
		if (ci.Name.equals("")) {
			ci = null;
		} else {
			// find cache type
			String ctype = GetNode(node, "//td[5]/a[1]/img").getAttributeByName(
					"alt");
			ci.SetType(ctype);

			TagNode tb = GetNode(node, "//td[7]/a/img");
			if (tb != null) {
				// Only presence is known from the list icon, so the count is set to 1, not the
				// real number of bugs.
				ci.TravelBugs = 1;
			}
			// The info span is split on the long run of spaces separating its parts: index 1 holds
			// the author, index 3 the code, index 5 the country.
			String[] fields = NodeValue(node, "//td[6]/span").split(
					"                            ");
			if (fields.length >= 4) {
				ci.author = StringEscapeUtils.unescapeHtml(fields[1].replace("by", "").trim());
				// the GC code is the last alphanumeric token of the field
				Pattern pattern = Pattern.compile("([0-9a-zA-Z]+)");
				Matcher matcher = pattern.matcher(fields[3]);
				// Every match overwrites the previous one, so for "| GC1A2B |" the code becomes
				// GC1A2B.
				while (matcher.find()) {
					ci.GCcode = matcher.group(1);
				}
				if (fields.length > 5)
					ci.Country = StringEscapeUtils.unescapeHtml(fields[5].trim());
			}
			TagNode stav = GetNode(node, "//td[6]/a");
			// State defaults to Enabled and becomes Disabled only when the name link's class
			// contains "strike".
			ci.State = CacheInfo.EnumCacheState.Enabled;
			if (stav != null) {
				String classNode = stav.getAttributeByName("class");
				if (classNode != null && classNode.toLowerCase().contains("strike")) {
					ci.State = CacheInfo.EnumCacheState.Disabled;
				}
			}

			TagNode found = GetNode(node, "//td[4]/img");
			if (found != null) {
				// Title text "found it" gives Founded 1 and "my cache" gives 2; any other title
				// leaves Founded as it was.
				if (found.getAttributeByName("title").toLowerCase()
						.contains("found it")) {
					ci.Founded = 1;
				} else if (found.getAttributeByName("title").toLowerCase()
						.contains("my cache")) {
					ci.Founded = 2;
				}
			}
			String idd = GetNode(node, "//td[6]/a").getAttributeByName("href");
			// The cache id is everything after the first '=', e.g. "details?guid=abc" gives "abc";
			// an href without '=' leaves cacheid unset.
			if (idd.indexOf("=")!=-1)
				ci.cacheid = idd.substring(idd.indexOf("=") + 1);
		}
		return ci;
	}
	
	/**
	 * Appends each log-type option's text to actions and its value attribute to actions_values, so
	 * both lists stay index-aligned. Returns true whenever html is non-null and cleans, even if no
	 * options exist; the lists are never cleared.
	 */
	public boolean ReadActionsForLogTB(String html,List<String> actions,List<String> actions_values) {
		boolean result = false;
		if (html != null) {
			cleaner = new HtmlCleaner();
			serializer = new BrowserCompactXmlSerializer(cleaner.getProperties());
			TagNode node = null;
			try {
				node = cleaner.clean(html);
			} catch (Exception ex) {
				Log.e("ERROR", "E " + ex.getMessage());
				base.SendMessage(
						R.string.problem_read_detail,
						MessageSender.MessageType.Normal);
				return result;
			}
			Object[] actionsNode = null;
			try {
				actionsNode = node
						.evaluateXPath(".//*[@id='ctl00_ContentBody_LogBookPanel1_ddLogType']/option");
			} catch (XPatherException e) {
				Log.e("E", "" + e.getMessage());
			}
			if (actionsNode != null) {
				for (int ii = 0; ii < actionsNode.length; ii++) {
					String action = NodeValue((TagNode) actionsNode[ii],".");
					actions.add(action);
					action = ((TagNode) actionsNode[ii]).getAttributeByName("value");
					actions_values.add(action);
				}
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns null for null html or a cleaning failure, otherwise a list that is empty when the
	 * travel bug table is absent.
	 */
	public List<TravelBug> ReadTB(String html) {
		List<TravelBug> tblist = null;
		if (html != null) {
			tblist = new ArrayList<TravelBug>();
			cleaner = new HtmlCleaner();
			serializer = new BrowserCompactXmlSerializer(cleaner.getProperties());
			TagNode node = null;
			try {
				node = cleaner.clean(html);
			} catch (Exception ex) {
				Log.e("ERROR", "E " + ex.getMessage());
				base.SendMessage(
						R.string.problem_read_detail,
						MessageSender.MessageType.Normal);
				return null;
			}
			Object[] tbs = null;
			try {
				tbs = node
						.evaluateXPath(".//*[@id='tblTravelBugs']/tbody/tr");
			} catch (XPatherException e) {
				Log.e("E", "" + e.getMessage());
			}
			if (tbs != null) {
				// The loop stops one row short, so the table's last row is never read.
				for (int i = 0; i < tbs.length-1; i++) {
					TravelBug tb = new TravelBug();
					tb.GCcode = NodeValue((TagNode) tbs[i],".//td[1]");
					tb.Name  = NodeValue((TagNode) tbs[i],".//td[2]");
					Object[] actions = null;
					try {
						actions = ((TagNode) tbs[i]).evaluateXPath(".//td[3]/select/option");
					} catch (XPatherException e) {
						Log.e("E", "" + e.getMessage());
					}
					if (actions != null) {				
						for (int ii = 0; ii < actions.length; ii++) {
							String action = NodeValue((TagNode) actions[ii],".");
							// Option text and value are appended in step so tb.actions and
							// tb.actions_values share indexes.
							tb.actions.add(action);
							action = ((TagNode) actions[ii]).getAttributeByName("value");
							tb.actions_values.add(action);
						}
					}
					// Rows whose name column is empty are skipped.
					if (!tb.Name.equals(""))
						tblist.add(tb);
				}
			}			
		}
		return tblist;
	}
	
	/**
	 * Fills ci from a full detail page and returns false when cleaning fails, the name or GC code
	 * is missing, or Stop is seen. Fields are read in page order; logs are fetched only after the
	 * name and code check passes, since ReadCacheLogs needs the page's user token.
	 */
	public boolean ReadDetail(String html, CacheInfo ci) {
		if (ci==null)
			ci = new CacheInfoGC();

		boolean result = true;
		// The parse progress message is sent only when the SendMessage flag is set.
		if (SendMessage)
			base.SendMessage(base.ctx.getString(R.string.parsedetail),
					MessageSender.MessageType.Continued);			
		cleaner = new HtmlCleaner();

		serializer = new BrowserCompactXmlSerializer(
				cleaner.getProperties());
		TagNode node = null;
		try {
			node = cleaner.clean(html);
		} catch (Exception ex) {
			Log.e("ERROR", "E " + ex.getMessage());
			base.SendMessage(
					R.string.problem_read_detail,
					MessageSender.MessageType.Normal);
			return false;
		}
		String name = NodeValue(node, ".//*[@id='ctl00_ContentBody_CacheName']");
		ci.Name = StringEscapeUtils.unescapeHtml(name);
		if (ci.Name.equals("")) {
			result = false;
		} else {
			ci.GCcode = NodeValue(
					node,".//*[@id='ctl00_ContentBody_CoordInfoLinkControl1_uxCoordInfoCode']").trim();
			if (ci.GCcode.equals("")) {
				result = false;
			} else {
				// "archived" is tested first, so a warning mentioning both words gives Archived;
				// no warning gives Enabled.
				String stav = NodeValue(node,"//ul[@class='OldWarning']/li");
				if (stav.indexOf("archived") != -1) {
					ci.State = CacheInfo.EnumCacheState.Archived;
				} else if (stav.indexOf("temporarily unavailable") != -1) {
					ci.State = CacheInfo.EnumCacheState.Disabled;
				} else {
					ci.State = CacheInfo.EnumCacheState.Enabled;
				}
				// The page note is merged instead of overwriting: Note "a" with page note "b"
				// becomes "a\nb", and reading the same page again leaves "a\nb" because it is
				// already contained.
				String note = NodeValue(node,".//*[@id='cache_note']").trim();					
				if (!note.equals("")) {
					if (ci.Note != null) {
						if (!ci.Note.contains(note)) {
							if (!ci.Note.equals(""))
								ci.Note = ci.Note + "\n";
							ci.Note = ci.Note + note;
						}
					} else
						ci.Note = note;
				}					
				String favstring = NodeValue(node,".//*[@class='favorite-value']").trim();
				if (favstring!=null && !favstring.equals("")) {
					// A non-numeric count leaves favorites unchanged.
					try {
						ci.favorites = Integer.parseInt(favstring);
					} catch (Exception e) {
						Log.e("E", "" + e.getMessage());
					}
				}
				if (Stop)
					return false;
				// spoilers
				Object[] spoilers = null;
				try {
					spoilers = node
							.evaluateXPath(".//*[@class='CachePageImages NoPrint']/li/a");
				} catch (XPatherException e) {
					Log.e("E", "" + e.getMessage());
				}
				if (spoilers != null) {
					// Spoilers is reset only when the XPath evaluates; each link is serialized
					// without the XML declaration and followed by two line breaks.
					ci.Spoilers = "";
					for (int i = 0; i < spoilers.length; i++) {
						TagNode wnode = (TagNode) spoilers[i];
						try {
							ci.Spoilers = ci.Spoilers
									+ serializer.getAsString(wnode).replace(
											"<?xml version=\"1.0\" encoding=\"UTF-8\"?>","");
							ci.Spoilers = ci.Spoilers + "<br/><br/>";
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				TagNode nodeLogType = GetNode(node,".//*[@id='ctl00_ContentBody_GeoNav_logTypeImage']");					
				// Found is detected either from the log-type image source or, failing that, from
				// the presence of the found-it log link.
				if (nodeLogType!=null && nodeLogType.getAttributeByName("src") != null && nodeLogType.getAttributeByName("src").indexOf("2.png")!=-1) {
					ci.Founded = 1;
				}					
				if (ci.Founded!=1) {
					if (GetNode(node,".//*[@id='ctl00_ContentBody_hlFoundItLog']")!=null)
						ci.Founded = 1;						
				}
				// The location text is unescaped and the "View Map" link text is removed.
				ci.Country = StringEscapeUtils.unescapeHtml(NodeValue(node,".//*[@id='ctl00_ContentBody_Location']")).replace("View Map","");
				// find cache type
				String ctype = GetNode(node,".//*[@id='cacheDetails']/p/a/img").getAttributeByName("alt");
				ci.SetType(ctype);
				String csize = GetNode(node,".//*[@id='ctl00_ContentBody_size']/p/span/img").getAttributeByName("alt");
				ci.SetSize(csize);
				String dif = GetNode(node,".//*[@id='ctl00_ContentBody_uxLegendScale']/img").getAttributeByName("alt");
				// Difficulty is the text before the first space of the alt, e.g. "2.5 out of 5"
				// gives 2.5; terrain below is read the same way.
				ci.difficulty = Float.parseFloat(dif.substring(0,dif.indexOf(" ")));
				String ter = GetNode(node,".//*[@id='ctl00_ContentBody_Localize12']/img").getAttributeByName("alt");
				ci.terain = Float.parseFloat(ter.substring(0,ter.indexOf(" ")));
				
				String idd = GetNode(node,".//*[@id='ctl00_ContentBody_lnkPrintFriendly']").getAttributeByName("href");
				// cacheid is everything after "guid=" in the print link; 5 is the length of
				// "guid=".
				ci.cacheid = idd.substring(idd.indexOf("guid=") + 5);
				// latitude, longitude
				String coords = NodeValue(node,".//*[@id='uxLatLon']");
				CacheInfo.CoordsTransformer ct = new CacheInfo.CoordsTransformer(coords);
				ci.Latitude = ct.Latitude;
				ci.Latitude1 = ct.Latitude1;
				ci.Latitude2 = ct.Latitude2;
				ci.Longitude = ct.Longitude;
				ci.Longitude1 = ct.Longitude1;
				ci.Longitude2 = ct.Longitude2;
				// read listing description
				ci.Listing = NodeValueInnerHTML(
						node,".//*[@id='ctl00_ContentBody_ShortDescription']",cleaner);
				// The two breaks are added only when a short description exists, so a cache with
				// only a long description starts directly with it.
				if (!ci.Listing.equals("")) {
					ci.Listing = ci.Listing + "<br/><br/>";
				}
				ci.Listing = ci.Listing + NodeValueInnerHTML(
						node,".//*[@id='ctl00_ContentBody_LongDescription']",cleaner);
				ci.author = StringEscapeUtils.unescapeHtml(NodeValue(node,".//*[@id='ctl00_ContentBody_mcd1']/a"));
				ci.Hint = NodeValue(node,".//*[@id='div_hint']").trim();
				// The labels and colons are stripped so only the MM/dd/yyyy value is parsed with
				// US rules; a failed parse leaves hiddendate unchanged.
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
				try {
					ci.hiddendate = sdf.parse(NodeValue(node, ".//*[@id='ctl00_ContentBody_mcd2']")
									.replace("Hidden", "")
									.replace("Event Date", "")
									.replace(":", "").replace("<strong>", "").replace(":</strong>", "")
									.trim());
				} catch (Exception e) {
					Log.e("E", "" + e.getMessage());
				}
				GCVote.GetVoteForCache(ci, base);

				Object[] waypoints = null;
				try {
					waypoints = node.evaluateXPath(".//*[@id='ctl00_ContentBody_Waypoints']/tbody/tr");
				} catch (XPatherException e) {
					Log.e("E", "" + e.getMessage());
				}
				if (waypoints != null) {
					for (int i = 0; i < waypoints.length; i++) {
						if (Stop)
							return false;
						TagNode wnode = (TagNode) waypoints[i];
						
						String className = wnode.getAttributeByName("class");
						// Only rows with the BorderBottom class start a waypoint; the row after
						// each one holds its note and is consumed by the i++ below.
						if (className != null && className.contains("BorderBottom")) {
							
							CacheInfo ciw = new CacheInfoGC();
							
							TagNode wname = GetNode(wnode,"//td[6]/a");								
							
							String wid = wname.getAttributeByName("href");
							// The id is the text between the first '=' and the next '&', e.g.
							// "x?WID=abc&y=1" gives "abc".
							ciw.waypointid = wid.substring(wid.indexOf("=") + 1);
							ciw.waypointid = ciw.waypointid.substring(0,ciw.waypointid.indexOf("&"));
							// parentid is set only when the parent cache already has a database
							// id.
							if (ci.id>0)
								ciw.parentid = ci.id;	
							
							boolean add = true;								
							// A waypoint already in ci.waypoints with the same id is reused and
							// updated in place, so reading a page twice does not duplicate
							// waypoints.
							if (ciw.waypointid!=null && !ciw.waypointid.equals("")) {
								for (CacheInfo cc:ci.waypoints) {
									if (cc.waypointid.equals(ciw.waypointid)) {
										add = false;
										ciw = cc;
									}
								}
							}
							ciw.cacheid = ci.cacheid;
							ciw.Name = StringEscapeUtils.unescapeHtml(wname.getText().toString());
							// find waypoint type
							Pattern pattern = Pattern.compile("\\((.*)\\)");
							// The pattern is greedy, so it captures from the first '(' to the last
							// ')' in the cell, and the last match sets the type.
							Matcher matcher = pattern.matcher(NodeValue(wnode,"//td[6]"));
							while (matcher.find()) {
								String typ = matcher.group(1);
								ciw.SetType(typ);
							}

							// read coordinates
							pattern = Pattern
									.compile("[N,S] \\d+\u00b0 [0-9.]+ [E,W] \\d+\u00b0 [0-9.]+");
							matcher = pattern
									.matcher(NodeValue(wnode,"//td[7]"));
							// Each coordinate match overwrites the previous one, so the last pair
							// in the cell wins.
							while (matcher.find()) {
								coords = matcher.group();
								ct = new CacheInfo.CoordsTransformer(coords);
								ciw.Latitude = ct.Latitude;
								ciw.Latitude1 = ct.Latitude1;
								ciw.Latitude2 = ct.Latitude2;
								ciw.Longitude = ct.Longitude;
								ciw.Longitude1 = ct.Longitude1;
								ciw.Longitude2 = ct.Longitude2;
							}
							// the following row holds the waypoint note
							i++;
							ciw.Listing = NodeValue((TagNode) waypoints[i], "//td[3]");
							if (ci.GroupID > 0) {
								ciw.GroupID = ci.GroupID;
							}
							if (add)
								ci.waypoints.add(ciw);
						}
					}
				}
				if (Stop)
					return false;

				// attributes
				ci.Attributes = ReadAttributes(ci, base.db, node);
				if (Stop)
					return false;
				// logs
				ReadCacheLogs(html,ci);
				// Passing Stop on lets the travel bug reader stop as well.
				ci.tb.Stop = Stop;
				ci.travelbugs = ci.tb.ReadFromHTML(base.db, node, ci.cacheid);
				ci.TravelBugs = ci.travelbugs.size();
				// A report link carrying this cache's guid marks the cache as the user's own,
				// overriding a found state of 1.
				if (html.contains("href=\"/hide/report.aspx?guid="+ci.cacheid))
					ci.Founded=2;
			}
		}
		return result;
	}

	/**
	 * Finds the widget that links to the icons page and reads its images; each title without
	 * "blank" is stored as "title*url", joined by '|', e.g. "Dogs*u1|Parking*u2". Every image URL,
	 * blank ones included, goes to TravelBug.UpdateImage. Returns null when stopped and "" when no
	 * widget is found.
	 */
	public String ReadAttributes(CacheInfo ci, CacheDbAdapter db, TagNode node) {
		String attributes = "";
		Object[] attr = null;
		TagNode w;
		try {
			Object[] widgets = node.evaluateXPath(".//*[@class='WidgetBody']");	
			for (Object o:widgets)
			{
				Object[] a = ((TagNode) o).evaluateXPath(".//*[@href='/about/icons.aspx']");
				if (a.length>0) {				
					w = (TagNode)o;					
					attr = w.evaluateXPath("//img");
					break;
				}
			}
		} catch (Exception e) {
			Log.e("ERROR", e.getMessage());
		}
		if (attr != null) {
			for (Object attr1 : attr) {
				if (Stop)
					return null;	
				TagNode nod = (TagNode) attr1;
				String url = ci.GetBaseUrl()
						+ nod.getAttributeByName("src");
				String title = nod.getAttributeByName("title");
				if (title.indexOf("blank") == -1) {
					if (!attributes.equals(""))
						attributes = attributes + "|";
					attributes = attributes + title + "*" + url;
				}
				TravelBug.UpdateImage(url, db);				
			}
			return attributes;
		}
		return attributes;
	}

	/**
	 * Loads the next page of logs for a cache whose earlier logs are already in ci.Logs; it
	 * fetches the page again only to obtain the user token. Returns true once the page was
	 * fetched, and closes the progress dialog.
	 */
	public boolean ReadCacheLogs(CacheInfo ci) {
		boolean result = false;		
		if (ci!=null) {
			String html = GetHTML(ci);
			if (html != null && !html.equals("")) {
				
				int page = 1;				
				int dd = 0;
				// count the logs already loaded to find the next page
				while (dd!= -1) {					
					// Each log written by the renderer below carries class="log", so the count of
					// that marker is the count of loaded logs.
					dd = ci.Logs.indexOf("class=\"log\"",dd);
					if (dd!=-1) {
						dd = dd + "class=\"log\"".length();
						page++;
					}
				}
				
				// page starts at 1 and grows by one per log; with 25 logs it is 26, and 26/10+1
				// gives 3; with no logs it stays 1.
				page = (page/10)+1;
				
				ReadCacheLogs(html,ci,page);
				base.CloseDialog();
				result = true;
			}
		}
		return result;
	}
	
	private void ReadCacheLogs(String html, CacheInfo ci) {
		ReadCacheLogs(html, ci, 1);
	}

	/**
	 * Requests one logbook page of 10 entries as JSON and renders each entry into a div; every
	 * field but LogText is HTML-escaped, and LogText keeps its own markup. Page 1 replaces ci.Logs
	 * and later pages append, so when the request fails or is not logged in, page 1 clears the
	 * logs.
	 */
	private void ReadCacheLogs(String html, CacheInfo ci, int page) {		
		// 13 is the length of "userToken = '", so the substring starts at the token and the next
		// line cuts it at the closing quote.
		String usertoken = html.substring(html.indexOf("userToken = '")+13);
		usertoken = usertoken.substring(0,usertoken.indexOf("'"));
		String logs = "";
		String url = "http://www.geocaching.com/seek/geocache.logbook?tkn="+usertoken+"&idx="+Integer.toString(page)+"&num=10&decrypt=false";
		HttpData httpdata = new HttpData(true, base);
		if (httpdata.Logged)
		{
			String out = httpdata.doHttpGet(url);			
			try {
				JSONObject json = new JSONObject(out);
			      
			      if (json != null) 
			      {
			        JSONArray data = (JSONArray)json.get("data");
			            
			        for (int i = 0; i < data.length(); i++) 
			        {
			          JSONObject obj = (JSONObject)data.get(i);
			          
			          String logtext = (String)obj.get("LogText");
			          String logtype = (String)obj.get("LogType");
			          String logtypeimage = (String)obj.get("LogTypeImage");
			          String username = (String)obj.get("UserName");
			          String date = (String)obj.get("Visited");
			          Integer GeocacheFindCount = (Integer)obj.get("GeocacheFindCount");	          
			          String log = "<div class=\"log\">{Visited} {Username} ({GeocacheFindCount}) <br/>" +
			          		"<img src=\"/images/logtypes/{LogTypeImage}\"> {LogType}<br/><br/> {LogText}</div><hr/>";	
			          log=log.replace("{Username}", StringEscapeUtils.escapeHtml(username));
			          log=log.replace("{GeocacheFindCount}", Integer.toString(GeocacheFindCount));
			          log=log.replace("{Visited}", StringEscapeUtils.escapeHtml(date));
			          log=log.replace("{LogType}", StringEscapeUtils.escapeHtml(logtype));
			          log=log.replace("{LogText}", logtext);
			          log=log.replace("{LogTypeImage}", StringEscapeUtils.escapeHtml(logtypeimage));
			          logs = logs + log;
			        }
			      }
			} catch (Exception e) {				
				e.printStackTrace();
			}						
		}
		
		if (page>1)
			ci.Logs += logs;
		else
			ci.Logs = logs;
		return;
	}

	@Override
	public boolean ReadDetail(CacheInfo ci) {
		boolean result = false;
		if (!Stop) {
			base.SendMessage(
					R.string.cachedetail,
					MessageSender.MessageType.Continued);
			String html = GetHTML(ci);
			if (html != null && !html.equals("")) {
				if (html.contains("class=\"PMBannerWrapper\"")) {
					base.SendMessage(
							R.string.premium_required,
							MessageSender.MessageType.Normal);
				} else {
					result = ReadDetail(html, ci);
				}
			}
		}
		return result;
	}

	/**
	 * Opens a new session on each call and prefers the cache guid over the GC code; returns ""
	 * when not logged in, when neither id is set or on an encoding error.
	 */
	private String GetHTML(CacheInfo ci) {
		base.SendMessage(R.string.connecting,
				MessageSender.MessageType.Continued);		
		HttpData data = new HttpData(true, base);		
		String html = "";
		if (data.Logged) {
			try {				
				if (ci.cacheid != null && !ci.cacheid.equals("")) {
					html = data.GetDetail(ci.cacheid);
				} else if (ci.GCcode != null && !ci.GCcode.equals("")) {
					html = data.GetDetailGC(ci.GCcode);
				}
			} catch (UnsupportedEncodingException e) {
				Log.e("E", e.getMessage());
			}
		}
		return html;
	}
	
	/**
	 * Text of the first node matching xpath, or "" when nothing matches or evaluation fails, so
	 * callers test against "" rather than null.
	 */
	private static String NodeValue(TagNode node, String xpath) {
		String value = "";
		try {
			Object[] nodes = node.evaluateXPath(xpath);
			if (nodes.length > 0) {
				value = ((TagNode) nodes[0]).getText().toString();
			}
		} catch (Exception e) {
			Log.e("E", "" + e.getMessage());
		}
		return value;
	}

	/**
	 * First node matching xpath, or null when nothing matches or the expression fails.
	 */
	private static TagNode GetNode(TagNode node, String xpath) {
		TagNode value = null;
		try {
			Object[] nodes = node.evaluateXPath(xpath);
			if (nodes.length > 0) {
				value = (TagNode) nodes[0];
			}
		} catch (XPatherException e) {
			Log.e("E", "" + e.getMessage());
		}
		return value;
	}

	/**
	 * Inner HTML of the first match, or "" when nothing matches.
	 */
	private static String NodeValueInnerHTML(TagNode node, String xpath,HtmlCleaner cleaner) {
		String value = "";
		try {
			Object[] nodes = node.evaluateXPath(xpath);
			if (nodes.length > 0) {
				value = cleaner.getInnerHtml(((TagNode) nodes[0]));
				// htmlcleaner gives null for an empty element, e.g. a cache without a short description
				if (value == null) value = "";
			}
		} catch (XPatherException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Serializes the first match including its own tag, or "" when nothing matches or
	 * serialization fails.
	 */
	public static String NodeValueHTML(TagNode node, String xpath,BrowserCompactXmlSerializer serializer) {
		String value = "";
		try {
			Object[] nodes = node.evaluateXPath(xpath);
			if (nodes.length > 0) {
				try {
					value = serializer.getAsString(((TagNode) nodes[0]));
				} catch (IOException e) {
					Log.e("ERROR", e.getMessage());
				}
			}
		} catch (XPatherException e) {
			e.printStackTrace();
		}
		return value;
	}

	@Override
	public void Login() {}

	@Override
	public boolean VerifyLogin(String tokenSecret) {
		// Always reports the token as not verified.
		return false;
	}

}
