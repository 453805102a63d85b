/*
 * Covers searching, search by code, refresh, bulk download with cancel, and log submission on
 * opencaching sites served by the local server. Each test starts the server and a fresh CacheList.
 * finder opens a search dialog from the quick start, sites toggles entries of its site choice, and
 * results enters the text, presses OK and waits until the result list's adapter is replaced.
 * byCode waits for either a started activity or a toast. login performs OAuth for one site type
 * the way OAuthLoginTest does, and submit fills and confirms a log form. Waits go through
 * Fixtures.waitFor because results arrive asynchronously.
 */
package geocaching.columbus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.classes.CacheSearcherOKAPI;
import geocaching.columbus.http.factory.CacheInfoFactory;
import geocaching.columbus.managers.CacheDownloadList;
import geocaching.columbus.saximport.SaxHandlerSearchOC;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Searches, code search, download, refresh and logs on the opencaching sites of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OpencachingTest {

	// Positions in the site lists: GC, OU, OC, OZ, OK, OP, OX, OB.
	static final int GC = 0, OC = 2, OZ = 3, OP = 5, OX = 6;
	/**
	 * Rebuilt for every test, after the server is started.
	 */
	CacheList list;

	@Before
	public void start() throws Exception {
		Fixtures.startServer();
		list = Robolectric.buildActivity(CacheList.class).setup().get();
	}

	/** Finder's dialog of a search mode (0 nearest, 1 name, 2 code), from the quick start. */
	Dialog finder(int mode) {
		list.findViewById(R.id.btnSearch).performClick();
		// The search button opens a chooser whose row index is the search mode.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
		return ShadowDialog.getLatestDialog();
	}

	/** Toggles sites in the multi-site choice (GC is ticked at first). */
	static void sites(Dialog finder, int... positions) {
		finder.findViewById(R.id.tvGCType).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Laid out first so the list reflects the stored ticks; each click then toggles, so
		// passing GC unticks it.
		ShadowLooper.idleMainLooper();
		for (int p : positions)
			shadowOf(choice).clickOnItem(p);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the finder dialog take in the new choice before the caller continues.
		ShadowLooper.idleMainLooper();
	}

	/** Presses OK with the given text and returns the names of the result list. */
	List<String> results(Dialog finder, String text) throws Exception {
		((EditText) finder.findViewById(R.id.etName)).setText(text);
		final ListView lv = (ListView) list.findViewById(R.id.lvList);
		// A new adapter is set when results arrive, and the wait detects that by comparing against
		// this one.
		final Object before = lv.getAdapter();
		finder.findViewById(R.id.buttonOK).performClick();
		Fixtures.waitFor(() -> lv.getAdapter() != before);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvName)).getText().toString());
		return names;
	}

	/** OAuth login of a site through the app, the test playing the browser. */
	static void login(TabActivity a, int gctype) throws Exception {
		// Login starts a VIEW intent to the authorise page; the redirect's callback is then given
		// to OKAPI, which stores the token.
		new CacheSearcherOKAPI(a.base, gctype, "en").Login();
		Intent callback = new Intent(Intent.ACTION_VIEW, OAuthLoginTest.authorise(shadowOf(a).getNextStartedActivity()));
		Robolectric.buildActivity(OKAPI.class, callback).setup();
	}

	@Test
	public void nearestOnSeveralSites() throws Exception {
		Dialog d = finder(0);
		// GC starts ticked, so this leaves only OZ, OP and OX selected.
		sites(d, GC, OZ, OP, OX);
		// The position is set before OK, because the nearest search reads it when OK is pressed.
		Fixtures.gpsFix(50.087, 14.421);
		List<String> names = results(d, "3");
		assertTrue(names.toString(), names.containsAll(Arrays.asList("Staroměstská radnice", "Praski Zegar", "Petrin Tower")));
		// Caches farther from the fix are not returned.
		assertTrue(!names.contains("Vyšehrad") && !names.contains("Old Town Clock"));
	}

	@Test
	public void nameSearchOnSeveralSites() throws Exception {
		Dialog d = finder(1);
		sites(d, GC, OZ, OP, OX);
		// assertEquals also fixes the order in which results from the three sites are listed.
		assertEquals(Arrays.asList("Petrov", "Staroměstská radnice", "Vyšehrad", "Kopiec Kraka", "Praski Zegar", "Petrin Tower"), results(d, "r"));
		// a search result parsed into a cache given to the handler fills that cache
		CacheInfo given = CacheInfoFactory.GetCache(3);
		SAXParserFactory f = SAXParserFactory.newInstance();
		// With namespace awareness the SAX parser fills localName, which the handler receives for
		// each element.
		f.setNamespaceAware(true);
		// Passing the given cache makes the handler fill that object, which the assertion then
		// reads.
		f.newSAXParser().parse(new ByteArrayInputStream("<result><cache><name>Box</name></cache></result>".getBytes()),
				new SaxHandlerSearchOC(list.base, 3, given));
		assertEquals("Box", given.Name);
	}

	@Test
	public void okapiSearchOptions() throws Exception {
		Dialog d = finder(0);
		sites(d, GC, OP);
		((CheckBox) d.findViewById(R.id.chbSize3)).setChecked(false);
		Fixtures.gpsFix(50.05, 19.945);
		assertEquals(Arrays.asList("Sukiennice"), results(d, "10"));
		// Found caches are left out only for a logged-in user (OC1001 is found by columbus).
		login(list, 3);
		d = finder(1);
		sites(d, OP, OC);
		CheckBox small = (CheckBox) d.findViewById(R.id.chbSize3);
		// The unticked size is remembered when the next finder dialog opens.
		assertFalse(small.isChecked());
		small.setChecked(true);
		((CheckBox) d.findViewById(R.id.chbOKAPIFound)).setChecked(false);
		assertEquals(Arrays.asList("Brünner Drache"), results(d, "r"));
	}

	/** Search by code on a site: the cache is stored and CacheDetail shows it. */
	Intent byCode(int site, String code) throws Exception {
		Dialog d = finder(2);
		((Spinner) d.findViewById(R.id.sGCType)).setSelection(site);
		// Delivers the spinner selection so the search goes to the chosen site.
		ShadowLooper.idleMainLooper();
		((EditText) d.findViewById(R.id.etName)).setText(code);
		// Cleared so a toast from an earlier search cannot end the wait early.
		ShadowToast.reset();
		d.findViewById(R.id.buttonOK).performClick();
		final Intent[] next = new Intent[1];
		// The wait ends on either outcome; next[0] stays null when only a toast appeared, as
		// unknownCodeIsAnswered expects.
		Fixtures.waitFor(() -> (next[0] = shadowOf(list).getNextStartedActivity()) != null || ShadowToast.getLatestToast() != null);
		return next[0];
	}

	@Test
	public void searchByCodeShowsDetail() throws Exception {
		// The intent from byCode opens CacheDetail on the cache just stored.
		CacheDetail cd = Robolectric.buildActivity(CacheDetail.class, byCode(OP, "OP0A02")).setup().get();
		assertEquals("Sukiennice", ((TextView) cd.findViewById(R.id.tvName)).getText().toString());
		CacheInfo ci = CacheInfo.GetByGC(cd.base.db, "OP0A02", true);
		assertEquals("Available at all times", ci.Attributes);
		assertEquals("magnet on the railing", ci.TranslateHint());
		assertEquals(4, ci.favorites);
		assertEquals(2, ci.waypoints.size());
		// The second log text must come after the first within Logs.
		assertTrue(ci.Logs.indexOf("Stage 1 checked.") > ci.Logs.indexOf("Found with help of the stages."));
		cd = Robolectric.buildActivity(CacheDetail.class, byCode(OZ, "OZ0103")).setup().get();
		assertEquals("Petrov", ((TextView) cd.findViewById(R.id.tvName)).getText().toString());
		assertEquals("magnet", CacheInfo.GetByGC(cd.base.db, "OZ0103", true).TranslateHint());
	}

	@Test
	public void unknownCodeIsAnswered() throws Exception {
		assertNull(byCode(OP, "OP9999"));
		assertEquals(list.getString(R.string.nocachesfounded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshOkapiCzAndClassicCaches() throws Exception {
		// Each row holds site type, code and the name the server returns; the cache is stored with
		// "old name" and coordinates 10,10, so a change proves the refresh.
		Object[][] caches = { { 6, "OP0A01", "Kopiec Kraka" }, { 4, "OZ0103", "Petrov" }, { 7, "OS0101", "Kampa Island" } };
		for (Object[] c : caches) {
			final CacheInfo stored = Fixtures.storeCache((Integer) c[0], (String) c[1], "old name", 10f, 10f);
			final CacheDetail cd = Robolectric.buildActivity(CacheDetail.class, new Intent().putExtra("id", stored.id)).setup().get();
			cd.onMenuItemSelected(0, new RoboMenuItem(CacheDetail.MENU_REFRESH));
			final TextView name = (TextView) cd.findViewById(R.id.tvName);
			// Refresh finishes asynchronously; the wait ends when the server's name is shown.
			Fixtures.waitFor(() -> name.getText().toString().equals(c[2]));
			// The latitude must now read N 50° or N 49°, not the stored 10.
			assertTrue(((TextView) cd.findViewById(R.id.tvCoords)).getText().toString().matches("N (50|49)° .*"));
		}
	}

	@Test
	public void downloadListedCachesAndCancel() throws Exception {
		Dialog d = finder(1);
		sites(d, GC, OZ);
		assertEquals(Arrays.asList("Petrov", "Staroměstská radnice", "Vyšehrad"), results(d, "r"));
		list.onMenuItemSelected(0, new RoboMenuItem(11)); // Download
		Dialog download = ShadowDialog.getLatestDialog();
		final NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
		// The stand-in server answers nothing while its lock is held: the download waits in its first cache.
		synchronized (stubserver.StubServer.LOCK) {
			download.findViewById(R.id.buttonOK).performClick();
			// Exactly one notification appears once the download has started; its content intent
			// opens CacheDownloadList.
			Fixtures.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			CacheDownloadList cancel = Robolectric.buildActivity(CacheDownloadList.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
			// Cancel is pressed while the first cache is still blocked on the server.
			cancel.findViewById(R.id.buttonCancel).performClick();
			assertEquals(cancel.getString(R.string.reading_canceled), ((TextView) cancel.findViewById(R.id.tvMessage)).getText().toString());
		}
		// After the lock is released the first cache completes and the notification is removed.
		Fixtures.waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty());
		// A separate adapter reads what the download wrote, and is closed afterwards.
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		assertEquals("<p>Keš u katedrály.</p>", CacheInfo.GetByGC(db, "OZ0103", true).Listing);
		// OZ0103 was stored with its listing and OZ0101 was not, showing the cancel stopped the
		// list.
		assertNull(CacheInfo.GetByGC(db, "OZ0101", true));
		db.close();
	}

	/** Fills CacheLogVisit as a found log, confirms it and returns the message shown. */
	static String submit(CacheLogVisit a, String password) throws Exception {
		((EditText) a.findViewById(R.id.etLog)).setText("Thanks\nfor the cache");
		((EditText) a.findViewById(R.id.etPassword)).setText(password);
		a.findViewById(R.id.buttonOK).performClick();
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The form asks for confirmation first; the positive button sends the log.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits past both the confirmation and the progress dialog, so the latest alert holds the
		// result message.
		Fixtures.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void logVisitToOkapiAndOpencachingCom() throws Exception {
		// Both site types need a stored token before a log is sent.
		login(list, 6);
		login(list, 8);
		// The third value is the cache password; an empty one means the site shows no password
		// field.
		Object[][] caches = { { 6, "OP0A03", "zegar" }, { 8, "OX4C5D6", "" } };
		for (Object[] c : caches) {
			CacheInfo ci = Fixtures.storeCache((Integer) c[0], (String) c[1], "Cache", 50f, 14f);
			CacheLogVisit log = Robolectric.buildActivity(CacheLogVisit.class, new Intent().putExtra("id", ci.id)).setup().get();
			assertEquals(c[2].equals("") ? View.GONE : View.VISIBLE, log.findViewById(R.id.etPassword).getVisibility());
			if (c[2].equals("zegar"))
				assertEquals("Invalid password for this cache", submit(log, "wrong"));
			assertEquals(log.getString(R.string.log_ok), submit(log, (String) c[2]));
			// A successful log marks the stored cache as found.
			assertEquals(1, CacheInfo.getCacheById(log.base.db, ci.id).Founded);
		}
	}

	@Test
	public void logVisitWithoutLoginIsRefused() throws Exception {
		CacheInfo ci = Fixtures.storeCache(2, "OU0101", "Golden Lane", 50f, 14f);
		CacheLogVisit log = Robolectric.buildActivity(CacheLogVisit.class, new Intent().putExtra("id", ci.id)).setup().get();
		// No token is stored for this site, so the log is refused with the bad-login message.
		assertEquals(log.getString(R.string.badloginorpassword), submit(log, ""));
	}
}
