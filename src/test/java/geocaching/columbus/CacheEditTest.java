package geocaching.columbus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import geocaching.columbus.http.classes.CacheInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheEditTest {

	static CacheEdit open(Intent extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CacheEdit.class);
		if (extras != null)
			i.putExtras(extras);
		return Robolectric.buildActivity(CacheEdit.class, i).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static String hemispheres(Activity a) {
		return ((Spinner) a.findViewById(R.id.sLatitude)).getSelectedItem() + " " + ((Spinner) a.findViewById(R.id.sLongtitude)).getSelectedItem();
	}

	static CacheInfo stored(int id) {
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		CacheInfo ci = CacheInfo.getCacheById(db, id);
		db.close();
		return ci;
	}

	@Test
	public void newPointFromTheGpsFix() {
		CacheEdit edit = open(null);
		Fixtures.gpsFix(-33.75, 151.25);
		assertEquals("S E", hemispheres(edit));
		assertEquals("33 45.0 151 15.0", text(edit, R.id.etLatitude1) + " " + text(edit, R.id.etLatitude2) + " "
				+ text(edit, R.id.etLongtitude1) + " " + text(edit, R.id.etLongtitude2));
		type(edit, R.id.etName, "Harbour");
		edit.findViewById(R.id.buttonOK).performClick();
		CacheInfo ci = stored(1);
		assertEquals("Harbour", ci.Name);
		assertEquals(0, ci.gctype);
		assertEquals(-33.75f, ci.Latitude, 1e-5);
		assertEquals(151.25f, ci.Longitude, 1e-5);
		assertTrue(edit.isFinishing());
	}

	@Test
	public void newWaypointThenEditNameCoordinatesAndGroup() {
		CacheInfo cache = Fixtures.storeCache(1, "GC1ABC", "Old Mill", 50.5f, 14.25f);
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		Group trip = new Group();
		trip.Name = "Trip";
		trip.Save(db);
		Group walk = new Group();
		walk.Name = "Walk";
		walk.Save(db);
		cache.cacheid = "guid-1";
		cache.GroupID = trip.ID;
		cache.Save(db);
		db.close();

		Intent extras = new Intent();
		extras.putExtra("cacheid", cache.id);
		CacheEdit wp = open(extras);
		assertEquals("Old Mill - waypoint", text(wp, R.id.etName));
		Fixtures.gpsFix(50.5125, 14.25);
		wp.findViewById(R.id.buttonOK).performClick();
		CacheInfo w = stored(stored(cache.id).waypoints.get(0).id);
		assertEquals(50.5125f, w.Latitude, 1e-4);
		assertEquals(trip.ID, w.GroupID);

		// edit name and coordinates only: the waypoint stays in the cache's group
		extras = new Intent();
		extras.putExtra("id", cache.id);
		CacheEdit edit = open(extras);
		assertEquals("Old Mill", text(edit, R.id.etName));
		assertEquals("50 30.0 14 15.0", text(edit, R.id.etLatitude1) + " " + text(edit, R.id.etLatitude2) + " "
				+ text(edit, R.id.etLongtitude1) + " " + text(edit, R.id.etLongtitude2));
		type(edit, R.id.etName, "New Mill");
		type(edit, R.id.etLatitude2, "45.0");
		edit.findViewById(R.id.buttonOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		CacheInfo c = stored(cache.id);
		assertEquals("New Mill", c.Name);
		assertEquals(50.75f, c.Latitude, 1e-5);
		assertEquals(trip.ID, stored(w.id).GroupID);

		// another group: the waypoint moves with the cache
		edit = open(extras);
		((Spinner) edit.findViewById(R.id.sGroup)).setSelection(2);
		edit.findViewById(R.id.buttonOK).performClick();
		assertEquals(walk.ID, stored(cache.id).GroupID);
		assertEquals(walk.ID, stored(w.id).GroupID);
	}

	@Test
	public void pointAtMapCoordinatesWithTheErrorTexts() {
		Intent extras = new Intent();
		extras.putExtra("latitude", 48.25d);
		extras.putExtra("longitude", -2.5d);
		CacheEdit edit = open(extras);
		assertEquals("waypoint", text(edit, R.id.etName));
		assertEquals("N W", hemispheres(edit));
		assertEquals("48 15.0 2 30.0", text(edit, R.id.etLatitude1) + " " + text(edit, R.id.etLatitude2) + " "
				+ text(edit, R.id.etLongtitude1) + " " + text(edit, R.id.etLongtitude2));

		type(edit, R.id.etLongtitude2, "3o.0");
		edit.findViewById(R.id.buttonOK).performClick();
		assertEquals(edit.getString(R.string.pasreerror), text(edit, R.id.tvChyba));
		type(edit, R.id.etLongtitude2, "30.0");
		type(edit, R.id.etName, "  ");
		edit.findViewById(R.id.buttonOK).performClick();
		assertEquals(edit.getString(R.string.insertname), text(edit, R.id.tvChyba));
		assertNull(stored(1));

		type(edit, R.id.etName, "Tapped");
		edit.findViewById(R.id.buttonOK).performClick();
		assertEquals("", text(edit, R.id.tvChyba));
		assertEquals(-2.5f, stored(1).Longitude, 1e-5);
	}

	@Test
	public void projectionFromACacheOpensTheCompassOnTheNewPoint() {
		CacheInfo cache = Fixtures.storeCache(1, "GC2DEF", "Bridge", 50f, 14f);
		Intent extras = new Intent();
		extras.putExtra("id", cache.id);
		extras.putExtra("action", "projectcache");
		CacheEdit edit = open(extras);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.lyProject).getVisibility());
		assertEquals("m", text(edit, R.id.tvMeters));
		assertEquals("Bridge projection", text(edit, R.id.etName));
		type(edit, R.id.etDistance, "1000");
		type(edit, R.id.etBearing, "90");
		edit.findViewById(R.id.buttonOK).performClick();

		Intent next = shadowOf(edit).getNextStartedActivity();
		assertEquals(Compass.class.getName(), next.getComponent().getClassName());
		CacheInfo p = stored(next.getIntExtra("id", 0));
		assertEquals("Bridge projection", p.Name);
		assertEquals(0, p.gctype);
		// 1000 m east on a sphere of 6371 km at 50°N: 0.013987° of longitude
		assertEquals(14.013987f, p.Longitude, 2e-5);
		assertEquals(50f, p.Latitude, 2e-5);
		assertEquals(14f, stored(cache.id).Longitude, 0);

		Compass compass = Robolectric.buildActivity(Compass.class, next).setup().get();
		assertEquals("Bridge projection", text(compass, R.id.tvName));
		assertEquals("E 14 0.839", text(compass, R.id.tvLongtitudeTarget));
	}

	@Test
	public void coordinateTextsParseAndPrint() {
		CacheInfo.CoordsTransformer c = new CacheInfo.CoordsTransformer("S 12° 30.000 W 001° 15.000");
		assertEquals(-12.5f, c.Latitude, 1e-6);
		assertEquals(-1.25f, c.Longitude, 1e-6);
		assertEquals(12, c.Latitude1);
		assertEquals(15f, c.Longitude2, 1e-6);
		assertEquals("S 12 30.0", c.LatitudeString());
		assertEquals("W 1 15.0", c.LongitudeString());
		assertEquals(0f, new CacheInfo.CoordsTransformer("N 12 30.000").Latitude, 0);
		assertEquals(-16.25f, CacheInfo.CoordsTransformer.GetFloat("W 016° 15.000'"), 1e-5);
		assertNull(CacheInfo.CoordsTransformer.GetFloat("N 49°"));

		CacheInfo.CoordsTransformer f = new CacheInfo.CoordsTransformer(-49.5125f, 16.75f);
		assertEquals(49, f.Latitude1);
		assertEquals(30.75f, f.Latitude2, 1e-3);
		assertEquals("S 49 30.75", f.LatitudeString());
		assertEquals("E 16 45.0", f.LongitudeString());
	}
}
