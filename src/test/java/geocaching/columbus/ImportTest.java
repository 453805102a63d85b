/*
 * Robolectric tests of the import screen and of its Opencaching SAX handler. GPX files, copied
 * from a classpath resource or written inline, are picked, imported for a chosen site and group,
 * and the stored CacheInfo rows, waypoints and travel bugs are read back. importFile walks the
 * screen as a user does: the picker result, the site spinner, the group spinner, start, then a
 * wait for the message that ends the import. One test feeds Opencaching XML straight to
 * SaxHandlerOC, and another checks which pick intent the screen falls back to when no content
 * picker resolves.
 */
package geocaching.columbus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import geocaching.columbus.http.TravelBug;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.saximport.SaxHandlerOC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

	/** Picks the file through the file picker, chooses site and group, starts, and waits for the result text. */
	private String importFile(Import screen, File file, int sitePos, int groupPos) throws Exception {
		screen.findViewById(R.id.file_manager).performClick();
		// The file button must start an ACTION_GET_CONTENT pick for a result; the test answers it
		// with a file URI, as a picker would.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		((Spinner) screen.findViewById(R.id.sGCType)).setSelection(sitePos);
		((Spinner) screen.findViewById(R.id.sGroup)).setSelection(groupPos);
		final TextView tvMessage = (TextView) screen.findViewById(R.id.tvMessage);
		screen.findViewById(R.id.btnStart).performClick();
		// The message appears only once the import has ended, so the test polls until tvMessage is
		// not empty and returns that final text.
		Fixtures.waitFor(() -> tvMessage.getText().length() > 0);
		return tvMessage.getText().toString();
	}

	private File copy(String resource) throws Exception {
		// The resource name resolves relative to this class's package; it is copied into the app's
		// cache directory because the screen is handed a file URI.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), resource);
		try (InputStream in = getClass().getResourceAsStream(resource)) {
			Files.copy(in, f.toPath());
		}
		return f;
	}

	@Test
	public void gcGpxIsImportedIntoTheChosenGroup() throws Exception {
		// A group and a cache with the same code as the file are stored first, so the import must
		// update that row and assign the group.
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		Group group = new Group();
		group.Name = "Trip";
		group.Save(db);
		Fixtures.storeCache(1, "GC1ABC", "Stored before", 50f, 14f);
		Import screen = Robolectric.buildActivity(Import.class).setup().get();

		// Site position 0 and group position 1, which is Trip here; the count of 2 covers the
		// cache and its waypoint.
		assertEquals("Caches imported: 2", importFile(screen, copy("gc.gpx"), 0, 1));

		assertEquals(2, CacheInfo.GetCountCaches(db)); // the stored row was updated, the waypoint added
		CacheInfo ci = CacheInfo.GetByGC(db, "GC1ABC", true);
		assertEquals("Old Mill", ci.Name);
		assertEquals(group.ID, ci.GroupID);
		assertEquals(CacheInfo.EnumCacheType.Traditional, ci.type);
		// SetType and SetSize map GPX text to enums: Cache In Trash Out Event gives TrashEvent and
		// Xlarge gives VeryLarge.
		ci.SetType("Cache In Trash Out Event");
		ci.SetSize("Xlarge");
		assertEquals(CacheInfo.EnumCacheType.TrashEvent, ci.type);
		assertEquals(CacheInfo.EnumCacheSize.VeryLarge, ci.size);
		assertEquals(CacheInfo.EnumCacheState.Disabled, ci.State);
		assertEquals("By the river.<p></p>An old mill.", ci.Listing);
		assertEquals("under the stone", ci.TranslateHint());
		assertEquals("2010-04-03", new SimpleDateFormat("yyyy-MM-dd").format(ci.hiddendate));
		// The assertion message is the whole log text; each log is rendered as date, finder, then
		// its type and text separated by br tags.
		assertTrue(ci.Logs, ci.Logs.contains("2012-06-01 Finder One <br/>Found it<br/><br/> TFTC"));
		assertEquals(1, ci.waypoints.size());
		CacheInfo wp = ci.waypoints.get(0);
		assertEquals("Parking", wp.Name);
		assertEquals("Park here", wp.Listing);
		// Travel bugs are looked up by the cache's cacheid, not by its row id.
		List<TravelBug> tbs = TravelBug.GetForCache(db, ci.cacheid);
		assertEquals(1, tbs.size());
		assertEquals("Rubber Duck", tbs.get(0).Name);
		db.close();
	}

	/** A name split by an entity, a cacheid= url, additional waypoints with a hyphened name and a line without one. */
	@Test
	public void gcGpxKeepsWholeTextsIdsAndAdditionalWaypoints() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gc2.gpx");
		// The GPX is written inline so the test controls the awkward text: an &amp; entity inside
		// g:name and escaped HTML holding an Additional Waypoints section in the long description.
		Files.write(f.toPath(), ("<gpx xmlns:g='http://www.groundspeak.com/cache/1/0'><wpt lat='50' lon='14'><name>GC2XYZ</name>"
				+ "<url>http://www.geocaching.com/viewcache.php?cacheid=77</url><type>Geocache|Traditional Cache</type>"
				+ "<g:cache><g:name>Tom &amp; Jerry</g:name><g:long_description>Go.&lt;p&gt;Additional Waypoints&lt;/p&gt;"
				+ "PK2XYZ - Car-park&lt;br /&gt;N 50 04.860 E 014 25.260&lt;br /&gt;Park&lt;br /&gt;"
				+ "Final&lt;br /&gt;N 50 04.900 E 014 25.300&lt;br /&gt;Box&lt;br /&gt;</g:long_description></g:cache></wpt></gpx>").getBytes("UTF-8"));
		// Group position 0; the message counts one cache, so the waypoints parsed from the
		// description are not counted in it.
		assertEquals("Caches imported: 1", importFile(Robolectric.buildActivity(Import.class).setup().get(), f, 0, 0));
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		CacheInfo ci = CacheInfo.GetByGC(db, "GC2XYZ", true);
		assertEquals("Tom & Jerry", ci.Name);
		// cacheid is taken from the cacheid= parameter of the url.
		assertEquals("77", ci.cacheid);
		// Two waypoints: PK2XYZ - Car-park gives the name after the hyphen, and the Final line,
		// which has no code and no hyphen, still makes one.
		assertEquals(2, ci.waypoints.size());
		assertEquals("Car-park", ci.waypoints.get(0).Name);
		db.close();
	}

	/** Opencaching XML: a hint in a cachedesc after its cache closed goes to that cache. */
	@Test
	public void ocXmlHintFollowingItsCache() throws Exception {
		// The handler is built on the import screen's base and is fed by a parser directly,
		// without the screen.
		SaxHandlerOC h = new SaxHandlerOC(Robolectric.buildActivity(Import.class).setup().get().base, null, 3);
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		f.newSAXParser().parse(new ByteArrayInputStream("<oc><cache><name>A</name></cache><cachedesc><hint>abc</hint></cachedesc></oc>".getBytes()), h);
		// list holds the parsed caches in order and entry 0 is cache A, so the hint from the
		// cachedesc that follows its closed element was attached to it, in the form the handler
		// stores.
		assertEquals("nop", h.list.get(0).Hint);
	}

	/** Without an app for the content pick, the file manager's pick is tried and its result taken. */
	@Test
	public void fileManagerPicksWithoutAContentPicker() throws Exception {
		// A file-manager activity is registered with a PICK_FILE filter for file data in the
		// default category.
		ComponentName oi = new ComponentName("org.openintents.filemanager", "org.openintents.filemanager.FileManagerActivity");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(oi);
		IntentFilter filter = new IntentFilter("org.openintents.action.PICK_FILE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		pm.addIntentFilterForActivity(oi, filter);
		// With checkActivities on, Robolectric refuses to start an intent that no activity
		// resolves, so the GET_CONTENT pick fails and the screen must send PICK_FILE instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Import screen = Robolectric.buildActivity(Import.class).setup().get();
		screen.findViewById(R.id.file_manager).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("org.openintents.action.PICK_FILE", pick.getAction());
		File f = copy("gc.gpx");
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertEquals(f.getPath(), ((TextView) screen.findViewById(R.id.file_path)).getText().toString());
	}

	@Test
	public void ocGpxIsImportedAndAFailedImportSaysSo() throws Exception {
		Import screen = Robolectric.buildActivity(Import.class).setup().get();

		// Site position 2 stores the caches with gctype 3, as checked below.
		assertEquals("Caches imported: 2", importFile(screen, copy("oc.gpx"), 2, 0));

		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		CacheInfo ci = CacheInfo.GetByGC(db, "OC1A2B", true);
		assertEquals(3, ci.gctype);
		assertEquals("Forest Box", ci.Name);
		assertEquals(CacheInfo.EnumCacheType.Multi, ci.type);
		assertEquals("Start at the gate.", ci.Listing);
		assertEquals("hollow tree", ci.TranslateHint());
		assertEquals("2009-07-12", new SimpleDateFormat("yyyy-MM-dd").format(ci.hiddendate));
		assertTrue(ci.Logs, ci.Logs.contains("2011-03-05 Seeker <br/>Didn't find it<br/><br/> No luck"));
		assertEquals(1, ci.waypoints.size());
		assertEquals("Gate", ci.waypoints.get(0).Name);
		assertEquals("Stage one", ci.waypoints.get(0).Listing);
		db.close();

		// a file that cannot be read is reported, not the previous count
		assertEquals("No file was imported.", importFile(screen, new File(screen.getCacheDir(), "missing.gpx"), 2, 0));
	}
}
