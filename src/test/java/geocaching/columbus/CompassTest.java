/*
 * Runs the compass screen under Robolectric with simulated GPS fixes, orientation sensor events,
 * satellite status and camera parameters. open keeps the controller so an @After step can pause
 * the activity after every test; menu reads the option titles as onPrepareOptionsMenu sets them.
 * Other tests follow the compass menu into the log, hint and projection screens, check that metre
 * and mile units change the printed distances, and check the handoff to an external GPS status
 * app. A nested camera shadow, enabled for one test through @Config, makes Camera.open return
 * null.
 */
package geocaching.columbus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import geocaching.columbus.http.classes.CacheInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import static geocaching.columbus.CacheEditTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

	ActivityController<Compass> controller;

	/** Opens the compass on the stored point id (0: no extras), as the navigation chooser does. */
	Compass open(int id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Compass.class);
		// An id of 0 or less sends no extras; the screen then shows "North Pole".
		if (id > 0)
			i.putExtra("id", id);
		controller = Robolectric.buildActivity(Compass.class, i).setup();
		return controller.get();
	}

	@After
	public void stopTheCompassThread() {
		// Tests that never open a compass leave controller null.
		if (controller != null)
			controller.pause();
	}

	static String menu(Compass c, int id) {
		RoboMenu m = new RoboMenu(c);
		c.onPrepareOptionsMenu(m);
		// Returns null when onPrepareOptionsMenu did not add the item.
		return m.findItem(id) == null ? null : m.findItem(id).getTitle().toString();
	}

	// A normal InitGps after a quick fix on the same object keeps the later fixes coming.
	@Test
	public void normalGpsAfterAQuickFixKeepsFollowing() throws Exception {
		Compass c = open(0);
		Fixtures.gpsFix(49, 14);
		// Takes a quick fix first and then calls InitGps on the same object; the later fix must
		// still update the screen and leave a GPS listener registered.
		c.base.GetNewLocationQuick();
		c.base.InitGps();
		Fixtures.gpsFix(50, 14);
		assertEquals("N 50 0.0", text(c, R.id.tvLatitude));
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void distanceBearingAndTheTurningRoseAndNeedle() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(orientation);
		CacheInfo cache = Fixtures.storeCache(1, "GC3GHI", "Well", 49.9f, 14f);
		final Compass c = open(cache.id);
		assertEquals("Well", text(c, R.id.tvName));
		assertEquals("N 49 54.0", text(c, R.id.tvLatitudeTarget));

		Fixtures.gpsFix(50, 14);
		assertEquals("N 50 0.0", text(c, R.id.tvLatitude));
		assertEquals("E 14 0.0", text(c, R.id.tvLongtitude));
		assertEquals("5.0 m", text(c, R.id.tvAccuracy));
		// The fix is 0.1 degree north of the target: 0.1 × π / 180 × 6371 km = 11.12 km, shown in
		// km because the units are metric.
		assertEquals("11.12 km", text(c, R.id.tvDistance));
		Utils u = new Utils(c.base);
		assertEquals("m km true", u.Meters() + " " + u.KiloMeters() + " " + u.IsKiloMeters());

		// heading east: the rose turns to 270, the needle to the south target at 270 + 180
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 90, 0, 0 }).build());
		// The target lies due south, so the bearing reads 180°.
		assertEquals("180°", text(c, R.id.tvBearing));
		final CompassView rose = (CompassView) c.findViewById(R.id.ivCompass);
		final CompassNeedleView needle = (CompassNeedleView) c.findViewById(R.id.ivNeedle);
		// Heading 90 turns the rose to 360 - 90 = 270, and the needle to 270 + 180 = 450, which
		// wraps to 90; the wait covers views that update after the event.
		Fixtures.waitFor(() -> rose.direction == 270 && needle.direction == 90);
	}

	@Test
	public void satellitesFixedAndVisible() {
		Compass c = open(0);
		assertEquals("North Pole", text(c, R.id.tvName));
		ShadowGpsStatusLocationManager lm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		GnssStatus.Builder b = new GnssStatus.Builder();
		for (int svid = 1; svid <= 7; svid++)
			b.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid <= 4, false, 0, false, 0);
		lm.gnssStatus = b.build();
		// Calls the status listeners the screen registered, as a satellite status change would.
		for (GpsStatus.Listener l : lm.statusListeners)
			l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		// Shows satellites used in the fix over satellites seen: 4 / 7.
		assertEquals("4 / 7", text(c, R.id.tvSatellites));
	}

	@Test
	public void flashlightOnAndOffOrTheToastWithoutFlash() {
		Camera cam = Camera.open();
		Camera.Parameters p = cam.getParameters();
		// The supported flash modes lack torch, so the first menu click only shows the no-flash
		// toast and the title stays "on".
		p.set("flash-mode-values", "auto,on,off");
		cam.release();
		Compass c = open(0);
		shadowOf(c).clickMenuItem(Compass.MENU_FLASH);
		assertEquals(c.getString(R.string.no_flash), ShadowToast.getTextOfLatestToast());
		assertEquals(c.getString(R.string.flashlight_on), menu(c, Compass.MENU_FLASH));

		// Once torch is listed, the item turns torch mode on and the title flips to "off"; a
		// second click flips it back.
		p.set("flash-mode-values", "off,torch");
		shadowOf(c).clickMenuItem(Compass.MENU_FLASH);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, p.getFlashMode());
		assertEquals(c.getString(R.string.flashlight_off), menu(c, Compass.MENU_FLASH));
		shadowOf(c).clickMenuItem(Compass.MENU_FLASH);
		assertEquals(c.getString(R.string.flashlight_on), menu(c, Compass.MENU_FLASH));
	}

	/** A device without a (back) camera: Camera.open() answers null there. */
	@Implements(Camera.class)
	public static class ShadowNoCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			// Returns null so the screen takes its path for a device without a camera.
			return null;
		}
	}

	@Test
	@Config(shadows = ShadowNoCamera.class)
	public void flashlightToastWithoutCamera() {
		Compass c = open(0);
		shadowOf(c).clickMenuItem(Compass.MENU_FLASH);
		assertEquals(c.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuLogOpensTheLogScreenWithFooterAndTemplate() {
		CacheInfo cache = Fixtures.storeCache(6, "OP1234", "Castle", 50f, 19f);
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		cache.cacheid = "OP1234";
		cache.Save(db);
		// Saves a log footer setting and one log note for the log screen to use.
		db.setSetting("logfooter", "1,Logged with columbus");
		db.InsertLogNote("TFTC");
		db.close();
		Compass c = open(cache.id);
		assertEquals(c.getString(R.string.menu_log_visit), menu(c, Compass.MENU_LOGVISIT));
		shadowOf(c).clickMenuItem(Compass.MENU_LOGVISIT);
		Intent i = shadowOf(c).getNextStartedActivity();
		assertEquals(CacheLogVisit.class.getName(), i.getComponent().getClassName());
		assertEquals(cache.id, i.getIntExtra("id", 0));

		CacheLogVisit log = Robolectric.buildActivity(CacheLogVisit.class, i).setup().get();
		EditText etLog = (EditText) log.findViewById(R.id.etLog);
		// The log text starts as an empty line followed by the footer.
		assertEquals("\nLogged with columbus", etLog.getText().toString());
		log.findViewById(R.id.btnLogNotes).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Picking the first note puts its text before the footer.
		assertEquals("TFTC\nLogged with columbus", etLog.getText().toString());
	}

	@Test
	public void menuHintAndProjectionFromTheFixInFeet() {
		CacheInfo cache = Fixtures.storeCache(1, "GC4JKL", "Stump", 0.1f, -179.9f);
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		cache.cacheid = "guid-4";
		cache.Hint = "haqre gur fgbar";
		cache.Save(db);
		// Switches the units to miles, so distances print in feet and miles.
		db.setSetting("units", "miles");
		db.close();
		Compass c = open(cache.id);
		shadowOf(c).clickMenuItem(Compass.MENU_HINT);
		ShadowLooper.idleMainLooper();
		// The hint menu shows the stored hint in an alert dialog, checked against the text
		// expected to be shown.
		assertEquals("under the stone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		shadowOf(c).clickMenuItem(Compass.MENU_PROJECT);
		Intent i = shadowOf(c).getNextStartedActivity();
		// From the compass, the projection starts from the current fix rather than from the cache.
		assertEquals("projectActualPoint", i.getStringExtra("action"));
		CacheEdit edit = Robolectric.buildActivity(CacheEdit.class, i).setup().get();
		assertEquals("ft", text(edit, R.id.tvMeters));
		Fixtures.gpsFix(0, -179.984375);
		// Fixes arrive after CacheEdit is open, and the compass keeps updating in imperial units.
		assertEquals("16.0 ft", text(c, R.id.tvAccuracy));
		assertEquals("9.01 miles", text(c, R.id.tvDistance));
		Utils u = new Utils(c.base);
		assertEquals("ft mi false", u.Meters() + " " + u.KiloMeters() + " " + u.IsKiloMeters());
		((EditText) edit.findViewById(R.id.etDistance)).setText("10000");
		((EditText) edit.findViewById(R.id.etBearing)).setText("270");
		edit.findViewById(R.id.buttonOK).performClick();

		Intent next = shadowOf(edit).getNextStartedActivity();
		assertEquals(Compass.class.getName(), next.getComponent().getClassName());
		db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		CacheInfo p = CacheInfo.getCacheById(db, next.getIntExtra("id", 0));
		db.close();
		assertEquals("projection", p.Name);
		// 3048 m west of W 179° 59.062' on a sphere of 6371 km crosses the antimeridian
		assertEquals(179.988223f, p.Longitude, 2e-5);
		assertEquals(0f, p.Latitude, 1e-5);
	}

	@Test
	public void gpsStatusAppOrTheOfferToInstallIt() {
		settings_and_other s = Robolectric.buildActivity(settings_and_other.class).setup().get();
		// With activity checks on, starting an activity nothing resolves fails, so the GPS status
		// app counts as missing and the install offer appears.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf((ListView) s.findViewById(R.id.lList)).performItemClick(2);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(s.getString(R.string.gpsstatus_not_found), ((TextView) offer.findViewById(R.id.tvTitle)).getText().toString());
		// Turns the checks off so the offer's OK can start its store intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		offer.findViewById(R.id.buttonOK).performClick();
		assertEquals("market://details?id=com.eclipsim.gpsstatus2", shadowOf(s).getNextStartedActivity().getDataString());

		Compass c = open(0);
		// Tapping the satellites area starts the GPS status app's view action with latitude 90,
		// the latitude used when no point is stored.
		c.findViewById(R.id.lSatellites).performClick();
		Intent i = shadowOf(c).getNextStartedActivity();
		assertEquals("com.eclipsim.gpsstatus.VIEW", i.getAction());
		assertEquals(90d, i.getDoubleExtra("latitude", 0), 0);
	}
}
