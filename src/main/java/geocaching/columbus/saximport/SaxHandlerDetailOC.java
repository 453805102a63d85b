/*
 * Parses XML `wpt` records into `CacheInfo` objects. Geocache and log details come from child
 * elements (`geocache` or `cache`, `logs`). Without save mode, the first `wpt` fills the supplied
 * object, which becomes `ciOrig`, and each later `wpt` becomes a new object added to
 * `ciOrig.waypoints`. In save mode, every `wpt` becomes a new object that is merged with any
 * stored row and written to `base.db` when the element closes. `startElement` resets `tag` and
 * `text` and opens `buf` for multi-chunk fields, `characters` routes text by the current `tag`,
 * and `endElement` stores buffered text and closes records.
 */
package geocaching.columbus.saximport;

import android.util.Log;

import geocaching.columbus.GpsData;
import geocaching.columbus.MessageSender;
import geocaching.columbus.R;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.classes.LogClass;
import geocaching.columbus.http.factory.CacheInfoFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxHandlerDetailOC extends DefaultHandler {
	private LogClass log;
	/**
	 * Last cache saved in save mode; a later `wpt` whose name starts with its GCcode is attached
	 * to it as a waypoint.
	 */
	public CacheInfo ciPrevious;
	private boolean islog = false;
	private boolean isCache = false;
	private  GpsData base = null;
	/**
	 * Non-null only while inside an element whose text is collected across `characters` calls;
	 * `endElement` reads it and sets it back to null.
	 */
	StringBuffer buf = null;

	/**
	 * False until the first `wpt` closes, after which `wpt` elements are treated as waypoints;
	 * save mode sets it back to false after each save.
	 */
	public boolean parsed = false;
	private List<LogClass> logs = new ArrayList<LogClass>();
	public int index = 0;
	/**
	 * Tried before `dateFormat2` for time values once 'T' and 'Z' are stripped;
	 * "2010-05-03T12:00:00Z" becomes "2010-05-03 12:00:00", fails here and parses with
	 * `dateFormat2`.
	 */
	public DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	public DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	String tag;
	/**
	 * All raw text of the current unbuffered element so far, cleared whenever an element starts.
	 */
	String text = "";
	String parsing;
	CacheInfo ci;
	public CacheInfo ciOrig;
	public boolean save = false;
	/**
	 * Copied into `GroupID` of every record saved in save mode.
	 */
	public int groupid = -1;

	public SaxHandlerDetailOC(GpsData base,CacheInfo ci) {
		this.base = base;
		this.parsing = base.ctx.getString(R.string.parsingcachenumber);
		this.ciOrig = ci;
		this.ci = ci;
	}
	
	public SaxHandlerDetailOC(GpsData base,CacheInfo ci,Boolean save,int groupid) {
		this.base = base;
		this.parsing = base.ctx.getString(R.string.parsingcachenumber);
		this.ciOrig = ci;
		this.ci = ci;
		this.save = save;
		this.groupid = groupid;
	}
	
	@Override 
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Clearing `text` here keeps the text of one element from leaking into the next.
		tag = localName;
		text = "";
		if (localName.equalsIgnoreCase("wpt")) {
			index++;
			base.SendMessage(this.parsing + " " + Integer.toString(index), MessageSender.MessageType.Continued);
			
			// In save mode, even the first `wpt` gets a fresh object, so the supplied object only
			// provides the gctype.
			if (save) {
				ci = CacheInfoFactory.GetCache(ciOrig.gctype);
			}
			else if (parsed) {
				// Copying `cacheid` lets `characters` recognise this record's name as a waypoint
				// id.
				ci = CacheInfoFactory.GetCache(ci.gctype);
				ci.cacheid = ciOrig.cacheid; 
			}
			// Reset because later handlers append to these two fields.
			ci.Country = "";
			ci.Listing = "";
			String lat = attributes.getValue("lat");
			String lon = attributes.getValue("lon");
			// Coordinates are set only when both attributes exist; the transformer then derives
			// the split latitude and longitude fields from them.
			if (lat != null && lon!=null) {
				ci.Longitude = Float.parseFloat(lon);
				ci.Latitude = Float.parseFloat(lat);
				
				CacheInfo.CoordsTransformer ct = new CacheInfo.CoordsTransformer(ci.Latitude,ci.Longitude);
				ci.Latitude1 = ct.Latitude1;
				ci.Latitude2 = ct.Latitude2;
				ci.Longitude1 = ct.Longitude1;
				ci.Longitude2 = ct.Longitude2;
			}
		} else if (localName.equalsIgnoreCase("geocache")) {
			isCache = true;
			String state = attributes.getValue("status");
			// An unrecognised status leaves `State` unchanged.
			if (state != null) {
				if (state.equalsIgnoreCase("available"))
					ci.State = CacheInfo.EnumCacheState.Enabled;
				else if (state.equalsIgnoreCase("disabled"))
					ci.State = CacheInfo.EnumCacheState.Disabled;
				if (state.equalsIgnoreCase("archived"))
					ci.State = CacheInfo.EnumCacheState.Archived;
			}
		} else if (localName.equalsIgnoreCase("cache")) {
			isCache = true;
			String available = attributes.getValue("available");
			String archived = attributes.getValue("archived");
			// `archived` is read only when `available` is present, and `archived="true"` overrides
			// whatever `available` set.
			if (available != null) {
				if (available.equalsIgnoreCase("true"))
					ci.State = CacheInfo.EnumCacheState.Enabled;
				else if (available.equalsIgnoreCase("false"))
					ci.State = CacheInfo.EnumCacheState.Disabled;
				if ("true".equalsIgnoreCase(archived))
					ci.State = CacheInfo.EnumCacheState.Archived;
			}
			
			String id = attributes.getValue("id");
			if (id!=null) ci.cacheid = id;
			
		} 
		else if (localName.equalsIgnoreCase("log")) {
			// `islog` gates the `geocacher`, `text`, `type` and `finder` elements so that these
			// names are not taken as cache fields outside a log.
			log = new LogClass();
			islog = true;
		}
		else if (islog &&localName.equalsIgnoreCase("geocacher")) {
			buf = new StringBuffer();
		}		
		else if (islog &&localName.equalsIgnoreCase("text")) {
			buf = new StringBuffer();
		}
		else if (islog &&localName.equalsIgnoreCase("type")) {
			buf = new StringBuffer();
		}
		else if (localName.equalsIgnoreCase("description")) {
			buf = new StringBuffer();
		}
		else if (localName.equalsIgnoreCase("owner")) {
			buf = new StringBuffer();
		}
		else if (this.isCache && localName.equalsIgnoreCase("name")) {
			buf = new StringBuffer();
		}
		else if (localName.equalsIgnoreCase("hints")) {
			buf = new StringBuffer();
		}
		else if (localName.equalsIgnoreCase("short_description")) {
			buf = new StringBuffer();
		}
		else if (localName.equalsIgnoreCase("long_description")) {
			buf = new StringBuffer();
		}
		else if (localName.equalsIgnoreCase("encoded_hints")) {
			buf = new StringBuffer();
		}
		else if (localName.equalsIgnoreCase("finder") && islog) {
			buf = new StringBuffer();
		}		
   }
	
	@Override 
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// With `tag` empty, `characters` ignores whitespace between elements.
		tag="";
		if (localName.equalsIgnoreCase("wpt") && ci!=null) {
			
			// Without save mode, the first record becomes `ciOrig` and every later one is added to
			// its waypoints.
			if (!parsed) {
				ciOrig = ci;
				parsed = true;
			} else
				if (!save) ciOrig.waypoints.add(ci);
			if (save) {
				ci.GroupID = groupid;
				// A cache (no `waypointid`) that already exists by `cacheid` takes over the stored
				// id, logs, spoilers and found flag before saving.
				if (ci.cacheid!=null && ci.waypointid == null) {
					int id = CacheInfo.fetchByCacheID(base.db, ci.cacheid);
					if (id>0) {
						CacheInfo stored = CacheInfo.getCacheById(base.db, id);
						ci.id = stored.id;
						ci.Logs = stored.Logs;
						ci.Spoilers = stored.Spoilers;
						ci.Founded = stored.Founded;
					}
					// Every waypoint attached to this cache is saved with it.
					for (CacheInfo ciw : ci.waypoints) {
						if (!ciw.GCcode.equals("")) {
							CacheInfo wpfound = CacheInfo.fetchWaypointByGCCode(base.db, ciw.GCcode);
							if (wpfound!=null) {
								wpfound.cacheid = ci.cacheid;
							}
						}
						ciw.Save(base.db,false);
					}
				}
				else if (ci.waypointid!=null && !ci.GCcode.equals("")) {
					CacheInfo wpfound = CacheInfo.fetchWaypointByGCCode(base.db, ci.GCcode);
					if (wpfound!=null) {
						wpfound.type = ci.type;
						wpfound.waypointid = ci.waypointid;
					}
				}
				// After saving, `ci` is nulled so `characters` ignores text until the next `wpt`
				// creates a new record.
				ci.Save(base.db,false);
				if (ci.IsCache())
					ciPrevious = ci;
				ci = null;
				parsed = false;
			}
			
		} 
		else if (localName.equalsIgnoreCase("log")) {
			// A finished log is held in `logs` until the enclosing `logs` element closes.
			logs.add(log);
			log = null;
			islog = false;
		}
		else if (localName.equalsIgnoreCase("logs")) {
			// Rebuilds `Logs` from scratch; with `reverseLog`, logs A then B give "AB", otherwise
			// each is prepended, giving "BA". The list is then cleared so the next cache starts
			// empty.
			ci.Logs = "";
			for (LogClass logi: logs) {
				if (ci.reverseLog)
					ci.Logs += logi.toString();
				else
					ci.Logs = logi.toString() + ci.Logs;
			}
			logs = new ArrayList<LogClass>();
		}

		else if (localName.equalsIgnoreCase("geocache")) {
			// Leaving the cache makes a later `name` count as the `wpt` name again.
			isCache = false;
		}
		else if (localName.equalsIgnoreCase("cache")) {
			isCache = false;
		}
		
		else if (localName.equalsIgnoreCase("text") && islog) {
			log.text = buf.toString();
			buf=null;
		}
		else if (localName.equalsIgnoreCase("geocacher") && islog) {
			log.user = buf.toString();
			buf=null;
		}
		else if (localName.equalsIgnoreCase("finder") && islog) {
			log.user = buf.toString();
			buf=null;
		}
		else if (localName.equalsIgnoreCase("type") && islog) {
			// The log type is found by a case-insensitive substring match, tested in order with
			// the first hit winning; text matching none leaves `logtype` unchanged.
			log.logtypetext = buf.toString();
			buf=null;
			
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
		else if (localName.equalsIgnoreCase("description")) {
			// Description, short and long descriptions are appended to `Listing` in document
			// order, starting from the empty value set at `wpt` start.
			ci.Listing += buf.toString();
			buf=null;
		}
		else if (localName.equalsIgnoreCase("owner")) {
			ci.author = buf.toString();
			buf=null;
		}
		else if (localName.equalsIgnoreCase("hints")) {
			ci.Hint = ci.EncodeHint(buf.toString());
			buf=null;
		}
		else if (isCache && localName.equalsIgnoreCase("name")) {
			// The name is trimmed and HTML entities are unescaped.
			ci.Name = StringEscapeUtils.unescapeHtml(buf.toString().trim());
			buf=null;
		} 
		else if (localName.equalsIgnoreCase("short_description")) {
			ci.Listing += buf.toString();
			buf=null;
		} 
		else if (localName.equalsIgnoreCase("long_description")) {
			ci.Listing += buf.toString();
			buf=null;
		} 
		else if (localName.equalsIgnoreCase("encoded_hints")) {
			ci.Hint = ci.EncodeHint(buf.toString());
			buf=null;
		} 

	}
	
	@Override 
	public void characters(char ch[], int start, int length) throws SAXException {
		// An empty `tag` means the text lies between elements.
		if (tag.equals("")) return;
		// A null `ci` occurs in save mode between a saved record and the next `wpt`.
		if (this.ci == null) return;
		if (buf!=null) {
			if (index == 33) {
				String a = "a";
				a+="z";
			}
			buf.append(ch, start, length);
			return;
		}
		// Unbuffered elements take all text read since the tag opened, trimmed; country and state
		// append each chunk.
		String value = new String(ch, start, length).trim();
		// Because SAX may split text, each call reassigns fields from the full text so far: chunks
		// "GC1" and "23" first set "GC1" and then "GC123".
		text += new String(ch, start, length);
		if (!tag.equalsIgnoreCase("country") && !tag.equalsIgnoreCase("state"))
			value = text.trim();
		// Outside a cache element the name is the waypoint code. In save mode, a name starting
		// with the previous cache's GCcode turns this record into that cache's waypoint,
		// inheriting its `cacheid` with `GCcode` cleared.
		if (tag.equalsIgnoreCase("name")) {
			ci.Name = StringEscapeUtils.unescapeHtml(value);
			if (!isCache) ci.GCcode = value;	
			if (parsed && ci.cacheid!=null) ci.waypointid = value;
			if (save && ciPrevious!=null  && !ciPrevious.GCcode.equals("")) {
				if (value.startsWith(ciPrevious.GCcode)) {
					ci.waypointid = value;
					ci.cacheid = ciPrevious.cacheid;
					ci.GCcode = "";
				}
			}
		}
		if (tag.equalsIgnoreCase("url")) {
			// The whole URL is lowercased, and the id is taken after the first of "guid=", "wid="
			// or "cacheid=" found in that order, so "…?cacheid=42" gives cacheid "42".
			if (value.toLowerCase().indexOf("guid=")!=-1) ci.cacheid = value.toLowerCase().substring(value.toLowerCase().indexOf("guid=")+5);
			else if (value.toLowerCase().indexOf("wid=")!=-1) ci.waypointid = value.toLowerCase().substring(value.toLowerCase().indexOf("wid=")+4);
			else if (value.toLowerCase().indexOf("cacheid=")!=-1) ci.cacheid = value.toLowerCase().substring(value.toLowerCase().indexOf("cacheid=")+8);

		} else if (tag.equalsIgnoreCase("cmt")) {
			ci.Listing = value;
		} else if (tag.equalsIgnoreCase("desc")) {
			ci.Name = value;
		} else if (tag.equalsIgnoreCase("type")) {
			ci.SetType(value);
		} else if (tag.equalsIgnoreCase("container")) {
			ci.SetSize(value);
		} else if (tag.equalsIgnoreCase("difficulty")) {
			// Non-numeric text makes `parseFloat` throw, and the exception leaves the parse.
			ci.difficulty = Float.parseFloat(value);
		} else if (tag.equalsIgnoreCase("placed_by")) {
			ci.author = StringEscapeUtils.unescapeHtml(value);
		} else if (tag.equalsIgnoreCase("terrain")) {
			ci.terain = Float.parseFloat(value);
		} else if (tag.equalsIgnoreCase("country")) {
			// Country and state are joined with ", ", so country "A" then state "B" give "A, B".
			if (!ci.Country.equals("")) ci.Country+=", ";
			ci.Country += value;
		} else if (tag.equalsIgnoreCase("state")) {
			if (!ci.Country.equals("")) ci.Country+=", ";
			ci.Country += value;
		}
		else if (parsed && tag.equalsIgnoreCase("code") && !save) { //waypoints
			ci.waypointid = value;
		}
		else if (tag.equalsIgnoreCase("encoded_hints")) {
			ci.Hint = ci.EncodeHint(value.trim());
		}
		else if (!isCache && tag.equalsIgnoreCase("time")) {
			try {
				ci.hiddendate = dateFormat.parse(value.replace("T"," ").replace("Z", ""));
			} catch (Exception exc) {
				try {
					ci.hiddendate = dateFormat2.parse(value.replace("T"," ").replace("Z", ""));
				} catch (Exception exc2) {
					Log.e("E",exc.getMessage());
				}
			}
		}
		else if (islog &&  (tag.equalsIgnoreCase("time") || tag.equalsIgnoreCase("date")) ) {
			try {
				log.date = dateFormat.parse(value.replace("T"," ").replace("Z", ""));
			} catch (Exception exc) {
				try {
					log.date = dateFormat2.parse(value.replace("T"," ").replace("Z", ""));
				} catch (Exception exc2) {
					Log.e("E",exc.getMessage());
				}
			}
		}
	}
}
