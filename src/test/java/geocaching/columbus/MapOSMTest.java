/*
 * Robolectric tests of the osmdroid map screen, plus helpers that the Google map tests reuse.
 * Tests open MapOSM as a user would, from a cache detail or from the cache list, act through menu
 * items, dialogs and simulated finger taps, and read the results from the MapView's overlays,
 * started intents, the database and shared preferences. Robolectric draws no frames and runs the
 * main looper only on demand, so a tap first draws one frame to bring the projection up to date,
 * and the tests advance the looper clock with idle. Network cases start the fixture server and
 * wait for overlays, tile files or stored rows that appear later.
 */
package geocaching.columbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import geocaching.columbus.http.HttpData;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.map.MapOSM;
import geocaching.columbus.map.MapOSMOnlineOverlay;
import geocaching.columbus.map.MapOSMOverlayItem;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapOSMTest {

	/** Opens the map from the Map item of the cache's detail, as a user does. */
	static ActivityController<MapOSM> openFromDetail(CacheInfo ci) {
		CacheDetail detail = Robolectric.buildActivity(CacheDetail.class, new Intent().putExtra("id", ci.id)).setup().get();
		shadowOf(detail).clickMenuItem(5);
		return Robolectric.buildActivity(MapOSM.class, shadowOf(detail).getNextStartedActivity()).setup();
	}

	static MapView mapView(MapOSM map) {
		return (MapView) map.findViewById(R.id.mapview);
	}

	/** The cache icons; null while none are shown. */
	static ItemizedIconOverlay<?> icons(MapView mv) {
		// The first ItemizedIconOverlay is taken; paths, the location overlay and the online
		// overlay are of other kinds.
		for (Overlay o : mv.getOverlays())
			if (o instanceof ItemizedIconOverlay)
				return (ItemizedIconOverlay<?>) o;
		return null;
	}

	static String iconNames(MapView mv) {
		String names = "";
		// The condition calls icons(mv) again on each pass, so if the overlay is gone the loop
		// ends instead of failing.
		for (int i = 0; icons(mv) != null && i < icons(mv).size(); i++)
			names += (i > 0 ? "," : "") + ((MapOSMOverlayItem) icons(mv).getItem(i)).ci.Name;
		return names;
	}

	/** Robolectric draws no frames; one frame lets osmdroid scroll and update its projection as a screen would. */
	static void frame(MapView mv) {
		View root = mv.getRootView();
		// The bitmap matches the root view's size; only the draw pass matters, and the picture is
		// discarded.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs whatever falls due; 0 runs only what is
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger tap on the map at a point; returns the screen coordinates. */
	static Point tap(MapView mv, double lat, double lon) {
		frame(mv);
		// toMapPixels gives coordinates in the whole map's pixel space; subtracting the screen
		// rectangle's top-left turns them into view coordinates for the touch events.
		Point p = mv.getProjection().toMapPixels(new GeoPoint(lat, lon), null);
		Rect screen = mv.getScreenRect(null);
		p.offset(-screen.left, -screen.top);
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		// A down and an up 50 ms apart at the same point form a tap; the 500 ms idle lets delayed
		// tap handling run before the caller reads the dialog.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		idle(500);
		return p;
	}

	static void choose(AlertDialog dialog, int item) {
		shadowOf(dialog).clickOnItem(item);
		// The item click only selects; the positive button applies the choice, and idle(0) runs
		// what that posts.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	static void assertNear(double expected, double actual) {
		// 0.00002 degrees is about two metres of latitude, so coordinates stored as floats and
		// rounded to pixels still match.
		assertEquals(expected, actual, 0.00002);
	}

	/** The most poll workers of the screen class found asleep in passes 2 to 4 of its loops: one a loop. */
	static int pollers(Class<?> screen) throws Exception {
		int most = 0;
		for (int i = 0; i < 4; i++) {
			Thread.sleep(1100);
			idle(0);
			Thread.sleep(300);
			int n = 0;
			// A poll worker is a thread whose top frame is sleep and whose stack holds a frame of
			// a nested class of the screen, which Java names with a $.
			for (StackTraceElement[] s : Thread.getAllStackTraces().values())
				if (s.length > 0 && s[0].getMethodName().equals("sleep") && Arrays.toString(s).contains(screen.getName() + "$"))
					n++;
			// The first pass never counts; later passes keep the largest count.
			most = i > 0 ? Math.max(most, n) : 0;
		}
		return most;
	}

	@Test
	public void pauseAndResumeWithinAPollKeepOnePollLoop() throws Exception {
		ActivityController<MapOSM> controller = Robolectric.buildActivity(MapOSM.class).setup();
		int loops = pollers(MapOSM.class);
		controller.pause().resume();
		assertEquals(loops, pollers(MapOSM.class));
	}

	@Test
	public void mapOfACacheWithAnEmptyCacheIdOpens() throws Exception {
		CacheInfo mill = Fixtures.storeCache(1, "GC1AAA", "Old Mill", 50.087f, 14.42f);
		// An empty cacheid is saved over the stored one before the map opens, and the icon must
		// still appear.
		mill.cacheid = "";
		mill.Save(new GpsData(RuntimeEnvironment.getApplication()).db);
		final MapView mv = mapView(openFromDetail(mill).get());
		Fixtures.waitFor(() -> iconNames(mv).equals("Old Mill"));
	}

	@Test
	public void storedCachesInViewAreIconsWithDialogLayersLocationAndHelp() throws Exception {
		CacheInfo mill = Fixtures.storeCache(1, "GC1AAA", "Old Mill", 50.087f, 14.42f);
		// Far outside the view around the Old Mill, so it gets no icon.
		Fixtures.storeCache(1, "GC2BBB", "Far Away", 49.19f, 16.6f);
		MapOSM map = openFromDetail(mill).get();
		final MapView mv = mapView(map);
		Fixtures.waitFor(() -> iconNames(mv).equals("Old Mill"));

		tap(mv, mill.Latitude, mill.Longitude);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Old Mill", ((TextView) dialog.findViewById(R.id.tvName)).getText().toString());
		dialog.findViewById(R.id.buttonDetail).performClick();
		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(CacheDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(mill.id, detail.getIntExtra("id", 0));
		tap(mv, mill.Latitude, mill.Longitude);
		// Navigate opens a list whose entry 0 starts Compass for the cache.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonNavigate).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent compass = shadowOf(map).getNextStartedActivity();
		assertEquals(Compass.class.getName(), compass.getComponent().getClassName());
		assertEquals(mill.id, compass.getIntExtra("id", 0));

		shadowOf(map).clickMenuItem(8);
		// Layer entry 5 switches the tile source to CycleMap.
		choose(ShadowAlertDialog.getLatestAlertDialog(), 5);
		assertEquals("CycleMap", mv.getTileProvider().getTileSource().name());

		// ivLine is pressed between two fixes at the same point; the count below checks that this
		// leaves exactly one PathOverlay.
		Fixtures.gpsFix(50.08, 14.43);
		map.findViewById(R.id.ivLine).performClick();
		Fixtures.gpsFix(50.08, 14.43);
		int lines = 0;
		for (Overlay o : mv.getOverlays())
			lines += o instanceof PathOverlay ? 1 : 0;
		assertEquals(1, lines);
		// Menu item 4 centres on the GPS fix; the 2 s idle lets delayed work run, and the frame
		// applies the scroll before the centre is read.
		shadowOf(map).clickMenuItem(4);
		idle(2000);
		frame(mv);
		assertNear(50.08, mv.getMapCenter().getLatitude());
		// ivCache centres on the cache the map was opened for.
		map.findViewById(R.id.ivCache).performClick();
		IGeoPoint centre = mv.getMapCenter();
		assertNear(mill.Latitude, centre.getLatitude());
		assertNear(mill.Longitude, centre.getLongitude());
		map.findViewById(R.id.ivFollowMyLocation).performClick();
		for (Overlay o : mv.getOverlays())
			if (o instanceof MyLocationNewOverlay)
				assertTrue(((MyLocationNewOverlay) o).isFollowLocationEnabled());

		// Item 6 opens the options list; clicking entry 0 turns waypoints off, stored as
		// mapmenudisplaywaypoints 0.
		shadowOf(map).clickMenuItem(6);
		idle(100);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(options).clickOnItem(0);
		assertEquals("0", new GpsData(map).db.getSetting("mapmenudisplaywaypoints"));

		// Item 9 shows the help text.
		shadowOf(map).clickMenuItem(9);
		assertEquals(map.getString(R.string.osmhelptext), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvText)).getText().toString());
	}

	@Test
	public void tapModeOpensCacheEditAtThePointAndTheNewPointShows() throws Exception {
		Fixtures.storeCache(1, "GC1AAA", "Old Mill", 50.087f, 14.42f);
		CacheList list = Robolectric.buildActivity(CacheList.class).setup().get();
		// Tab lTab3 of the cache list starts MapOSM; a controller is kept for the lifecycle steps
		// later on.
		list.findViewById(R.id.lTab3).performClick();
		ActivityController<MapOSM> controller = Robolectric.buildActivity(MapOSM.class, shadowOf(list).getNextStartedActivity()).setup();
		MapOSM map = controller.get();
		final MapView mv = mapView(map);
		Fixtures.gpsFix(50.087, 14.42);
		shadowOf(map).clickMenuItem(4);
		idle(2000);
		frame(mv);
		Fixtures.waitFor(() -> iconNames(mv).equals("Old Mill"));

		// After item 10, a tap on the map opens a dialog with the tapped coordinates and an add
		// button.
		shadowOf(map).clickMenuItem(10);
		tap(mv, 50.0885, 14.4215);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Degrees and decimal minutes: 0.0885 × 60 = 5.31 and 0.4215 × 60 = 25.29.
		assertEquals("N 50 5.31  E 14 25.29", ((TextView) dialog.findViewById(R.id.tvCoords)).getText().toString());
		dialog.findViewById(R.id.buttonAdd).performClick();
		// Add starts CacheEdit for a result, with the tapped point in the latitude and longitude
		// extras.
		Intent add = shadowOf(map).getNextStartedActivityForResult().intent;
		assertNear(50.0885, add.getDoubleExtra("latitude", 0));
		assertNear(14.4215, add.getDoubleExtra("longitude", 0));

		// The map is paused and stopped while CacheEdit runs, as when another screen covers it.
		controller.pause().stop();
		Thread.sleep(1500); // the user edits a while; the map's last poll ends
		CacheEdit edit = Robolectric.buildActivity(CacheEdit.class, add).setup().get();
		((TextView) edit.findViewById(R.id.etName)).setText("Bench");
		edit.findViewById(R.id.buttonOK).performClick();
		assertEquals(MapOSM.RESULT_OK, shadowOf(edit).getResultCode());
		// restart, then the result, then resume replays the return from CacheEdit in the order
		// Android delivers it.
		controller.restart();
		shadowOf(map).receiveResult(add, MapOSM.RESULT_OK, null);
		controller.resume();
		// The new row may be listed before or after the Old Mill, so either order passes.
		Fixtures.waitFor(() -> iconNames(mv).equals("Old Mill,Bench") || iconNames(mv).equals("Bench,Old Mill"));
	}

	/** Turns the online map on for the site at a position of the site list (0 is geocaching.com). */
	static void online(Activity map, int site) {
		shadowOf(map).clickMenuItem(7);
		Dialog sites = ShadowDialog.getLatestDialog();
		((Spinner) sites.findViewById(R.id.sGCType)).setSelection(site);
		sites.findViewById(R.id.buttonOK).performClick();
	}

	@Test
	public void geocachingOnlineMapLooksUpATappedCacheAndDownloadsTheCachesInView() throws Exception {
		Fixtures.startServer();
		final GpsData base = new GpsData(RuntimeEnvironment.getApplication());
		// With a wrong password the login fails, an alert shows badloginorpassword, and no online
		// overlay is put at index 0.
		base.db.setLoginPassword("columbus", "wrong");
		final CacheInfo clock = Fixtures.storeCache(1, "GC1PRG1", "Clock", 50.08702f, 14.4208f);
		final MapOSM map = openFromDetail(clock).get();
		final MapView mv = mapView(map);
		online(map, 0);
		Fixtures.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(map.getString(R.string.badloginorpassword), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(mv.getOverlays().get(0) instanceof MapOSMOnlineOverlay);
		// With the right password the next attempt puts MapOSMOnlineOverlay first among the
		// overlays and stores the fixture server's session under mapUserSession.
		base.db.setLoginPassword("columbus", "secret");
		shadowOf(map).clickMenuItem(7);
		online(map, 0);
		Fixtures.waitFor(() -> mv.getOverlays().get(0) instanceof MapOSMOnlineOverlay);
		assertEquals("7f3c2a10", map.getSharedPreferences("httpdata", 0).getString("mapUserSession", ""));
		frame(mv);
		// After a frame the online map fetches tiles, which osmdroid writes under GC/16 of its
		// tile path; the wait ends once any file is there.
		final File tiles = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE, "GC/16");
		Fixtures.waitFor(() -> tiles.list() != null && tiles.list().length > 0);

		// The site dialog is kept so that the wait can tell the tapped cache's dialog apart from
		// it.
		final Dialog sites = ShadowDialog.getLatestDialog();
		tap(mv, 50.08702, 14.4208);
		Fixtures.waitFor(() -> ShadowDialog.getLatestDialog() != sites);
		assertEquals("Old Town Clock", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvName)).getText().toString());
		// The tap looked the cache up online and wrote the server's name into the stored row.
		assertEquals("Old Town Clock", CacheInfo.getCacheById(base.db, clock.id).Name);

		// Item 11 and the first OK lead to the dialog holding chbStored, which the wait looks for.
		shadowOf(map).clickMenuItem(11);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		Fixtures.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.chbStored) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		// With chbStored left as is, the download finds no caches and a toast says so.
		assertEquals(map.getString(R.string.download_no_caches), ShadowToast.getTextOfLatestToast());
		shadowOf(map).clickMenuItem(11);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		Fixtures.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.chbStored) != null);
		Dialog download = ShadowDialog.getLatestDialog();
		assertEquals("Caches: 1", ((TextView) download.findViewById(R.id.tvNumber)).getText().toString());
		// Only after chbStored is toggled does the download reach the stored clock, whose author
		// then changes to the server's.
		download.findViewById(R.id.chbStored).performClick();
		download.findViewById(R.id.buttonOK).performClick();
		Fixtures.waitFor(() -> CacheInfo.getCacheById(base.db, clock.id).author.equals("Karel"));
	}

	@Test
	public void mapSessionWithoutLoginIsEmptyAndAfterARenewedLoginIsNew() throws Exception {
		// After GcDetailTest.login, an HttpData built with false returns an empty map session
		// token.
		GcDetailTest.login();
		GpsData base = new GpsData(RuntimeEnvironment.getApplication());
		base.ctx = RuntimeEnvironment.getApplication();
		assertEquals("", new HttpData(false, base).MapSessionToken());
		// An expired cookie and session token are stored with a cookie date of now, in the format
		// HttpData is given here.
		base.ctx.getSharedPreferences("httpdata", 0).edit().putString("cookie", "gspkauth=expired").putString("mapSessionToken", "expired")
				.putString("LastCookieDate", new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS").format(new java.util.Date())).commit();
		HttpData http = new HttpData(true, base);
		http.doHttpGet("https://www.geocaching.com/map/default.aspx");
		// The GET renews the login, and the cookie then carries gspkauth set to the new map
		// session token.
		assertTrue(http.Cookie.contains("gspkauth=" + http.MapSessionToken()));
	}

	@Test
	public void onlineMapOfAnotherSiteShowsItsCachesInTheBoxAndDownloadsThem() throws Exception {
		Fixtures.startServer();
		MapOSM map = openFromDetail(Fixtures.storeCache(1, "GC1PRG1", "Old Town Clock", 50.08702f, 14.4208f)).get();
		final MapView mv = mapView(map);
		// Site 5 shows Praski Zegar; item 11 then downloads it, and it is stored under OP0A03 with
		// gctype 6.
		online(map, 5);
		Fixtures.waitFor(() -> iconNames(mv).equals("Praski Zegar"));
		shadowOf(map).clickMenuItem(11);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		final GpsData base = new GpsData(map);
		Fixtures.waitFor(() -> CacheInfo.GetByGC(base.db, "OP0A03", false) != null);
		assertEquals(6, CacheInfo.GetByGC(base.db, "OP0A03", false).gctype);
	}
}
