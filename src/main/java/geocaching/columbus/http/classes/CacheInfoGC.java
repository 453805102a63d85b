/*
 * Handles a cache record from the geocaching.com site: it refreshes details through
 * CacheSearcherGC, loads further logs on a background thread, opens the listing in a browser and
 * submits visit logs. LogVisit stores its arguments in fields, then starts the SubmitLog task.
 * That task posts the site's log form from a worker thread and reports the outcome in dialogs on
 * the UI thread. ReadMoreCacheLogs shares mybase, ci and mHandler with the LogReaded runnable,
 * which raises the "logsReaded" event through SendEvent.
 */
package geocaching.columbus.http.classes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import geocaching.columbus.GpsData;
import geocaching.columbus.MessageSender;
import geocaching.columbus.OnEventListener;
import geocaching.columbus.R;
import geocaching.columbus.classes.SafeThread;
import geocaching.columbus.http.HttpData;
import geocaching.columbus.http.TravelBug;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class CacheInfoGC extends CacheInfo {

    public CacheInfoGC()
    {
        this.gctype=gctypevalue;        
    }
    /**
     * An AsyncTask, so onPreExecute, onProgressUpdate and onPostExecute run on the UI thread and
     * doInBackground runs on a worker thread. It reads its input from the outer fields that
     * LogVisit sets.
     */
    private class SubmitLog extends AsyncTask <String, String, Boolean> {
        String messageError="";
        @Override
        protected void onPreExecute()
        {
            // The dialog is kept in an outer field so that the later callbacks can update and
            // close it.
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
            // The progress dialog closes before either result dialog opens. Any failure while
            // building those dialogs is only logged.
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
                            // Only logtype 0 marks the cache as found and saves it to the
                            // database. Other successful logs leave the stored record as it is.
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
            // Maps the app's log type to the number the form expects, so 0 becomes 2, 1 becomes 3
            // and 2 becomes 4. Any other value, such as the default -1, leaves -1 and stops before
            // any network call.
            int logTypeId=-1;
            boolean result=false;
            switch(logtype)
            {
                    case 0: logTypeId=2; break;
                    case 1: logTypeId=3; break;
                    case 2: logTypeId=4; break;
            }

            if(logTypeId==-1)
            {
                messageError=mybase.ctx.getString(R.string.invalid_log_type);
                return false;
            }

            String[] names=null;
            String[] values=null;

            String tbstring="";

            // Joins the action value of each travel bug whose action is above 0, separated by
            // commas. Two bugs with actions give "a,b", and a null or empty list gives "".
            if(tbs!=null)
            for (TravelBug t : tbs) {
                if(t.action>0)
                {
                    if(!tbstring.equals(""))
                        tbstring+=",";
                                        
                    tbstring+=t.actions_values.get(t.action);
                }
            }

            // names and values are parallel arrays of 11 entries, and entry i of values is sent
            // for entry i of names. For example, index 5 pairs the log-type field with logTypeId
            // and index 10 pairs the trackables field with tbstring.
            names=new String[]{"__EVENTTARGET","__EVENTARGUMENT","__LASTFOCUS","__VIEWSTATEFIELDCOUNT","ctl00$ContentBody$LogBookPanel1$uxLogCreationSource","ctl00$ContentBody$LogBookPanel1$ddLogType","ctl00$ContentBody$LogBookPanel1$uxDateVisited","ctl00$ContentBody$LogBookPanel1$uxLogInfo","ctl00$ContentBody$LogBookPanel1$btnSubmitLog","ctl00$ContentBody$uxVistOtherListingGC","ctl00$ContentBody$LogBookPanel1$uxTrackables$hdnSelectedActions"};
            // Calendar.MONTH counts from zero, so 1 is added. The date is sent as month/day/year
            // without zero padding, so a zero-based month of 2 and day 7 give "3/7/" followed by
            // the year.
            values=new String[]{"","","","2","Old",Integer.toString(logTypeId),Integer.toString(date.get(Calendar.MONTH)+1)+"/"+Integer.toString(date.get(Calendar.DAY_OF_MONTH) )+"/"+ Integer.toString(date.get(Calendar.YEAR)),message,"Submit Log Entry","",tbstring};


            publishProgress(mybase.ctx.getString(R.string.connecting));

            HttpData http=new HttpData(true,mybase);
            // If the login fails, the log form is never posted and the user sees the bad-login
            // message.
            if(!http.Logged)
            {
               messageError=mybase.ctx.getString(R.string.badloginorpassword);
               return false;   
            }

            publishProgress(mybase.ctx.getString(R.string.submitting_log));

            
            // The cache's cacheid goes in the guid query parameter of the log page.
            String response=http.doHttpPost("http://www.geocaching.com/seek/log.aspx?guid="+cacheid, names, values, "", true, false, false, true);
            
            // A failed post returns "", and the log is then not sent.
            if(response.equals(""))
            {
                messageError="There was an error during posting a log.";
                return false;
            }
            //zalogovano
            tb=null;
            return true;

        }
    }

    /**
     * Posted through mHandler so that the "logsReaded" event fires on the thread that created the
     * handler, not on the worker thread.
     */
    final Runnable LogReaded = new Runnable()
    {
        public void run()
        {
            SendEvent("logsReaded");

        }
    };
    /**
     * mHandler, mybase and ci are set by ReadMoreCacheLogs before its thread starts. LogVisit also
     * sets mybase for SubmitLog.
     */
    Handler mHandler;
    GpsData mybase;
    CacheInfo ci;
    public OnEventListener eventSenderListener = null;

    /**
     * Does nothing if no listener is set or if the message is null or empty.
     */
    public void SendEvent(String sprava)
    {
        if(eventSenderListener!=null && !TextUtils.isEmpty(sprava))
        {
            eventSenderListener.onEventSend(sprava);
        }
    }

    /**
     * Fetches details through CacheSearcherGC. The record is saved to base.db only when the read
     * succeeds, and the same result is returned.
     */
    @Override
    public boolean Refresh(GpsData base)
    {
        CacheSearcherGC cs=new CacheSearcherGC(base);
        boolean result= cs.ReadDetail(this);

        if(result)
        {
            Save(base.db);
        }

       return result;
    }




    /**
     * Returns at once. The logs are read on base.mProgressDialogThread. On success LogReaded is
     * posted back through a Handler created here, so this must be called on a thread that has a
     * Looper. On failure a bad-login message is sent instead.
     */
    public void ReadMoreCacheLogs(GpsData base)
    {
        mybase=base;
        ci=this;
        mHandler=new Handler();
        base.mProgressDialogThread=new SafeThread()
          {
              @Override
              public void run()
              {
                  // Gives the worker thread its own Looper, which Android needs before a Handler
                  // can be created on that thread.
                  Looper.prepare();
                  CacheSearcherGC cs=new CacheSearcherGC(mybase);
                  if(cs.ReadCacheLogs(ci))
                    mHandler.post(LogReaded);
                  else
                      mybase.SendMessage(R.string.badloginorpassword, MessageSender.MessageType.Normal);
              }
          };
          base.mProgressDialogThread.tbThread=tb;
          base.mProgressDialogThread.start();
    }    


    /**
     * The gctype that every instance of this class receives in its constructor.
     */
    public static int gctypevalue=1;

    @Override
    public void OpenWebDetail(GpsData base)
    {
        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("http://www.geocaching.com/seek/cache_details.aspx?guid="+this.cacheid));
        base.ctx.startActivity(myIntent);
        
    }
    /**
     * Logging is offered only when the record has a cacheid and no waypointid.
     */
    @Override
    public boolean EnableLog()
    {
        return (this.cacheid!=null && waypointid==null);
    }

    /**
     * Parses the supplied html instead of fetching the page, and saves only on success.
     */
    @Override
    public boolean Refresh(GpsData base,String html)
    {
        CacheSearcherGC cs=new CacheSearcherGC(base);
        boolean result=cs.ReadDetail(html,this);
        
        if(result)
        {
            Save(base.db);
        }

       return result;
    }

    @Override
    public String GetBaseUrl()
    {
        return "http://www.geocaching.com";
    }

    private ProgressDialog myProgressDialog = null;
    /**
     * Stores the arguments for SubmitLog and returns before the post is done. The password
     * argument is not used by this class.
     */
    @Override
    public void LogVisit(GpsData base,int logtype,String message,GregorianCalendar date,String password,List<TravelBug> tbs)
    {
        mybase=base;
        this.logtype=logtype;
        this.message=message;
        this.date=date;
        this.tbs=tbs;
        new SubmitLog().execute();
        
    }

    int logtype=-1;
    String message="";
    GregorianCalendar date=null;
    List<TravelBug> tbs=null;

    @Override
    public boolean EnablePassword()
    {
        return false;
    }
    
    /**
     * Turns each "\n" into "\r\n", so "a\nb" becomes "a\r\nb". Text that already has "\r\n" gains
     * an extra "\r".
     */
    @Override
    public String FormatLogVisitString(String log)
    {
        return log.replace("\n", "\r\n");
    }
}
