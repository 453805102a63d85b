package geocaching.columbus;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CacheListTest {

	@Test
	public void startOnEmptyDatabaseShowsQuickStart() {
		CacheList list = Robolectric.buildActivity(CacheList.class).setup().get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.fQuickStart).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.flList).getVisibility());
		assertEquals("Login", ((TextView) list.findViewById(R.id.btnLogin)).getText().toString());
		assertEquals("Search", ((TextView) list.findViewById(R.id.btnSearch)).getText().toString());
	}

	@Test
	public void startWithStoredCachesShowsTheList() throws Exception {
		Fixtures.storeCache(1, "GC1AAA", "Old Mill", 50.1f, 14.4f);
		final CacheList list = Robolectric.buildActivity(CacheList.class).setup().get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.flList).getVisibility());
		final ListView lv = (ListView) list.findViewById(R.id.lvList);
		Fixtures.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		assertEquals("Old Mill", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvName)).getText().toString());
	}
}
