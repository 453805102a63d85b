/*
 * Drives the travel bug screens against the server fixtures and checks what the UI shows and what
 * ends up in the database. Every test starts logged in. The helpers read list rows, count stored
 * travel bugs, open the detail screen from a tracking link and submit the log form. Work runs in
 * the background, so each test waits with Fixtures.waitFor until the expected text, row count or
 * started activity appears, and only then asserts.
 */
package geocaching.columbus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import geocaching.columbus.http.TravelBug;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Travel bugs against the stand-in server: the list, the detail screen and the log form. */
@RunWith(RobolectricTestRunner.class)
public class TravelBugTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one begins logged in.
		GcDetailTest.login();
	}

	static String row(ListView list, int i) {
		// Builds the row view for position i with no recycled view, so the text comes straight
		// from the adapter rather than from the screen.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvName)).getText().toString();
	}

	static int storedCount() {
		// Opens its own adapter and closes it after counting, so the count reflects what the
		// activities have written.
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		int n = TravelBug.GetTravelBugs(db, "", false).size();
		db.close();
		return n;
	}

	static TravelBugDetail openLink(String tracker, final String owner) throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.geocaching.com/track/details.aspx?tracker=" + tracker));
		// Checks that the manifest routes the tracking link to the detail screen before the
		// activity is built directly with that intent.
		assertEquals(TravelBugDetail.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		TravelBugDetail d = Robolectric.buildActivity(TravelBugDetail.class, link).setup().get();
		final TextView tvOwner = (TextView) d.findViewById(R.id.tvOwner);
		// A non-null owner means waiting until the loaded detail shows that owner. Null skips the
		// wait, for trackers whose read is expected to fail.
		if (owner != null)
			Fixtures.waitFor(() -> owner.equals(tvOwner.getText().toString()));
		return d;
	}

	static void submit(TravelBugLog g) {
		g.findViewById(R.id.buttonOK).performClick();
		// Presses the positive button of the latest alert dialog, which the OK click is expected
		// to raise.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void readMyTrackablesThenDeleteAll() throws Exception {
		TravelBugList l = Robolectric.buildActivity(TravelBugList.class).setup().get();
		// The store must be empty at the start, and the list shows this as a toast.
		assertEquals("No travel bugs stored.", ShadowToast.getTextOfLatestToast());
		l.findViewById(R.id.ivStar).performClick();
		l.findViewById(R.id.btnReadTB).performClick();
		final ListView list = (ListView) l.findViewById(R.id.list);
		Fixtures.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Columbus Ship", row(list, 0));
		assertEquals(1, storedCount());

		shadowOf(l).clickMenuItem(R.id.mDeleteAll);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work queued on the main looper, so the list is refreshed before the counts are
		// asserted.
		ShadowLooper.idleMainLooper();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, storedCount());
	}

	@Test
	public void searchOnlineByNameThenByCode() throws Exception {
		TravelBugList l = Robolectric.buildActivity(TravelBugList.class).setup().get();
		shadowOf(l).clickMenuItem(R.id.mSearch);
		// Item 0 of the search chooser asks for a name, item 1 asks for a code.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etName)).setText("frog");
		d.findViewById(R.id.buttonOK).performClick();
		final ListView list = (ListView) l.findViewById(R.id.list);
		Fixtures.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Travelling Frog", row(list, 0));
		// A search by name shows its result without storing it.
		assertEquals(0, storedCount());

		shadowOf(l).clickMenuItem(R.id.mSearch);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		d = ShadowDialog.getLatestDialog();
		// The code field opens prefilled with "TB".
		assertEquals("TB", ((EditText) d.findViewById(R.id.etName)).getText().toString());
		((EditText) d.findViewById(R.id.etName)).setText("TB3BEAR");
		d.findViewById(R.id.buttonOK).performClick();
		// The detail screen starts only after the background lookup. peek waits without taking the
		// intent, and the next line takes it.
		Fixtures.waitFor(() -> shadowOf(l).peekNextStartedActivity() != null);
		Intent i = shadowOf(l).getNextStartedActivity();
		assertEquals(TravelBugDetail.class.getName(), i.getComponent().getClassName());
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		// getIntExtra gives 0 when the id extra is missing.
		TravelBug tb = TravelBug.GetByID(db, i.getIntExtra("id", 0));
		db.close();
		assertEquals("Bear Coin", tb.Name);
		assertEquals("Jan", tb.Author);
	}

	@Test
	public void detailFromLinkWithMoreLogsAndRefresh() throws Exception {
		TravelBugDetail d = openLink("TB4GULL", "Eva");
		assertEquals("TB4GULL", ((TextView) d.findViewById(R.id.tvGC)).getText().toString());
		final WebView logs = (WebView) d.findViewById(R.id.tvLogs);
		assertTrue(GcDetailTest.logsShown(logs).contains("Saw it at the harbour."));
		// The first read shows only the newer log. More logs adds the older one, and refresh
		// reloads the first page without it.
		assertFalse(GcDetailTest.logsShown(logs).contains("The first sighting by the sea."));

		d.findViewById(R.id.btnMoreLogs).performClick();
		Fixtures.waitFor(() -> GcDetailTest.logsShown(logs).contains("The first sighting by the sea."));
		assertTrue(GcDetailTest.logsShown(logs).contains("Saw it at the harbour."));

		shadowOf(d).clickMenuItem(TravelBugDetail.MENU_REFRESH);
		Fixtures.waitFor(() -> !GcDetailTest.logsShown(logs).contains("The first sighting by the sea."));
		assertTrue(GcDetailTest.logsShown(logs).contains("Saw it at the harbour."));
		// The refresh updates the stored travel bug rather than adding a second one.
		assertEquals(1, storedCount());
	}

	@Test
	public void moreLogsWithAFailedLoginStillEndsTheRead() throws Exception {
		TravelBugDetail d = openLink("TB4GULL", "Eva");
		d.getSharedPreferences("httpdata", 0).edit().clear().commit();
		new GpsData(d).db.setLoginPassword("columbus", "wrong");
		final WebView logs = (WebView) d.findViewById(R.id.tvLogs);
		// Blanks the logs first, so the wait below succeeds only when a new read has finished
		// despite the wrong password.
		logs.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		d.findViewById(R.id.btnMoreLogs).performClick();
		Fixtures.waitFor(() -> GcDetailTest.logsShown(logs).contains("Saw it at the harbour."));
	}

	@Test
	public void linkToAnUnknownTrackerTellsTheUser() throws Exception {
		openLink("TB0NONE", null);
		GcDetailTest.waitForDialog("The cache detail could not be read.");
		// A failed read stores nothing.
		assertEquals(0, storedCount());
	}

	@Test
	public void logWithTypesFromTheSiteAndTheTrackingCode() throws Exception {
		TravelBugDetail d = openLink("TB2FROG", "Petra");
		shadowOf(d).clickMenuItem(TravelBugDetail.MENU_LOG);
		// Robolectric does not start activities itself, so the log form is built from the intent
		// the menu queued.
		TravelBugLog g = Robolectric.buildActivity(TravelBugLog.class, shadowOf(d).getNextStartedActivity()).setup().get();
		final Spinner types = (Spinner) g.findViewById(R.id.sLogType);
		// The spinner gets its adapter only after the log types have loaded.
		Fixtures.waitFor(() -> types.getAdapter() != null);
		assertEquals(5, types.getAdapter().getCount());
		assertEquals("Write note", types.getAdapter().getItem(1));
		((EditText) g.findViewById(R.id.etLog)).setText("Met the frog.");
		submit(g);
		// Submitting while the spinner is still at position 0 is refused. Each dialog is
		// dismissed, so the next wait sees the next message.
		GcDetailTest.waitForDialog("Choose a log type.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		types.setSelection(1);
		((EditText) g.findViewById(R.id.etCode)).setText("WRONG1");
		submit(g);
		GcDetailTest.waitForDialog("Wrong tracking code.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		((EditText) g.findViewById(R.id.etCode)).setText("FROG42");
		submit(g);
		// Only the right type and the right tracking code together lead to the success message.
		GcDetailTest.waitForDialog("The log was sent.");
	}
}
