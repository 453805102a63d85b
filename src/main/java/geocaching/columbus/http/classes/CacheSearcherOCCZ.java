/*
 * Reads cache details from an Opencaching site's viewcache.php XML service, which is addressed by
 * numeric cacheid rather than by cache code. When only the code is known, ReadDetail first runs
 * the inherited waypoint search to find the cacheid, then fetches and parses the detail XML with a
 * dedicated handler. Searches otherwise behave as in CacheSearcherOC.
 */
package geocaching.columbus.http.classes;

import android.util.Log;

import geocaching.columbus.GpsData;
import geocaching.columbus.classes.CacheListRecords;
import geocaching.columbus.http.HttpData;
import geocaching.columbus.saximport.SaxHandlerDetailOCCZ;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class CacheSearcherOCCZ extends CacheSearcherOC {

	public CacheSearcherOCCZ(GpsData base, int gctype) {
		super(base, gctype);
	}

	public boolean ReadDetail(CacheInfo ci) {
		// A search by code knows only the code: the search finds the numeric cacheid first.
		if (ci.cacheid == null || ci.cacheid.equals("")) {
			CacheListRecords clr = GetByUrl("searchto=searchbywaypoint&showresult=1&output=XML&f_inactive=0&waypoint=" + ci.GCcode);
			if (clr.List.size() == 0)
				return false;
			ci.cacheid = clr.List.get(0).cacheid;
		}
		HttpData data = new HttpData(false, base);
		String url = "http://www.opencaching." + this.extension
				+ "/xml/viewcache.php?cacheid=" + ci.cacheid;
		Log.d("URL", url);
		InputStream strin = data.doHttpGetStream(url);
		if (strin == null)
			return false;
		else
			return StartImportDetail(strin, 1, ci);
	}

	@Override
	protected boolean StartImportDetail(InputStream strin, int count,
			CacheInfo ci) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SaxHandlerDetailOCCZ handler = null;
		try {
			SAXParser saxParser = factory.newSAXParser();

			// The parser reads characters from this Reader, so the bytes are decoded as UTF-8
			// whatever encoding the XML declares.
			Reader isr = new InputStreamReader(strin, Charset.forName("UTF-8"));
			InputSource isource = new InputSource();
			isource.setCharacterStream(isr);

			handler = new SaxHandlerDetailOCCZ(base, ci.gctype, ci);
			saxParser.parse(isource, handler);
		} catch (Exception e) {
			Log.e("ERROR", "" + e.getMessage());
		} finally {
			try {
				strin.close();
			} catch (IOException e) {
				Log.e("E", "" + e.getMessage());
			}
		}

		return handler.parsed;
	}

}
