/*
 * Turns one map tap into a coordinate dialog. The overlay draws nothing; when enabled, it converts
 * the tapped pixel to latitude and longitude, opens MapUtils' tap dialog and hides the tvMessage1
 * view.
 */
package geocaching.columbus.map;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import geocaching.columbus.GpsData;
import geocaching.columbus.R;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapOSMTapOverlay extends Overlay {
	GpsData base;
	final Handler mHandler = new Handler();
	
	public MapOSMTapOverlay(GpsData base) {
        super(new DefaultResourceProxyImpl(base.ctx));
		this.base = base;   
	}

	/**
	 * Intentionally empty: the overlay only catches taps.
	 */
	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) {
		
	}
    @Override
    public boolean onSingleTapUp(final MotionEvent event, final MapView mapView) {
            if (super.onSingleTapUp(event, mapView)) {
                    return true;
            } else if (!isEnabled()) {
                    return false;
            } else {
                    final MapView.Projection pj = mapView.getProjection();

                    // Transform the screen coords to map coords
                    final int eventX = (int) event.getX();
                    final int eventY = (int) event.getY();
                    final Point tapMapCoords = new Point();
                    pj.fromMapPixels(eventX, eventY, tapMapCoords);

                    // Disabling makes this a one-shot capture: later taps return false and fall
                    // through to other overlays.
                    setEnabled(false);
    				IGeoPoint p = pj.fromPixels(eventX, eventY);
    				
    				
    				// E6 values are divided into degrees, e.g. 50087000 becomes 50.087; base.ctx
    				// must be an Activity for the cast on the next line.
    				MapUtils.ShowTapdialog(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6, base.ctx);
    				((Activity)base.ctx).findViewById(R.id.tvMessage1).setVisibility(View.GONE);
                    return true;
            }
    }

}
