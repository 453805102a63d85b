/*
 * Runs the geocaching.com login, searches and downloads from CacheList, settings, Addresses and
 * CacheDownloadList under Robolectric against StubServer. A test clicks through the search chooser
 * (search), fills a dialog (type) and presses OK. It then waits with Fixtures.waitFor for one of
 * these: the list adapter to be replaced (results), a toast, an alert or a started activity
 * (nextStarted). startLoggedIn starts the server and stores the account, then waits for the first
 * adapter so the next replacement can be told apart. Results are read as CacheInfo items straight
 * from the adapter. Stored state is read back through list.base.db or the "httpdata"
 * SharedPreferences.
 */
package geocaching.columbus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import geocaching.columbus.classes.RangeSeekBar;
import geocaching.columbus.http.HttpData;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.managers.CacheDownloadList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The geocaching.com login, searches and downloads, run from their screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GcSearchTest {
	/**
	 * Item positions in the chooser that btnSearch opens, passed to clickOnItem; they must follow
	 * the chooser's item order.
	 */
	static final int NEAREST = 0, NAME = 1, CODE = 2, ADDRESS = 3;

	// J35 from the quick start: Login, site GC, the right password.
	@Test
	public void quickStartLoginWithGcIsVerifiedByTheServer() throws Exception {
		Fixtures.startServer();
		CacheList list = Robolectric.buildActivity(CacheList.class).setup().get();
		list.findViewById(R.id.btnLogin).performClick();
		Dialog sites = ShadowDialog.getLatestDialog();
		((Spinner) sites.findViewById(R.id.sGCType)).setSelection(0);
		// With the site at spinner position 0, OK opens the login dialog for that site.
		sites.findViewById(R.id.buttonOK).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		type(login, R.id.login, "columbus");
		type(login, R.id.password, "secret");
		login.findViewById(R.id.buttonOK).performClick();
		View done = list.findViewById(R.id.tvLoginCompleted);
		// tvLoginCompleted becomes visible only after the server has accepted the login, and by
		// then the login dialog has closed.
		Fixtures.waitFor(() -> done.getVisibility() == View.VISIBLE);
		assertFalse(login.isShowing());
	}

	// J35 from the settings: empty fields keep the dialog open, a wrong password is answered.
	@Test
	public void settingsLoginAnswersEmptyFieldsAndWrongPassword() throws Exception {
		Fixtures.startServer();
		settings s = Robolectric.buildActivity(settings.class).setup().get();
		ListView menu = (ListView) s.findViewById(R.id.lList);
		// Item 0 of the settings list opens the login dialog.
		menu.performItemClick(null, 0, 0);
		Dialog login = ShadowDialog.getLatestDialog();
		// With both fields empty, OK keeps the dialog open and stores no login.
		login.findViewById(R.id.buttonOK).performClick();
		assertTrue(login.isShowing());
		assertEquals("", s.base.db.getLoginSetting()[0]);
		type(login, R.id.login, "columbus");
		type(login, R.id.password, "wrong");
		login.findViewById(R.id.buttonOK).performClick();
		String bad = s.getString(R.string.badloginorpassword2);
		// The wrong password is answered with an alert, and the dialog stays open for another try.
		Fixtures.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& bad.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertTrue(login.isShowing());
		type(login, R.id.password, "secret");
		login.findViewById(R.id.buttonOK).performClick();
		// The right password typed into the same dialog logs in and is confirmed by a toast.
		Fixtures.waitFor(() -> "Login was successful".equals(ShadowToast.getTextOfLatestToast()));
	}

	// J10: nearest caches around the GPS fix, within 2 km, without the user's finds.
	@Test
	public void nearestSearchAroundTheGpsFixListsResults() throws Exception {
		CacheList list = startLoggedIn();
		Fixtures.gpsFix(50.08702, 14.42080);
		Dialog d = search(list, NEAREST);
		// The latitude is prefilled from the fix: the degree field shows "50" for 50.08702.
		assertEquals("50", ((EditText) d.findViewById(R.id.etLatitude1)).getText().toString());
		assertEquals(View.VISIBLE, d.findViewById(R.id.llOptionsGC).getVisibility());
		// In this mode etName holds the distance, so 2 gives the 2 km radius.
		type(d, R.id.etName, "2");
		((CheckBox) d.findViewById(R.id.chbGCFound)).setChecked(false);
		// other tests may log more finds: only the user's find in the data is sure to be left out
		List<String> n = names(results(list, d));
		assertFalse(n.isEmpty());
		assertTrue(n.toString(), Arrays.asList("Charles Bridge Multi", "Letna Puzzle").containsAll(n));
	}

	// CacheSearcherGC's rows: found mark, owner, code, travel bug and disabled state.
	@Test
	public void resultRowsCarryFoundStateOwnerCodeAndTravelBugs() throws Exception {
		CacheList list = startLoggedIn();
		Fixtures.gpsFix(50.08702, 14.42080);
		Dialog d = search(list, NEAREST);
		// The found checkbox is left at its default, so the user's find is included and all three
		// rows come back in the server's order.
		type(d, R.id.etName, "2");
		List<CacheInfo> r = results(list, d);
		assertEquals(Arrays.asList("Old Town Clock", "Charles Bridge Multi", "Letna Puzzle"), names(r));
		CacheInfo clock = r.get(0);
		assertEquals("GC1PRG1", clock.GCcode);
		assertEquals("Karel", clock.author);
		// Founded 1 marks the user's find, and TravelBugs counts the one bug in the cache.
		assertEquals(1, clock.Founded);
		assertEquals(1, clock.TravelBugs);
		assertEquals(CacheInfo.EnumCacheType.Traditional, clock.type);
		assertEquals(CacheInfo.EnumCacheState.Enabled, r.get(1).State);
		assertEquals(CacheInfo.EnumCacheState.Disabled, r.get(2).State);
	}

	// J11 and J15: a name search lists results; tapping one that is not stored downloads and shows it.
	@Test
	public void nameSearchListsResultsAndOpeningOneDownloadsIt() throws Exception {
		CacheList list = startLoggedIn();
		Dialog d = search(list, NAME);
		type(d, R.id.etName, "dragon");
		List<CacheInfo> r = results(list, d);
		assertEquals(Arrays.asList("Brno Dragon"), names(r));
		// An id of 0 means the result is not in the database yet.
		assertEquals(0, r.get(0).id);
		ListView lv = (ListView) list.findViewById(R.id.lvList);
		// The tap downloads the cache before CacheDetail starts, so the intent is awaited rather
		// than read at once.
		lv.performItemClick(null, 0, 0);
		Intent detail = nextStarted(list);
		assertEquals(CacheDetail.class.getName(), detail.getComponent().getClassName());
		CacheInfo stored = CacheInfo.getCacheById(list.base.db, detail.getIntExtra("id", 0));
		assertEquals("GC5BRN2", stored.GCcode);
		assertTrue(stored.Listing.contains("dragon in the old town hall"));
	}

	// J12: by code the cache is downloaded, stored and shown in CacheDetail; an unknown code is answered.
	@Test
	public void codeSearchStoresAndShowsTheCache() throws Exception {
		CacheList list = startLoggedIn();
		Dialog d = search(list, CODE);
		// Code mode prefills the site's code prefix.
		assertEquals("GC", ((EditText) d.findViewById(R.id.etName)).getText().toString());
		type(d, R.id.etName, "GC1PRG1");
		// OK downloads and stores the cache before starting CacheDetail with its id.
		d.findViewById(R.id.buttonOK).performClick();
		Intent i = nextStarted(list);
		CacheInfo stored = CacheInfo.GetByGC(list.base.db, "GC1PRG1", true);
		assertEquals(stored.id, i.getIntExtra("id", 0));
		assertEquals(1, stored.waypoints.size());
		CacheDetail detail = Robolectric.buildActivity(CacheDetail.class, i).setup().get();
		assertEquals("Traditional", ((TextView) detail.findViewById(R.id.tvType)).getText().toString());
		// GCVote is read when the detail is shown.
		assertTrue(((TextView) detail.findViewById(R.id.tvGCVote)).getText().toString().startsWith("4.25"));

		d = search(list, CODE);
		type(d, R.id.etName, "GC0NONE");
		// Reset so that a toast from an earlier step cannot end the wait.
		ShadowToast.reset();
		d.findViewById(R.id.buttonOK).performClick();
		String none = list.getString(R.string.nocachesfounded);
		Fixtures.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(CacheInfo.GetByGC(list.base.db, "GC0NONE", false));
	}

	// A code lookup on a site with no searcher (a user point's type 0) is answered, in Utils and Finder.
	@Test
	public void codeLookupWithoutSearcherIsAnswered() throws Exception {
		CacheList list = Robolectric.buildActivity(CacheList.class).setup().get();
		String none = list.getString(R.string.nocachesfounded);
		ShadowToast.reset();
		// Both routes end in the same toast; the reset between them makes the second wait need a
		// new toast.
		new Utils(list.base).ShowCacheDetailGC("XY0001", 0, true);
		Fixtures.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		list.finder.ShowCacheDetailGC("XY0001", 0, false);
		Fixtures.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
	}

	// J10 nearest dialog: a fix before it was ever opened, OK with a coordinate field emptied,
	// and in miles the distance saved in km shown as miles (Finder and Utils) and accepted.
	@Test
	public void nearestDialogAfterAFixWithBadCoordinatesAndInMiles() throws Exception {
		CacheList list = Robolectric.buildActivity(CacheList.class).setup().get();
		list.base.db.setSetting("units", "miles");
		// InitGps is called here so the listeners are registered before the fix, because no search
		// dialog has been opened yet.
		list.base.InitGps();
		Fixtures.gpsFix(50.08702, 14.42080);
		Dialog d = search(list, NEAREST);
		assertEquals("60", ((EditText) d.findViewById(R.id.etName)).getText().toString());
		// An empty latitude field makes OK show the parse error alert and keep the dialog open.
		type(d, R.id.etLatitude1, "");
		d.findViewById(R.id.buttonOK).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(list.getString(R.string.pasreerror), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(d.isShowing());
		d.findViewById(R.id.buttonCancel).performClick();

		// as a search with 50 mi saved it
		list.base.db.setSetting("distance", "80");
		d = search(list, NEAREST);
		// 80 km is about 49.7 mi, shown as "50".
		assertEquals("50", ((EditText) d.findViewById(R.id.etName)).getText().toString());
		d.findViewById(R.id.buttonCancel).performClick();
		// The dialog opened through Utils converts the saved distance in the same way.
		new Utils(list.base).SearchCacheByNearest(1);
		d = ShadowDialog.getLatestDialog();
		assertEquals("50", ((EditText) d.findViewById(R.id.etName)).getText().toString());
		d.findViewById(R.id.buttonOK).performClick();
		assertFalse(d.isShowing());
		// OK with 50 mi saves 80 again (50 mi is about 80.5 km), so the saved km value is
		// unchanged.
		assertEquals("80", list.base.db.getSetting("distance"));
	}

	// J13: Addresses lists the places whose address holds the name; a tap searches 100 km around that point.
	@Test
	public void addressSearchListsAddressesAndSearchesAroundTheTappedOne() throws Exception {
		CacheList list = startLoggedIn();
		Dialog d = search(list, ADDRESS);
		type(d, R.id.etName, "Prague");
		d.findViewById(R.id.buttonOK).performClick();
		// Addresses is built from the intent that CacheList started with the typed name.
		Addresses addresses = Robolectric.buildActivity(Addresses.class, shadowOf(list).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) addresses.findViewById(R.id.lList);
		// Geocoding runs in the background; the adapter is set once it is done.
		Fixtures.waitFor(() -> lv.getAdapter() != null);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Old Town Square\n110 00 Prague 1, Czech Republic", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.text1)).getText().toString());
		// Tapping a place starts a CacheList search around that point.
		lv.performItemClick(null, 0, 0);
		CacheList around = Robolectric.buildActivity(CacheList.class, shadowOf(addresses).getNextStartedActivity()).setup().get();
		ListView results = (ListView) around.findViewById(R.id.lvList);
		// The search around the point is done once three caches are listed.
		Fixtures.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 3);
		assertEquals(String.format(around.getString(R.string.filter_address), "Prague"),
				((TextView) around.findViewById(R.id.tvFilter)).getText().toString());

		// an empty address closes the dialog; a name the geocoder does not know is answered
		d = search(list, ADDRESS);
		// A blank name closes the dialog without starting Addresses.
		type(d, R.id.etName, " ");
		d.findViewById(R.id.buttonOK).performClick();
		assertFalse(d.isShowing());
		assertNull(shadowOf(list).getNextStartedActivity());
		// Addresses is built directly with the "address" extra, as CacheList would start it.
		Intent unknown = new Intent(list, Addresses.class).putExtra("address", "Nowhere");
		Robolectric.buildActivity(Addresses.class, unknown).setup();
		String none = list.getString(R.string.no_addresses);
		Fixtures.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
	}

	// J14: the listed caches go into a group; the notification opens CacheDownloadList, which cancels.
	@Test
	public void downloadListedCachesIntoAGroupAndCancel() throws Exception {
		CacheList list = startLoggedIn();
		Group g = new Group();
		g.Name = "Trip";
		// Saved first, so the download dialog's group spinner lists it at position 1.
		g.Save(list.base.db);
		Dialog d = search(list, NAME);
		type(d, R.id.etName, "a");
		List<CacheInfo> r = results(list, d);
		// More than one result is needed for the cancel to leave caches unread.
		assertTrue(r.size() > 1);
		RoboMenu menu = new RoboMenu(list);
		// Preparing a RoboMenu lets the Download item be found by its title.
		list.onPrepareOptionsMenu(menu);
		list.onMenuItemSelected(0, menu.findMenuItem(list.getString(R.string.download)));
		Dialog download = ShadowDialog.getLatestDialog();
		((Spinner) download.findViewById(R.id.sGroup)).setSelection(1);
		ShadowNotificationManager nm = shadowOf((NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE));
		// the sites wait until the download is cancelled, so the first cache is the only one read
		synchronized (stubserver.StubServer.LOCK) {
			download.findViewById(R.id.buttonOK).performClick();
			// The notification appears once the download has started.
			Fixtures.waitFor(() -> nm.size() == 1);
			Notification n = nm.getAllNotifications().get(0);
			// CacheDownloadList is opened from the notification's content intent, as a tap on it
			// would open it.
			CacheDownloadList cancel = Robolectric.buildActivity(CacheDownloadList.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
			cancel.findViewById(R.id.buttonCancel).performClick();
			// The cancel screen shows the notification's ticker as its title and the cancelled
			// message.
			assertEquals(n.tickerText, ((TextView) cancel.findViewById(R.id.tvTitle)).getText().toString());
			assertEquals(list.getString(R.string.reading_canceled), ((TextView) cancel.findViewById(R.id.tvMessage)).getText().toString());
		}
		// After the lock is released the download stops and its notification is removed.
		Fixtures.waitFor(() -> nm.size() == 0);
		int stored = 0;
		for (CacheInfo ci : r) {
			CacheInfo s = CacheInfo.GetByGC(list.base.db, ci.GCcode, false);
			if (s != null) {
				stored++;
				assertEquals(g.ID, s.GroupID);
			}
		}
		// Only the first cache is stored, and it is in the chosen group.
		assertEquals(1, stored);
	}

	// Failed requests: offline, a search and the download behind "navigate" answer "not
	// connected"; back online, the next search lists its results.
	@Test
	public void offlineRequestsAreAnswered() throws Exception {
		CacheList list = startLoggedIn();
		Dialog d = search(list, NAME);
		type(d, R.id.etName, "dragon");
		// Confirms the search works while online before the network is taken away.
		assertEquals(1, results(list, d).size());
		ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored later.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network is treated as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		ShadowToast.reset();
		// RoboMenuItem is subclassed so that getMenuInfo reports list position 0, the row Navigate
		// acts on.
		list.onContextItemSelected(new RoboMenuItem(CacheList.CONTEXTMENU_NAVIGATE) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		String none = list.getString(R.string.nocachesfounded);
		Fixtures.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(list.getString(R.string.not_connected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		d = search(list, NAME);
		type(d, R.id.etName, "dragon");
		// Offline, a search ends with an empty list rather than keeping the earlier results.
		assertEquals(0, results(list, d).size());

		shadowOf(cm).setActiveNetworkInfo(online);
		d = search(list, NAME);
		type(d, R.id.etName, "dragon");
		assertEquals(Arrays.asList("Brno Dragon"), names(results(list, d)));
	}

	// HttpData keeps the session cookie for 30 minutes, then logs in again; a session the site
	// no longer knows is replaced by a new login.
	@Test
	public void sessionCookieIsReusedThenRenewed() throws Exception {
		CacheList list = startLoggedIn();
		SharedPreferences p = list.getSharedPreferences("httpdata", 0);
		// The first HttpData logs in and saves the gspkauth session cookie in the "httpdata"
		// preferences.
		assertTrue(new HttpData(true, list.base).Logged);
		String cookie = p.getString("cookie", "");
		assertTrue(cookie.contains("gspkauth="));
		// A new HttpData reuses the saved cookie: the page is signed in and the cookie is
		// unchanged.
		assertTrue(new HttpData(true, list.base).GetDetailGC("GC1PRG1").contains("You are signed in as"));
		assertEquals(cookie, p.getString("cookie", ""));

		// 31 minutes ago is past the 30-minute limit, so the next HttpData logs in again and gets
		// a new cookie.
		Date old = new Date(System.currentTimeMillis() - 31 * 60000);
		p.edit().putString("LastCookieDate", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS").format(old)).commit();
		assertTrue(new HttpData(true, list.base).Logged);
		String renewed = p.getString("cookie", "");
		assertNotEquals(cookie, renewed);

		// A cookie the server does not know fails the request, which is replaced by a new login
		// with a new cookie.
		p.edit().putString("cookie", "gspkauth=unknown").commit();
		HttpData data = new HttpData(true, list.base);
		data.GetDetailGC("GC1PRG1");
		assertTrue(data.Logged);
		assertFalse(p.getString("cookie", "").contains("unknown"));
		assertTrue(data.GetDetailGC("GC1PRG1").contains("You are signed in as"));
	}

	// Finder's site spinner ("searchsite"), multi-site choice ("gctypes") and FinderOptions
	// survive a restart.
	@Test
	public void finderSitesAndOptionsSurviveARestart() throws Exception {
		CacheList list = Robolectric.buildActivity(CacheList.class).setup().get();
		Dialog d = search(list, CODE);
		((Spinner) d.findViewById(R.id.sGCType)).setSelection(5);
		// Idling lets the spinner's listener run and change the prefix to "OP".
		ShadowLooper.idleMainLooper();
		assertEquals("OP", ((EditText) d.findViewById(R.id.etName)).getText().toString());
		d.findViewById(R.id.buttonCancel).performClick();

		d = search(list, NEAREST);
		TextView sites = (TextView) d.findViewById(R.id.tvGCType);
		// Nearest mode shows the same site that was chosen in code mode.
		assertEquals("opencaching.pl", sites.getText().toString());
		// The geocaching.com options are hidden while only another site is chosen.
		assertEquals(View.GONE, d.findViewById(R.id.llOptionsGC).getVisibility());
		sites.performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 adds geocaching.com, which shows its options and the difficulty bar.
		choice.getListView().performItemClick(null, 0, 0);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("geocaching.com, opencaching.pl", sites.getText().toString());
		assertEquals(View.VISIBLE, d.findViewById(R.id.llOptionsGC).getVisibility());
		View bar = ((LinearLayout) d.findViewById(R.id.llDiff)).getChildAt(0);
		assertTrue(bar instanceof RangeSeekBar && bar.isShown());
		((CheckBox) d.findViewById(R.id.chbGCFound)).setChecked(false);
		((CheckBox) d.findViewById(R.id.chbSize1)).setChecked(false);
		d.findViewById(R.id.buttonCancel).performClick();

		// A new CacheList reads the saved site, site list and options.
		CacheList again = Robolectric.buildActivity(CacheList.class).setup().get();
		d = search(again, CODE);
		assertEquals("OP", ((Spinner) d.findViewById(R.id.sGCType)).getSelectedItem().toString());
		d.findViewById(R.id.buttonCancel).performClick();
		d = search(again, NEAREST);
		assertEquals("geocaching.com, opencaching.pl", ((TextView) d.findViewById(R.id.tvGCType)).getText().toString());
		assertFalse(((CheckBox) d.findViewById(R.id.chbGCFound)).isChecked());
		assertFalse(((CheckBox) d.findViewById(R.id.chbSize1)).isChecked());
		// chbSize2 was not touched and is still checked, so only the boxes that were changed come
		// back changed.
		assertTrue(((CheckBox) d.findViewById(R.id.chbSize2)).isChecked());
	}

	private static CacheList startLoggedIn() throws Exception {
		Fixtures.startServer();
		CacheList list = Robolectric.buildActivity(CacheList.class).setup().get();
		// The account is stored directly, skipping the login dialog.
		list.base.db.setLoginPassword("columbus", "secret");
		ListView lv = (ListView) list.findViewById(R.id.lvList);
		// Waiting for the first adapter lets results detect the next one by identity.
		Fixtures.waitFor(() -> lv.getAdapter() != null);
		return list;
	}

	/** Opens a mode of the search chooser from the quick start and returns its dialog. */
	private static Dialog search(CacheList list, int mode) {
		list.findViewById(R.id.btnSearch).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
		return ShadowDialog.getLatestDialog();
	}

	/** Presses OK in the search dialog and returns the list CacheList then shows. */
	private static List<CacheInfo> results(CacheList list, Dialog d) throws Exception {
		ListView lv = (ListView) list.findViewById(R.id.lvList);
		// The wait ends only when CacheList sets a different adapter object.
		ListAdapter before = lv.getAdapter();
		d.findViewById(R.id.buttonOK).performClick();
		Fixtures.waitFor(() -> lv.getAdapter() != before);
		List<CacheInfo> r = new ArrayList<CacheInfo>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			r.add((CacheInfo) lv.getAdapter().getItem(i));
		return r;
	}

	private static List<String> names(List<CacheInfo> caches) {
		List<String> r = new ArrayList<String>();
		for (CacheInfo ci : caches)
			r.add(ci.Name);
		return r;
	}

	private static Intent nextStarted(CacheList list) throws Exception {
		// A one-element array lets the lambda keep the intent, because getNextStartedActivity
		// removes each intent it returns.
		Intent[] i = new Intent[1];
		Fixtures.waitFor(() -> (i[0] = shadowOf(list).getNextStartedActivity()) != null);
		return i[0];
	}

	private static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}
}
