/*
 * Robolectric tests of the Google map screen, reached from the OSM map's layer menu or from a
 * cache detail, with the map read through its SupportMapFragment. Markers appear after setup, so
 * the tests wait until the marker titles match. Helpers from MapOSMTest are shared for list
 * dialogs, the site dialog, coordinate comparison and counting poll workers. The tests also switch
 * back to the OSM map and check that the camera position, the chosen site and the map_layer
 * setting carry over.
 */
package geocaching.columbus;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.map.MapGoogle;
import geocaching.columbus.map.MapOSM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static geocaching.columbus.MapOSMTest.assertNear;
import static geocaching.columbus.MapOSMTest.choose;
import static geocaching.columbus.MapOSMTest.online;
import static geocaching.columbus.MapOSMTest.pollers;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapGoogleTest {

	static GoogleMap map(MapGoogle activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
	}

	/** The titles of the cache markers (background markers have none). */
	static String titles(GoogleMap map) {
		// Markers with an empty title are skipped; the rest are joined with commas in marker
		// order.
		String titles = "";
		for (Marker m : map.getMarkers())
			if (!m.getTitle().equals(""))
				titles += (titles.length() > 0 ? "," : "") + m.getTitle();
		return titles;
	}

	@Test
	public void markersForStoredCachesInViewDialogMapTypesAndSwitchToOsmAndBack() throws Exception {
		CacheInfo mill = Fixtures.storeCache(1, "GC1AAA", "Old Mill", 50.087f, 14.42f);
		// Just north of the Old Mill and outside the shown area, so only Old Mill gets a marker.
		Fixtures.storeCache(1, "GC2BBB", "Above The View", 50.0915f, 14.42f);
		MapOSM osm = MapOSMTest.openFromDetail(mill).get();
		IGeoPoint centre = MapOSMTest.mapView(osm).getMapCenter();
		// Menu item 8 opens the layer list; entry 0 switches to MapGoogle.
		shadowOf(osm).clickMenuItem(8);
		choose(ShadowAlertDialog.getLatestAlertDialog(), 0);
		Intent google = shadowOf(osm).getNextStartedActivity();
		assertEquals(MapGoogle.class.getName(), google.getComponent().getClassName());

		MapGoogle activity = Robolectric.buildActivity(MapGoogle.class, google).setup().get();
		final GoogleMap map = map(activity);
		// The Google camera starts at the centre the OSM map had.
		assertNear(centre.getLatitude(), map.getCameraPosition().target.latitude);
		assertNear(centre.getLongitude(), map.getCameraPosition().target.longitude);
		Fixtures.waitFor(() -> titles(map).equals("Old Mill"));
		// The cache marker is taken from the end of the marker list, after the untitled ones.
		assertTrue(map.clickMarker(map.getMarkers().get(map.getMarkers().size() - 1)));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Old Mill", ((TextView) dialog.findViewById(R.id.tvName)).getText().toString());
		dialog.findViewById(R.id.buttonDetail).performClick();
		assertEquals(mill.id, shadowOf(activity).getNextStartedActivity().getIntExtra("id", 0));

		shadowOf(activity).clickMenuItem(8);
		choose(ShadowAlertDialog.getLatestAlertDialog(), 1);
		// Entry 1 of the same list sets the satellite map type.
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

		final Marker shown = map.getMarkers().get(0);
		// After the small camera move the wait ends once the first marker was removed, meaning the
		// markers were refreshed for the new view.
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(50.0875, 14.4195)));
		Fixtures.waitFor(() -> !map.getMarkers().contains(shown));
		shadowOf(activity).clickMenuItem(8);
		choose(ShadowAlertDialog.getLatestAlertDialog(), 2);
		// Entry 2 returns to MapOSM, centred where the Google camera was moved.
		MapOSM back = Robolectric.buildActivity(MapOSM.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertNear(50.0875, MapOSMTest.mapView(back).getMapCenter().getLatitude());
		assertNear(14.4195, MapOSMTest.mapView(back).getMapCenter().getLongitude());
	}

	@Test
	public void pauseAndResumeWithinAPollKeepOnePollLoop() throws Exception {
		ActivityController<MapGoogle> controller = Robolectric.buildActivity(MapGoogle.class).setup();
		// Poll workers are counted before and after a pause and resume; a second loop would raise
		// the count.
		int loops = pollers(MapGoogle.class);
		controller.pause().resume();
		assertEquals(loops, pollers(MapGoogle.class));
	}

	@Test
	public void onlineMapOfAnotherSiteShowsItsCachesInTheBoxAndGeocachingLeadsToOsm() throws Exception {
		Fixtures.startServer();
		CacheInfo clock = Fixtures.storeCache(1, "GC1PRG1", "Old Town Clock", 50.08702f, 14.4208f);
		// map_layer is stored as 0 before the detail opens the map; the last check sees it changed
		// to 2 by the switch to OSM.
		new GpsData(RuntimeEnvironment.getApplication()).db.setSetting("map_layer", "0");
		CacheDetail detail = Robolectric.buildActivity(CacheDetail.class, new Intent().putExtra("id", clock.id)).setup().get();
		shadowOf(detail).clickMenuItem(5);
		MapGoogle activity = Robolectric.buildActivity(MapGoogle.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		final GoogleMap map = map(activity);
		// Site 5 makes the fixture server return one cache, Praski Zegar, in the visible box.
		online(activity, 5);
		Fixtures.waitFor(() -> titles(map).equals("Praski Zegar"));
		assertTrue(map.clickMarker(map.getMarkers().get(map.getMarkers().size() - 1)));
		assertEquals("Praski Zegar", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvName)).getText().toString());

		shadowOf(activity).clickMenuItem(7);
		online(activity, 0);
		// Choosing site 0 confirms a dialog that starts MapOSM with online set to 1 and stores
		// map_layer 2.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		Intent osm = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapOSM.class.getName(), osm.getComponent().getClassName());
		assertEquals(1, osm.getIntExtra("online", 0));
		assertEquals("2", new GpsData(activity).db.getSetting("map_layer"));
	}
}
