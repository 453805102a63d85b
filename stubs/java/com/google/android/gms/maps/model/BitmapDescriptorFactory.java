// Stand-in for Google Play services' BitmapDescriptorFactory: wraps a resource id, loads no image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
