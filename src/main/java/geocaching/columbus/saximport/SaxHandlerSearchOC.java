/*
 * Parses search-result XML into a list of CacheInfo objects and records the total hit count from a
 * results or total element outside any cache. When a CacheInfo is passed in, the first cache fills
 * that object; each cache after it gets a new one from CacheInfoFactory. Type and size come from
 * an id attribute when it holds a known value, and otherwise from the element text through SetType
 * or SetSize. Owner, name and coordinates are collected in buf and stored in endElement, and
 * coordinates written with a degree sign are converted through CoordsTransformer.GetFloat.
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

public class SaxHandlerSearchOC extends DefaultHandler {

	/**
	 * False only while a caller-supplied CacheInfo is still waiting to be filled by the first
	 * cache.
	 */
	public boolean parsed = false;
	CacheInfo ci = null;
	public CacheInfo ciorig = null;
	private boolean isCache = false;
	StringBuffer buf = null;

	public List<CacheInfo> list = new ArrayList<CacheInfo>();
	public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public DateFormat dateFormat2 = new SimpleDateFormat("dd.MM.yyyy");
	String tag;
	/**
	 * Taken from the text of a results or total element that appears outside a cache.
	 */
	public int TotalRecords = 0;

	private int index = 0;

	LogClass log;
	TravelBug tb;

	/**
	 * Once an id attribute has set a value, the text content of that element is no longer passed
	 * to SetType or SetSize for that cache.
	 */
	boolean typeset = false;
	boolean sizeset = false;
	boolean statusset = false;
	
	String parsing;
	private GpsData base;
	private int gctype;
	public SaxHandlerSearchOC(GpsData base, int gctype, CacheInfo ci) {
		super();

		this.parsing = base.ctx.getString(R.string.parsingcachenumber);
		this.base = base;
		this.gctype = gctype;

		if (ci == null) {
			ci = CacheInfoFactory.GetCache(gctype);
			// This assigns the parameter, not the field. Setting parsed makes startElement create
			// a new object for every cache.
			parsed = true;
		} else {
			this.ciorig = ci;
			this.ci = ci;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		tag = localName;

		if (localName.equalsIgnoreCase("cache")) {
			// index is incremented before the message, so the first cache reports 1.
			index++;
			base.SendMessage(parsing + " " + Integer.toString(index),
					MessageSender.MessageType.Continued);
			if (parsed)
				ci = CacheInfoFactory.GetCache(gctype);
			isCache = true;
			// Cleared for each cache so that an earlier cache's id attribute does not block the
			// text fallback.
			typeset = false;
			sizeset = false;
		} else if (isCache) {

			if (localName.equalsIgnoreCase("owner")) {
				buf = new StringBuffer();
			} else if (localName.equalsIgnoreCase("name")) {
				buf = new StringBuffer();
			}

			else if (localName.equalsIgnoreCase("lon")
					|| localName.equalsIgnoreCase("lat")) {
				// Coordinates are buffered because they may be in degree notation, which is
				// converted once the element closes.
				buf = new StringBuffer();
			}

			else if (localName.equalsIgnoreCase("type")) {
				String id = attributes.getValue("id");
				// Without an id attribute, or with an id outside 1 to 10, typeset stays false and
				// characters() hands the element text to SetType.
				if (id != null) {
					if (id.equals("1")) {
						ci.type = CacheInfo.EnumCacheType.Other;
						typeset = true;
					} else if (id.equals("2")) {
						ci.type = CacheInfo.EnumCacheType.Traditional;
						typeset = true;
					} else if (id.equals("3")) {
						ci.type = CacheInfo.EnumCacheType.Multi;
						typeset = true;
					} else if (id.equals("4")) {
						ci.type = CacheInfo.EnumCacheType.Virtual;
						typeset = true;
					} else if (id.equals("5")) {
						ci.type = CacheInfo.EnumCacheType.Webcam;
						typeset = true;
					} else if (id.equals("6")) {
						ci.type = CacheInfo.EnumCacheType.Event;
						typeset = true;
					} else if (id.equals("7")) {
						ci.type = CacheInfo.EnumCacheType.Quiz;
						typeset = true;
					} else if (id.equals("8")) {
						ci.type = CacheInfo.EnumCacheType.Math;
						typeset = true;
					} else if (id.equals("9")) {
						ci.type = CacheInfo.EnumCacheType.Moving;
						typeset = true;
					} else if (id.equals("10")) {
						ci.type = CacheInfo.EnumCacheType.DriveIn;
						typeset = true;
					}

				}
			} else if (localName.equalsIgnoreCase("status")) {
				String id = attributes.getValue("id");
				if (id != null) {

					if (id.equals("1")) {
						ci.State = CacheInfo.EnumCacheState.Enabled;
						statusset = true;
					} else if (id.equals("2")) {
						ci.State = CacheInfo.EnumCacheState.Disabled;
						statusset = true;
					} else if (id.equals("3")) {
						ci.State = CacheInfo.EnumCacheState.Archived;
						statusset = true;
					}
				}

			}

			else if (localName.equalsIgnoreCase("size")) {
				String id = attributes.getValue("id");
				if (id != null) {

					if (id.equals("1")) {
						ci.size = CacheInfo.EnumCacheSize.Other;
						sizeset = true;
					} else if (id.equals("2")) {
						ci.size = CacheInfo.EnumCacheSize.Micro;
						sizeset = true;
					} else if (id.equals("3")) {
						ci.size = CacheInfo.EnumCacheSize.Small;
						sizeset = true;
					} else if (id.equals("4")) {
						ci.size = CacheInfo.EnumCacheSize.Regular;
						sizeset = true;
					} else if (id.equals("5")) {
						ci.size = CacheInfo.EnumCacheSize.Large;
						sizeset = true;
					} else if (id.equals("6")) {
						ci.size = CacheInfo.EnumCacheSize.VeryLarge;
						sizeset = true;
					} else if (id.equals("7")) {
						ci.size = CacheInfo.EnumCacheSize.NoContainer;
						sizeset = true;
					}
				}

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

					CacheInfo.CoordsTransformer ct = new CacheInfo.CoordsTransformer(
							ci.Latitude, ci.Longitude);
					ci.Latitude1 = ct.Latitude1;
					ci.Latitude2 = ct.Latitude2;
					ci.Longitude1 = ct.Longitude1;
					ci.Longitude2 = ct.Longitude2;

					// Only the first finished cache goes through here. After that parsed is true,
					// so later caches always use new objects.
					if (!parsed) {
						ciorig = ci;
						parsed = true;
					}
					this.list.add(ci);
					ci = null;
					isCache = false;
				}
			}

			else if (localName.equalsIgnoreCase("owner")) {
				ci.author = buf.toString();
				buf = null;
			}

			else if (localName.equalsIgnoreCase("name")) {
				ci.Name = buf.toString();
				buf = null;
			}

			else if (localName.equalsIgnoreCase("lon")) {
				String value = buf.toString();
				// A value with a degree sign goes through GetFloat, and a null result leaves
				// Longitude unchanged. Any other value goes through Float.parseFloat, which throws
				// on malformed text.
				if (value.contains("°")) {
					Float val = CacheInfo.CoordsTransformer.GetFloat(value);
					if (val != null)
						ci.Longitude = val;
				} else
					ci.Longitude = Float.parseFloat(value);
				buf = null;
			}

			else if (localName.equalsIgnoreCase("lat")) {
				String value = buf.toString();
				if (value.contains("°")) {
					Float val = CacheInfo.CoordsTransformer.GetFloat(value);
					if (val != null)
						ci.Latitude = val;
				} else
					ci.Latitude = Float.parseFloat(value);
				buf = null;
			}

		}

	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text after a closing tag is ignored because endElement resets tag.
		if (tag.equals(""))
			return;

		if (buf != null) {
			if (index == 33) {
				String s = "";
				s = s + "";
			}
			buf.append(ch, start, length);
		} else {

			// Unbuffered values are trimmed and parsed per chunk, so each is expected in a single
			// characters() call.
			String value = new String(ch, start, length).trim();
			if (isCache) {
				if (tag.equalsIgnoreCase("id")) {
					ci.cacheid = value;
				}

				else if (tag.equalsIgnoreCase("waypoint")) {
					ci.GCcode = value;
				}

				else if (tag.equalsIgnoreCase("country")) {
					ci.Country = value;
				}

				else if (tag.equalsIgnoreCase("difficulty")) {
					ci.difficulty = Float.parseFloat(value);
				}

				else if (tag.equalsIgnoreCase("terrain")) {
					ci.terain = Float.parseFloat(value);

				}

				else if (tag.equalsIgnoreCase("type") && !typeset) {
					ci.SetType(value);
				}

				else if (tag.equalsIgnoreCase("hidden")) {
					boolean ok = false;
					try {
						ci.hiddendate = dateFormat.parse(value);
						ok = true;
					} catch (Exception e) {
						Log.e("E", e.getMessage());
					}

					// dd.MM.yyyy is tried only when yyyy-MM-dd fails to parse.
					if (!ok) {
						try {
							ci.hiddendate = dateFormat2.parse(value);
						} catch (Exception e) {
							Log.e("E", e.getMessage());
						}

					}
				}

				else if (tag.equalsIgnoreCase("size") && !sizeset) {
					ci.SetSize(value);
				}

			} else if (tag.equalsIgnoreCase("results")) {
				// Integer.parseInt throws on non-numeric text, which ends the parse.
				TotalRecords = Integer.parseInt(value);
			} else if (tag.equalsIgnoreCase("total")) {
				TotalRecords = Integer.parseInt(value);
			}

		}

	}
}
