/*
 * Wraps a cache as an osmdroid map item titled with its name, using the cache-type icon as a
 * centered marker; its reported size sets a minimum tap area.
 */
package geocaching.columbus.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import geocaching.columbus.GpsData;
import geocaching.columbus.http.classes.CacheInfo;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class MapOSMOverlayItem extends OverlayItem {
	public	CacheInfo ci;
	
	public MapOSMOverlayItem(CacheInfo ci, GpsData base, int zoom, Boolean isExtraSmall) {
		super(null, ci.Name, null, new GeoPoint(ci.Latitude, ci.Longitude));

		this.ci = ci;
		// isExtraSmall selects the smaller icon variant for the cache's type.
		Bitmap icon = BitmapFactory.decodeResource(base.ctx.getResources(), isExtraSmall ? ci.ResourceTypeExtraSmall() : ci.ResourceTypeSmall() );

		this.setMarker(new BitmapDrawable(icon));
		this.setMarkerHotspot(HotspotPlace.CENTER);
	}

	// Tap area is at least 150 px wide
	@Override
	public int getWidth() {
		// E.g. a 32 px icon reports 150, while a 200 px icon reports 200.
		return mMarker.getIntrinsicWidth() >= 150 ? mMarker.getIntrinsicWidth() : 150;
	}

	// Tap area is at least 150 px high
	@Override
	public int getHeight() {
		return mMarker.getIntrinsicHeight() >= 150 ? mMarker.getIntrinsicHeight() : 150;
	}
}
