/*
 * Shows one travel bug's details. The bug comes from the local database, or is fetched on a
 * background thread when it is not stored or has no owner yet. onCreate works out which bug to
 * show from a view link's tracker, guid or id parameter, or from an "id" extra, then calls
 * ShowDetail or ReadDetail. During a fetch, progress text arrives through onMessageSend and the
 * shared message field. RunAfterDetail, posted back through mHandler, then saves and shows the
 * bug, or shows the last message as an error. The menu refreshes, opens the tracker web page or
 * starts a log, and the more-logs button re-renders the page through onEventSend.
 */
package geocaching.columbus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.TravelBug;
import geocaching.columbus.http.classes.CacheInfoGC;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TravelBugDetail extends TabActivity implements
	OnMessageListener, OnEventListener {
	
	/**
	 * Set only while a fetch runs. RunAfterDetail dismisses and clears it, and showMessage skips
	 * its update when it is null.
	 */
	ProgressDialog myProgressDialog = null;
	final Handler mHandler = new Handler(); 
	/**
	 * Result of the last fetch. The worker thread writes it and RunAfterDetail reads it after the
	 * handler post.
	 */
	boolean readed = false;	
	
	protected static final int MENU_REFRESH = 0;
	protected static final int MENU_WEB = 1;
	protected static final int MENU_LOG = 2;
	
	/**
	 * The bug on screen. It stays null when the "id" extra matches no row or the id parameter
	 * fails to parse.
	 */
	TravelBug tb;
	
	TextView tvName;
	TextView tvGC;
	TextView tvOwner;
	TextView tvReleased;
	
	WebView tvGoal;
	
	WebView tvAbout;
	
	TextView tvOrigin;
	
	TextView tvSpotted;
	
	LinearLayout layoutDetail;
	LinearLayout layoutNoDetail;
	Button btnReadDetail;
	
	ImageView ivType;
	
	WebView wvImage;
	
	Context mContext;
	ImageView ivLogsTop;
	

	
	/**
	 * Latest progress text from tb. It also becomes the error text shown when a fetch fails.
	 */
	String message;
	
	/**
	 * Posted from onMessageSend, so the dialog text is changed on the main thread even when the
	 * message comes from the worker thread.
	 */
	final Runnable showMessage = new Runnable() { 
		   public void run() { 
			   if (myProgressDialog!=null)
				   myProgressDialog.setMessage(message);
	    } 
	}; 
	
	Button btnMoreLogs;
	WebView tvLogs;
	LinearLayout llMoreLogs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		base.Init(R.layout.travelbug_detail,1);
		mContext = this;
		
		tvName = (TextView)findViewById(R.id.tvName);
		tvGC = (TextView)findViewById(R.id.tvGC);
		tvOwner = (TextView)findViewById(R.id.tvOwner);
		tvOrigin = (TextView)findViewById(R.id.tvOrigin);
		tvReleased = (TextView)findViewById(R.id.tvReleased);

		tvGoal = (WebView)findViewById(R.id.tvGoal);
		tvAbout = (WebView)findViewById(R.id.tvAbout);
		
		tvSpotted = (TextView)findViewById(R.id.tvSpotted);
				
		layoutDetail = (LinearLayout)findViewById(R.id.layoutDetail);
		layoutNoDetail = (LinearLayout)findViewById(R.id.layoutNoDetail);
		
		btnReadDetail = (Button)findViewById(R.id.btnReadDetail);
		ivType = (ImageView)findViewById(R.id.ivType);
		
		wvImage = (WebView)findViewById(R.id.wvImage);


		ivLogsTop = (ImageView)findViewById(R.id.ivLogsTop);
		llLogs = (LinearLayout)findViewById(R.id.llLogs);
		llMoreLogs = (LinearLayout)findViewById(R.id.llMoreLogs);

		btnMoreLogs = (Button)findViewById(R.id.btnMoreLogs);
		tvLogs = (WebView)findViewById(R.id.tvLogs);
		
		// Both panels start hidden, and ShowDetail reveals one of them depending on whether the
		// bug has an owner.
		layoutDetail.setVisibility(View.GONE);
		layoutNoDetail.setVisibility(View.GONE);
		
		android.webkit.WebSettings ws = wvImage.getSettings();
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);

		android.webkit.WebSettings ws2 = tvGoal.getSettings();
		ws2.setBuiltInZoomControls(true);
		ws2.setSupportZoom(true);

		android.webkit.WebSettings ws3 = tvAbout.getSettings();
		ws3.setBuiltInZoomControls(true);
		ws3.setSupportZoom(true);

	    // Link parameters are checked in the order tracker, guid, id, and only the first one
	    // present is used. A bug not yet in the database gets a new object holding just that key,
	    // and it is then fetched.
	    if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
	        final Uri uri = getIntent().getData();
	        String gccode = uri.getQueryParameter("tracker");
	        String guid = uri.getQueryParameter("guid");
	        String id = uri.getQueryParameter("id");
	    	if (gccode!=null){
	    		tb = TravelBug.GetByGC(base.db, gccode);
	    		if (tb==null){
		    		tb = new TravelBug();
		    		tb.GCcode=gccode;
		    		ReadDetail();
	    		}
	    		else ShowDetail();

        	}
	    	else if (guid!=null)
            {
            	tb = TravelBug.GetByGUID(base.db, guid);
	    		if (tb==null){
		    		tb = new TravelBug();
		    		tb.geocachingguid=guid;
		    		ReadDetail();
	    		}
	    		else ShowDetail();
            }
	    	else if (id!=null)
	    	{
				try{
					int idd = Integer.parseInt(id);
	            	tb = TravelBug.GetByGCID(base.db, idd);
		    		if (tb==null){
			    		tb = new TravelBug();
			    		tb.geocachingid=idd;
			    		ReadDetail();
		    		}
		    		else ShowDetail();							
				}catch(Exception e)
				{
					Log.e("E",e.getMessage()+"");
				}
	    	}
	    } else {      	
        	// Without a view link the bug must already be stored, and the "id" extra is its local
        	// row id. getInt returns 0 when the extra is absent.
        	Bundle b = getIntent().getExtras();
    		if (b!=null){
    			int id = b.getInt("id");
    			tb = TravelBug.GetByID(base.db, id);
    			ShowDetail();				
    		}
	    }

		
		// Registers this activity as base.eventsender before ReadLogsMore, so that onEventSend
		// re-renders the page when it receives "OK".
		btnMoreLogs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				base.eventsender=(OnEventListener)mContext;
				 tb.ReadLogsMore(base);
			}
		});

		// Tapping the header toggles the logs view and the more-logs row together, and flips the
		// arrow icon to match.
		llLogs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (tvLogs.getVisibility()==View.GONE)
				
				{
					tvLogs.setVisibility(View.VISIBLE);
					ivLogsTop.setImageResource(R.drawable.arrow_up);
					llMoreLogs.setVisibility(View.VISIBLE);
				}
				else
				{
					tvLogs.setVisibility(View.GONE);
					ivLogsTop.setImageResource(R.drawable.arrow_down);		
					llMoreLogs.setVisibility(View.GONE);
				}
			}
		});
	}
	
	
	/**
	 * Shows a progress dialog and registers this activity for tb's progress messages, then fetches
	 * on a new thread. The result comes back when RunAfterDetail is posted to mHandler, which was
	 * created on the main thread.
	 */
	private void ReadDetail(){

		myProgressDialog = new ProgressDialog(mContext);
		myProgressDialog.setTitle(R.string.please_wait);
		myProgressDialog.show();
		   tb.setMessageSenderListener((OnMessageListener) mContext);

           Thread t = new Thread(){
              public void run(){
                 Looper.prepare(); //For Preparing Message Pool for the child Thread
                 // Opening through guid=... sets geocachingguid, and opening through id=... makes
                 // geocachingid non-zero, so in both cases the second argument below is false.
                 readed=false;
                 // A bug known only by its code (a tracker= link) is read by that code.
                 readed=tb.ReadDetail(base, tb.geocachingguid==null && tb.geocachingid==0);
                 mHandler.post(RunAfterDetail); 
              }
           };
           t.start();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
    /**
     * Runs on the main thread after each fetch. On success the bug is saved before it is
     * displayed, so the next lookup finds it. On failure the dialog shows whatever message tb sent
     * last.
     */
    final Runnable RunAfterDetail  = new Runnable() { 
 	   public void run() { 
 	   if (myProgressDialog!=null){
 		   myProgressDialog.dismiss();
 		   myProgressDialog=null;
 	   }
 	   if (readed) {
 		   tb.Save(base.db);
 		  ShowDetail();
 	   }
  	   else
  	   {
 		  new AlertDialog.Builder(mContext)
 	      .setIcon(android.R.drawable.ic_dialog_alert)
 	      .setTitle(R.string.message )
 	      .setMessage(message)
 	      .setCancelable(false)
 	      .setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
 	          public void onClick(DialogInterface dialog, int whichButton) {
 	              dialog.dismiss();
 	          }
 	      })
 	      .show();
  	   }
 	   } 
    }; 
    LinearLayout llLogs;
	/**
	 * An empty Author is treated as no details read yet. In that case only the no-detail panel and
	 * its read button are shown; otherwise every field is filled.
	 */
	private void ShowDetail(){
		if (tb != null) {
						
		tvName.setText(tb.Name);
				
		if (tb.Author.equals("")){
			 layoutNoDetail.setVisibility(View.VISIBLE);
			 btnReadDetail.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					ReadDetail();
					
				}
			}); 
		}
		else{
			llLogs.setVisibility(View.VISIBLE);
			tvLogs.setVisibility(View.VISIBLE);
			llMoreLogs.setVisibility(View.VISIBLE);
		

		 layoutDetail.setVisibility(View.VISIBLE);
		 layoutNoDetail.setVisibility(View.GONE);
			// The long patterns with Locale.US give full English weekday and month names whatever
			// the device language.
			SimpleDateFormat sdf = new SimpleDateFormat("EEEEEEE, dd MMMMMMM yyyy",Locale.US);

		 tvGC.setText(tb.GCcode);
		 
		 tvOwner.setText(tb.Author);
		 
		 if (tb.HiddenDate!=null)
		 tvReleased.setText(sdf.format(tb.HiddenDate));
		 

		    tvGoal.loadDataWithBaseURL(null, tb.Goal,
		    	    "text/html", "UTF-8", null); 	
		    
		    tvAbout.loadDataWithBaseURL(null, tb.About,
		    	    "text/html", "UTF-8", null); 	
		    

		 tvOrigin.setText(tb.Origin);
		 

			  // The type icon is read from the database as bytes, keyed by TypeImage, and then
			  // decoded. If no bytes come back, the view keeps its previous image.
			  if (tb.TypeImage!=null){	   
				   byte[] data = TravelBug.GetImage(tb.TypeImage, base.db);				 
				   if (data!=null){
					   ByteArrayInputStream imageStream = new ByteArrayInputStream(data);
					   Bitmap theImage = BitmapFactory.decodeStream(imageStream);
					   ivType.setImageBitmap(theImage);

				   }				   
			   }
			  
			  wvImage.setVisibility(View.GONE);	
		 
		 tvSpotted.setText(tb.Spotted);
		 // When the bug sits in a known cache, the spotted text turns yellow and opens that
		 // cache's detail on tap.
		 if (tb.cacheid!=null)
		 {
			 tvSpotted.setTextColor(Color.parseColor("#ffff00"));//"Yellow"
			 tvSpotted.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Utils u = new Utils(base);
					u.ShowCacheDetail(tb.cacheid, CacheInfoGC.gctypevalue, false);
				}
			});
		 }
		 // Only the logs get a base URL, so relative links and images in the log HTML resolve
		 // against that site.
		 tvLogs.loadDataWithBaseURL("http://www.geocaching.com", tb.Logs,
	    	    "text/html", "UTF-8", null); 	
		
	}
		}

	}
	



	/**
	 * A message sent without a type is handled as Continued.
	 */
	public void onMessageSend(String message) {
		onMessageSend(message, MessageSender.MessageType.Continued);
	}

	/**
	 * May run on the fetch thread, so the dialog update is posted to the main thread. The type
	 * argument is ignored.
	 */
	public void onMessageSend(String message, MessageSender.MessageType type) {
		this.message=message;
	   mHandler.post(showMessage); 		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_REFRESH, 0, R.string.refresh).setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, MENU_WEB, 1, R.string.menuweb).setIcon(R.drawable.globe); 
		menu.add(0, MENU_LOG, 2, R.string.menu_log_visit).setIcon(android.R.drawable.ic_menu_edit);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Each case breaks, and the method then returns the superclass result.
		switch (item.getItemId()) {
		case MENU_REFRESH: {
			ReadDetail();
			break;
	    	}
		case MENU_WEB: {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.geocaching.com/track/details.aspx?tracker="+tb.GCcode));
			startActivity(i);
			break;
			}
		case MENU_LOG: {
			Intent i = new Intent(this, TravelBugLog.class);
			// Passes the local row id, the same kind of "id" extra this activity reads.
			i.putExtra("id", tb.id);
			base.StartActivity(i);
			break;
			}
	    }
		return super.onMenuItemSelected(featureId, item);
	}

	public void onEventSend(String message) {
		// Any message other than "OK", including null, is ignored.
		if (message!=null && message.equals("OK"))
			ShowDetail();
		
	}
	
}
