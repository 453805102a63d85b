/*
 * A placeholder cache type whose overrides mostly do nothing: both Refresh variants report success
 * without reading anything, logging and passwords are disabled, the base URL is empty, LogVisit
 * does nothing, and log text is returned unchanged. Each instance takes its gctype from the static
 * gctypevalue when it is constructed.
 */
package geocaching.columbus.http.classes;

import geocaching.columbus.GpsData;
import geocaching.columbus.http.TravelBug;

import java.util.GregorianCalendar;
import java.util.List;

public class CacheInfoCustom extends CacheInfo
{
    public CacheInfoCustom()
    {
        this.gctype=gctypevalue;        
    }

    @Override
    public boolean Refresh(GpsData base)
    {
        return true;
    }

    @Override
    public boolean Refresh(GpsData base,String html)
    {
        return true;
    }

    /**
     * The constructor copies this value, so changing it later affects only instances created
     * afterwards.
     */
    public static int gctypevalue=0;

    @Override
    public boolean EnableLog()
    {
        return false;
    }


    @Override
    public void OpenWebDetail(GpsData base)
    {      
        
    }

    @Override
    public String GetBaseUrl()
    {
        return "";
    }

    @Override
    public void LogVisit(GpsData base,int logtype,String message,GregorianCalendar date,String password,List<TravelBug> tbs)
    {
       
    }
   @Override
    public boolean EnablePassword()
    {
        return false;
    }
   
    @Override
    public String FormatLogVisitString(String log)
    {
      
        return log;
    }
}
