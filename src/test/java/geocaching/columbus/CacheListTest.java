/*
 * Exercises the main cache list screen under Robolectric against caches stored through Fixtures
 * and CacheDbAdapter. It covers the empty quick-start view, the navigation tabs, paging by
 * buttons, swipes and a page dialog, the filter dialog and its banner, deleting, selecting and
 * grouping, and search with suggestions. Because the list fills asynchronously, every check on its
 * rows goes through Fixtures.waitFor, wrapped by the helpers open, waitNames and waitPage. Menu
 * items are clicked by their numeric ids, and dialogs are picked up as the latest one shown.
 */
package geocaching.columbus;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import geocaching.columbus.http.classes.CacheInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheListTest {

	@Test
	public void startOnEmptyDatabaseShowsQuickStart() {
		// With no stored caches the quick-start panel replaces the list.
		CacheList list = Robolectric.buildActivity(CacheList.class).setup().get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.fQuickStart).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.flList).getVisibility());
		assertEquals("Login", ((TextView) list.findViewById(R.id.btnLogin)).getText().toString());
		assertEquals("Search", ((TextView) list.findViewById(R.id.btnSearch)).getText().toString());
	}

	// An upgrade statement failing on an existing database (its column is there) adds no default rows again.
	@Test
	public void failedUpgradeStatementAddsNoDefaultRowsAgain() {
		Context app = RuntimeEnvironment.getApplication();
		// Opening and closing the adapter once creates the database file, so it can then be opened
		// directly at DatabasePath.
		new CacheDbAdapter(app).close();
		SQLiteDatabase d = SQLiteDatabase.openDatabase(DBProviderSDCard.DatabasePath(app), null, SQLiteDatabase.OPEN_READWRITE);
		// Lowering the stored version makes the next open run the upgrade statements against
		// tables that already have their columns.
		d.setVersion(13);
		d.close();
		CacheDbAdapter db = new CacheDbAdapter(app);
		Cursor c = db.fetchLogNotes();
		// Exactly one log note must exist after the upgrade pass.
		assertEquals(1, c.getCount());
		c.close();
		db.close();
	}

	@Test
	public void startWithStoredCachesShowsTheList() throws Exception {
		Fixtures.storeCache(1, "GC1AAA", "Old Mill", 50.1f, 14.4f);
		final CacheList list = Robolectric.buildActivity(CacheList.class).setup().get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.flList).getVisibility());
		final ListView lv = (ListView) list.findViewById(R.id.lvList);
		// The adapter is set and filled later, so the test polls until it holds the single row.
		Fixtures.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		assertEquals("Old Mill", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvName)).getText().toString());
	}

	@Test
	public void tabsSwitcherAndLogoOpenTheirScreens() throws Exception {
		Fixtures.storeCache(1, "GC1AAA", "Old Mill", 50.1f, 14.4f);
		CacheList list = open(new Intent(), 1);
		int[] tabs = { R.id.lTab1, R.id.lTab2, R.id.lTab3, R.id.lTab4, R.id.lTab5, R.id.ivTab1, R.id.ivTab2, R.id.ivTab3 };
		Class<?>[] screens = { CacheList.class, CacheDetail.class, geocaching.columbus.map.MapOSM.class, Compass.class,
				settings_and_other.class, CacheList.class, TravelBugList.class, GroupList.class };
		// Tabs and expected screens are paired by index, so both arrays must keep the same length
		// and order.
		for (int i = 0; i < tabs.length; i++) {
			list.findViewById(tabs[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		}
		list.findViewById(R.id.bLogo).performClick();
		// The logo opens a dialog whose about text starts with the app name and version.
		TextView about = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvAbout);
		assertTrue(about.getText().toString().startsWith("Columbus 1.0"));
	}

	@Test
	public void exitFromSettingsAndOtherClosesTheList() {
		settings_and_other other = Robolectric.buildActivity(settings_and_other.class).setup().get();
		ListView menu = (ListView) other.findViewById(R.id.lList);
		// Position 4 of the settings list starts CacheList with an intent that makes the list
		// finish during create.
		menu.performItemClick(null, 4, 4);
		Intent exit = shadowOf(other).getNextStartedActivity();
		assertEquals(CacheList.class.getName(), exit.getComponent().getClassName());
		ActivityController<CacheList> list = Robolectric.buildActivity(CacheList.class, exit).create();
		assertTrue(list.get().isFinishing());
		// Destroys the finishing activity so it does not outlive the test.
		list.destroy();
	}

	@Test
	public void storedCachesComeTwentyAPage() throws Exception {
		// Zero-padded names keep alphabetical order the same as numeric order across 45 rows.
		for (int i = 0; i < 45; i++)
			Fixtures.storeCache(0, "", String.format("Point %02d", i), 50f, 14f);
		final CacheList list = open(new Intent(), 20);
		// 45 rows at 20 per page give 3 pages.
		assertEquals("Page 1 of 3", text(list, R.id.tvPages));
		assertEquals("45 caches", text(list, R.id.tvTotalRecords));
		// A rightward swipe on the first page has no earlier page to go to, so the page stays 1.
		swipe(list, 100, 400);
		assertEquals("Page 1 of 3", text(list, R.id.tvPages));
		list.findViewById(R.id.btnNext).performClick();
		waitPage(list, 2, 20);
		// A leftward swipe goes forward; the last page holds 45 - 40 = 5 rows.
		swipe(list, 400, 100);
		waitPage(list, 3, 5);
		list.findViewById(R.id.btnPrevious).performClick();
		waitPage(list, 2, 20);
		// A page number past the end lands on the last page.
		goToPage(list, "9");
		waitPage(list, 3, 5);
		goToPage(list, "1");
		waitPage(list, 1, 20);
	}

	@Test
	public void filterDialogIsSavedAndAppliedAndTheBannerClearsIt() throws Exception {
		Group hike = new Group();
		hike.Name = "Hike";
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		hike.Save(db);
		Fixtures.storeCache(1, "GC1AAA", "Bridge", 50f, 14f);
		CacheInfo multi = Fixtures.storeCache(1, "GC1BBB", "Castle", 50f, 14f);
		multi.type = CacheInfo.EnumCacheType.Multi;
		multi.GroupID = hike.ID;
		multi.Save(db);
		db.close();
		// Alder is stored after the adapter is closed, so the three caches differ only in name,
		// type and group.
		Fixtures.storeCache(1, "GC1CCC", "Alder", 50f, 14f);
		final CacheList list = open(new Intent(), 3);

		Dialog filter = filterDialog(list);
		((Spinner) filter.findViewById(R.id.sSortBy)).setSelection(0);
		((Spinner) filter.findViewById(R.id.sSortOrder)).setSelection(0);
		// Runs the queued main-thread work, such as the spinners' selection callbacks, before the
		// dialog is dismissed.
		ShadowLooper.idleMainLooper();
		filter.dismiss();
		// Sort position 0 with order 0 lists the names in ascending order.
		waitNames(list, "Alder", "Bridge", "Castle");

		filter = filterDialog(list);
		// Reopening the dialog shows the sort chosen before, so the filter settings persist.
		assertEquals(0, ((Spinner) filter.findViewById(R.id.sSortBy)).getSelectedItemPosition());
		((CheckBox) filter.findViewById(R.id.chbType1)).setChecked(true);
		filter.dismiss();
		// The first type box leaves only the Multi cache.
		waitNames(list, "Castle");

		// no type filter, group "Uncategorized" (position 1), then the group Hike (position 2)
		filter = filterDialog(list);
		((CheckBox) filter.findViewById(R.id.chbType1)).setChecked(false);
		((Spinner) filter.findViewById(R.id.sGroup)).setSelection(1);
		ShadowLooper.idleMainLooper();
		filter.dismiss();
		waitNames(list, "Alder", "Bridge");
		TextView banner = (TextView) list.findViewById(R.id.tvFilter);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The banner names the active group filter and offers to clear it.
		assertEquals("Group: Uncategorized (tap to show all)", banner.getText().toString());
		filter = filterDialog(list);
		((Spinner) filter.findViewById(R.id.sGroup)).setSelection(2);
		ShadowLooper.idleMainLooper();
		filter.dismiss();
		waitNames(list, "Castle");
		assertEquals("Group: Hike (tap to show all)", banner.getText().toString());

		// Tapping the banner drops the filter, shows every row again and hides itself.
		banner.performClick();
		waitNames(list, "Alder", "Bridge", "Castle");
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void deleteOneSelectedOrAllAfterConfirming() throws Exception {
		for (String name : new String[] { "A", "B", "C", "D" })
			Fixtures.storeCache(0, "", name, 50f, 14f);
		final CacheList list = open(new Intent(), 4);
		ListView lv = (ListView) list.findViewById(R.id.lvList);
		// context menu of the row "A"
		waitNames(list, "A", "B", "C", "D");
		// The row's context menu appears as an alert list; item 3, then confirmation, removes that
		// row.
		lv.showContextMenuForChild(lv.getChildAt(0));
		ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		waitNames(list, "B", "C", "D");

		shadowOf(list).clickMenuItem(12);
		ShadowLooper.idleMainLooper();
		// Ticks the first row's checkbox after menu item 12, so item 10 below deletes only that
		// row once confirmed.
		lv.getChildAt(0).findViewById(R.id.chbSelect).performClick();
		shadowOf(list).clickMenuItem(10);
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		waitNames(list, "C", "D");
		// After the delete the rows hide their selection checkboxes again.
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.chbSelect).getVisibility());

		// With nothing ticked, item 10 and confirmation leave the list empty, so the quick-start
		// panel returns.
		shadowOf(list).clickMenuItem(10);
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		Fixtures.waitFor(() -> list.findViewById(R.id.fQuickStart).getVisibility() == View.VISIBLE);
		list.findViewById(R.id.btnSearch).performClick();
		// The quick-start search button opens a dialog titled with the search string.
		assertEquals(list.getString(R.string.search), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** A recycled row of a cache without rating shows the size and D/T of a rated cache. */
	@Test
	public void recycledRowShowsTheRating() throws Exception {
		Fixtures.storeCache(0, "", "Alder", 50f, 14f);
		CacheInfo rated = Fixtures.storeCache(1, "GC1BBB", "Bridge", 50f, 14f);
		rated.difficulty = 2;
		rated.terain = 3;
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		rated.Save(db);
		db.close();
		CacheList list = open(new Intent(), 2);
		ListView lv = (ListView) list.findViewById(R.id.lvList);
		int alder = names(list).indexOf("Alder");
		// Builds Alder's row fresh; without a rating it hides the size.
		View row = lv.getAdapter().getView(alder, null, lv);
		assertEquals(View.GONE, row.findViewById(R.id.tvSize).getVisibility());
		// Passes Alder's row back as the view to reuse for the other of the two rows, so the rated
		// cache must turn the size and difficulty/terrain views back on.
		row = lv.getAdapter().getView(1 - alder, row, lv);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tvSize).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tvDifTerain).getVisibility());
	}

	@Test
	public void selectAllAndAddToAGroup() throws Exception {
		Group hike = new Group();
		hike.Name = "Hike";
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		hike.Save(db);
		db.close();
		CacheInfo a = Fixtures.storeCache(1, "GC1AAA", "Alder", 50f, 14f);
		CacheInfo b = Fixtures.storeCache(1, "GC1BBB", "Bridge", 50f, 14f);
		CacheList list = open(new Intent(), 2);
		shadowOf(list).clickMenuItem(12);
		// After items 12 and 14, the second row is ticked without being clicked.
		shadowOf(list).clickMenuItem(14);
		ShadowLooper.idleMainLooper();
		ListView lv = (ListView) list.findViewById(R.id.lvList);
		assertTrue(((CheckBox) lv.getChildAt(1).findViewById(R.id.chbSelect)).isChecked());
		shadowOf(list).clickMenuItem(13);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.sGroup)).setSelection(1);
		dialog.findViewById(R.id.buttonOK).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Once the move is confirmed, the selection checkboxes are hidden again.
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.chbSelect).getVisibility());
		db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		assertEquals(hike.ID, CacheInfo.getCacheById(db, a.id).GroupID);
		assertEquals(hike.ID, CacheInfo.getCacheById(db, b.id).GroupID);
		db.close();
	}

	@Test
	public void searchStoredCachesByNameAndBySuggestion() throws Exception {
		Fixtures.storeCache(1, "GC1AAA", "Old Mill", 50f, 14f);
		CacheInfo tower = Fixtures.storeCache(1, "GC1BBB", "Water Tower", 50f, 14f);
		// A search intent with "mill" matches "Old Mill" regardless of case, and the banner shows
		// the query.
		CacheList list = open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "mill"), 1);
		waitNames(list, "Old Mill");
		assertEquals("Name: mill", text(list, R.id.tvFilter));

		// the suggestion query the search box sends, and the VIEW intent of the chosen row
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://geocaching.columbus.search.DictionaryProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY),
				null, " ?", new String[] { "tow" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("Water Tower", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		Intent view = new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY,
				c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
		c.close();
		// Only create runs: the list opens the suggested cache's detail screen and finishes.
		CacheList suggestion = Robolectric.buildActivity(CacheList.class, view).create().get();
		Intent detail = shadowOf(suggestion).getNextStartedActivity();
		assertEquals(CacheDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(tower.id, detail.getIntExtra("id", 0));
		assertTrue(suggestion.isFinishing());
	}

	@Test
	public void menuAddOpensCacheEditForANewPoint() throws Exception {
		Fixtures.storeCache(1, "GC1AAA", "Old Mill", 50f, 14f);
		CacheList list = open(new Intent(), 1);
		RoboMenu menu = new RoboMenu(list);
		list.onPrepareOptionsMenu(menu);
		assertEquals("Add", menu.findItem(4).getTitle().toString());
		shadowOf(list).clickMenuItem(4);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(CacheEdit.class.getName(), edit.getComponent().getClassName());
		// No extras on the intent means CacheEdit starts a new point from the GPS fix.
		assertNull(edit.getExtras());
	}

	/**
	 * Waits for the expected row count because the list is filled after setup returns.
	 */
	private static CacheList open(Intent intent, final int rows) throws Exception {
		intent.setClass(RuntimeEnvironment.getApplication(), CacheList.class);
		final CacheList list = Robolectric.buildActivity(CacheList.class, intent).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.lvList);
		Fixtures.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
		return list;
	}

	private static void goToPage(CacheList list, String page) {
		// Tapping the content area opens the page-number dialog, which reuses the etName field for
		// the number.
		list.findViewById(R.id.content).performClick();
		Dialog pageDialog = ShadowDialog.getLatestDialog();
		((EditText) pageDialog.findViewById(R.id.etName)).setText(page);
		pageDialog.findViewById(R.id.buttonOK).performClick();
	}

	private static Dialog filterDialog(CacheList list) {
		// Menu item 5 opens the filter dialog; idling the looper lets it show before it is fetched
		// as the latest dialog.
		shadowOf(list).clickMenuItem(5);
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(CacheList list, int id) {
		return ((TextView) list.findViewById(id)).getText().toString();
	}

	private static List<String> names(CacheList list) {
		ListView lv = (ListView) list.findViewById(R.id.lvList);
		List<String> names = new ArrayList<String>();
		// Returns an empty list while the adapter is still unset instead of failing.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			names.add(((CacheInfo) lv.getAdapter().getItem(i)).Name);
		return names;
	}

	private static void waitNames(final CacheList list, String... expected) throws Exception {
		final List<String> want = Arrays.asList(expected);
		try {
			// A timeout in waitFor surfaces as an AssertionError, which is rethrown with the names
			// actually shown.
			Fixtures.waitFor(() -> names(list).equals(want));
		} catch (AssertionError e) {
			throw new AssertionError("expected " + want + " but the list shows " + names(list));
		}
	}

	private static void waitPage(final CacheList list, int page, final int rows) throws Exception {
		final String pages = "Page " + page + " of ";
		final ListView lv = (ListView) list.findViewById(R.id.lvList);
		// Both the page label and the row count must match before the wait ends.
		Fixtures.waitFor(() -> text(list, R.id.tvPages).startsWith(pages) && lv.getAdapter().getCount() == rows);
	}

	private static void swipe(CacheList list, float fromX, float toX) {
		View lv = list.findViewById(R.id.lvList);
		// Sends down, two moves and up at 10 ms steps along y = 100; the moves sit at one and two
		// thirds of the way, so 100 to 400 passes 200 and 300.
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX * 2 + toX) / 3, 100, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX * 2) / 3, 100, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, 100, 0));
	}
}
