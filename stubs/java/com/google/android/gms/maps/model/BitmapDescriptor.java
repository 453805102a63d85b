// Stand-in for Google Play services' BitmapDescriptor: holds the drawable resource id, draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
