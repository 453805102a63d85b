/*
 * An Opencaching record that takes the parent's default domain. It overrides Refresh with the same
 * steps: fetch through the factory's searcher for gctype, and save only on success.
 */
package geocaching.columbus.http.classes;

import geocaching.columbus.GpsData;
import geocaching.columbus.http.factory.CacheInfoFactory;

public class CacheInfoOCCZ extends CacheInfoOC {


    public CacheInfoOCCZ(int gctype,String extension)
    {
        super(gctype,extension);
    }
    
    @Override
    public boolean Refresh(GpsData base)
    {
        CacheSearcher cs=CacheInfoFactory.GetCacheSearcher(gctype,base);
        boolean result=cs.ReadDetail(this);

        if(result)
        {
            Save(base.db);
        }
        return result;        
    }
}
