/*
 * Turns a GPX-style waypoint stream into CacheInfo records and stores them in base.db.
 * startElement opens a CacheInfo for each wpt element and sets flags or a fresh StringBuffer for
 * nested sections. characters writes each text chunk into the current waypoint, log or buffer.
 * endElement closes a section: it copies buffered text into fields, and at the end of a wpt it
 * matches the waypoint against stored records and saves it. Non-cache waypoints are attached to
 * the cache saved before them, and logs collect until their logs element closes.
 */
package geocaching.columbus.saximport;

import android.util.Log;

import geocaching.columbus.GpsData;
import geocaching.columbus.MessageSender;
import geocaching.columbus.R;
import geocaching.columbus.http.TravelBug;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.classes.CacheInfoGC;
import geocaching.columbus.http.classes.LogClass;
import geocaching.columbus.http.factory.CacheInfoFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxHandler extends DefaultHandler {

	/**
	 * Waypoint being built; non-null only from a wpt start until its end, and characters ignores
	 * all text while it is null.
	 */
	CacheInfo ci;
	private GpsData base = null;
	/**
	 * Count of wpt elements seen so far, shown in the progress message.
	 */
	public int index = 0;
	/**
	 * True between log start and end; routes finder, text, type, time and date to the current log
	 * instead of the waypoint.
	 */
	private boolean islog = false;
	private boolean isTravelBug = false;
	/**
	 * True inside the cache element, where a name element must not overwrite GCcode.
	 */
	private boolean isCache = false;
	/**
	 * When non-null, characters appends raw chunks here instead of to text; endElement reads it
	 * and sets it back to null.
	 */
	StringBuffer buf = null;
	/**
	 * Last saved waypoint for which IsCache held; each later non-cache waypoint takes its id as
	 * parentid and its cacheid.
	 */
	private CacheInfo previousCi = null;
	/**
	 * Logs gathered since the last logs element closed; flushed into ci.Logs and replaced at that
	 * close.
	 */
	private List<LogClass> logs = new ArrayList<LogClass>();
	private LogClass log;
	String parsing;
	private int groupid = 0;
	private int gctype = 0;

	/**
	 * Local name of the most recently opened element; cleared on every end tag, so text after a
	 * closing tag is skipped.
	 */
	String tag;
	String text = "";
	TravelBug tb;

	/**
	 * groupid is stamped on every saved waypoint, and gctype picks the CacheInfo subtype that the
	 * factory creates.
	 */
	public SaxHandler(GpsData base, int groupid, int gctype) {
		super();
		this.base = base;
		parsing = base.ctx.getString(R.string.parsingcachenumber);
		this.groupid = groupid;
		this.gctype = gctype;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		tag = localName;
		// Resetting here means an element's value holds only text read after its own start tag.
		text = "";
		if (localName.equalsIgnoreCase("wpt")) {
			// Incremented before the message, so the first waypoint reports 1.
			index++;
			base.SendMessage(parsing + " " + Integer.toString(index),
					MessageSender.MessageType.Continued);
			ci = CacheInfoFactory.GetCache(gctype);

			String lat = attributes.getValue("lat");
			String lon = attributes.getValue("lon");
			// If either attribute is missing, the coordinates keep the factory defaults.
			if (lat != null && lon != null) {
				ci.Longitude = Float.parseFloat(lon);
				ci.Latitude = Float.parseFloat(lat);

				CacheInfo.CoordsTransformer ct = new CacheInfo.CoordsTransformer(
						ci.Latitude, ci.Longitude);
				ci.Latitude1 = ct.Latitude1;
				ci.Latitude2 = ct.Latitude2;
				ci.Longitude1 = ct.Longitude1;
				ci.Longitude2 = ct.Longitude2;
			}
		}
		/*
		 * <groundspeak:cache id="926739" available="True" archived="False" >
		 * </groundspeak:cache>
		 */
		else if (localName.equalsIgnoreCase("cache")) {
			isCache = true;
			// available "true" gives Enabled and "false" gives Disabled; an archived value of
			// "true" then overrides to Archived. All of this applies only when available is
			// present.
			String available = attributes.getValue("available");
			String archived = attributes.getValue("archived");
			if (available != null) {
				if (available.equalsIgnoreCase("true"))
					ci.State = CacheInfo.EnumCacheState.Enabled;
				else if (available.equalsIgnoreCase("false"))
					ci.State = CacheInfo.EnumCacheState.Disabled;
				if ("true".equalsIgnoreCase(archived))
					ci.State = CacheInfo.EnumCacheState.Archived;
			}

			String ids = attributes.getValue("id");
			if (ids != null) {
				try {
					// A non-numeric id is logged and originalid keeps its previous value.
					ci.originalid = Integer.parseInt(ids);
				} catch (Exception e) {
					Log.e("E", "" + e.toString());
				}
			}

		} else if (localName.equalsIgnoreCase("log")) {
			log = new LogClass();
			islog = true;
		} else if (localName.equalsIgnoreCase("travelbugs")) {
			isTravelBug = true;
		} else if (localName.equalsIgnoreCase("travelbug")) {
			tb = new TravelBug();
			// Takes whatever cacheid ci holds at the moment this element opens.
			tb.cacheid = ci.cacheid;
			try {
				tb.geocachingid = Integer.parseInt(attributes.getValue("id"));
			} catch (Exception ex) {
				Log.e("ERROR", ex.getMessage());
			}
			// Nested name text collects in this buffer, because no buffer is created when name
			// opens.
			buf = new StringBuffer();
		} else if (localName.equalsIgnoreCase("short_description")) {
			buf = new StringBuffer();
		} else if (localName.equalsIgnoreCase("long_description")) {
			buf = new StringBuffer();
		} else if (localName.equalsIgnoreCase("finder") && islog) {
			buf = new StringBuffer();
		} else if (islog && localName.equalsIgnoreCase("text")) {
			buf = new StringBuffer();
		} else if (islog && localName.equalsIgnoreCase("type")) {
			buf = new StringBuffer();
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		tag = "";
		if (localName.equalsIgnoreCase("wpt") && ci != null) {
			// A waypoint with no cacheid, no waypointid, originalid -1, an empty author and an
			// Undefined type gets its GCcode cleared.
			if (ci.cacheid == null && ci.waypointid == null
					&& ci.originalid == -1 && ci.author.equals("")
					&& ci.type == CacheInfo.EnumCacheType.Undefined)
				ci.GCcode = "";

			if (previousCi != null)
				if (!ci.IsCache()) {
					ci.parentid = previousCi.id;
					ci.cacheid = previousCi.cacheid;
					ci.waypointid = "0";
				}

			CacheInfo cache = null;
			ci.GroupID = groupid;
			// Lookup order is cacheid, then originalid, then GCcode; the first hit wins and the
			// later searches are skipped.
			if (ci.IsCache()) {
				// Searching for CacheID:
				if (ci.cacheid != null && !ci.cacheid.equals("")) {
					int id = CacheInfo.fetchByCacheID(base.db, ci.cacheid);
					cache = CacheInfo.getCacheById(base.db, id);
				}
				// Searching for Original ID:
				if (cache == null && ci.originalid > -1)
					cache = CacheInfo.GetByOriginalID(base.db, Integer
							.toString(ci.originalid), false);
				// Searching for GCCode:
				if (cache == null && ci.GCcode != null && !ci.GCcode.equals(""))
					cache = CacheInfo.GetByGC(base.db, ci.GCcode, true);
				if (cache != null) {
					ci.id = cache.id;
					// With no numeric cache id read, the stored logs, spoilers and found flag are
					// carried over to the new record.
					if (ci.originalid == -1) {
						ci.Logs = cache.Logs;
						ci.Spoilers = cache.Spoilers;
						ci.Founded = cache.Founded;
					}
				}

				// Saves the waypoints parsed from the long description; for each one with a
				// GCcode, the stored waypoint found under that code is given ci's cacheid.
				for (CacheInfo c : ci.waypoints) {
					if (!c.GCcode.equals("")) {
						CacheInfo waypoint = CacheInfo.fetchWaypointByGCCode(
								base.db, c.GCcode);
						if (waypoint != null)
							waypoint.cacheid = ci.cacheid;
					}
					c.Save(base.db, false);
				}
			} else {
				// A waypoint with a waypointid reuses the id of the stored waypoint with the same
				// GCcode; otherwise the match is made by originalid.
				if (ci.waypointid != null) {
					if (!ci.GCcode.equals("")) {
						CacheInfo waypoint = CacheInfo.fetchWaypointByGCCode(
								base.db, ci.GCcode);
						if (waypoint != null)
							ci.id = waypoint.id;
					}
				} else {
					if (ci.originalid > -1) {
						cache = CacheInfo.GetByOriginalID(base.db, Integer
								.toString(ci.originalid), false);
						if (cache != null) {
							ci.id = cache.id;
							ci.Founded = cache.Founded;
						}
					}
				}
			}
			ci.Save(base.db, false);

			// Only caches become previousCi, so a run of waypoints after one cache all attach to
			// that cache.
			if (ci.IsCache())
				previousCi = ci;
			// Nulling ci stops characters from writing anything until the next wpt opens.
			ci = null;
		} else if (localName.equalsIgnoreCase("travelbugs"))
			isTravelBug = false;
		else if (localName.equalsIgnoreCase("travelbug")) {
			if (tb != null) {
				// A positive id means a travel bug with this name is already stored. It is
				// re-pointed to ci's cacheid, saved and counted in ci.TravelBugs; otherwise the
				// new bug is inserted and not counted.
				int id = TravelBug.fetchByName(base.db, tb.Name);
				if (id > 0) {
					TravelBug tbTemp = TravelBug.GetByID(base.db, id);
					tbTemp.cacheid = ci.cacheid;
					tbTemp.Save(base.db);
					ci.TravelBugs++;
				} else
					tb.Insert(base.db);
			}
			tb = null;
		} else if (localName.equalsIgnoreCase("cache"))
			isCache = false;
		else if (localName.equalsIgnoreCase("short_description")) {
			ci.Listing += buf.toString();
			buf = null;
		} else if (isTravelBug && localName.equalsIgnoreCase("name")) {
			tb.Name += StringEscapeUtils.unescapeHtml(buf.toString().trim());
			buf = null;
		} else if (localName.equalsIgnoreCase("long_description")) {
			// Adds a separator only when the short description already put text in the listing.
			if (!ci.Listing.equals(""))
				ci.Listing += "<p></p>";
			String longdesc = buf.toString();
			buf = null;
			// Text before the marker goes into the listing; the part after it lists additional
			// waypoints.
			String[] data = longdesc.split("<p>Additional Waypoints</p>");

			if (data.length > 0) {
				ci.Listing += data[0];
				if (data.length > 1) {
					// Dropping the trailing break stops the split from yielding an empty last
					// entry; the limit of -1 keeps empty entries in between.
					if (data[1].endsWith("<br />"))
						data[1] = data[1].substring(0, data[1]
								.lastIndexOf("<br />"));
					// Each additional waypoint takes three lines: "code - name", coordinates, info
					String[] wpts = data[1].split("<br />", -1);
					// Entries are used only in groups of three; any other count skips all of them.
					if (wpts.length > 0 && ((wpts.length % 3) == 0)) {
						for (int i = 0; i < wpts.length; i++) {
							// Each pass uses three entries: i++ here, ++i for the info and the
							// loop's i++. Starting at 0 it reads entries 0, 1 and 2 and ends at 3.
							// With a limit of 2, "PK1 - Parking" gives code "PK1" and name
							// "Parking"; a line with no dash gives the whole line to both.
							String[] codeAndName = wpts[i++].split("-", 2);
							String name = StringEscapeUtils
									.unescapeHtml(codeAndName[codeAndName.length - 1].trim());
							String code = codeAndName[0].trim(); // gccode
							CacheInfoGC waypoint = new CacheInfoGC();
							waypoint.GCcode = code;
							waypoint.Name = name;
							// Coordinates that cannot be parsed leave the factory defaults, and
							// the exception is dropped.
							try {
								CacheInfo.CoordsTransformer ct = new CacheInfo.CoordsTransformer(
										wpts[i].trim());
								waypoint.Longitude = ct.Longitude;
								waypoint.Latitude = ct.Latitude;
								waypoint.Latitude1 = ct.Latitude1;
								waypoint.Longitude1 = ct.Longitude1;
								waypoint.Latitude2 = ct.Latitude2;
								waypoint.Longitude2 = ct.Longitude2;
							} catch (Exception e) {
							}
							waypoint.Listing = wpts[++i].trim(); // info
							waypoint.waypointid = "0";
							waypoint.cacheid = ci.cacheid;
							ci.waypoints.add(waypoint);
						}
					}
				}
			}
		} else if (localName.equalsIgnoreCase("log")) {
			logs.add(log);
			log = null;
			islog = false;
		} else if (localName.equalsIgnoreCase("logs")) {
			// Replaces any earlier logs text with the concatenated toString of every collected
			// log.
			ci.Logs = "";
			for (LogClass logi : logs)
				ci.Logs += logi.toString();
			logs = new ArrayList<LogClass>();
		} else if (localName.equalsIgnoreCase("text") && islog) {
			log.text = buf.toString();
			buf = null;
		} else if (localName.equalsIgnoreCase("finder") && islog) {
			log.user = buf.toString();
			buf = null;
		} else if (localName.equalsIgnoreCase("type") && islog) {
			log.logtypetext = buf.toString();
			buf = null;
			// Matched in order on the lowercased text; text that fits none of the phrases leaves
			// logtype unchanged.
			if (log.logtypetext.toLowerCase().contains("didn't find"))
				log.logtype = LogClass.EnumLogType.NotFound;
			else if (log.logtypetext.toLowerCase().contains("found"))
				log.logtype = LogClass.EnumLogType.Found;
			else if (log.logtypetext.toLowerCase().contains("note"))
				log.logtype = LogClass.EnumLogType.Note;
			else if (log.logtypetext.toLowerCase().contains("moved"))
				log.logtype = LogClass.EnumLogType.Moved;
			else if (log.logtypetext.toLowerCase().contains("need maintance"))
				log.logtype = LogClass.EnumLogType.NeedMaintance;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// Text is read only while a tag is open and a waypoint is being built. Buffered elements
		// accumulate every chunk; the others take all text read since the tag opened, trimmed,
		// except country and state, which append each chunk.
		if (tag.equals(""))
			return;
		if (ci != null) {
			if (buf != null) {
				if (index == 33) {
					String s = "";
					String s1 = "" + s;
				}
				try {
					buf.append(ch, start, length);
				} catch (OutOfMemoryError ex) {
					Log.e("ETAG", new String(ch));
					Log.e("ETAG", tag);
					Log.e("ENAME", "" + ci.Name);
					Log.e("EM", "" + ex.toString());
				} catch (Exception ex) {
					Log.e("ETAG", tag);
					Log.e("ENAME", "" + ci.Name);
					Log.e("E", "" + ex.getMessage());
				}
			} else {
				// value is this chunk trimmed, while text holds every chunk read since the tag
				// opened.
				String value = new String(ch, start, length).trim();
				text += new String(ch, start, length);
				// Country and state keep the single chunk, so each chunk is appended on its own;
				// other fields are reassigned from the growing text, and the last chunk wins.
				if (!tag.equalsIgnoreCase("country") && !tag.equalsIgnoreCase("state"))
					value = text.trim();
				if (tag.equalsIgnoreCase("name")) {
					ci.Name = StringEscapeUtils.unescapeHtml(value);
					// Outside the cache element, the name is also the waypoint's GCcode.
					if(!isCache) ci.GCcode = value;
				}
				// Checks guid=, then wid=, then cacheid=, and takes the rest of the lowercased URL
				// after the first match. For example "...?guid=AbC-1" gives cacheid "abc-1".
				if (tag.equalsIgnoreCase("url")) {
					if (value.toLowerCase().indexOf("guid=") != -1)
						ci.cacheid = value.toLowerCase().substring(
								value.toLowerCase().indexOf("guid=") + 5);
					else if (value.toLowerCase().indexOf("wid=") != -1)
						ci.waypointid = value.toLowerCase().substring(
								value.toLowerCase().indexOf("wid=") + 4);
					else if (value.toLowerCase().indexOf("cacheid=") != -1)
						ci.cacheid = value.toLowerCase().substring(
								value.toLowerCase().indexOf("cacheid=") + 8);
				} else if (tag.equalsIgnoreCase("cmt"))
					ci.Listing = value;
				else if (tag.equalsIgnoreCase("desc"))
					ci.Name = value;
				else if (tag.equalsIgnoreCase("type"))
					ci.SetType(value);
				else if (tag.equalsIgnoreCase("placed_by"))
					ci.author = StringEscapeUtils.unescapeHtml(value);
				else if (tag.equalsIgnoreCase("container"))
					ci.SetSize(value);
				else if (tag.equalsIgnoreCase("difficulty"))
					ci.difficulty = Float.parseFloat(value);
				else if (tag.equalsIgnoreCase("placed_by"))
					ci.author = StringEscapeUtils.unescapeHtml(value);
				else if (tag.equalsIgnoreCase("terrain"))
					ci.terain = Float.parseFloat(value);
				else if (tag.equalsIgnoreCase("country")) {
					// Country and state both join into Country, separated by ", ".
					if (!ci.Country.equals(""))
						ci.Country += ", ";
					ci.Country += value;
				} else if (tag.equalsIgnoreCase("state")) {
					if (!ci.Country.equals(""))
						ci.Country += ", ";
					ci.Country += value;
				} else if (tag.equalsIgnoreCase("time") && !islog) {
					// Outside a log, time is the hidden date; the pattern needs a literal trailing
					// Z, and a parse failure is logged, leaving the date unchanged.
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss'Z'");
					try {
						ci.hiddendate = df.parse(value);
					} catch (Exception e) {
						Log.e("E", "" + e.toString());
					}
				} else if (tag.equalsIgnoreCase("encoded_hints"))
					ci.Hint = ci.EncodeHint(value.trim());
				else if (islog
						&& (tag.equalsIgnoreCase("time") || tag
								.equalsIgnoreCase("date"))) {
					// Inside a log, both time and date elements set the log's date, using the same
					// pattern.
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss'Z'");
					try {
						log.date = df.parse(value);
					} catch (Exception e) {
						Log.e("E", e.getMessage());
					}

				}
			}
		}
	}
}
