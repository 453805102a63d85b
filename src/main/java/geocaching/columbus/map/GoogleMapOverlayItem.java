/*
 * Map marker item that pairs a GeoPoint, title and snippet with its CacheInfo and a marker
 * resource id; GoogleMapOverlay reads ci when the marker is tapped.
 */
package geocaching.columbus.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import geocaching.columbus.http.classes.CacheInfo;

public class GoogleMapOverlayItem extends OverlayItem {

	public int markerresourceid;
	public CacheInfo ci;
	boolean drawBackground;
	
	public GoogleMapOverlayItem(GeoPoint point, String title, String snippet, CacheInfo ci, int markerresourceid, boolean drawBackground)
	{
		super(point,title,snippet);
		this.ci=ci;
		this.markerresourceid=markerresourceid;
		this.drawBackground=drawBackground;
		
	}
}
