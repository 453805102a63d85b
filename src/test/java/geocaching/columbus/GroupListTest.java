/*
 * Robolectric tests of the group screen that drive GroupList, GroupEdit and the CacheList a group
 * opens through clicks, menus and dialogs, then check the database through CacheDbAdapter. The
 * static helpers open and close their own adapter on each call, so every check reads the state
 * stored after the last UI step. A context menu entry is reached in a fixed order: a long press,
 * an idle of the main looper so the dialog appears, a click on the matching entry, and another
 * idle so its handler runs.
 */
package geocaching.columbus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupListTest {

	/**
	 * Builds the row view from the adapter instead of reading a laid-out child, and casts it
	 * straight to TextView, so a group row must be a bare TextView.
	 */
	static String row(ListView lv, int position) {
		return ((TextView) lv.getAdapter().getView(position, null, lv)).getText().toString();
	}

	/** Long-presses a row and picks an entry of its context menu, as a user does. */
	static void contextMenu(ListView lv, int position, String entry) {
		// getChildAt counts only laid-out children, so position must be a row that is on screen.
		lv.getChildAt(position).performLongClick();
		ShadowLooper.idleMainLooper();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Every entry whose text equals entry is clicked; with no match nothing is clicked and the
		// caller's later assertions fail instead.
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (menu.getListView().getAdapter().getItem(i).toString().equals(entry))
				shadowOf(menu).clickOnItem(i);
		ShadowLooper.idleMainLooper();
	}

	/** Taps a group row and opens the cache list it starts: its banner and its only row. */
	static void tapAndList(GroupList gl, int position, String banner, String name) {
		final ListView lv = (ListView) gl.findViewById(R.id.list);
		// The item click starts CacheList; its intent is read from the shadow and used to build
		// the list screen by hand.
		shadowOf(lv).performItemClick(position);
		Intent toList = shadowOf(gl).getNextStartedActivity();
		CacheList list = Robolectric.buildActivity(CacheList.class, toList).setup().get();
		final ListView rows = (ListView) list.findViewById(R.id.lvList);
		try {
			// The rows can arrive after setup, so this polls until exactly one row is present;
			// waitFor throws a checked exception, which becomes an AssertionError because this
			// helper declares none.
			Fixtures.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		assertEquals(name, ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tvName)).getText().toString());
		TextView tvFilter = (TextView) list.findViewById(R.id.tvFilter);
		assertEquals(android.view.View.VISIBLE, tvFilter.getVisibility());
		assertEquals(banner, tvFilter.getText().toString());
	}

	/**
	 * Returns null once the group is deleted, which the delete checks rely on.
	 */
	static Group group(int id) {
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		Group g = Group.fetchByID(db, id);
		db.close();
		return g;
	}

	static void intoGroup(CacheInfo ci, int groupid) {
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		ci.GroupID = groupid;
		ci.Save(db);
		db.close();
	}

	/** J30: All and Uncategorized first; GroupEdit creates and edits; a tap filters the list; delete with the group's caches. */
	@Test
	public void groupsCreateEditFilterDelete() {
		// On an empty database only the two fixed rows exist, and a toast says that no user groups
		// exist yet.
		ActivityController<GroupList> c = Robolectric.buildActivity(GroupList.class).setup();
		GroupList gl = c.get();
		ListView lv = (ListView) gl.findViewById(R.id.list);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("All groups", row(lv, 0));
		assertEquals("Uncategorized", row(lv, 1));
		assertEquals("No groups yet.", ShadowToast.getTextOfLatestToast());

		RoboMenu menu = new RoboMenu(gl);
		gl.onCreateOptionsMenu(menu);
		// Options item 0 starts GroupEdit for a new group.
		gl.onOptionsItemSelected(menu.getItem(0));
		Intent toEdit = shadowOf(gl).getNextStartedActivity();
		GroupEdit edit = Robolectric.buildActivity(GroupEdit.class, toEdit).setup().get();
		((EditText) edit.findViewById(R.id.etName)).setText("Forest");
		((EditText) edit.findViewById(R.id.etdescription)).setText("Caches in the woods");
		edit.findViewById(R.id.buttonOK).performClick();
		// Saving starts GroupList again.
		assertEquals(GroupList.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

		// The list reloads on pause and resume; the idle lets that reload finish, and the ListView
		// is looked up again afterwards.
		c.pause().resume();
		ShadowLooper.idleMainLooper();
		lv = (ListView) gl.findViewById(R.id.list);
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("Forest", row(lv, 2));
		// User groups follow the two fixed rows, so the new group is item 2 and its database ID
		// comes from the adapter item.
		int forest = ((Group) lv.getAdapter().getItem(2)).ID;
		assertEquals("Caches in the woods", group(forest).Description);

		contextMenu(lv, 2, "Edit");
		edit = Robolectric.buildActivity(GroupEdit.class, shadowOf(gl).getNextStartedActivity()).setup().get();
		assertEquals("Forest", ((EditText) edit.findViewById(R.id.etName)).getText().toString());
		((EditText) edit.findViewById(R.id.etName)).setText("Old forest");
		edit.findViewById(R.id.buttonOK).performClick();
		assertEquals("Old forest", group(forest).Name);

		c.pause().resume();
		ShadowLooper.idleMainLooper();
		lv = (ListView) gl.findViewById(R.id.list);
		// Two caches, only the first put into the group, so tapping the group row must list just
		// Fir Tree under a banner that names the group.
		CacheInfo inForest = Fixtures.storeCache(1, "GC3CCC", "Fir Tree", 50f, 14f);
		intoGroup(inForest, forest);
		CacheInfo other = Fixtures.storeCache(1, "GC3DDD", "Pond", 50f, 14f);
		tapAndList(gl, 2, "Group: Old forest (tap to show all)", "Fir Tree");
		contextMenu(lv, 2, "Delete");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Position 0 of sAction is preselected and deletes the group together with its caches, so
		// Fir Tree goes and Pond stays.
		assertEquals(0, ((Spinner) dialog.findViewById(R.id.sAction)).getSelectedItemPosition());
		dialog.findViewById(R.id.buttonOK).performClick();
		assertNull(group(forest));
		assertNull(Fixtures.stored(inForest.id));
		assertEquals("Pond", Fixtures.stored(other.id).Name);
		assertEquals(2, ((ListView) gl.findViewById(R.id.list)).getAdapter().getCount());
	}

	static int newGroup(String name) {
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		Group g = new Group();
		g.Name = name;
		g.Save(db);
		db.close();
		return g.ID;
	}

	/**
	 * Like a plain delete but picks action 1, which must make lGroup visible; target is a position
	 * in sGroup, not a group ID.
	 */
	static void deleteMoving(ListView lv, int position, int target) {
		contextMenu(lv, position, "Delete");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.sAction)).setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(android.view.View.VISIBLE, dialog.findViewById(R.id.lGroup).getVisibility());
		((Spinner) dialog.findViewById(R.id.sGroup)).setSelection(target);
		dialog.findViewById(R.id.buttonOK).performClick();
	}

	/** Deleting a group without its caches moves them to the chosen group, or to no group (listed as Uncategorized). */
	@Test
	public void deleteMovesTheCaches() {
		// Rows are All groups, Uncategorized, A, B, so A is row 2; in the first delete sGroup
		// position 1 is B, and in the second position 0 moves the cache to no group, which row 1
		// (Uncategorized) then lists.
		int a = newGroup("A");
		int b = newGroup("B");
		CacheInfo ci = Fixtures.storeCache(1, "GC4EEE", "Chapel", 50f, 14f);
		intoGroup(ci, a);
		GroupList gl = Robolectric.buildActivity(GroupList.class).setup().get();
		deleteMoving((ListView) gl.findViewById(R.id.list), 2, 1);
		assertNull(group(a));
		assertEquals(b, Fixtures.stored(ci.id).GroupID);
		ListView lv = (ListView) gl.findViewById(R.id.list);
		// The idle lets the list reload after the delete, after which B has moved up to row 2.
		ShadowLooper.idleMainLooper();
		assertEquals("B", row(lv, 2));
		deleteMoving(lv, 2, 0);
		assertNull(group(b));
		tapAndList(gl, 1, "Group: Uncategorized (tap to show all)", "Chapel");
	}
}
