/*
 * Handles an Opencaching record for gctype 8 that submits logs over an OAuth-signed API call.
 * LogVisit stores its arguments in fields and starts SubmitLog. The task's worker step gets a
 * logged-in accessor from the searcher, posts the log and treats a positive numeric reply key as
 * success. The UI-thread callbacks then show the result and, for a found log, save the record.
 * Refresh reads details through the factory's searcher. The page URL uses the static domain and
 * extension.
 */
package geocaching.columbus.http.classes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import geocaching.columbus.GpsData;
import geocaching.columbus.R;
import geocaching.columbus.http.TravelBug;
import geocaching.columbus.http.factory.CacheInfoFactory;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.oauth.OAuthAccessor;
import net.oauth.client.OAuthClient;
import net.oauth.client.httpclient4.HttpClient4;

public class CacheInfoOCG extends CacheInfoOC {
    /**
     * The static fields extension and domain hide the fields of the same name in CacheInfoOC. In
     * this constructor, extension means the parameter and domain means the static field.
     */
    public CacheInfoOCG(int gctype,String extension)
    {
       super(gctype,extension,domain);
    }

    public CacheInfoOCG()
    {
       // Builds the record with gctype 8 and the static extension and domain.
       super(8,extension,domain);     
    }

    /**
     * Static and public, so a change here affects every instance's URLs. CacheInfoOCG reads these
     * values, not the instance fields it inherits.
     */
    public static String extension="com";
    public static String domain=CacheSearcherOCG.domain;


    /**
     * Runs the same way as the GC log task. The dialogs are created on the UI thread and the
     * network call runs in doInBackground.
     */
    private class SubmitLog extends AsyncTask <String, String, Boolean> {
        String messageError="";
        @Override
        protected void onPreExecute()
        {
            myProgressDialog = new ProgressDialog(mybase.ctx);
            myProgressDialog.setTitle(R.string.please_wait);
            myProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... text)
        {
            myProgressDialog.setMessage(text[0]);

        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            myProgressDialog.dismiss();
                try
                {
                    if(!result)
                    {
                        AlertDialog alertDialog;
                        alertDialog = new AlertDialog.Builder(mybase.ctx).create();
                        alertDialog.setMessage(messageError);
                        alertDialog.setCancelable(false);
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                    else
                    {
                        //zalogovano
                        if(logtype==0)
                        {
                            Founded=1;
                            Save(mybase.db);
                        }

                        AlertDialog alertDialog;
                        alertDialog = new AlertDialog.Builder(mybase.ctx).create();
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage(mybase.ctx.getString(R.string.log_ok));
                        alertDialog.setButton("OK",new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();

                            }
                        });
                        alertDialog.show();
                    }
                }
                catch (Exception e)
                {
                    Log.e("ERROR",""+e.getMessage());
                }
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // Maps logtype to the API's type name: 0 is "Found it", 1 is "Didn't find it" and 2 is
            // "Comment". Any other value leaves "" and stops before any network call.
            String logTypeName="";
            boolean result=false;
            switch(logtype)
            {
                    case 0: logTypeName="Found it"; break;
                    case 1: logTypeName="Didn't find it"; break;
                    case 2: logTypeName="Comment"; break;
            }

            if(logTypeName.equals(""))
            {
                messageError=mybase.ctx.getString(R.string.invalid_log_type);
                return false;
            }


            publishProgress(mybase.ctx.getString(R.string.submitting_log));

            // The cast throws ClassCastException unless the searcher chosen for this gctype is a
            // CacheSearcherOKAPI.
            CacheSearcherOKAPI cs=(CacheSearcherOKAPI) GetSearcher(mybase);

            OAuthAccessor accessor=cs.loggedAccessor();
            if(accessor==null)
            {
               messageError=mybase.ctx.getString(R.string.badloginorpassword);
               return false;
            }

            OAuthClient oclient=new OAuthClient(new HttpClient4());
            // A TreeMap keeps the parameters sorted by key, and they are passed to invoke as its
            // entry set.
            Map<String, String> param=new TreeMap<String, String>();
            param.put("geocache", GCcode);
            param.put("type", logTypeName);
            param.put("comment", message);
            // The visit date is sent as epoch milliseconds.
            param.put("log_time", Long.toString(date.getTimeInMillis()));
            // The code phrase is sent only for a non-null, non-empty password.
            if(password!=null && !password.equals(""))
                param.put("code_phrase", password);

            List<Map.Entry<String, String>> parameterMap=null;
            try
            {
                // Any exception from the signed POST is logged, parameterMap stays null, and the
                // task then reports the generic error.
                parameterMap=oclient.invoke(accessor, "POST", "http://"+cs.domain+"."+cs.extension+"/api/log", param.entrySet()).getParameters();
            }
            catch(Exception e)
            {
                Log.e("E",""+e.getMessage());
            }
            
            if(parameterMap!=null && parameterMap.size()>0)
            {
                // the response's first parameter key holds the new log number
                Map.Entry<String, String> p=parameterMap.get(0);

                String key=p.getKey();


                int lognumber=0;

                try
                {
                    // A key of " 123 " is trimmed and parses to 123, which counts as success. A
                    // key such as "ok" throws, is logged, and leaves 0, which counts as failure.
                    lognumber=Integer.parseInt(key.trim());

                }
                catch(Exception e)
                {
                    Log.e("E",e.toString());
                }

                if(lognumber>0)
                    result=true;
                else
                    messageError="There was an error during posting a log.";
            }
            else
                messageError="There was an error during posting a log.";
            
            return result;

        }
    }
    /**
     * Fetches details with the factory's searcher for gctype, and saves only when that succeeds.
     */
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
    public boolean Refresh(GpsData base,String html)
    {

        return true;
    }

    @Override
    public void OpenWebDetail(GpsData base)
    {
        Intent myIntent;
        // The page address is the static host followed by an "/en/#!geocache/" fragment and the
        // waypoint code GCcode.
        myIntent = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("http://"+domain+"."+extension+"/en/#!geocache/"+GCcode));
        base.ctx.startActivity(myIntent);
    }

    @Override
    public boolean EnableLog()
    {
        // Logging is always offered for this type.
        return true;
    }


    @Override
    public String GetBaseUrl()
    {
        return "http://"+domain+"."+extension;
    }

    /**
     * Stores the arguments for SubmitLog and returns before the post finishes. The travel bug list
     * is not used.
     */
    @Override
    public void  LogVisit(GpsData base,int logtype,String message,GregorianCalendar date,String password,List<TravelBug> tbs)
    {
        mybase=base;
        this.logtype=logtype;
        this.message=message;
        this.date=date;
        this.password=password;
        new SubmitLog().execute();
        
    }

    GpsData mybase;
    int logtype=-1;
    String message="";
    GregorianCalendar date=null;
    String password="";
    

    @Override
    public boolean EnablePassword()
    {
        return false;
    }
    private ProgressDialog myProgressDialog = null;
    /**
     * Turns each "\n" into "\r\n" before sending.
     */
    @Override
    public String FormatLogVisitString(String log)
    {
        return log.replace("\n", "\r\n");
    }
}
