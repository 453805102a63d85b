package geocaching.columbus.managers;

import android.content.Context;

/**
 * Downloads a list of geocaching.com caches the same way as CacheDownloadManagerOC. The GC
 * specifics live in CacheInfoGC.Refresh: it reads each detail by guid or GC code through
 * HttpData(true, base), which logs in to geocaching.com when the stored cookie is missing or old.
 */
public class CacheDownloadManager extends CacheDownloadManagerOC {

	public CacheDownloadManager(Context ctx) {
		super(ctx);
	}
}
