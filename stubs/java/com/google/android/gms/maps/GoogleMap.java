// Stand-in for Google Play services' GoogleMap: keeps camera and markers, calls the click listeners, draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final SupportMapFragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private int nextMarkerId = 0;
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private int mapType = MAP_TYPE_NORMAL;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null)
			target = update.target;
		if (update.zoom >= 0)
			zoom = update.zoom;
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(target, zoom);
	}

	/**
	 * Web-Mercator: at zoom z the world is 256*2^z pixels wide. The view's size is used, or
	 * 480x800 before it has one.
	 */
	public Projection getProjection() {
		View view = fragment.getView();
		int width = view != null && view.getWidth() > 0 ? view.getWidth() : 480;
		int height = view != null && view.getHeight() > 0 ? view.getHeight() : 800;
		double world = 256 * Math.pow(2, zoom);
		double lonPerPixel = 360 / world;
		double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(target.latitude) / 2)) * world / (2 * Math.PI);
		LatLng southwest = new LatLng(Latitude(y - height / 2.0, world), target.longitude - width / 2.0 * lonPerPixel);
		LatLng northeast = new LatLng(Latitude(y + height / 2.0, world), target.longitude + width / 2.0 * lonPerPixel);
		return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
	}

	private static double Latitude(double y, double world) {
		return Math.toDegrees(2 * Math.atan(Math.exp(y * 2 * Math.PI / world)) - Math.PI / 2);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options.getPosition(), options.getTitle());
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** The markers on the map, for whatever plays the renderer's part (e.g. a test). */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** A tap on a marker, as the renderer would report it; answers whether the listener took it. */
	public boolean clickMarker(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	/** A tap on the map at a point, as the renderer would report it. */
	public void clickMap(LatLng point) {
		if (mapClickListener != null)
			mapClickListener.onMapClick(point);
	}
}
