// Stand-in for the Maps v1 add-on's MapView: an empty view with a centre and zoom, draws no tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	/** Set by whatever plays the renderer's part (e.g. a test). */
	public GeoPoint center = new GeoPoint(0, 0);
	public int zoom = 1;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Web-Mercator: at zoom z the world is 256*2^z pixels wide, the centre is at the middle of
	 * the view (480x800 before it has a size).
	 */
	public Projection getProjection() {
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				int width = getWidth() > 0 ? getWidth() : 480;
				int height = getHeight() > 0 ? getHeight() : 800;
				out.x = (int) Math.round(X(in) - X(center) + width / 2.0);
				out.y = (int) Math.round(Y(in) - Y(center) + height / 2.0);
				return out;
			}
		};
	}

	private double X(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * (256 << zoom);
	}

	private double Y(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (256 << zoom);
	}
}
