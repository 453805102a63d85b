/*
 * Checks that values chosen in settings are stored in the database and read by the screens that
 * use them: navigation chooser, units, log footer, map icon background, screen timeout, log note
 * templates, language and ads removal. open finds a settings row by its string resource and clicks
 * it. choose toggles rows of the latest list dialog and confirms, and setting reads one key
 * through a new CacheDbAdapter. The consuming screens are built after the change, so they read the
 * stored value during setup.
 */
package geocaching.columbus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import geocaching.columbus.adapters.ImageTextAdapter;
import geocaching.columbus.adapters.ImageTextItem;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.map.MapOSM;
import geocaching.columbus.map.MapOSMItemizedIconOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Taps the settings entry with this text. */
	static void open(settings screen, int text) {
		ListView l = (ListView) screen.findViewById(R.id.lList);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((ImageTextItem) l.getAdapter().getItem(i)).Text == text)
				l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
	}

	static String setting(String key) {
		// The adapter is opened and closed per read, so no connection stays open between steps.
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		String value = db.getSetting(key, "");
		db.close();
		return value;
	}

	/** Ticks the given rows of the latest list dialog and presses OK. */
	static void choose(int... rows) {
		ShadowLooper.idleMainLooper(); // laid out: the list shows the stored ticks
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int row : rows)
			shadowOf(d).clickOnItem(row);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void navigationModesAndUnitsAreUsedWhereRead() {
		CacheInfo ci = Fixtures.storeCache(1, "GC1AAA", "Old Mill", 50.1f, 14.4f);
		settings screen = Robolectric.buildActivity(settings.class).setup().get();

		open(screen, R.string.navigation_modes);
		choose(1); // turn-by-turn off
		// Starting from all five modes on, unticking row 1 gives "1,0,1,1,1".
		assertEquals("1,0,1,1,1", setting("navigationmodes"));
		// RunNavigation reads the new setting, so its chooser offers four modes and no
		// turn-by-turn.
		new Utils(screen.base).RunNavigation(ci);
		List<CharSequence> offered = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		assertEquals(4, offered.size());
		assertFalse(offered.contains(screen.getString(R.string.menu_navigate_by_google_turn)));

		open(screen, R.string.units);
		choose(1); // miles
		assertEquals("miles", setting("units"));
		// 2000 m is 2000 / 1609.344 ≈ 1.2427 miles, shown with two decimals as "1.24 miles".
		assertEquals("1.24 miles", new Utils(screen.base).MetersOrMiles(2000f));
	}

	@Test
	public void logFooterIsPutUnderTheLog() {
		CacheInfo ci = Fixtures.storeCache(6, "OP1234", "Forest Box", 50.1f, 14.4f);
		settings screen = Robolectric.buildActivity(settings.class).setup().get();
		Intent logIntent = new Intent(screen, CacheLogVisit.class).putExtra("id", ci.id);

		open(screen, R.string.log_footer_settings);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(((CheckBox) d.findViewById(R.id.chbEnable)).isChecked()); // the default footer is on
		((EditText) d.findViewById(R.id.etLog)).setText("Sent from the test");
		d.findViewById(R.id.buttonOK).performClick();
		// Stored as the enabled flag, a comma, then the footer text.
		assertEquals("1,Sent from the test", setting("logfooter"));
		CacheLogVisit log = Robolectric.buildActivity(CacheLogVisit.class, logIntent).setup().get();
		// The footer is placed after a newline, below the still empty log text.
		assertEquals("\nSent from the test", ((TextView) log.findViewById(R.id.etLog)).getText().toString());

		open(screen, R.string.log_footer_settings);
		d = ShadowDialog.getLatestDialog();
		((CheckBox) d.findViewById(R.id.chbEnable)).setChecked(false);
		d.findViewById(R.id.buttonOK).performClick();
		log = Robolectric.buildActivity(CacheLogVisit.class, logIntent).setup().get();
		// With the footer off the log field stays empty.
		assertEquals("", ((TextView) log.findViewById(R.id.etLog)).getText().toString());
	}

	@Test
	public void mapIconBackgroundIsReadByTheMap() throws Exception {
		CacheInfo ci = Fixtures.storeCache(1, "GC1AAA", "Old Mill", 50.087f, 14.42f);
		settings screen = Robolectric.buildActivity(settings.class).setup().get();
		open(screen, R.string.map);
		choose(0); // background off
		assertEquals("0", setting("mapmodes"));

		CacheDetail detail = Robolectric.buildActivity(CacheDetail.class, new Intent().putExtra("id", ci.id)).setup().get();
		shadowOf(detail).clickMenuItem(5); // map
		MapOSM map = Robolectric.buildActivity(MapOSM.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		final MapView mv = (MapView) map.findViewById(R.id.mapview);
		// The cache overlay is added asynchronously, so the test waits for it.
		Fixtures.waitFor(() -> mv.getOverlays().stream().anyMatch(o -> o instanceof MapOSMItemizedIconOverlay));
		for (Overlay o : mv.getOverlays())
			if (o instanceof MapOSMItemizedIconOverlay)
				assertFalse(ReflectionHelpers.<Boolean>getField(o, "drawBackground"));
	}

	@Test
	public void screenTimeoutIsSetAndGivenBack() {
		android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// A known system timeout, so its restoration on pause can be checked.
		Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		ActivityController<settings> c = Robolectric.buildActivity(settings.class).setup();
		settings screen = c.get();

		open(screen, R.string.screen_timeout);
		Dialog d = ShadowDialog.getLatestDialog();
		EditText seconds = (EditText) d.findViewById(R.id.etName);
		// Non-numeric input shows the message, stores nothing and keeps the dialog open.
		seconds.setText("ten");
		d.findViewById(R.id.buttonOK).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.tvMessage).getVisibility());
		assertEquals("", setting("timeout"));

		seconds.setText("10"); // raised to the 15 s minimum
		d.findViewById(R.id.buttonOK).performClick();
		assertFalse(d.isShowing());
		// The value is stored in milliseconds and also written to the system setting.
		assertEquals("15000", setting("timeout"));
		assertEquals(15000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 0));

		open(screen, R.string.screen_timeout);
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etName)).setText("0"); // never
		d.findViewById(R.id.buttonOK).performClick();
		// "0" is stored as -1, and the screen's window gets the keep-screen-on flag instead.
		assertEquals("-1", setting("timeout"));
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		c.pause(); // leaving the app gives the system its own timeout back
		assertEquals(60000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 0));
	}

	@Test
	public void logNoteTemplatesAreAddedEditedDeletedAndOffered() {
		ActivityController<SettingsLogNotes> c = Robolectric.buildActivity(SettingsLogNotes.class).setup();
		SettingsLogNotes notes = c.get();
		ListView list = (ListView) notes.findViewById(R.id.list);
		assertEquals(1, list.getCount()); // "Thanks for the cache" comes with the database

		// Menu.FIRST adds a template and starts LogNote for it.
		shadowOf(notes).clickMenuItem(Menu.FIRST);
		LogNote note = Robolectric.buildActivity(LogNote.class, shadowOf(notes).getNextStartedActivity()).setup().get();
		((EditText) note.findViewById(R.id.etLog)).setText("Nice walk");
		note.findViewById(R.id.buttonOK).performClick();
		assertTrue(note.isFinishing());
		// Pausing and resuming reloads the list, so its view is looked up again.
		c.pause().resume();
		list = (ListView) notes.findViewById(R.id.list);
		assertEquals(2, list.getCount());

		list.performItemClick(null, 0, list.getItemIdAtPosition(0)); // sorted by text: "Nice walk" first
		note = Robolectric.buildActivity(LogNote.class, shadowOf(notes).getNextStartedActivity()).setup().get();
		EditText text = (EditText) note.findViewById(R.id.etLog);
		assertEquals("Nice walk", text.getText().toString());
		text.setText("Nice long walk");
		note.findViewById(R.id.buttonOK).performClick();
		c.pause().resume();
		list = (ListView) notes.findViewById(R.id.list);

		CacheInfo ci = Fixtures.storeCache(6, "OP1234", "Forest Box", 50.1f, 14.4f);
		CacheLogVisit log = Robolectric.buildActivity(CacheLogVisit.class, new Intent().putExtra("id", ci.id)).setup().get();
		log.findViewById(R.id.btnLogNotes).performClick();
		// The log screen offers the templates in the same text order.
		assertEquals(Arrays.asList("Nice long walk", "Thanks for the cache"),
				Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));

		final long firstId = list.getItemIdAtPosition(0);
		// Menu.FIRST + 1 deletes; getMenuInfo is overridden to supply the row id, since no context
		// menu was opened.
		notes.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 1) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, firstId);
			}
		});
		list = (ListView) notes.findViewById(R.id.list);
		// The list is refreshed at once after deletion, without a pause and resume.
		assertEquals(1, list.getCount());
	}

	/** A menu entry with an icon shows it beside its text. */
	@Test
	public void menuEntryIconIsShown() {
		settings screen = Robolectric.buildActivity(settings.class).setup().get();
		ImageTextItem[] items = { new ImageTextItem(R.string.map, R.drawable.icon) };
		TextView tv = (TextView) new ImageTextAdapter(screen, 0, items).getView(0, null, null).findViewById(R.id.tvText);
		// A bounds width above zero shows the icon was set on the text view's left side.
		assertTrue(tv.getCompoundDrawables()[0].getBounds().width() > 0);
	}

	@Test
	public void languageIsStoredAndAppliedToTheNextScreens() {
		settings screen = Robolectric.buildActivity(settings.class).setup().get();
		open(screen, R.string.language);
		Language language = Robolectric.buildActivity(Language.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		ListView list = (ListView) language.findViewById(R.id.lList);
		assertEquals("Deutsch", list.getItemAtPosition(1).toString());
		// Row 1 is Deutsch; picking it stores "de" and closes the language screen.
		list.performItemClick(null, 1, 1);
		assertTrue(language.isFinishing());
		assertEquals("de", setting("language"));

		settings next = Robolectric.buildActivity(settings.class).setup().get();
		// A screen created afterwards applies the stored language, so its first row is German.
		assertEquals("de", next.getResources().getConfiguration().locale.getLanguage());
		ListView items = (ListView) next.findViewById(R.id.lList);
		assertEquals("geocaching.com-Login", ((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.tvText)).getText().toString());
	}

	@Test
	public void adsRemoverAnswersUnpaidAndTheActionRemovesAds() {
		settings screen = Robolectric.buildActivity(settings.class).setup().get();
		// Without a billing service the purchase fails and an error dialog is shown.
		screen.base.BuyAdsRemover();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error purchasing: "));
		screen.base.ConsumeAdsRemover(); // nothing owned: it offers the purchase, which fails too
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error purchasing: "));
		// Failed purchases leave the ads setting unset.
		assertEquals("", setting("ads"));

		// the unlock action of the launcher
		Robolectric.buildActivity(CacheList.class, new Intent("columbus.adremove")).setup();
		assertEquals("1", setting("ads"));
		boolean shown = false;
		// All shown dialogs are scanned, since the thank-you may not be the latest one.
		for (Dialog d : ShadowDialog.getShownDialogs())
			shown |= d instanceof AlertDialog && "Ads are removed. Thank you!".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		assertTrue(shown);
	}
}
