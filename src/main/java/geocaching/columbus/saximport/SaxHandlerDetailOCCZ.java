/*
 * Parses XML `cache` elements into `CacheInfo` objects, collecting each finished one in `list`.
 * When given a `CacheInfo`, the first cache fills it and it becomes `ciorig`; with null, every
 * cache gets a new object. Type, status and size come from numeric `id` attributes, with element
 * text as a fallback for type and size. `owner`, `name`, `desc` and `hints` text is buffered
 * across `characters` calls and stored in `endElement`. Outside any cache, `results` or `total`
 * text sets `TotalRecords`.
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

public class SaxHandlerDetailOCCZ extends DefaultHandler {
	public boolean parsed = false;
	CacheInfo ci = null;
	public CacheInfo ciorig = null;
	private boolean isCache = false;
	StringBuffer buf = null;
	/**
	 * Every completed cache is added here, including the first.
	 */
	public List<CacheInfo> list = new ArrayList<CacheInfo>();
	public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public DateFormat dateFormat2 = new SimpleDateFormat("dd.MM.yyyy");
	public int TotalRecords = 0;
	LogClass log;
	private int index = 0;
	/**
	 * Set when an attribute id maps to a type or size and reset at each cache start, so the text
	 * value is used only when the attribute is missing or unmapped.
	 */
	boolean typeset = false;
	boolean sizeset = false;
	boolean statusset = false;
	String parsing;
	private int gctype;
	String tag;
	TravelBug tb;
	private  GpsData base = null;

	/**
	 * A null `ci` sets `parsed` to true so `startElement` creates a new object for every cache.
	 */
	public SaxHandlerDetailOCCZ(GpsData base,int gctype,CacheInfo ci) {
		this.parsing = base.ctx.getString(R.string.parsingcachenumber);
		this.base = base;
		this.gctype = gctype;
		if (ci==null) {
			CacheInfoFactory.GetCache(gctype);
			parsed = true;
		} else {
		 this.ci = ci;
		 this.ciorig = ci;
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		tag = localName;
		if (localName.equalsIgnoreCase("cache")) {
			index++;
			base.SendMessage(this.parsing + " " + Integer.toString(index), MessageSender.MessageType.Continued);
			if (parsed) {
				ci = CacheInfoFactory.GetCache(gctype);
			}
			isCache = true;
			typeset = false;
			sizeset = false;
			
			String id = attributes.getValue("id");
			// An empty or missing id leaves `cacheid` alone; an `id` child element can still set
			// it in `characters`.
			if (id != null && !id.equals("")) {
				ci.cacheid = id;
			}
		}
		 else if (isCache) {
			
			if (localName.equalsIgnoreCase("owner")) {
				buf = new StringBuffer();
			} else if (localName.equalsIgnoreCase("name")) {
				buf = new StringBuffer();
			} else if (localName.equalsIgnoreCase("lon") ||
								localName.equalsIgnoreCase("lat")	 ) {
				// Coordinates come from the `raw` attribute; if it is missing, `parseFloat`
				// throws.
				float value = Float.parseFloat(attributes.getValue("raw"));
				if (localName.equalsIgnoreCase("lat"))
					ci.Latitude = value;
				else
					ci.Longitude = value;
			} 
			else if (localName.equalsIgnoreCase("desc")) {
				buf = new StringBuffer();
			} 
			else if (localName.equalsIgnoreCase("hints")) {
				buf = new StringBuffer();
			}
			else if (localName.equalsIgnoreCase("type")) {
				
				// Ids "1" to "10" map to the listed types; any other id leaves `type` and
				// `typeset` untouched.
				String id = attributes.getValue("id");
				if (id != null) {
					if (id.equals("1"))  {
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
			}
			else if (localName.equalsIgnoreCase("status")) {
				
				// Ids "1" to "3" map to enabled, disabled and archived.
				String id = attributes.getValue("id");
				if (id != null) {
					if (id.equals("1"))  {
						ci.State = CacheInfo.EnumCacheState.Enabled;
						statusset=true;
					} else if (id.equals("2")) {
						ci.State = CacheInfo.EnumCacheState.Disabled;
						statusset=true;
					} else if (id.equals("3")) {
						ci.State = CacheInfo.EnumCacheState.Archived;
						statusset=true;
					} 
				} 
			}
			else if (localName.equalsIgnoreCase("size")) {
				
				// Ids "1" to "7" map to the listed sizes; others leave `size` for the text
				// fallback.
				String id = attributes.getValue("id");
				if (id != null) {
					if (id.equals("1")) {
						ci.size = CacheInfo.EnumCacheSize.Other;
						sizeset=true;
					} else if (id.equals("2")) {
						ci.size = CacheInfo.EnumCacheSize.Micro;
						sizeset=true;
					} else if (id.equals("3")) {
						ci.size = CacheInfo.EnumCacheSize.Small;
						sizeset=true;
					} else if (id.equals("4")) {
						ci.size = CacheInfo.EnumCacheSize.Regular;
						sizeset=true;
					} else if (id.equals("5")) {
						ci.size = CacheInfo.EnumCacheSize.Large;
						sizeset=true;
					} else if (id.equals("6")) {
						ci.size = CacheInfo.EnumCacheSize.VeryLarge;
						sizeset=true;
					} else if (id.equals("7")) {
						ci.size = CacheInfo.EnumCacheSize.NoContainer;
						sizeset=true;
					} 
				} 
			}
		} 
		 	
	}
	
	@Override 
	public void endElement(String uri, String localName, String qName) throws SAXException {
		tag = "";
		if (isCache) {
			if (localName.equalsIgnoreCase("cache") && ci!=null) {
				// The split coordinates are derived only at the end of the cache, because `lat`
				// and `lon` arrive as separate elements in either order.
				CacheInfo.CoordsTransformer ct = new CacheInfo.CoordsTransformer(ci.Latitude,ci.Longitude);
				ci.Latitude1 = ct.Latitude1;
				ci.Latitude2 = ct.Latitude2;
				ci.Longitude1 = ct.Longitude1;
				ci.Longitude2 = ct.Longitude2;
				// Nulling `ci` and clearing `isCache` sends later text to the `TotalRecords`
				// branch until the next cache starts.
				if (!parsed) {
					ciorig = ci;
					parsed = true;
				}
				list.add(ci);
				ci = null;
				isCache = false;
			}
			else  if (localName.equalsIgnoreCase("owner")) {
				ci.author = buf.toString();
				buf=null;
			} else  if  (localName.equalsIgnoreCase("name"))  {
				ci.Name = buf.toString();
				buf=null;
			}
			else  if (localName.equalsIgnoreCase("desc")) {
				ci.Listing = buf.toString();
				buf=null;
			} else  if (localName.equalsIgnoreCase("hints")) {
				ci.Hint = buf.toString();
				buf=null;
			} 
			
		
		}
	
	}
	
	@Override 
	public void characters(char ch[], int start, int length) throws SAXException {
		if (tag.equals("")) return;
		
			if (buf!=null) {
				if (index == 33) {
					String a = "a";
					a+="z";
				}
				buf.append(ch, start, length);
				return;
			}
		// Unbuffered fields are overwritten by each call's own trimmed chunk.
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
			} else if (tag.equalsIgnoreCase("difficulty")) {
				ci.difficulty = Float.parseFloat(value);
			} else if (tag.equalsIgnoreCase("terrain")) {
				ci.terain = Float.parseFloat(value);
			} else if (tag.equalsIgnoreCase("type") && !typeset) {
				ci.SetType(value);
			} else if (tag.equalsIgnoreCase("hidden")) {
				// "2009-04-01" parses with the first format; "01.04.2009" fails it and parses with
				// the second. Each failure is logged.
				boolean ok = false;
				try {
					ci.hiddendate = dateFormat.parse(value);
					ok = true;
				} catch (Exception e) {
					Log.e("E",e.getMessage());
				}
				if (!ok) {
					try {
						ci.hiddendate = dateFormat2.parse(value);
					} catch (Exception e) {
						Log.e("E",e.getMessage());
					}
				}
			} else if (tag.equalsIgnoreCase("size") && !sizeset) {
				ci.SetSize(value);
			}
		}
		else {
			// Outside a cache, `parseInt` throws on non-numeric text.
			if (tag.equalsIgnoreCase("results")) {
				TotalRecords = Integer.parseInt(value);
			} else if (tag.equalsIgnoreCase("total")) {
				TotalRecords = Integer.parseInt(value);
			}
		}
	}
	
}
