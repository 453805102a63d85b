/*
 * Searches an Opencaching site through its JSON API under /api/, signing each request with the
 * consumer key as an Authorization query parameter. Box, keyword and location searches build a
 * "geocache?" query, keyword and location adding filters from the saved FinderOptions, and all
 * pass through GetByUrl, which parses the returned JSON array into CacheInfoOCG objects or into a
 * caller's object. ReadDetail reuses the same path with hints, logs and an HTML description
 * requested for one code. Paging is done by asking for page * 20 results and keeping only the last
 * page's slice.
 */
package geocaching.columbus.http.classes;

import android.util.Log;

import geocaching.columbus.GpsData;
import geocaching.columbus.classes.CacheListRecords;
import geocaching.columbus.classes.FinderOptions;
import geocaching.columbus.http.HttpDataPL;
import geocaching.columbus.http.factory.CacheInfoFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheSearcherOCG extends CacheSearcherOKAPI {

	/**
	 * These fields and the base, data, extension, ci and NeedToBeLogged below declare their own
	 * copies instead of using the superclass fields; this class's own methods read these copies.
	 */
	protected static int gctype = 8;
	public static String domain = "www.opencaching";
	
	public GpsData base = null;
	public int records = 0;
	public int recordsPerPage = 1;
	HttpDataPL data = null;
	public boolean Stop = false;

	public String extension = "com";

	CacheInfo ci = null;
	Boolean NeedToBeLogged = false;

	public CacheSearcherOCG(GpsData base) {
		super(base,gctype,"en");
		this.base = base;
	}

	public CacheInfo GetCacheByGC(String gc) {
		// The cache object is created from this class's static gctype, 8.
		CacheInfo ci = CacheInfoFactory.GetCache(gctype);
		ci.GCcode = gc;
		if (!ReadDetail(ci))
			ci = null;
		return ci;
	}

	public CacheListRecords GetCachesByBox(Float lat1, Float longi1,
			Float lat2, Float longi2) {
		// The box is sent as lat1,longi1,lat2,longi2 with a cap of 501 results, read as page 1 so
		// every returned item is kept.
		String url = "geocache?bbox="
				+ Float.toString(lat1)
				+ ","
				+ Float.toString(longi1)
				+ ","
				+ Float.toString(lat2)
				+ ","
				+ Float.toString(longi2)
				+ "&limit=501";
		return GetByUrl(url,1,null);
	}

	public CacheListRecords GetCacheByKeyword(String keyword, int page) {
		// The limit grows with the page: page 3 asks for 60 results, of which GetByUrl keeps items
		// 40 to 59.
		String url = "geocache?name=" + URLEncoder.encode(keyword) + ""
				+ "&limit=" + (page * 20);
		url += FilterURL();
		return GetByUrl(url,page,null);
	}    
	
	public CacheListRecords GetCacheByLocation(Float lat, Float longi,
			int page, int distance) {

		String url = "geocache?center=" + Float.toString(lat) + ","
				+ Float.toString(longi) + "&limit=" + (page * 20);
		url += FilterURL();
		return GetByUrl(url,page,null);
	}

	/**
	 * Adds a filter only where the saved options differ from the full default; for example DiffMin
	 * 2 and DiffMax 5 add "&difficulty=2-5", while 1 to 5 adds nothing.
	 */
	private String FilterURL() {
		FinderOptions fo = FinderOptions.Load(base);
		String url = "";
		if ((fo.DiffMin != 1 || fo.DiffMax != 5))
			url += String.format("&difficulty=%d-%d", fo.DiffMin,
					fo.DiffMax);

		if ((fo.RatingMin != 1 || fo.RatingMax != 5))
			url += String.format("&awesome=%d-%d", fo.RatingMin,
					fo.RatingMax);

		if ((fo.SizeMin != 1 || fo.SizeMax != 5))
			url += String.format("&size=%d-%d", fo.SizeMin, fo.SizeMax);

		if ((fo.TerrainMin != 1 || fo.TerrainMax != 5))
			url += String.format("&terrain=%d-%d", fo.TerrainMin,
					fo.TerrainMax);

		// Found caches are excluded only when the option to show them is off.
		if (!fo.ShowFoundOKAPI)
			url += "&found=false";

		// A type filter is sent only when one to three of the four types are chosen; none or all
		// four means no restriction.
		if (fo.Type.size() > 0 && fo.Type.size() < 4) {
			String type = "";
			if (fo.Type.contains(FinderOptions.TYPE_TRADITIONAL)) {
				try {
					type += URLEncoder.encode("Traditional Cache", "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (fo.Type.contains(FinderOptions.TYPE_MULTI)) {
				if (!type.equals(""))
					type += ",";
				type += "Multi-cache";
			}
			if (fo.Type.contains(FinderOptions.TYPE_MYSTERY)) {
				if (!type.equals(""))
					type += ",";
				type += URLEncoder.encode("Unknown Cache");
			}
			if (fo.Type.contains(FinderOptions.TYPE_OTHER)) {
				if (!type.equals(""))
					type += ",";
				type += URLEncoder.encode("Virtual Cache");
			}

			if (!type.equals(""))
				url += "&type=" + type;
		}

		// Only the available and archived statuses are translated; a set holding neither adds no
		// status filter.
		if (fo.Status.size() > 0) {
			String status = "";
			if (fo.Status.contains(FinderOptions.STATUS_AVAILABLE)) {
				status += "Active";
			}
			if (fo.Status.contains(FinderOptions.STATUS_ARCHIVED)) {
				if (!status.equals(""))
					status += ",";
				status += "Archived";
			}

			if (!status.equals(""))
				url += "&status=" + status;
		}

		Log.e("URL", url);
		return url;
	}

	private CacheListRecords GetByUrl(String searchparams, int page, CacheInfo cii) {
		// The consumer key is sent in the query string, not in a header.
		String url = "http://" + domain + "." + extension + "/api/"
				+ searchparams + "&Authorization=" + consumerKey();
		data = new HttpDataPL(this.NeedToBeLogged, base);
		String out = data.doHttpGet(url);

		List<CacheInfo> list = new ArrayList<CacheInfo>();

		try {
			JSONArray json = new JSONArray(out);
			// Items before the page's start are skipped: page 2 reads from index 20 to the end of
			// the returned array.
			int start = (page - 1) * 20;
			for (int i = start; i < json.length(); i++) {
				// With a caller's object, each result is written into that same object; otherwise
				// a new CacheInfoOCG is made per item.
				if (cii == null)
					this.ci = new CacheInfoOCG();
				else
					this.ci = cii;
				JSONObject o = json.getJSONObject(i);
				this.ci.Name = o.getString("name");
				JSONObject coords = o.getJSONObject("location");
				CacheInfo.CoordsTransformer ct = new CacheInfo.CoordsTransformer(
						(float) coords.getDouble("lat"), (float) coords
								.getDouble("lon"));
				this.ci.Latitude = ct.Latitude;
				this.ci.Longitude = ct.Longitude;
				this.ci.Latitude1 = ct.Latitude1;
				this.ci.Latitude2 = ct.Latitude2;
				this.ci.Longitude1 = ct.Longitude1;
				this.ci.Longitude2 = ct.Longitude2;

				this.ci.SetType(o.getString("type"));
				// The size number is rounded to an integer; 1 to 5 map from Nano to Large, and any
				// other value leaves size unchanged.
				Integer size = (int) Math.round(o.getDouble("size"));
				switch (size) {
				case 1:
					this.ci.size = CacheInfo.EnumCacheSize.Nano;
					break;
				case 2:
					this.ci.size = CacheInfo.EnumCacheSize.Micro;
					break;
				case 3:
					this.ci.size = CacheInfo.EnumCacheSize.Small;
					break;
				case 4:
					this.ci.size = CacheInfo.EnumCacheSize.Regular;
					break;
				case 5:
					this.ci.size = CacheInfo.EnumCacheSize.Large;
					break;
				}

				String status = o.getString("status");
				// Only the archived status changes State; other status strings leave it as
				// created.
				if (status.toLowerCase().equals("archived"))
					this.ci.State = CacheInfo.EnumCacheState.Archived;

				this.ci.terain = (float) o.getDouble("terrain");
				this.ci.difficulty = (float) o.getDouble("difficulty");

				this.ci.Country = o.getJSONObject("region").getString("country");

				this.ci.GCcode = o.getString("oxcode");
				// The site's oxcode serves as both the cache code and the cacheid.
				this.ci.cacheid = o.getString("oxcode");
				this.ci.author = o.getJSONObject("hidden_by").getString("name");

				// The hidden and log_time values are read as longs and passed to Date, which takes
				// milliseconds since the epoch.
				this.ci.hiddendate = new Date(o.getLong("hidden"));

				this.ci.Listing = o.getString("description");

				String hint = o.optString("hint", null);
				if (hint != null)
					this.ci.Hint = this.ci.EncodeHint(hint);

				JSONArray logs = o.getJSONArray("logs");
				// Logs are reset only when the item has some; each log is appended through
				// LogClass.toString.
				if (logs.length() > 0)
					this.ci.Logs = "";
				for (int ii = 0; ii < logs.length(); ii++) {
					LogClass lc = new LogClass();
					JSONObject log = logs.getJSONObject(ii);
					lc.date = new Date(log.getLong("log_time"));
					String type = log.getString("type");

					// Log types are matched in any letter case; other types keep LogClass's
					// default logtype, though their text is still stored in logtypetext.
					if (type.toLowerCase().equals("found it"))
						lc.logtype = LogClass.EnumLogType.Found;
					else if (type.toLowerCase().equals("didn't find it"))
						lc.logtype = LogClass.EnumLogType.NotFound;
					else if (type.toLowerCase().equals("comment"))
						lc.logtype = LogClass.EnumLogType.Note;

					lc.logtypetext = type;

					String comment = log.optString("comment", null);
					if (comment != null)
						lc.text = comment.replace("\n", "<br/>");
					lc.user = log.getJSONObject("user").getString("name");
					this.ci.Logs += lc.toString();
				}

				list.add(this.ci);
			}
		} catch (Exception e) {
			Log.e("E", "" + e.getMessage());
		}

		CacheListRecords lista = new CacheListRecords();
		lista.List = list;

		// The total is an estimate: pages 1 to 3 report one page more than requested, so page 2
		// gives 60, while page 5 gives exactly 100.
		lista.TotalRecords = page > 3 ? page * 20 : (page + 1) * 20;

		return lista;
	}

	public boolean ReadDetail(CacheInfo ci) {
		// Fills the caller's object with up to 100 logs, the hint and the HTML description for one
		// code; true when at least one result was parsed.
		CacheListRecords clr=GetByUrl("geocache?hint=true&log_limit=100&log_comment=true&description=html&oxcode="+ci.GCcode,1,ci);		
		return clr.List.size()>0;
	}
}
