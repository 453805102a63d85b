/*
 * Builds and submits a log for one stored travel bug, loaded from base.db by the "id" intent
 * extra. A SafeThread downloads the trackable's log page and parses its log types into two
 * parallel lists: actions holds the labels and actions_values the form values. RunAfterDetail is
 * then posted through mHandler to fill the spinner on the UI thread. The log text may start with a
 * footer taken from settings, and the date starts as today and can be changed with a picker. After
 * the user confirms, SubmitLog posts the form in the background and shows the result in a dialog.
 */
package geocaching.columbus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import geocaching.columbus.classes.SafeThread;
import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.HttpData;
import geocaching.columbus.http.TravelBug;
import geocaching.columbus.http.classes.CacheSearcherGC;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TravelBugLog extends TabActivity {

	private TextView tvDate;
	private Context mContext;
	private GregorianCalendar date;
	private TravelBug tb;
	private Spinner sLogType;
	private EditText etLog;
	private EditText etCode;
	
	private Button buttonOK;

	private ProgressDialog myProgressDialog = null;
	CharSequence[] ch;
	AlertDialog alert;
	
	/**
	 * The handler is created with the activity, on the UI thread, so runnables posted to it from
	 * the worker thread run there.
	 */
	final Handler mHandler = new Handler();
	/**
	 * The two lists stay index-aligned: the spinner shows actions, and its selected position picks
	 * the matching entry of actions_values when submitting.
	 */
	List<String> actions = new ArrayList<String>();
	List<String> actions_values = new ArrayList<String>();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	
	
	/**
	 * Runs on the UI thread once the worker is done. It closes the wait message opened in
	 * InitActivity. Null lists, set when parsing fails, or an empty list give the no-travelbugs
	 * message instead of filling the spinner.
	 */
	final Runnable RunAfterDetail = new Runnable() {
		  public void run() {
			  
			  
			  base.CloseDialog();
			  
			  if (actions == null || actions_values == null || actions.size() == 0) {
				  base.SendMessage(R.string.no_travelbugs, MessageSender.MessageType.Normal);
			  }  else {
			    
				   ArrayAdapter<String> actionsAdapter = new ArrayAdapter<String>(base.ctx, android.R.layout.simple_spinner_item, actions);
				   actionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				   sLogType.setAdapter(actionsAdapter);
			        

				  
			  }
		  }
		};

	

	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InitActivity();
	}
    
    protected void InitActivity()  {
        base.Init(R.layout.travelbug_log);
        mContext = this;

    	tvDate = (TextView)findViewById(R.id.tvDate);
    	etLog = (EditText)findViewById(R.id.etLog);
    	etCode = (EditText)findViewById(R.id.etCode);
    	buttonOK = (Button)findViewById(R.id.buttonOK);
    	sLogType = (Spinner) findViewById(R.id.sLogType);
    	
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	int id = extras.getInt("id");
        	// tb is set only when extras exist. It is dereferenced right below.
        	tb = TravelBug.GetByID(base.db, id);
        }
    	
    	// This wait message stays open until RunAfterDetail closes it.
    	base.SendMessage(R.string.please_wait, MessageSender.MessageType.Continued);
        if (tb.geocachingguid != null)  {
        	base.mProgressDialogThread = new SafeThread() {
        		public void run() {
        			// Looper.prepare gives this worker thread a message queue, which Android needs
        			// before a Handler can be created on the thread.
        			Looper.prepare();
                    HttpData httpPOST = new HttpData(true, base);
                    String html = httpPOST.doHttpGet("https://www.geocaching.com/track/log.aspx?wid=" + tb.geocachingguid);
                       
                    CacheSearcherGC cs = new CacheSearcherGC(base);

                    // Fresh lists are assigned to the fields, and ReadActionsForLogTB fills them
                    // in place from the downloaded page.
                    actions = new ArrayList<String>();
                    actions_values = new ArrayList<String>();

                    // On a failed parse both lists become null, which both RunAfterDetail and
                    // doInBackground treat as having no log types.
                    if (! cs.ReadActionsForLogTB(html,actions, actions_values)) {
                		actions = null;
                		actions_values = null;
                	}  
                    mHandler.post(RunAfterDetail);
              }
        	};
        	base.mProgressDialogThread.start();          	
	    }
        
        // The setting has the form flag,footer. For example "1,Greetings" is enabled with footer
        // "Greetings", so the log starts as a newline followed by "Greetings", leaving an empty
        // first line for the user's text. A setting without a comma, with a flag other than "1",
        // or with nothing after the comma adds nothing.
        String setting = base.db.getSetting("logfooter");
     	int index = setting.indexOf(",");
     	if (index != -1) {
     		boolean enabled = setting.substring(0, index).equals("1");
     		if (enabled) {
     			String footer = "";
     			if (setting.length() > index) {
     				footer = setting.substring(index + 1);
     			}
     			if (! footer.equals("")) {
     				etLog.setText("\n" + footer);
     			}
     		}
     	}
     	
    	// A new GregorianCalendar holds the current moment, so the log date defaults to today.
    	date = new GregorianCalendar();
    	
    	SetDate();
    	
    	// The picker opens on the currently chosen date. Calendar.MONTH and the picker's month are
    	// both zero-based, so the value passes through unchanged.
    	tvDate.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Calendar c  = Calendar.getInstance();
    			int cyear;
                int cmonth;
                int cday;
                c.setTime(date.getTime());
                cyear = c.get(Calendar.YEAR);
                cmonth = c.get(Calendar.MONTH);
                cday = c.get(Calendar.DAY_OF_MONTH);
                

                
    	        Dialog datePicker = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {

    	            public void onDateSet(DatePicker view, int year,
    	                    int monthOfYear, int dayOfMonth) {
    	                // The new calendar holds only the picked day, at midnight.
    	                date = new GregorianCalendar(year, monthOfYear, dayOfMonth);
    	                SetDate();
    	            }
    	        }, cyear, cmonth, cday);
    	        datePicker.show();
    		}
    	});

    	// An empty or whitespace-only log is refused with a toast before the confirmation dialog
    	// appears.
    	buttonOK.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			if (etLog.getText().toString().trim().equals("")) {
    				Toast.makeText(mContext, mContext.getString(R.string.fill_log), Toast.LENGTH_LONG).show();
    				return;
    			}
    			
	    		new AlertDialog.Builder(mContext)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle(R.string.submit_log_title)
	            .setMessage(R.string.submit_log_text)
	            .setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            	SubmitLog task = new SubmitLog();
	            	task.execute();
	                }
	            })
	            .setNegativeButton(R.string.cancel, null)
	            .show();	  			
    		}
    	});
    }

    
	private void SetDate() {
		// The pattern gives the short month name, the day without padding and the four-digit year,
		// in the device's default locale.
		SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy");
		tvDate.setText(df.format(date.getTime()));
    }    
    
    /**
     * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread and doInBackground on
     * a worker thread. The field message carries the failure text from doInBackground to
     * onPostExecute.
     */
    private class SubmitLog extends AsyncTask<String, String, Boolean> {
        String message = "";

        @Override
        protected void onPreExecute() {
        	myProgressDialog = new ProgressDialog(mContext);
        	myProgressDialog.setTitle(R.string.please_wait);
        	myProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... text) {
        	myProgressDialog.setMessage(text[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
    		myProgressDialog.hide();

        	try {
   	
                // On failure the dialog shows the text doInBackground put in message; on success
                // it shows the log_ok string.
                if (! result) {
	                AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
	                
	                alertDialog.setMessage(message);
	                alertDialog.setCancelable(false);
	                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                          dialog.dismiss();
	                    }
	                });
	                alertDialog.show(); 
	            } else {
	            	AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
	                alertDialog.setCancelable(false);
	                alertDialog.setMessage(mContext.getString(R.string.log_ok));
	                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                          dialog.dismiss();
	                    }
	                });
	                alertDialog.show();
	            }
        	} catch (Exception e){
	      		   Log.e("ERROR", ""+e.getMessage());
	      	}
        }

        @Override
        protected Boolean doInBackground(String...params) {
            Boolean result = false;
            // No log types loaded, either because the fetch failed, never ran or has not yet
            // reached the spinner, blocks submission.
            if (sLogType.getAdapter() == null || actions_values == null || actions_values.isEmpty())	 {
            	message = "Empty log type values";
                return false;
            }
            // The selected spinner position indexes actions_values because the spinner adapter was
            // built from actions in the same order.
            String logtype = actions_values.get(sLogType.getSelectedItemPosition());
            
            // An entry whose form value is "-1" is refused as an invalid log type.
            if (logtype.equals("-1")) {
            	message = mContext.getString(R.string.invalid_log_type);
                return false;
            }
            
            String log = etLog.getText().toString();
            // Line breaks are sent as CRLF pairs in the form value.
            log = log.replace("\n", "\r\n");
            
            // ASP.NET form fields of the trackable log page
            String[] ids = { 
            		"__EVENTTARGET", 
            		"__EVENTARGUMENT", 
            		"__VIEWSTATEFIELDCOUNT", 
            		"ctl00$ContentBody$LogBookPanel1$uxLogCreationSource",
            		"ctl00$ContentBody$LogBookPanel1$ddLogType", 
            		"ctl00$ContentBody$LogBookPanel1$uxDateVisited", 

            		"ctl00$ContentBody$LogBookPanel1$uxLogInfo", 
            		"ctl00$ContentBody$LogBookPanel1$btnSubmitLog",
            		"ctl00$ContentBody$LogBookPanel1$tbCode",
            		"ctl00$ContentBody$uxVistOtherTrackableTB"
            };
            
            
            // Each value belongs to the field name at the same index in ids, so the two arrays
            // must keep the same length and order. The date is sent as month/day/year with the
            // month shifted from zero-based; for example MONTH 2 and DAY_OF_MONTH 9 give "3/9/"
            // followed by the year.
            String[] values = { 
            		"", 
            		"", 
            		"2", 
            		"Old",
            		logtype, 
            		Integer.toString(TravelBugLog.this.date.get(Calendar.MONTH) + 1) + "/" 
            			+ Integer.toString(TravelBugLog.this.date.get(Calendar.DAY_OF_MONTH)) + "/" 
            			+ Integer.toString(TravelBugLog.this.date.get(Calendar.YEAR)), 

            		log, 	 
            		"Submit Log Entry",
            		etCode.getText().toString(),
            		""
            };
            
            publishProgress(mContext.getString(R.string.connecting));
            
            HttpData httpPOST = new HttpData(true, base);
            // If the HttpData object reports it is not logged in, submission stops with the
            // bad-login message before anything is posted.
            if  (!httpPOST.Logged) {
                message = mContext.getString(R.string.badloginorpassword);
                return false;
            }
            publishProgress(mContext.getString(R.string.submitting_log));
            String ret = (httpPOST.doHttpPost("https://www.geocaching.com/track/log.aspx?wid=" + tb.geocachingguid, ids, values, "", true, false, false, true));
            
            // Success is inferred from the reply. A page that contains "requiredfieldcode",
            // compared in lowercase, is taken as a rejected tracking code, and any other reply
            // counts as success.
            result =  ! (ret.toLowerCase().contains("requiredfieldcode"));
            
            if (! result) {
            	message = mContext.getString(R.string.tb_invalid_code);
            }
            
            return result;
        }
    }

}
