package geocaching.columbus;

import android.location.Location;
import android.location.LocationManager;

import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.factory.CacheInfoFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Shared test setup: stored caches made through the app's own classes, GPS fixes, the stand-in server. */
public class Fixtures {

	/** Stores a cache of the given site through CacheInfo.Save, as the app's searches and imports do. */
	public static CacheInfo storeCache(int gctype, String code, String name, float lat, float lon) {
		CacheInfo ci = CacheInfoFactory.GetCache(gctype);
		ci.GCcode = code;
		ci.Name = name;
		CacheInfo.CoordsTransformer c = new CacheInfo.CoordsTransformer(lat, lon);
		ci.Latitude = c.Latitude;
		ci.Longitude = c.Longitude;
		ci.Latitude1 = c.Latitude1;
		ci.Longitude1 = c.Longitude1;
		ci.Latitude2 = c.Latitude2;
		ci.Longitude2 = c.Longitude2;
		ci.type = CacheInfo.EnumCacheType.Traditional;
		ci.author = "Owner";
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		ci.Save(db);
		db.close();
		return ci;
	}

	/** The cache as stored now under its id, or null. */
	public static CacheInfo stored(int id) {
		CacheDbAdapter db = new CacheDbAdapter(RuntimeEnvironment.getApplication());
		CacheInfo ci = CacheInfo.getCacheById(db, id);
		db.close();
		return ci;
	}

	/** Delivers a GPS fix to the app's location listeners. */
	public static void gpsFix(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the app's background work has made the condition true (at most 20 s). */
	public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached");
			Thread.sleep(20);
		}
	}

	/** Starts the stand-in server of stubs/server (once per JVM). */
	public static void startServer() throws Exception {
		stubserver.StubServer.start();
	}
}
