/*
 * Builds CacheInfo objects from an XML stream of caches, and attaches the description, hint, log
 * and picture elements that follow a cache to the most recently finished entry in list. Starting a
 * cache element posts a progress message and creates a new CacheInfo, or reuses the one passed in.
 * Text reaches fields in two ways: elements that open a fresh buf have their text collected across
 * characters() calls and stored in endElement, while other elements have their trimmed text parsed
 * directly in characters() by looking at tag. The flags isCache, iscachedesc, islog and isPicture
 * decide which branch handles each element, so cachedesc, cachelog and picture content only lands
 * correctly after its cache has closed and been added to list.
 */
package geocaching.columbus.saximport;

import android.util.Log;

import geocaching.columbus.GpsData;
import geocaching.columbus.MessageSender;
import geocaching.columbus.R;
import geocaching.columbus.http.TravelBug;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.classes.LogClass;
import geocaching.columbus.http.factory.CacheInfoFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxHandlerOC extends DefaultHandler {

	private boolean iscachedesc = false;
	private boolean isCache = false;
	private boolean isPicture = false;
	private boolean isWaypoint = false;

	/**
	 * When non-null, characters() appends every text chunk here instead of parsing it, and the
	 * matching endElement branch reads and clears it.
	 */
	StringBuffer buf = null;

	public List<CacheInfo> list = new ArrayList<CacheInfo>();
	public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Local name of the element most recently started; endElement resets it to "" so text after a
	 * closing tag is ignored.
	 */
	String tag;

	/**
	 * Set when the constructor receives a CacheInfo: every cache element then refills that same
	 * object, and that same object is the one added to list.
	 */
	private boolean parseonlyonecache = false;

	public CacheInfo ci = null;
	CacheInfo ciw;
	/**
	 * Number of cache elements started so far, used in the progress message.
	 */
	public int index = 0;
	LogClass log;
	TravelBug tb;
	private boolean islog = false;
	
	String parsing;
	private GpsData base;
	private int gctype;
	public SaxHandlerOC(GpsData base, CacheInfo ci, int gctype) {
		super();

		if (ci != null) {
			this.ci = ci;
			this.parseonlyonecache = true;
		}
		// The progress prefix is read from resources once, so it is not looked up for each cache.
		this.parsing = base.ctx.getString(R.string.parsingcachenumber);
		this.base = base;
		this.gctype = gctype;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		tag = localName;

		if (localName.equalsIgnoreCase("cache")) {
			// The message uses index + 1 before the increment below, so the first cache reports 1.
			base.SendMessage(parsing + " " + (index + 1),
					MessageSender.MessageType.Continued);
			if (!parseonlyonecache)
				ci = CacheInfoFactory.GetCache(gctype);
			else {
				// Logs and Listing are cleared because later cachelog and cachedesc elements
				// prepend or append to them rather than replacing them.
				ci.Logs = "";
				ci.Listing = "";
			}
			isCache = true;
			index++;
		}

		else if (localName.equalsIgnoreCase("picture")) {
			isPicture = true;
		} else if (localName.equalsIgnoreCase("cachedesc")) {
			iscachedesc = true;
		} else if (iscachedesc) {
			if (localName.equalsIgnoreCase("desc")) {

				buf = new StringBuffer();
			} else if (localName.equalsIgnoreCase("shortdesc")) {

				buf = new StringBuffer();
			} else if (localName.equalsIgnoreCase("hint")) {

				buf = new StringBuffer();
			}
		} else if (localName.equalsIgnoreCase("cachelog")) {
			islog = true;
			log = new LogClass();

		} else if (isCache) {
			if (localName.equalsIgnoreCase("id")) {
				// The cache id comes from an attribute of the id element, not from its text.
				ci.cacheid = attributes.getValue("id");
			}

			else if (localName.equalsIgnoreCase("userid")) {
				buf = new StringBuffer();
			} else if (localName.equalsIgnoreCase("name")) {
				buf = new StringBuffer();
			}

			else if (localName.equalsIgnoreCase("wpts")) {
				isWaypoint = true;
				// One waypoint object is created per wpts element; endElement for wpts adds it to
				// the cache.
				ciw = CacheInfoFactory.GetCache(gctype);

			} else if (localName.equalsIgnoreCase("wpt") && isWaypoint) {

				ciw.Latitude = Float.parseFloat(attributes.getValue("lat"));
				ciw.Longitude = Float.parseFloat(attributes.getValue("lon"));

			}

			else if (localName.equalsIgnoreCase("waypoints")) {
				ci.GCcode = attributes.getValue("oc");
			}

			else if (localName.equalsIgnoreCase("type")) {
				// Integer.parseInt throws on a missing or non-numeric id, which aborts the parse;
				// a numeric id outside 1 to 8 leaves type unchanged.
				int type = Integer.parseInt(attributes.getValue("id"));
				switch (type) {
				case 1:
					ci.type = CacheInfo.EnumCacheType.Other;
					break;
				case 2:
					ci.type = CacheInfo.EnumCacheType.Traditional;
					break;
				case 3:
					ci.type = CacheInfo.EnumCacheType.Multi;
					break;
				case 4:
					ci.type = CacheInfo.EnumCacheType.Virtual;
					break;
				case 5:
					ci.type = CacheInfo.EnumCacheType.Webcam;
					break;
				case 6:
					ci.type = CacheInfo.EnumCacheType.Event;
					break;
				case 7:
					ci.type = CacheInfo.EnumCacheType.Quiz;
					break;
				case 8:
					ci.type = CacheInfo.EnumCacheType.Moving;
					break;
				}
			} else if (localName.equalsIgnoreCase("status")) {
				int state = Integer.parseInt(attributes.getValue("id"));
				switch (state) {
				case 1:
					ci.State = CacheInfo.EnumCacheState.Enabled;
					break;
				case 2:
					ci.State = CacheInfo.EnumCacheState.Disabled;
					break;
				case 3:
					ci.State = CacheInfo.EnumCacheState.Archived;
					break;
				}

			} else if (localName.equalsIgnoreCase("size")) {
				// As with type and status, an id outside the listed cases keeps the previous size.
				int size = Integer.parseInt(attributes.getValue("id"));
				switch (size) {
				case 1:
					ci.size = CacheInfo.EnumCacheSize.Other;
					break;
				case 2:
					ci.size = CacheInfo.EnumCacheSize.Micro;
					break;
				case 3:
					ci.size = CacheInfo.EnumCacheSize.Small;
					break;
				case 4:
					ci.size = CacheInfo.EnumCacheSize.Regular;
					break;
				case 5:
					ci.size = CacheInfo.EnumCacheSize.Large;
					break;
				case 6:
					ci.size = CacheInfo.EnumCacheSize.VeryLarge;
					break;
				case 7:
					ci.size = CacheInfo.EnumCacheSize.NoContainer;
					break;
				}

			} else if (localName.equalsIgnoreCase("stage") && isWaypoint) {
				buf = new StringBuffer();

			} else if (localName.equalsIgnoreCase("desc") && isWaypoint) {
				buf = new StringBuffer();

			}

			else if (localName.equalsIgnoreCase("encoded_hints")) {
				buf = new StringBuffer();
			}

		} else if (islog && log != null) {
			if (localName.equalsIgnoreCase("logtype")) {
				// The logtype element opens a buffer for its text and also maps its id attribute
				// to an enum.
				buf = new StringBuffer();
				int id = Integer.parseInt(attributes.getValue("id"));
				switch (id) {
				case 1:
					log.logtype = LogClass.EnumLogType.Found;
					break;
				case 2:
					log.logtype = LogClass.EnumLogType.NotFound;
					break;
				case 3:
					log.logtype = LogClass.EnumLogType.Note;
					break;
				case 4:
					log.logtype = LogClass.EnumLogType.Moved;
					break;
				case 5:
					log.logtype = LogClass.EnumLogType.NeedMaintance;
					break;
				}

			} else if (localName.equalsIgnoreCase("userid")) {
				buf = new StringBuffer();
			}

			else if (localName.equalsIgnoreCase("text")) {
				buf = new StringBuffer();
			}
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		tag = "";
		if (isCache) {
			if (localName.equalsIgnoreCase("cache")) {
				if (ci != null) {

					// CoordsTransformer derives the split coordinate fields from the decimal
					// Latitude and Longitude read earlier.
					CacheInfo.CoordsTransformer ct = new CacheInfo.CoordsTransformer(
							ci.Latitude, ci.Longitude);
					ci.Latitude1 = ct.Latitude1;
					ci.Latitude2 = ct.Latitude2;
					ci.Longitude1 = ct.Longitude1;
					ci.Longitude2 = ct.Longitude2;

					this.list.add(ci);
					// In single-cache mode ci is kept so later cache elements write into the same
					// object.
					if (!parseonlyonecache)
						ci = null;
					isCache = false;
				}
			}

			else if (localName.equalsIgnoreCase("wpts")) {
				ci.waypoints.add(ciw);
				ciw = null;
				isWaypoint = false;
			}

			else if (localName.equalsIgnoreCase("userid")) {
				ci.author = buf.toString();
				buf = null;
			}

			else if (localName.equalsIgnoreCase("name")) {
				ci.Name = buf.toString();
				buf = null;
			}

			else if (localName.equalsIgnoreCase("stage") && isWaypoint) {
				ciw.Name = buf.toString();
				buf = null;

			}

			else if (localName.equalsIgnoreCase("desc") && isWaypoint) {
				ciw.Listing = buf.toString();
				buf = null;
			}

			else if (localName.equalsIgnoreCase("encoded_hints")) {

				// The hint text is passed through EncodeHint before it is stored.
				ci.Hint = ci.EncodeHint(buf.toString());
				buf = null;
			}
		} else if (islog && log != null
				&& (localName.equalsIgnoreCase("userid")
						|| localName.equalsIgnoreCase("text")
						|| localName.equalsIgnoreCase("logtype"))) {
			if (localName.equalsIgnoreCase("userid")) {

				log.user = buf.toString();

				buf = null;
			}

			else if (localName.equalsIgnoreCase("text")) {
				log.text = buf.toString();

				buf = null;
			}
			else if (localName.equalsIgnoreCase("logtype")) {
				log.logtypetext = buf.toString();

				buf = null;
			}
		}

		else if (localName.equalsIgnoreCase("cachelog")) {
			if (islog && log != null) {

				if (list.size() > 0) {

					// Each log is prepended, so logs end up in reverse document order: logs A then
					// B give Logs = B's text followed by A's text.
					list.get(list.size() - 1).Logs = log.toString()
							+ list.get(list.size() - 1).Logs;
				}
			}
			islog = false;
			log = null;
		} else if (localName.equalsIgnoreCase("cachedesc")) {
			iscachedesc = false;
		} else if (localName.equalsIgnoreCase("picture")) {
			isPicture = false;
		} else if (iscachedesc) {
			if (localName.equalsIgnoreCase("desc")) {
				if (list.size() > 0) {
					// Both desc and shortdesc append to Listing in the order the elements appear.
					list.get(list.size() - 1).Listing += buf.toString();
				}

				buf = null;
			} else if (localName.equalsIgnoreCase("shortdesc")) {
				if (list.size() > 0) {
					list.get(list.size() - 1).Listing += buf.toString();
				}
				buf = null;
			} else if (localName.equalsIgnoreCase("hint")) {
				if (list.size() > 0) {

					list.get(list.size() - 1).Hint = list.get(list.size() - 1).EncodeHint(buf
							.toString());
				}
				buf = null;
			}
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Whitespace between a closing tag and the next opening tag is dropped here.
		if (tag.equals(""))
			return;

		if (buf != null) {
			if (index == 33) {
				String s = "";
				s = s + "";
			}
			buf.append(ch, start, length);
		} else {

			// The direct path assumes the whole value arrives in one chunk, because each chunk is
			// trimmed and parsed on its own.
			String value = new String(ch, start, length).trim();
			if (isCache) {
				if (tag.equalsIgnoreCase("longitude")) {
					this.ci.Longitude = Float.parseFloat(value);
				}

				else if (tag.equalsIgnoreCase("latitude")) {
					this.ci.Latitude = Float.parseFloat(value);
				}

				else if (tag.equalsIgnoreCase("country")) {
					this.ci.Country = value;
				}

				else if (tag.equalsIgnoreCase("state")) {
					// state is appended to country, so "X" followed by "Y" gives "X, Y".
					this.ci.Country += ", " + value;
				}

				else if (tag.equalsIgnoreCase("difficulty")) {
					this.ci.difficulty = Float.parseFloat(value);
				}

				else if (tag.equalsIgnoreCase("terrain")) {
					this.ci.terain = Float.parseFloat(value);

				}

				else if (tag.equalsIgnoreCase("wptype") && isWaypoint) {
					ciw.SetType(value);
				}

				else if (tag.equalsIgnoreCase("datehidden")) {
					try {
						this.ci.hiddendate = dateFormat.parse(value);
					} catch (Exception e) {
						Log.e("E", e.getMessage());
					}
				}
			} else if (islog && log != null) {
				if (tag.equalsIgnoreCase("logtype")) {
					log.logtypetext = value;
				} else if (tag.equalsIgnoreCase("date")) {
					try {
						// The second format is tried only when parsing with yyyy-MM-dd throws.
						log.date = dateFormat.parse(value);
					} catch (Exception e) {
						Log.e("E", e.getMessage());
						try {
							log.date = dateFormat2.parse(value);
						} catch (Exception ex) {
							Log.e("E", e.getMessage());
						}
					}
				}

			} else if (isPicture && tag.equalsIgnoreCase("url")
					&& list.size() > 0) {
				// Each picture url is added to the last cache's listing as an HTML img tag.
				list.get(list.size() - 1).Listing += "<img src=\"" + value + "\">";
			}

		}

	}
}
