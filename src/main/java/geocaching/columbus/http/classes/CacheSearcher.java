/*
 * Declares the operations every cache site searcher provides: area, code, keyword and location
 * searches, detail loading for a given cache, and login handling.
 */
package geocaching.columbus.http.classes;

import geocaching.columbus.classes.CacheListRecords;

public abstract class CacheSearcher {

    /**
     * Public flag that subclasses and callers may read; the code shown here does not use it.
     */
    public Boolean SendMessage = true;

    public abstract CacheListRecords GetCachesByBox(Float lat1, Float longi1, Float lat2, Float longi2);

    public abstract CacheInfo GetCacheByGC(String gc);

    public abstract CacheListRecords GetCacheByKeyword(String keyword, int page);

    public abstract CacheListRecords GetCacheByLocation(Float lat, Float longi, int page, int distance);

    public abstract boolean ReadDetail(CacheInfo ci);

    public abstract boolean VerifyLogin(String password);

    public abstract void Login();

}
