/*
 * Drives CacheDetail and CacheLogVisit under Robolectric against StubServer with a stored
 * geocaching.com account, checking what a refresh, more logs, a posted log or an opened link
 * writes to the database and shows on screen. setUp calls login before every test, so the server
 * is up and the account is stored. Caches are made through Fixtures.storeCache or downloaded by
 * opening a link. Background work is awaited with Fixtures.waitFor, and stored reads the result
 * back by code. Failures are made by setting JVM proxy properties, which are cleared in finally so
 * later tests reach the server again.
 */
package geocaching.columbus;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import geocaching.columbus.http.HttpData;
import geocaching.columbus.http.TravelBug;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.classes.CacheSearcherGC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** geocaching.com caches against the stand-in server: refresh, more logs, GCVote, log visit, links. */
@RunWith(RobolectricTestRunner.class)
public class GcDetailTest {

	/** The user's geocaching.com account, stored as the login dialog stores it. */
	static void login() throws Exception {
		Fixtures.startServer();
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		// Stored the way the login dialog stores it, so HttpData finds an account to sign in with.
		db.setLoginPassword("columbus", "secret");
		db.close();
	}

	/**
	 * Opens a new adapter on each call, so it sees what background tasks have written since the
	 * last read. It returns null when no cache with that code is stored, which
	 * linkDownloadsACacheNotStored relies on.
	 */
	static CacheInfo stored(String code) {
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		CacheInfo ci = CacheInfo.GetByGC(db, code, true);
		db.close();
		return ci;
	}

