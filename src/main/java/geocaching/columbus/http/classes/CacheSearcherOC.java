/*
 * Searches an Opencaching site through its search.php page and parses the XML or GPX replies with
 * SAX handlers. The site's domain and extension come from a CacheInfoOC built by the factory for
 * the searcher's gctype, so one class serves several national sites. Each search method builds its
 * query string and passes it to GetByUrl, which fetches the stream and turns the parsed handler
 * into a CacheListRecords; ReadDetail fills a single CacheInfo through StartImportDetail. Area
 * searches and login are not supported by this class.
 */
package geocaching.columbus.http.classes;

import android.util.Log;

import geocaching.columbus.GpsData;
import geocaching.columbus.classes.CacheListRecords;
import geocaching.columbus.http.HttpDataPL;
import geocaching.columbus.http.factory.CacheInfoFactory;
import geocaching.columbus.saximport.SaxHandlerDetailOC;
import geocaching.columbus.saximport.SaxHandlerSearchOC;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class CacheSearcherOC extends CacheSearcher {

	public GpsData base = null;
	public int records = 0;
	public int recordsPerPage = 1;
	HttpDataPL data = null;
	protected int gctype;
	public boolean Stop = false;

	public String extension;
	public String domain = "opencaching";

	CacheInfo ci = null;
	Boolean NeedToBeLogged = false;

	/**
	 * A template cache for this gctype is created only to copy its extension and domain into the
	 * searcher.
	 */
	public CacheSearcherOC(GpsData base, int gctype) {
		this.base = base;
		this.gctype = gctype;
		CacheInfoOC ci = (CacheInfoOC) CacheInfoFactory.GetCache(gctype);
		this.extension = ci.extension;
		this.domain = ci.domain;
	}

	public CacheListRecords GetCachesByBox(Float lat1, Float longi1,
			Float lat2, Float longi2) {
		return null;
	}

	public CacheInfo GetCacheByGC(String gc) {
		// Fills a fresh cache of this site's type; null is returned when the details cannot be
		// read.
		CacheInfo ci = CacheInfoFactory.GetCache(gctype);
		ci.GCcode = gc;
		if (!ReadDetail(ci))
			ci = null;
		return ci;
	}

	/**
	 * Results come 20 per page, so startat is (page - 1) * 20: page 1 starts at 0, page 3 at 40.
	 */
	public CacheListRecords GetCacheByKeyword(String keyword, int page) {
		return GetByUrl("searchto=searchbyname&cachename="
				+ URLEncoder.encode(keyword)
				+ "&showresult=1&output=XML&sort=Byname&f_inactive=0&f_userowner=1&count=20&startat="
				+ ((page - 1) * 20));
	}

	public CacheListRecords GetCacheByLocation(Float lat, Float longi,
			int page, int distance) {

		// Distances outside 1 to 100 km are replaced by 100: 0 gives 100, 250 gives 100.
		if (distance <= 0 || distance > 100)
			distance = 100;

		// The transformer splits each coordinate into the whole-degree and minute parts the search
		// form expects; a value of exactly zero is sent as S or W.
		CacheInfo.CoordsTransformer ct = new CacheInfo.CoordsTransformer(lat,
				longi);

		return GetByUrl("searchto=searchbydistance&showresult=1&output=XML&utf8=1&sort=bydistance&f_inactive=1&f_userowner=1&latNS="
				+ (ct.Latitude > 0 ? "N" : "S")
				+ "&lat_h="
				+ ct.Latitude1
				+ "&lat_min="
				+ ct.Latitude2
				+ "&lonEW="
				+ (ct.Longitude > 0 ? "E" : "W")
				+ "&lon_h="
				+ ct.Longitude1
				+ "&lon_min="
				+ ct.Longitude2
				+ "&distance="
				+ Integer.toString(distance)
				+ "&unit=km&count=20&startat=" + ((page - 1) * 20));
	}

	protected CacheListRecords GetByUrl(String searchparams) {
		SaxHandlerSearchOC handler = null;
		String url = "http://" + this.domain + "." + this.extension
				+ "/search.php?" + searchparams;
		// The HttpDataPL is stored in the data field and replaced on every call.
		data = new HttpDataPL(this.NeedToBeLogged, base);
		Log.d("URL", url);
		InputStream strin = data.doHttpGetStream(url);
		CacheListRecords clr;
		// A missing stream yields an empty list rather than null.
		if (strin == null) {
			clr = new CacheListRecords();
		} else {
			try {
				handler = StartImportSearch(strin, null);
			} catch (Exception e) {
				Log.e("E", "" + e.getMessage());
			} finally {
				if (strin != null)
					try {
						strin.close();
					} catch (IOException e) {
						Log.e("E", e.getMessage());
					}
			}
			// The list and total count are taken from the handler the SAX parse filled.
			clr = new CacheListRecords();
			clr.List = handler.list;
			clr.TotalRecords = handler.TotalRecords;
		}
		return clr;
	}

	/**
	 * Requests GPX output for one waypoint code; true only when a stream arrives and the detail
	 * handler reports it parsed.
	 */
	public boolean ReadDetail(CacheInfo ci) {
		HttpDataPL data = new HttpDataPL(this.NeedToBeLogged, base);
		String url = "http://" + this.domain + "." + this.extension
				+ "/search.php?searchto=searchbywaypoint&showresult=1&f_inactive=0&output=gpx&waypoint="
				+ ci.GCcode;
		Log.d("URL", url);
		InputStream strin = data.doHttpGetStream(url);
		if (strin == null)
			return false;
		else
			return StartImportDetail(strin, 1, ci);
	}

	protected boolean StartImportDetail(InputStream strin, int count,
			CacheInfo ci) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness is enabled before the parser is created, as the factory applies its
		// settings to parsers made afterwards.
		factory.setNamespaceAware(true);
		SaxHandlerDetailOC handler = null;
		try {
			SAXParser saxParser = factory.newSAXParser();
			handler = new SaxHandlerDetailOC(base, ci);
			saxParser.parse(strin, handler);
		} catch (Exception e) {
			Log.e("ERROR", "" + e.getMessage());
		} finally {
			// The stream is closed in every case, including after a parse error.
			try {
				strin.close();
			} catch (IOException e) {
				Log.e("E", "" + e.getMessage());
			}
		}

		return handler.parsed;
	}

	/**
	 * Returns the handler itself; callers read its list and TotalRecords fields.
	 */
	protected SaxHandlerSearchOC StartImportSearch(InputStream strin, CacheInfo cii) {
		CacheListRecords lista = new CacheListRecords();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SaxHandlerSearchOC handler = null;
		try {
			SAXParser saxParser = factory.newSAXParser();
			handler = new SaxHandlerSearchOC(base, gctype, cii);
			saxParser.parse(strin, handler);
			lista.List = handler.list;
			lista.TotalRecords = handler.TotalRecords;
		} catch (Exception e) {
			Log.e("ERROR", "" + e.getMessage());
		}
		return handler;
	}

	/**
	 * Login is a no-op and VerifyLogin always reports failure here.
	 */
	public void Login() {	}

	public boolean VerifyLogin(String password) {
		return false;
	}

}
