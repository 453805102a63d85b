/*
 * Map screen base that creates a GpsData bound to itself before super.onCreate and forwards each
 * later lifecycle callback to it after the framework's own handling.
 */
package geocaching.columbus.core;

import android.os.Bundle;

import com.google.android.maps.MapActivity;

import geocaching.columbus.GpsData;

public class MapTabActivity extends MapActivity {

	public GpsData base;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		base = new GpsData(this);

		base.onCreate(this);
		super.onCreate(savedInstanceState);

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		base.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		base.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		base.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		base.onStop();
	}

}
