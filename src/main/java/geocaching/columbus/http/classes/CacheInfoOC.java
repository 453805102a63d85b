/*
 * Holds a cache record from an Opencaching-style site, with the host built from domain and
 * extension. Refresh reads details through the searcher that CacheInfoFactory returns for gctype
 * and saves the record only on success. GetSearcher picks a searcher class from gctype, and
 * OpenWebDetail opens the cache page in a browser. Logging is disabled, and LogVisit does nothing.
 */
package geocaching.columbus.http.classes;

import android.content.Intent;

import geocaching.columbus.GpsData;
import geocaching.columbus.http.TravelBug;
import geocaching.columbus.http.factory.CacheInfoFactory;

import java.util.GregorianCalendar;
import java.util.List;

public class CacheInfoOC extends CacheInfo {

    public CacheInfoOC(int gctype,String extension)
    {
        this.gctype=gctype;
        this.extension=extension;
    }
    public CacheInfoOC(int gctype,String extension,String domain)
    {
        this.domain=domain;
        this.gctype=gctype;
        this.extension=extension;
    }

    

    @Override
    public boolean Refresh(GpsData base)
    {
        CacheSearcher cs= CacheInfoFactory.GetCacheSearcher(gctype, base);
        boolean result=cs.ReadDetail(this);

        if(result)
        {
            Save(base.db);
        }
        return result;
        
    }


    @Override
    public void OpenWebDetail(GpsData base)
    {
        Intent myIntent;
        // A non-empty waypoint code is used in the page URL. Otherwise the numeric cacheid is
        // used.
        if(GCcode!=null&& !GCcode.equals(""))
            myIntent = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("http://"+domain+"."+extension+"/viewcache.php?wp="+GCcode));
        else
            myIntent = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("http://"+domain+"."+extension+"/viewcache.php?cacheid="+cacheid));

        base.ctx.startActivity(myIntent);
    }

    @Override
    public boolean EnableLog()
    {
        return false;
    }

    @Override
    public boolean Refresh(GpsData base,String html)
    {
        return true;
    }

    /**
     * The order of the checks matters. gctype 4 is matched before the OKAPI test. OKAPI types use
     * "pl" for gctype 6 and "en" for the others. gctype 8 gets CacheSearcherOCG only when ISOKAPI
     * rejects it. Every other value falls back to CacheSearcherOC.
     */
    public CacheSearcher GetSearcher(GpsData base)
    {
        if(gctype==4)
        {
             return new CacheSearcherOCCZ(base,gctype);
        }
        else if(CacheInfoFactory.ISOKAPI(gctype))
        {
            if(gctype==6)
             return new CacheSearcherOKAPI(base,gctype,"pl");
            else
            return new CacheSearcherOKAPI(base,gctype,"en");
        }
        else if(gctype==8)
        {
             return new CacheSearcherOCG(base);
        }
        else
        return new CacheSearcherOC(base,gctype);
    }

    @Override
    public String GetBaseUrl()
    {
        return "http://"+domain+"."+extension;
    }

    @Override
    public void LogVisit(GpsData base,int logtype,String message,GregorianCalendar date,String password,List<TravelBug> tbs)
    {
        
    }
    
    public int gctypevalue;

    public String extension;

    public String domain="www.opencaching";

    @Override
    public boolean EnablePassword()
    {
        return false;
    }
    @Override
    public String FormatLogVisitString(String log)
    {
        return log.replace("\n", "\r\n");
    }
}