	/**
	 * Each load replaces the WebView's data, so the result is only the page of logs shown last.
	 */
	static String logsShown(WebView w) {
		return shadowOf(w).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Polls the newest alert dialog on each pass, so an earlier dialog with another message never
	 * ends the wait. The dialog is returned so its buttons can be pressed.
	 */
	static AlertDialog waitForDialog(final String message) throws Exception {
		Fixtures.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Before
	public void setUp() throws Exception {
		login();
	}

	@Test
	public void refreshReadsTheCachePageThenMoreLogs() throws Exception {
		// Stored under a different name than the server's, so the assertions below can tell that
		// the refresh overwrote it.
		CacheInfo ci = Fixtures.storeCache(1, "GC8RVK1", "Lighthouse", 64f, -21f);
		final CacheDetail d = Robolectric.buildActivity(CacheDetail.class, new Intent().putExtra("id", ci.id)).setup().get();
		shadowOf(d).clickMenuItem(CacheDetail.MENU_REFRESH);
		final TextView vote = (TextView) d.findViewById(R.id.tvGCVote);
		// The GCVote text appears only once the refresh task has finished, so it is the signal to
		// start reading the stored cache.
		Fixtures.waitFor(() -> vote.getText().length() > 0);
		assertEquals("3.50 (votes: 2)", vote.getText().toString());
		CacheInfo s = stored("GC8RVK1");
		assertEquals("Harbour Lighthouse", s.Name);
		assertEquals(2f, s.difficulty, 0);
		assertTrue(s.Listing.contains("old harbour lighthouse"));
		assertTrue(s.Attributes.startsWith("Dogs allowed*http://www.geocaching.com/images/attributes/"));
		assertEquals(1, s.waypoints.size());
		assertEquals("Harbour parking", s.waypoints.get(0).Name);
		assertEquals("Free in the evening", s.waypoints.get(0).Listing);
		final WebView logs = (WebView) d.findViewById(R.id.tvLogs);
		// The first page holds only the recent log; the older log is missing until More logs is
		// pressed.
		assertTrue(logsShown(logs).contains("Windy but found it."));
		assertFalse(logsShown(logs).contains("First to find in the winter storm."));

		// More logs keeps the first log, adds the older one to the view and writes the longer log
		// text back into the stored cache.
		d.findViewById(R.id.btnMoreLogs).performClick();
		Fixtures.waitFor(() -> logsShown(logs).contains("First to find in the winter storm."));
		assertTrue(logsShown(logs).contains("Windy but found it."));
		assertTrue(stored("GC8RVK1").Logs.contains("First to find in the winter storm."));

		System.setProperty("https.proxyHost", "127.0.0.1"); // the site cannot be reached: no page comes back
		System.setProperty("https.proxyPort", "9");
		try {
			d.findViewById(R.id.btnMoreLogs).performClick();
			// With no page coming back, More logs ends in the bad login dialog.
			waitForDialog(d.getString(R.string.badloginorpassword));
		} finally {
			// Clearing the host alone turns the proxy off again, because the JDK ignores the port
			// when no proxy host is set.
			System.clearProperty("https.proxyHost");
		}
	}

	@Test
	public void logVisitThatCannotBePostedIsAnError() throws Exception {
		login();
		CacheInfo ci = Fixtures.storeCache(1, "GC0GONE", "Gone", 50f, 14f);
		CacheLogVisit v = Robolectric.buildActivity(CacheLogVisit.class, new Intent().putExtra("id", ci.id)).setup().get();
		// HttpData needs a GpsData bound to the activity. Signing in here, while the server is
		// still reachable, makes the later failure come from the post and not from the login.
		GpsData base = new GpsData(v);
		base.ctx = v;
		assertTrue(new HttpData(true, base).Logged);
		System.setProperty("http.proxyHost", "127.0.0.1"); // the site cannot be reached: the post returns nothing
		System.setProperty("http.proxyPort", "9");
		try {
			assertEquals("There was an error during posting a log.", OpencachingTest.submit(v, ""));
		} finally {
			System.clearProperty("http.proxyHost");
		}
		// A post that failed leaves Founded at 0.
		assertEquals(0, stored("GC0GONE").Founded);
	}

	@Test
	public void logVisitWithFooterTemplateAndTravelBugMarksFound() throws Exception {
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		// With this footer setting the log box opens holding a newline and the footer text, as
		// asserted below.
		db.setSetting("logfooter", "1,Sent from Columbus");
		db.close();
		CacheDetail d = Robolectric.buildActivity(CacheDetail.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://coord.info/GC8RVK1"))).setup().get();
		// The coord.info link makes CacheDetail download the cache, so the test polls the database
		// until it is stored.
		Fixtures.waitFor(() -> stored("GC8RVK1") != null);
		shadowOf(d).clickMenuItem(CacheDetail.MENU_LOGVISIT);
		// Log visit starts CacheLogVisit by intent, so the activity is built from the intent that
		// was recorded.
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(CacheLogVisit.class.getName(), i.getComponent().getClassName());

		CacheLogVisit v = Robolectric.buildActivity(CacheLogVisit.class, i).setup().get();
		final LinearLayout tbs = (LinearLayout) v.findViewById(R.id.llTB);
		// Travel bugs load in the background; the cache has one, so one row appears.
		Fixtures.waitFor(() -> tbs.getChildCount() == 1);
		assertEquals("Seagull Tag", ((TextView) tbs.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
		((Spinner) tbs.getChildAt(0).findViewById(R.id.sAction)).setSelection(2);
		EditText text = (EditText) v.findViewById(R.id.etLog);
		assertEquals("\nSent from Columbus", text.getText().toString());
		// With the cursor at the start, the picked note goes in before the footer, giving "Thanks
		// for the cache\nSent from Columbus".
		text.setSelection(0);
		v.findViewById(R.id.btnLogNotes).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Thanks for the cache\nSent from Columbus", text.getText().toString());
		v.findViewById(R.id.buttonOK).performClick();
		// OK asks for confirmation first; only the positive button sends the log.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog("The log was sent.");
		assertEquals(1, stored("GC8RVK1").Founded);

		CacheInfo s = stored("GC8RVK1");
		// Logs is emptied so the check can only pass on logs read from the server now. The newline
		// of the log text comes back as <br />.
		s.Logs = "";
		new CacheSearcherGC(v.base).ReadCacheLogs(s);
		assertTrue(s.Logs.contains("columbus (") && s.Logs.contains("Thanks for the cache<br />Sent from Columbus"));
		TravelBug tb = new TravelBug();
		tb.GCcode = "TB4GULL";
		// The bug's page shows the action picked at spinner position 2 as "Visited", naming the
		// cache it was logged in.
		tb.ReadDetail(v.base, true);
		assertTrue(tb.Logs.contains("Visited") && tb.Logs.contains("In Harbour Lighthouse"));
	}

	@Test
	public void linkDownloadsACacheNotStored() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.geocaching.com/seek/cache_details.aspx?wp=GC2PRG2"));
		// Checks the manifest routes this URL to CacheDetail before the activity is built by hand.
		assertEquals(CacheDetail.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		assertNull(stored("GC2PRG2"));
		final CacheDetail d = Robolectric.buildActivity(CacheDetail.class, link).setup().get();
		// svView turns visible once the download has finished and the detail has been filled.
		Fixtures.waitFor(() -> d.findViewById(R.id.svView).getVisibility() == View.VISIBLE);
		assertEquals("Charles Bridge Multi", stored("GC2PRG2").Name);
		assertEquals(2, stored("GC2PRG2").waypoints.size());
		assertTrue(((TextView) d.findViewById(R.id.tvCoords)).getText().toString().startsWith("N 50"));
	}

	@Test
	public void linkToAnUnknownCodeFindsNothing() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://coord.info/GC0NONE"));
		assertEquals(CacheDetail.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		final CacheDetail d = Robolectric.buildActivity(CacheDetail.class, link).setup().get();
		// The unknown code is answered with a toast; nothing is stored and the detail view stays
		// hidden.
		Fixtures.waitFor(() -> "No caches found.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(stored("GC0NONE"));
		assertTrue(d.findViewById(R.id.svView).getVisibility() != View.VISIBLE);
	}
}
