/*
 * Robolectric tests of the cache detail screen and the screens it leads to. Most start from
 * storeFullCache, which saves a geocaching.com cache with one waypoint and one travel bug through
 * CacheInfo.Save, then build CacheDetail with the cache's database id as the "id" extra and read
 * its views, web views and started intents. Menu items are clicked through the shadow activity,
 * and dialog messages are read after the main looper has run. Further tests check the attribute
 * icon rows, hint encoding, waypoint deletion and how an Opencaching cache shows its rating and
 * attributes.
 */
package geocaching.columbus;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import geocaching.columbus.components.ImageViewArrow;
import geocaching.columbus.http.TravelBug;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.factory.CacheInfoFactory;
import geocaching.columbus.map.MapOSM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheDetailTest {

	/** A geocaching.com cache with a listing, logs, hint, spoilers, attributes, rating, one waypoint and one travel bug. */
	static CacheInfo storeFullCache() {
		// Fixtures.storeCache gives the base record; the fields set below only reach the database
		// through the Save at the end.
		CacheInfo ci = Fixtures.storeCache(1, "GC2BBB", "Stone Bridge", 50.1f, 14.4f);
		ci.cacheid = "guid-2bbb";
		ci.type = CacheInfo.EnumCacheType.Multi;
		ci.size = CacheInfo.EnumCacheSize.Small;
		ci.difficulty = 2;
		ci.terain = 3.5f;
		ci.Country = "Bohemia";
		ci.hiddendate = new Date();
		ci.Listing = "<p style=\"color:red\">Walk to the bridge</p>";
		ci.Logs = "<p>Found it - TFTC</p>";
		// The hint is stored encoded, so the menu's hint dialog must decode it back to "under the
		// stone".
		ci.Hint = ci.EncodeHint("under the stone");
		ci.Spoilers = "<img src=\"spoiler.jpg\"/>";
		// An attribute is its text and icon URL joined by "*"; several are joined by "|", as in
		// attributeIconsWrapIntoRows.
		ci.Attributes = "Dogs allowed*https://www.geocaching.com/images/attributes/dogs-yes.gif";
		ci.favorites = 7;
		ci.gcvote = 4.5f;
		ci.gcvotes = 12;
		// A waypoint is another gctype 1 CacheInfo tied to the cache by the same cacheid; Save
		// stores it with the cache, so GetByGC finds it later.
		CacheInfo wp = CacheInfoFactory.GetCache(1);
		wp.Name = "Parking";
		wp.cacheid = ci.cacheid;
		wp.waypointid = "PK2BBB";
		wp.GCcode = "PK2BBB";
		wp.type = CacheInfo.EnumCacheType.ParkingArea;
		wp.Latitude = 50.11f;
		wp.Longitude = 14.41f;
		ci.waypoints.add(wp);
		TravelBug tb = new TravelBug();
		tb.cacheid = ci.cacheid;
		tb.geocachingguid = "tb-guid";
		tb.Name = "Blue Frog";
		tb.GCcode = "TB1234";
		ci.travelbugs.add(tb);
		// The TravelBugs count is set by hand alongside the list.
		ci.TravelBugs = 1;
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		ci.Save(db);
		db.close();
		return ci;
	}

	/** gc.com attribute icons wrap into rows that fit the screen (six here), the last icon's row too. */
	@Test
	public void attributeIconsWrapIntoRows() {
		CacheInfo ci = Fixtures.storeCache(1, "GC3CCC", "Icons", 50f, 14f);
		ci.Attributes = "";
		for (int i = 0; i < 13; i++)
			ci.Attributes += (i > 0 ? "|" : "") + "A" + i + "*https://www.geocaching.com/images/attributes/a" + i + ".gif";
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		ci.Save(db);
		db.close();
		ViewGroup images = (ViewGroup) openDetail(ci.id).findViewById(R.id.llAttributesImages);
		// At six icons per row, 13 icons make rows of 6, 6 and 1; the last row is checked so the
		// leftover icon is not dropped.
		assertEquals(3, images.getChildCount());
		assertEquals(6, ((ViewGroup) images.getChildAt(1)).getChildCount());
		assertEquals(1, ((ViewGroup) images.getChildAt(2)).getChildCount());
	}

	static CacheDetail openDetail(int id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CacheDetail.class).putExtra("id", id);
		return Robolectric.buildActivity(CacheDetail.class, i).setup().get();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String html(View root, int id) {
		// Listing, logs and spoilers are shown as HTML in web views, so the test reads the last
		// data handed to loadDataWithBaseURL.
		return shadowOf((WebView) root.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	/** J16: every part of a stored cache shows on the detail screen. */
	@Test
	public void detailShowsTheStoredCache() throws Exception {
		CacheInfo ci = storeFullCache();
		// A fix at the same latitude, 0.1 degree of longitude west of the cache, so the arrow
		// should point due east (90, within 1) and the distance read 7.15 km.
		Fixtures.gpsFix(50.1, 14.3);
		CacheDetail d = openDetail(ci.id);
		View root = d.getWindow().getDecorView();
		assertEquals("Stone Bridge", text(root, R.id.tvName));
		assertEquals("Small", text(root, R.id.tvSize));
		assertEquals("D2.0/T3.5", text(root, R.id.tvDifTerain));
		assertEquals("Owner", text(root, R.id.tvAuthor));
		assertEquals("GC2BBB Bohemia", text(root, R.id.tvCountry));
		assertEquals(View.VISIBLE, root.findViewById(R.id.ivDistance).getVisibility());
		// direction is private to ImageViewArrow, so reflection reads it.
		Field direction = ImageViewArrow.class.getDeclaredField("direction");
		direction.setAccessible(true);
		assertEquals(90, direction.getInt(root.findViewById(R.id.ivDistance)), 1);
		assertEquals("7.15 km", text(root, R.id.tvDistance));
		assertEquals(ci.LatitudeString() + " " + ci.LongitudeString(), text(root, R.id.tvCoords));
		assertEquals("Multi", text(root, R.id.tvType));
		assertTrue(html(root, R.id.tvListing).contains("Walk to the bridge"));
		assertTrue(html(root, R.id.tvLogs).contains("TFTC"));
		assertTrue(html(root, R.id.wvSpoilers).contains("spoiler.jpg"));
		assertEquals("7", text(root, R.id.tvFavorites));
		assertEquals("4.50 (votes: 12)", text(root, R.id.tvGCVote));
		assertEquals("Dogs allowed", ((TextView) ((ViewGroup) ((ViewGroup) root.findViewById(R.id.llAttributesText)).getChildAt(0)).getChildAt(1)).getText().toString());
		ViewGroup waypoints = (ViewGroup) root.findViewById(R.id.lvWaypoints);
		// The waypoint list holds two rows; the second is Parking, and tapping it opens that
		// waypoint's own detail by its id.
		assertEquals(2, waypoints.getChildCount());
		assertEquals("Parking", text(waypoints.getChildAt(1), R.id.tvName));
		waypoints.getChildAt(1).performClick();
		assertEquals(ci.waypoints.get(0).id, shadowOf(d).getNextStartedActivity().getIntExtra("id", 0));
		ViewGroup tbs = (ViewGroup) root.findViewById(R.id.lvList);
		assertEquals(1, tbs.getChildCount());
		assertEquals("Blue Frog", text(tbs.getChildAt(0), R.id.tvName));
	}

	static String lastMessage() {
		// Runs pending main-thread work first, then reads the message of the most recent alert
		// dialog.
		ShadowLooper.idleMainLooper();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** J18: the detail menu marks and unmarks found, decodes the hint, opens web page, navigation, map and edit, and deletes. */
	@Test
	public void detailMenuActions() {
		CacheInfo ci = storeFullCache();
		CacheDetail d = openDetail(ci.id);
		RoboMenu menu = new RoboMenu(d);
		d.onPrepareOptionsMenu(menu);
		// Before marking, the menu offers only the mark item, and afterwards only the unmark item;
		// the found flag is checked both in the database and on the found icon.
		assertNull(menu.findItem(CacheDetail.MENU_UNMARK_AS_FOUNDED));
		shadowOf(d).clickMenuItem(CacheDetail.MENU_MARK_AS_FOUNDED);
		assertEquals("The cache is marked as found.", lastMessage());
		assertEquals(1, Fixtures.stored(ci.id).Founded);
		assertEquals(View.VISIBLE, d.findViewById(R.id.ivFounded).getVisibility());
		d.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(CacheDetail.MENU_MARK_AS_FOUNDED));
		shadowOf(d).clickMenuItem(CacheDetail.MENU_UNMARK_AS_FOUNDED);
		assertEquals("The cache is no longer marked as found.", lastMessage());
		assertEquals(0, Fixtures.stored(ci.id).Founded);
		assertEquals(View.INVISIBLE, d.findViewById(R.id.ivFounded).getVisibility());

		shadowOf(d).clickMenuItem(CacheDetail.MENU_HINT);
		assertEquals("under the stone", lastMessage());

		shadowOf(d).clickMenuItem(CacheDetail.MENU_WEB);
		// The web item builds the cache page URL from the guid, not the GC code.
		assertEquals("http://www.geocaching.com/seek/cache_details.aspx?guid=guid-2bbb", shadowOf(d).getNextStartedActivity().getDataString());

		shadowOf(d).clickMenuItem(CacheDetail.MENU_NAVIGATE);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Navigate first asks for a target in a list whose first item is the compass, which is
		// then opened with the cache's id.
		assertEquals("Compass", chooser.getListView().getAdapter().getItem(0).toString());
		shadowOf(chooser).clickOnItem(0);
		Intent compass = shadowOf(d).getNextStartedActivity();
		assertEquals(Compass.class.getName(), compass.getComponent().getClassName());
		assertEquals(ci.id, compass.getIntExtra("id", 0));

		shadowOf(d).clickMenuItem(CacheDetail.MENU_MAP);
		assertEquals(MapOSM.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		shadowOf(d).clickMenuItem(CacheDetail.MENU_EDIT);
		ShadowActivity.IntentForResult editForResult = shadowOf(d).getNextStartedActivityForResult();
		assertTrue(editForResult.requestCode >= 0); // CacheEdit's result comes back
		Intent edit = editForResult.intent;
		assertEquals(CacheEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(ci.id, edit.getIntExtra("id", 0));

		shadowOf(d).clickMenuItem(CacheDetail.MENU_DELETE);
		// Confirming the delete dialog removes the cache and returns to CacheList; the checks
		// below show its waypoint and travel bugs are deleted with it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(CacheList.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		assertNull(Fixtures.stored(ci.id));
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		assertNull(CacheInfo.GetByGC(db, "PK2BBB", false));
		assertEquals(0, TravelBug.GetForCache(db, "guid-2bbb").size());
		db.close();
	}

	/** J19: the note is edited from the detail menu (the detail reloads and shows the note icon) and from the list's note icon. */
	@Test
	public void noteFromDetailAndList() throws Exception {
		CacheInfo ci = storeFullCache();
		CacheDetail d = openDetail(ci.id);
		// With no note stored, the note icon stays gone until CacheNote saves one and its
		// RESULT_OK is delivered back to the detail.
		assertEquals(View.GONE, d.findViewById(R.id.ivNote).getVisibility());
		shadowOf(d).clickMenuItem(CacheDetail.MENU_NOTE);
		Intent toNote = shadowOf(d).getNextStartedActivityForResult().intent;
		CacheNote note = Robolectric.buildActivity(CacheNote.class, toNote).setup().get();
		((EditText) note.findViewById(R.id.etNote)).setText("bring a torch");
		note.findViewById(R.id.buttonOK).performClick();
		assertTrue(note.isFinishing());
		assertEquals(CacheNote.RESULT_OK, shadowOf(note).getResultCode());
		assertEquals("bring a torch", Fixtures.stored(ci.id).Note);
		shadowOf(d).receiveResult(toNote, CacheNote.RESULT_OK, null);
		assertEquals(View.VISIBLE, d.findViewById(R.id.ivNote).getVisibility());

		ActivityController<CacheList> listController = Robolectric.buildActivity(CacheList.class).setup();
		final CacheList list = listController.get();
		final ListView lv = (ListView) list.findViewById(R.id.lvList);
		// Rows appear only after the list has loaded, so the test waits until both stored caches
		// show; their order is not fixed, hence the name check on the next line.
		Fixtures.waitFor(() -> lv.getChildCount() == 2);
		View row = text(lv.getChildAt(0), R.id.tvName).equals("Stone Bridge") ? lv.getChildAt(0) : lv.getChildAt(1);
		row.findViewById(R.id.ivNote).performClick();
		Intent fromList = shadowOf(list).getNextStartedActivity();
		assertEquals(CacheNote.class.getName(), fromList.getComponent().getClassName());
		note = Robolectric.buildActivity(CacheNote.class, fromList).setup().get();
		assertEquals("bring a torch", ((EditText) note.findViewById(R.id.etNote)).getText().toString());
		// an emptied note hides the list's icon when the list comes back (the flag the detail above set is spent first)
		list.base.GetRefreshList();
		((EditText) note.findViewById(R.id.etNote)).setText("");
		note.findViewById(R.id.buttonOK).performClick();
		// Pausing and resuming the list makes it show the stored notes again, and both rows must
		// then have no note icon.
		listController.pause().resume();
		Fixtures.waitFor(() -> lv.getChildCount() == 2 && lv.getChildAt(0).findViewById(R.id.ivNote).getVisibility() == View.GONE
				&& lv.getChildAt(1).findViewById(R.id.ivNote).getVisibility() == View.GONE);
	}

	/** J21: the detail menu opens the cache's logs on a screen of their own. */
	@Test
	public void logsScreenFromDetailMenu() {
		// CacheLogs is built from the intent the menu started and shows the stored Logs in its own
		// web view.
		CacheInfo ci = storeFullCache();
		CacheDetail d = openDetail(ci.id);
		shadowOf(d).clickMenuItem(CacheDetail.MENU_LOGS);
		Intent toLogs = shadowOf(d).getNextStartedActivity();
		CacheLogs logs = Robolectric.buildActivity(CacheLogs.class, toLogs).setup().get();
		assertTrue(html(logs.getWindow().getDecorView(), R.id.wvLogs).contains("Found it - TFTC"));
	}

	/** The hint is ROT13 outside [brackets]; deleting a waypoint leaves its cache, the other points and the travel bugs. */
	@Test
	public void hintAndWaypointDeleteRules() {
		CacheInfo ci = storeFullCache();
		ci.Hint = "Haqre [Gur] fgbar";
		// Decoding gives lower case and applies ROT13 only outside brackets (Haqre to under, fgbar
		// to stone), keeping [Gur] unrotated but lowered; encoding does the reverse.
		assertEquals("under [gur] stone", ci.TranslateHint());
		assertEquals("haqre [gur] fgbar", ci.EncodeHint("under [gur] stone"));
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		CacheInfo second = CacheInfoFactory.GetCache(1);
		second.Name = "Final";
		second.cacheid = ci.cacheid;
		second.waypointid = "FN2BBB";
		second.type = CacheInfo.EnumCacheType.FinalLocation;
		ci.waypoints.add(second);
		ci.Save(db);
		assertEquals(2, CacheInfo.getCacheById(db, ci.id).waypoints.size());
		// deleteCache on the Parking waypoint alone returns true and leaves the cache with just
		// Final and its travel bug.
		assertTrue(CacheInfo.GetByGC(db, "PK2BBB", false).deleteCache(db));
		CacheInfo left = CacheInfo.getCacheById(db, ci.id);
		assertEquals(1, left.waypoints.size());
		assertEquals("Final", left.waypoints.get(0).Name);
		assertEquals("Blue Frog", left.travelbugs.get(0).Name);
		db.close();
	}

	/** An Opencaching (OKAPI) cache shows its rating under that label and its attributes as text only. */
	@Test
	public void okapiCacheShowsRatingAndTextAttributes() {
		CacheInfo ci = Fixtures.storeCache(3, "OC1234", "Castle", 50.1f, 14.4f);
		ci.cacheid = "OC1234";
		// OKAPI attributes are plain names joined by "|", with no icon URLs; the detail shows them
		// joined by ", ".
		ci.Attributes = "Dogs|Night cache";
		ci.gcvote = 4;
		ci.gcvotes = 3;
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		ci.Save(db);
		db.close();
		CacheDetail d = openDetail(ci.id);
		View root = d.getWindow().getDecorView();
		// For gctype 3 the vote label reads Rating, and the value keeps the same two-decimal
		// format used for geocaching.com votes.
		assertEquals("Rating", text(root, R.id.tvGcvote));
		assertEquals("4.00 (votes: 3)", text(root, R.id.tvGCVote));
		View attributes = root.findViewById(R.id.llAttributesText);
		assertEquals(View.VISIBLE, attributes.getVisibility());
		assertEquals("Dogs, Night cache", ((TextView) ((ViewGroup) ((ViewGroup) attributes).getChildAt(0)).getChildAt(0)).getText().toString());
		// Tapping the text attributes must not hide them.
		attributes.performClick();
		assertEquals(View.VISIBLE, attributes.getVisibility());
	}
}
