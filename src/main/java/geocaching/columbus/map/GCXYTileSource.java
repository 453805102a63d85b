package geocaching.columbus.map;

import geocaching.columbus.GpsData;
import geocaching.columbus.http.HttpData;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * The geocaching.com tiles of the online map. osmdroid downloads them without cookies, so each URL
 * carries the map session (k, st) that HttpData holds, like MapUtils' map.info requests.
 */
public class GCXYTileSource extends OnlineTileSourceBase {

	private GpsData base;
	private HttpData httpdata = null;

	public GCXYTileSource(GpsData base, String aName, ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel,
			int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
		super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
		this.base = base;
	}

	/**
	 * Runs on osmdroid's download threads; the first call logs in if the stored cookie is stale.
	 * Example: tile 4433/2780 at zoom 13 on tiles02 gives
	 * http://tiles02.geocaching.com/map.png?x=4433&y=2780&z=13&k=<session>&st=<token>&ep=1
	 */
	@Override
	public synchronized String getTileURLString(MapTile aTile) {
		if (httpdata == null)
			httpdata = new HttpData(true, base);
		String url = getBaseUrl() + "map.png?x=" + aTile.getX() + "&y=" + aTile.getY() + "&z=" + aTile.getZoomLevel();
		// Like the map.info tap lookup, the session goes only with a logged-in HttpData.
		if (httpdata.Logged)
			url += "&k=" + httpdata.MapUserSession() + "&st=" + httpdata.MapSessionToken();
		return url + "&ep=1";
	}
}
