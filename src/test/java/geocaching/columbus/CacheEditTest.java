/*
 * Drives the point-editing screen under Robolectric and checks what it shows and what it stores in
 * the database. Each test opens the screen with different extras: none (a new point from the GPS
 * fix), "cacheid" (a new waypoint of a cache), "id" (edit a stored point), map coordinates, or a
 * projection action. It then fills the fields, presses OK and reads the stored record back through
 * Fixtures. The helpers text and type are static so CompassTest can import text. The last test
 * checks the coordinate converter on its own.
 */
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
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheEditTest {

	/**
	 * Builds the activity through the whole setup lifecycle so the fields are filled before the
	 * test reads them; null extras leave a bare intent, which the screen treats as a new point.
	 */
	static CacheEdit open(Intent extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CacheEdit.class);
		if (extras != null)
			i.putExtras(extras);
		return Robolectric.buildActivity(CacheEdit.class, i).setup().get();
	}

	/**
	 * Works for EditText as well as TextView, since EditText is a TextView; CompassTest imports
	 * this helper.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** The coordinate fields as the user reads them, e.g. "N 50 30.0 E 14 15.0". */
	static String coords(Activity a) {
		// Joins the hemisphere spinners with the degree and minute fields, in
		// latitude-then-longitude order.
		return ((Spinner) a.findViewById(R.id.sLatitude)).getSelectedItem() + " " + text(a, R.id.etLatitude1) + " " + text(a, R.id.etLatitude2) + " "
				+ ((Spinner) a.findViewById(R.id.sLongtitude)).getSelectedItem() + " " + text(a, R.id.etLongtitude1) + " " + text(a, R.id.etLongtitude2);
	}

	@Test
	public void newPointFromTheGpsFix() {
		CacheEdit edit = open(null);
		// The fix arrives after the screen is open and the fields follow it: -33.75 gives S, 33
		// degrees and 0.75 × 60 = 45.0 minutes; 151.25 gives E 151 15.0.
		Fixtures.gpsFix(-33.75, 151.25);
		assertEquals("S 33 45.0 E 151 15.0", coords(edit));
		type(edit, R.id.etName, "Harbour");
		edit.findViewById(R.id.buttonOK).performClick();
		// The new point is read back by id 1, the first row in this test's database.
		CacheInfo ci = Fixtures.stored(1);
		assertEquals("Harbour", ci.Name);
		// A point made on this screen carries gctype 0; the projection test expects the same.
		assertEquals(0, ci.gctype);
		assertEquals(-33.75f, ci.Latitude, 1e-5);
		assertEquals(151.25f, ci.Longitude, 1e-5);
		// A successful OK closes the screen.
		assertTrue(edit.isFinishing());
	}

	@Test
	public void newWaypointThenEditNameCoordinatesAndGroup() {
		CacheInfo cache = Fixtures.storeCache(1, "GC1ABC", "Old Mill", 50.5f, 14.25f);
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		Group trip = new Group();
		trip.Name = "Trip";
		// Both groups are saved before the cache so their IDs exist when the cache references
		// Trip.
		trip.Save(db);
		Group walk = new Group();
		walk.Name = "Walk";
		walk.Save(db);
		cache.cacheid = "guid-1";
		cache.GroupID = trip.ID;
		cache.Save(db);
		db.close();

		// The "cacheid" extra starts a new waypoint for that cache, with the cache name plus " -
		// waypoint" filled in.
		CacheEdit wp = open(new Intent().putExtra("cacheid", cache.id));
		assertEquals("Old Mill - waypoint", text(wp, R.id.etName));
		Fixtures.gpsFix(50.5125, 14.25);
		wp.findViewById(R.id.buttonOK).performClick();
		// The waypoint is reached through the parent's waypoints list, because its own id is not
		// known here.
		CacheInfo w = Fixtures.stored(Fixtures.stored(cache.id).waypoints.get(0).id);
		assertEquals(50.5125f, w.Latitude, 1e-4);
		// The new waypoint takes the parent cache's group.
		assertEquals(trip.ID, w.GroupID);

		// edit name and coordinates only: the waypoint stays in the cache's group
		Intent extras = new Intent().putExtra("id", cache.id);
		// The "id" extra opens the stored cache for editing; the same extras are reused for the
		// two later edits.
		CacheEdit edit = open(extras);
		assertEquals("Old Mill", text(edit, R.id.etName));
		assertEquals("N 50 30.0 E 14 15.0", coords(edit));
		type(edit, R.id.etName, "New Mill");
		// Only the minutes change: 50 degrees plus 45.0 / 60 gives the 50.75 checked below.
		type(edit, R.id.etLatitude2, "45.0");
		edit.findViewById(R.id.buttonOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		CacheInfo c = Fixtures.stored(cache.id);
		assertEquals("New Mill", c.Name);
		assertEquals(50.75f, c.Latitude, 1e-5);
		// Changing only the name and coordinates leaves the waypoint's group as it was.
		assertEquals(trip.ID, Fixtures.stored(w.id).GroupID);

		// another group: the waypoint moves with the cache
		edit = open(extras);
		((Spinner) edit.findViewById(R.id.sGroup)).setSelection(2);
		// Spinner position 2 is Walk here, and the change is carried over to the waypoint.
		edit.findViewById(R.id.buttonOK).performClick();
		assertEquals(walk.ID, Fixtures.stored(cache.id).GroupID);
		assertEquals(walk.ID, Fixtures.stored(w.id).GroupID);

		// no group (stored as NULL, read back as 0): the waypoint leaves the group with the cache
		edit = open(extras);
		((Spinner) edit.findViewById(R.id.sGroup)).setSelection(0);
		edit.findViewById(R.id.buttonOK).performClick();
		// Clearing the group reads back as 0 for both the cache and its waypoint.
		assertEquals(0, Fixtures.stored(cache.id).GroupID);
		assertEquals(0, Fixtures.stored(w.id).GroupID);
	}

	@Test
	public void pointAtMapCoordinatesWithTheErrorTexts() {
		// Map coordinates come as double extras; -2.5 shows as W 2 30.0 because the sign becomes
		// the hemisphere and 0.5 × 60 = 30.
		CacheEdit edit = open(new Intent().putExtra("latitude", 48.25d).putExtra("longitude", -2.5d));
		assertEquals("waypoint", text(edit, R.id.etName));
		assertEquals("N 48 15.0 W 2 30.0", coords(edit));

		// The letter "o" in place of a zero makes the minutes unparsable, so OK shows the parse
		// error and does not save.
		type(edit, R.id.etLongtitude2, "3o.0");
		edit.findViewById(R.id.buttonOK).performClick();
		assertEquals(edit.getString(R.string.pasreerror), text(edit, R.id.tvChyba));
		type(edit, R.id.etLongtitude2, "30.0");
		// A name of spaces only is rejected even though the coordinates now parse.
		type(edit, R.id.etName, "  ");
		edit.findViewById(R.id.buttonOK).performClick();
		assertEquals(edit.getString(R.string.insertname), text(edit, R.id.tvChyba));
		// Neither failed attempt stored a row.
		assertNull(Fixtures.stored(1));

		type(edit, R.id.etName, "Tapped");
		edit.findViewById(R.id.buttonOK).performClick();
		// A successful save clears the error text.
		assertEquals("", text(edit, R.id.tvChyba));
		assertEquals(-2.5f, Fixtures.stored(1).Longitude, 1e-5);
	}

	@Test
	public void projectionFromACacheOpensTheCompassOnTheNewPoint() {
		CacheInfo cache = Fixtures.storeCache(1, "GC2DEF", "Bridge", 50f, 14f);
		// The "projectcache" action shows the projection panel, metre units and the cache name
		// followed by " projection".
		CacheEdit edit = open(new Intent().putExtra("id", cache.id).putExtra("action", "projectcache"));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.lyProject).getVisibility());
		assertEquals("m", text(edit, R.id.tvMeters));
		assertEquals("Bridge projection", text(edit, R.id.etName));
		type(edit, R.id.etDistance, "1000");
		type(edit, R.id.etBearing, "90");
		edit.findViewById(R.id.buttonOK).performClick();

		// Saving a projection opens the compass on the new point instead of only closing the
		// screen.
		Intent next = shadowOf(edit).getNextStartedActivity();
		assertEquals(Compass.class.getName(), next.getComponent().getClassName());
		CacheInfo p = Fixtures.stored(next.getIntExtra("id", 0));
		assertEquals("Bridge projection", p.Name);
		assertEquals(0, p.gctype);
		// 1000 m east on a sphere of 6371 km at 50°N: 0.013987° of longitude
		assertEquals(14.013987f, p.Longitude, 2e-5);
		assertEquals(50f, p.Latitude, 2e-5);
		// A tolerance of 0 shows the source cache itself is left exactly where it was.
		assertEquals(14f, Fixtures.stored(cache.id).Longitude, 0);

		ActivityController<Compass> compass = Robolectric.buildActivity(Compass.class, next).setup();
		assertEquals("Bridge projection", text(compass.get(), R.id.tvName));
		// The compass prints target minutes with three decimals: 0.013987 degrees × 60 = 0.839.
		assertEquals("E 14 0.839", text(compass.get(), R.id.tvLongtitudeTarget));
		// Pauses the compass before the test ends.
		compass.pause();
	}

	@Test
	public void coordinateTextsParseAndPrint() {
		// The text form accepts degree signs and zero-padded degrees; S and W make the values
		// negative.
		CacheInfo.CoordsTransformer c = new CacheInfo.CoordsTransformer("S 12° 30.000 W 001° 15.000");
		assertEquals(-12.5f, c.Latitude, 1e-6);
		assertEquals(-1.25f, c.Longitude, 1e-6);
		// A text with only the latitude half leaves Latitude at 0.
		assertEquals(0f, new CacheInfo.CoordsTransformer("N 12 30.000").Latitude, 0);

		// The float form splits into whole degrees and minutes: 0.5125 × 60 = 30.75 minutes, with
		// the sign moved to the S or W letter.
		c = new CacheInfo.CoordsTransformer(-49.5125f, -16.75f);
		assertEquals(49, c.Latitude1);
		assertEquals(30.75f, c.Latitude2, 1e-3);
		assertEquals("S 49 30.75 W 16 45.0", c.LatitudeString() + " " + c.LongitudeString());
	}
}
