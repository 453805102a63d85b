/*
 * Drives the Navigate menu of CacheDetail under several stored navigation-mode strings and checks
 * which intent each choice starts. The helper navigate writes the setting, opens the menu and,
 * when given a row, clicks that row of the chooser. It then returns the next started activity, or
 * null when none was started. The test builds the detail screen for one stored cache first,
 * because navigate works on the field detail.
 */
package geocaching.columbus;

import android.app.AlertDialog;
import android.content.Intent;

import geocaching.columbus.http.classes.CacheInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/**
	 * Assigned by the test before any call to navigate, which reads its base and shadow.
	 */
	CacheDetail detail;

	/** Sets the navigation modes as the settings screen stores them, then picks Navigate in the detail menu. */
	Intent navigate(String modes, int choice) {
		detail.base.db.setSetting("navigationmodes", modes);
		// Cleared so that the latest alert dialog belongs to this call; the assertion on the
		// chooser's item count depends on this.
		ShadowAlertDialog.reset();
		shadowOf(detail).clickMenuItem(CacheDetail.MENU_NAVIGATE);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// A negative choice clicks nothing, for settings with one mode or none.
		if (choice >= 0)
			shadowOf(chooser).clickOnItem(choice);
		return shadowOf(detail).getNextStartedActivity();
	}

	@Test
	public void chooserOffersTheModesOfTheSetting() {
		CacheInfo cache = Fixtures.storeCache(1, "GC5MNO", "Tower", 50.5f, 14.25f);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CacheDetail.class);
		i.putExtra("id", cache.id);
		detail = Robolectric.buildActivity(CacheDetail.class, i).setup().get();

		// Flags one, three and five are on, so the chooser lists three rows: compass, the maps URL
		// and the geo URI, in that order.
		Intent maps = navigate("1,0,1,0,1", 1);
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		assertEquals("http://maps.google.com/maps?daddr=50.5,14.25", maps.getDataString());
		// Choosing a mode also stores the cache id as the "actualid" parameter.
		assertEquals(cache.id, detail.base.GetParam("actualid", 0));
		assertEquals("geo:50.5,14.25?q=50.5,14.25(Tower)", navigate("1,0,1,0,1", 2).getDataString());
		Intent compass = navigate("1,0,1,0,1", 0);
		assertEquals(Compass.class.getName(), compass.getComponent().getClassName());
		assertEquals(cache.id, compass.getIntExtra("id", 0));

		// one mode starts at once, none gives a toast
		assertEquals("google.navigation:q=50.5,14.25", navigate("0,1,0,0,0", -1).getDataString());
		// The radar mode passes the coordinates as float extras instead of in a data URI.
		Intent radar = navigate("0,0,0,1,0", -1);
		assertEquals("com.google.android.radar.SHOW_RADAR", radar.getAction());
		assertEquals(14.25f, radar.getFloatExtra("longitude", 0), 0);
		assertNull(navigate("0,0,0,0,0", -1));
		assertEquals(detail.getString(R.string.no_navigation_modes_selected), ShadowToast.getTextOfLatestToast());
	}
}
