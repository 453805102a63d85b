/*
 * Robolectric tests of ListFilter against stored caches: each case saves a filter with Save, loads
 * a fresh one with Load and lists the rows that CacheInfo.fetchByFilter returns, so the checks
 * cover both the persisted settings and the query. The database is the base of a
 * settings_and_other activity, and each row is written with Fixtures.storeCache, then given the
 * fields the filter reads and saved again.
 */
package geocaching.columbus;

import geocaching.columbus.http.classes.CacheInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The list filter's rules: the rows each saved and loaded filter shows, and the distance order with paging. */
@RunWith(RobolectricTestRunner.class)
public class ListFilterTest {

	/**
	 * Set at the start of each test; store and shown use its database.
	 */
	private GpsData base;

	@Test
	public void savedFilterShowsTheChosenKindsFoundStatesTypesAndGroups() {
		base = Robolectric.buildActivity(settings_and_other.class).setup().get().base;
		Group hike = new Group();
		hike.Name = "Hike";
		hike.Save(base.db);
		// Each row differs in one field: Alder is in Hike, Alder stage has a waypointid, Bridge is
		// a found Multi, Dome a Virtual, and My spot has gctype 0 and no cacheid.
		store(1, "Alder", "1", null, CacheInfo.EnumCacheType.Traditional, 0, hike.ID);
		store(1, "Alder stage", "1", "WP1", CacheInfo.EnumCacheType.Traditional, 0, -1);
		store(1, "Bridge", "2", null, CacheInfo.EnumCacheType.Multi, 1, -1);
		store(1, "Dome", "4", null, CacheInfo.EnumCacheType.Virtual, 0, -1);
		store(0, "My spot", null, null, CacheInfo.EnumCacheType.Traditional, 0, -1);

		ListFilter f = filter();
		// Name order with every flag on lists all five; name matching ignores case, so ALD keeps
		// both Alder rows.
		assertEquals(Arrays.asList("Alder", "Alder stage", "Bridge", "Dome", "My spot"), shown(f));
		f.name = "ALD";
		assertEquals(Arrays.asList("Alder", "Alder stage"), shown(f));

		f = filter();
		// Hiding waypoints drops both the waypointid row and the gctype 0 row; with caches and
		// waypoints both off only My spot remains, and turning waypoints back on then lists only
		// Alder stage.
		f.DisplayWaypoints = false;
		assertEquals(Arrays.asList("Alder", "Bridge", "Dome"), shown(f));
		f.DisplayCaches = false;
		assertEquals(Arrays.asList("My spot"), shown(f));
		f.DisplayWaypoints = true;
		assertEquals(Arrays.asList("Alder stage"), shown(f));

		f = filter();
		// Found and not-found are hidden separately; Bridge is the only row stored with Founded 1.
		f.DisplayFoundCaches = false;
		assertEquals(Arrays.asList("Alder", "Alder stage", "Dome", "My spot"), shown(f));
		f.DisplayFoundCaches = true;
		f.DisplayNotFoundCaches = false;
		assertEquals(Arrays.asList("Bridge"), shown(f));

		f = filter();
		f.cacheTypes.add(1);
		assertEquals(Arrays.asList("Bridge"), shown(f));
		f.cacheTypes.clear();
		f.cacheTypes.add(0);
		f.cacheTypes.add(1000);
		// cacheTypes keeps only the listed codes: 1 leaves the Multi alone, while 0 and 1000
		// together leave every row but it.
		assertEquals(Arrays.asList("Alder", "Alder stage", "Dome", "My spot"), shown(f));

		f = filter();
		f.GroupID = hike.ID;
		assertEquals(Arrays.asList("Alder"), shown(f));
		// GroupID 0 selects the rows stored with group -1, the uncategorized ones.
		f.GroupID = 0;
		assertEquals(Arrays.asList("Alder stage", "Bridge", "Dome", "My spot"), shown(f));
	}

	@Test
	public void distanceOrderFromTheGpsFixPagesWithNameAndGroup() {
		base = Robolectric.buildActivity(settings_and_other.class).setup().get().base;
		Group hike = new Group();
		hike.Name = "Hike";
		hike.Save(base.db);
		// Against the fix at 50,14, near is 0.01 degree off on each axis, mid 0.1 and far 0.3;
		// Spot elsewhere is outside Hike and Mill fails the name.
		store(0, "Spot far", null, null, CacheInfo.EnumCacheType.Traditional, 0, hike.ID, 50.3f, 14.3f);
		store(0, "Spot near", null, null, CacheInfo.EnumCacheType.Traditional, 0, hike.ID, 50.01f, 13.99f);
		store(0, "Spot elsewhere", null, null, CacheInfo.EnumCacheType.Traditional, 0, -1, 50f, 14f);
		store(0, "Mill", null, null, CacheInfo.EnumCacheType.Traditional, 0, hike.ID, 50f, 14f);
		store(0, "Spot mid", null, null, CacheInfo.EnumCacheType.Traditional, 0, hike.ID, 49.9f, 14.1f);
		Fixtures.gpsFix(50, 14);

		ListFilter f = new ListFilter();
		f.Init(ListFilter.EnumSortBy.Distance);
		f.GroupID = hike.ID;
		f.Save(base);
		f = new ListFilter();
		f.Load(base);
		f.name = "spot";
		// Limit 2 at offset 0 gives the two nearest and offset 2 gives the rest, while the count
		// ignores paging and returns all 3.
		assertEquals(Arrays.asList("Spot near", "Spot mid"), names(CacheInfo.fetchByFilter(base.db, 2, 0, f)));
		assertEquals(Arrays.asList("Spot far"), names(CacheInfo.fetchByFilter(base.db, 2, 2, f)));
		assertEquals(3, CacheInfo.GetCountCachesFilter(base.db, f));
	}

	private static ListFilter filter() {
		ListFilter f = new ListFilter();
		f.Init(ListFilter.EnumSortBy.Name, true);
		return f;
	}

	/** The rows of the filter after it went through Save and Load, as the list uses it. */
	private List<String> shown(ListFilter f) {
		f.Save(base);
		ListFilter loaded = new ListFilter();
		loaded.Load(base);
		// name is copied by hand onto the loaded filter instead of going through Save and Load.
		loaded.name = f.name;
		return names(CacheInfo.fetchByFilter(base.db, 20, 0, loaded));
	}

	private static List<String> names(List<CacheInfo> list) {
		List<String> names = new ArrayList<String>();
		for (CacheInfo ci : list)
			names.add(ci.Name);
		return names;
	}

	private void store(int gctype, String name, String cacheid, String waypointid, CacheInfo.EnumCacheType type, int founded, int group) {
		// Rows sit at 50,14 unless coordinates are given.
		store(gctype, name, cacheid, waypointid, type, founded, group, 50f, 14f);
	}

	private void store(int gctype, String name, String cacheid, String waypointid, CacheInfo.EnumCacheType type, int founded, int group, float lat, float lon) {
		// The row is stored first with an empty code, then its fields are set and it is saved
		// again.
		CacheInfo ci = Fixtures.storeCache(gctype, "", name, lat, lon);
		ci.cacheid = cacheid;
		ci.waypointid = waypointid;
		ci.type = type;
		ci.Founded = founded;
		ci.GroupID = group;
		ci.Save(base.db);
	}
}
