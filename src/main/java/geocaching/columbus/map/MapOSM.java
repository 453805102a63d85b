/*
 * Shows geocaches as markers on an osmdroid map and keeps them in step with where the user pans
 * and zooms. onCreate wires the views and buttons. onResume restores the center, zoom, follow and
 * line settings, then posts ShowMap. Each ShowMap pass starts a worker that sleeps a second, hands
 * the map center and zoom to MapUtils, and re-posts ShowMap, so the cycle repeats. When MapUtils
 * has refreshmap set, a pass also starts a worker running ShowCaches, which rebuilds the marker
 * overlay and posts a redraw. Text from MapUtils and ShowCaches reaches the screen through the
 * shared message field and ShowMessage.
 */
package geocaching.columbus.map;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import geocaching.columbus.CacheDetail;
import geocaching.columbus.MessageSender;
import geocaching.columbus.OnEventListener;
import geocaching.columbus.OnMessageListener;
import geocaching.columbus.R;
import geocaching.columbus.ResourceProxyImpl;
import geocaching.columbus.Utils;
import geocaching.columbus.adapters.CacheAdapter;
import geocaching.columbus.components.DialogWidth;
import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.classes.CacheInfo;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.util.constants.MapViewConstants;

public class MapOSM extends TabActivity implements OnMessageListener, MapViewConstants, OnEventListener {
	
	/**
	 * Text for tvMessage. Worker threads and onMessageSend write it, and ShowMessage reads it on
	 * the UI thread; an empty string hides the label.
	 */
	String message = "";
	Utils u;
	TextView tvMessage,tvMessage1;
	ImageView ivFollowMyLocation,ivCache,ivLine;
	private ResourceProxy mResourceProxy;
	private IMapController mapController;
	private MapView mapView;
	/**
	 * Created while the activity is built on the UI thread, so every runnable posted here runs on
	 * that thread.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Newest polling worker. An older worker that finds itself replaced stops re-posting ShowMap,
	 * so a resume leaves only one polling loop running.
	 */
	Thread mCurrentThread=null;
	/**
	 * Set in onResume and cleared in onPause, onStop and onDestroy; it gates only the start of new
	 * polling workers.
	 */
	private boolean runthread=true;
	
	private Dialog dialog;
	
	private MapUtils mapUtils;
	/**
	 * Last list returned by GetCaches; the DOWNLOAD menu item reuses it when the online map mode
	 * is not 1.
	 */
	List<CacheInfo> caches=null;
	
    public final Runnable ShowMessage = new Runnable() {
    	public void run() {
    		if (message.equals(""))
       		{
    			tvMessage.setVisibility(TextView.INVISIBLE);
       		}
    		else
       		{
    			tvMessage.setVisibility(TextView.VISIBLE);
    			tvMessage.setText(message);
       		}
    	}
	};
    
    /**
     * Runs on the UI thread, but does its waiting and loading on fresh worker threads so the UI is
     * never blocked.
     */
    final Runnable ShowMap = new Runnable() {
        public void run() {
        	if (runthread)
        	{
	    		mCurrentThread=new Thread()
	    		{
	    			public void run() 
	    			{
	    				Looper.prepare();
	    				
	    				PollMapPosition();
	    				
	    				// Re-posting happens even after runthread is cleared. That last pass then
	    				// only runs the refreshmap branch. A worker that a resume has replaced with a
	    				// newer one does not re-post.
	    				if (mCurrentThread==this)
	    					mHandler.post(ShowMap);
	    			}
	    		};
	    		mCurrentThread.start();
        	}
        	
        	if (mapUtils.refreshmap)
        	{
        		mapUtils.stopthread=true; // refresh havn't to run during screen building
	    		Thread t=new Thread()
	    		{
	    			public void run() 
	    			{
	    				Looper.prepare();
	    				
	        			// ShowCaches is synchronized, so refresh workers started by back-to-back
	        			// passes load and swap overlays one at a time.
	        			if (ShowCaches())
	        			{
	    					mHandler.post(RefreshMap);
	        			};
		            }
	    		};
	    		t.start();
        	}
        }
	};
	
    /**
     * Posted after the SetOverlay posts on the same handler, which runs them in order, so the
     * overlay swap is in place before the map redraws.
     */
    private Runnable RefreshMap = new Runnable(){
		public void run() {
			mapView.invalidate();
		}		
	};
	
	/**
	 * Takes one overlay off the map and puts another on, either may be null. The change runs on the
	 * UI thread, which draws the overlay list.
	 */
	private void SetOverlay(final ItemizedOverlay<MapOSMOverlayItem> remove, final ItemizedOverlay<MapOSMOverlayItem> add)
	{
		mHandler.post(new Runnable(){
			public void run() {
				mapView.getOverlays().remove(remove);
				if (add!=null)
					mapView.getOverlays().add(add);
			}
		});
	}
	
	/**
	 * At most one tap overlay is kept; MAP_TAP_MODE removes the previous one before adding a new
	 * one.
	 */
	MapOSMTapOverlay tapOverlay=null;
	/**
	 * Marker overlay currently on the map, or null; only ShowCaches replaces it.
	 */
	private ItemizedOverlay<MapOSMOverlayItem> mCachesOverlay = null;

    @SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mapUtils=new MapUtils(base);
		mapUtils.setMessageSenderListener(this);
		u=new Utils(base);
		
		base.Init(R.layout.maposm,2);
		tvMessage=(TextView) findViewById(R.id.tvMessage);
		tvMessage1=(TextView) findViewById(R.id.tvMessage1);
		mapView=(MapView) findViewById(R.id.mapview);
		
		// Forces software drawing for the map on API 11 and later, the first level where view
		// layer types exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		ivFollowMyLocation=(ImageView) findViewById(R.id.ivFollowMyLocation);
		ivCache=(ImageView) findViewById(R.id.ivCache);
		ivLine=(ImageView) findViewById(R.id.ivLine);
		
		mapUtils.SetMapRender(null,mapView,true);

  		mapController = mapView.getController();
  		mapController.setZoom(mapUtils.zoomlevel);
		
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
	  		
  		mapUtils.base.InitGps();
  		mapUtils.Init(mapView);
	  		
  		// onResume calls setFollow, which replaces this image with the figure icon for the stored
  		// setting.
  		ivFollowMyLocation.setImageResource(R.drawable.mylocation_off);
  		
  		ivFollowMyLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The toggle is stored as "1" or "0" under followMyLocation, and onResume reads it
				// back.
				mapUtils.follow=!mapUtils.follow;
				base.db.setSetting("followMyLocation", mapUtils.follow?"1":"0");
				setFollow();
			}
		});
  		
  		ivCache.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no selected cache (ci null) the button does nothing.
				if (mapUtils.ci!=null)
				{
					GeoPoint point=new GeoPoint(mapUtils.ci.Latitude,mapUtils.ci.Longitude);
					mapController.setCenter(point);
				}
			}
		});

  		ivLine.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The line to the cache can be toggled only while a target cache exists.
				if (mapUtils.ci!=null)
				{
	  				mapUtils.isLine=!mapUtils.isLine;
					base.db.setSetting("isLineMap", mapUtils.isLine?"1":"0");
					setLine();
				}
			}
		});
    }
  			
    private void setFollow()
    {
		if (mapUtils.follow)
			ivFollowMyLocation.setImageResource(R.drawable.figure_on);
		else
	    	ivFollowMyLocation.setImageResource(R.drawable.figure_off);
		
		mapUtils.SetFollow(mapUtils.follow);
    }
    
 
    private void setLine()
    {
		if (mapUtils.isLine)
			ivLine.setImageResource(R.drawable.map_line_on);
		else
			ivLine.setImageResource(R.drawable.map_line_off);
		
		mapUtils.SetLine(mapView);
    }
	
	/**
	 * Stores the center in microdegrees, e.g. 50.123456° as 50123456, and sets the rotation flag
	 * that makes onResume restore this point.
	 */
	private void SavePosition()
    {
    	SharedPreferences settings = getSharedPreferences("global", MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("rotation", true);
    	editor.putInt("latitude", mapView.getMapCenter().getLatitudeE6());
    	editor.putInt("longitude", mapView.getMapCenter().getLongitudeE6());
    	editor.commit();
    }

	
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A successful return from request 1 makes the next ShowMap pass reload the caches.
		if (requestCode==1)
		{
			if (resultCode==RESULT_OK)
			{
				mapView.invalidate();
				mapUtils.refreshmap=true;
			}
			
		}
	}
	
	private void Init()
	{
        mapUtils.Init(mapView);
	}
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) 
    {
		return mapUtils.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId()) 
		{
			case MapUtils.MYLOCATION_ID:
				// Centers on the location overlay's fix only when GPS reports a current location
				// and the overlay has a point.
				if (mapUtils.base.currentLocation()!=null)
				{
					GeoPoint point=mapUtils.mLocationOverlay.getMyLocation();
					if (point!=null) 
						mapController.animateTo(point);
				}
				break;
			case MapUtils.DISPLAY_ID:
				mapUtils.SetDisplayOptions();
				break;
			case MapUtils.MAP_TYPE:
				mapUtils.SwitchMapType(null,mapView);
				break;
			case MapUtils.ONLINEMAP_ID:
				// Any nonzero online mode is switched off to 0; from 0 the user is asked to pick a
				// map.
				if (mapUtils.onlinemap!=0)
				{
					mapUtils.SetOnline(mapView, 0);
				}
				else
				{
					mapUtils.SelectOnlineMap(null,mapView);
				}
				break;
			case MapUtils.DOWNLOAD:
				// Mode 1 downloads for the visible map area; other modes download the last loaded
				// list.
				if (mapUtils.onlinemap==1)
				{
					mapUtils.DownloadOnlineCaches(mapView);
				}
				else
				{
					mapUtils.DownloadCaches(caches);
				}
				break;
			case MapUtils.MAP_OSM_HELP:
	            dialog = new DialogWidth(MapOSM.this,R.style.dialog1,R.layout.osmhelp);
	            TextView tvText=(TextView) dialog.findViewById(R.id.tvText);
	            SpannableString spstr=new SpannableString(getText(R.string.osmhelptext));
	            Linkify.addLinks(spstr, Linkify.WEB_URLS);
	            tvText.setText(spstr);
	            tvText.setMovementMethod(LinkMovementMethod.getInstance());
	            Button buttonClose=(Button) dialog.findViewById(R.id.buttonClose);
	            buttonClose.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	            dialog.show();
				break;
			case MapUtils.MAP_TAP_MODE:
				if (tapOverlay!=null)
				{
					mapView.getOverlays().remove(tapOverlay);
				}
				tapOverlay=new MapOSMTapOverlay(base);
    			mapView.getOverlays().add(tapOverlay);
    			// Shows the second message label for tap mode.
    			tvMessage1.setVisibility(TextView.VISIBLE);
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	protected void onResume()
	{
		super.onResume();
		Init();
	      

  		// The compass overlay is used together with the location overlay and is enabled only when
  		// that one exists.
  		if (mapUtils.mLocationOverlay!=null)
  		{
	  		mapUtils.mLocationOverlay.enableMyLocation();
	  		mapUtils.mLocationOverlay.disableFollowLocation();
	  		mapUtils.compassOverlay.enableCompass(mapUtils.icompass);
  		}
  		SharedPreferences settings = getSharedPreferences("global", MODE_PRIVATE);
		// The rotation flag is true only after SavePosition ran. Then the saved center is restored
		// and removed; otherwise lastPoint is used. If both are missing, the defaults center the
		// map at 0,0.
		boolean rotation=settings.getBoolean("rotation",false);
    	if (!rotation && mapUtils.lastPoint!=null)
    	{
    		GeoPoint point=new GeoPoint(mapUtils.lastPoint.latitude,mapUtils.lastPoint.longitude);
    		mapController.setCenter(point);
    	}
    	else
    	{
			int la=settings.getInt("latitude",0);
			int lo=settings.getInt("longitude",0);
			
	    	GeoPoint point=new GeoPoint(la,lo);
	    	mapController.setCenter(point);
	    	
	    	base.DeletePosition();
    	}
    	// Zoom is reset after centering.
    	mapController.setZoom(mapUtils.zoomlevel);
    	
    	// Set Follow My Location
    	mapUtils.follow=base.db.getSetting("followMyLocation", "0").equals("1"); 
    	setFollow();
		
		// Set Show cache to current location
    	mapUtils.isLine=base.db.getSetting("isLineMap", "0").equals("1"); 
    	setLine();
    	
  		// Must be set before the post, or the first ShowMap pass would start no poller.
  		runthread=true;
  		mHandler.post(ShowMap);
	}
	protected void onDestroy() 
	{
		super.onDestroy();
		StopGPS();
		runthread=false;
	}
	protected void onPause()
	{
		// Saved before super.onPause, while the map still holds the center the user left it at.
		SavePosition();
		
		super.onPause();
		StopGPS();
		// A worker already sleeping still re-posts ShowMap once; that pass starts no new poller
		// and only runs a pending refresh.
		runthread=false;
	}
	
	protected void onStop() 
	{    
		super.onStop();
		StopGPS();
		runthread=false;
	}
	
	public void StopGPS()
	{
  		if (mapUtils.mLocationOverlay!=null)
  		{
	  		mapUtils.mLocationOverlay.disableMyLocation();
	  		mapUtils.compassOverlay.disableCompass();
  		}
  		mapUtils.base.StopGPS();
	}
	
	/**
	 * Runs on a polling worker. It waits one second, then passes the current center and zoom to
	 * MapUtils.SetRefreshMap. An interrupt is only logged, and the report still goes out.
	 */
	private void PollMapPosition()
	{
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.e("ERROR", e.getMessage());
		}
		IGeoPoint p= mapView.getMapCenter();
		mapUtils.SetRefreshMap(p,mapView.getZoomLevel());
	}
	
    /**
     * Runs on a worker thread. Returns true when the map needs redrawing, either because the
     * overlay was rebuilt or because online mode 1 removed it. Returns false on a load error or
     * when the list is too large to draw. One pass runs at a time, and its overlay changes reach
     * the map through SetOverlay.
     */
    private synchronized boolean ShowCaches()
    {
    	boolean result = true;
    	
    	// Online mode 1 draws its own cache icons, so the local marker overlay is taken off and
    	// nothing is loaded.
    	if (mapUtils.onlinemap==1)
    	{
    		// online Groundspeak maps with icons
    		if (mCachesOverlay!=null)
			{
		    	SetOverlay(mCachesOverlay,null);  		    	
		    	mCachesOverlay=null;
			}
    	}
    	else
    	{
	    	// Online modes other than 0 fetch remotely, so a loading text is shown while GetCaches
	    	// runs.
	    	if (mapUtils.onlinemap!=0)
	    	{
	    		message=getString(R.string.loading);
	    		mHandler.post(ShowMessage);
	    	}
	    	
	    	caches=mapUtils.GetCaches(mapView);
	    	if (caches==null)
	    	{
	    		// error
	    		message="ERROR";
    			mHandler.post(ShowMessage);
		    	if (mCachesOverlay!=null)
				{
			    	SetOverlay(mCachesOverlay,null);  		    	
			    	mCachesOverlay=null;
				}
		    	
	    		result=false;
	    	}
	    	else
	    	{
		    	boolean retvalue=false;
		    	if (caches!=null)
		    	{
		    		// Cases by size and mode: 600 caches in mode 0 show more_tiles, drop the
		    		// overlay and return false. 600 caches in mode 2 show more_tiles but rebuild
		    		// anyway and keep the text. 50 caches without morecaches rebuild and clear the
		    		// text.
		    		if (caches.size()>500 || mapUtils.morecaches)
		    		{
		    			message=base.ctx.getString(R.string.more_tiles);
		    			mHandler.post(ShowMessage);
				    	if (mCachesOverlay!=null)
						{
					    	SetOverlay(mCachesOverlay,null);  		    	
					    	mCachesOverlay=null;
						}
				    	retvalue=false;
		    		}
		    		if (caches.size()<=500 || mapUtils.onlinemap!=0)
		    		{
		    		    final List<MapOSMOverlayItem> items = new ArrayList<MapOSMOverlayItem>();
			    		for (final CacheInfo cache : caches) 
			   			{
			    			// When more than 100 caches are shown, each item and the overlay get
			    			// the small flag, which skips the background bitmap.
			    			items.add(new MapOSMOverlayItem(cache,base,mapUtils.zoomlevel,caches.size()>100));
			   			}
			    		mResourceProxy = new ResourceProxyImpl(this.getApplicationContext());
				    	// The old overlay is queued for removal before the new one is queued for
				    	// adding; both posts run in that order.
				    	if (mCachesOverlay!=null)
						{
					    	SetOverlay(mCachesOverlay,null);  		    	
						}
			    		mCachesOverlay = new MapOSMItemizedIconOverlay<MapOSMOverlayItem>( 
			                        items,
			                        new ItemizedIconOverlay.OnItemGestureListener<MapOSMOverlayItem>() {
			                                public boolean onItemSingleTapUp(final int index, final MapOSMOverlayItem item) {
			                                	onTap(item.ci); 
			                                        return true;
			                                }
			                                public boolean onItemLongPress(final int index, final MapOSMOverlayItem item) {
			                                        return false;
			                                }
			                        }, mResourceProxy, base, caches.size()>100);
			                SetOverlay(null,this.mCachesOverlay);    
			                
			                // Cleared only after a successful rebuild; ShowMap sets it when a
			                // refresh starts.
			                mapUtils.stopthread=false;
					    	retvalue=true;
		    		}
		    	} 
		    	// Clears any message set above unless morecaches is set or the list is too large.
		    	if (!mapUtils.morecaches && caches.size()<=500)
		    	{
		    		message="";
		    		mHandler.post(ShowMessage);
		    	}
		    	
		    	result=retvalue;
	    	}
    	}
    	
    	return result;
	}

    
    /**
     * Opens a dialog for the tapped cache with Navigate, Detail and Cancel buttons. A cache with
     * an id above 0 is first reloaded in full from the database; id 0 keeps the tapped record.
     */
    protected boolean onTap(CacheInfo ci) {

		final DialogWidth dialog = new DialogWidth(u.base.ctx,R.style.dialog1,R.layout.cachemapdialog);
		Button buttonCancel = (Button)dialog.findViewById(R.id.buttonCancel);
		Button buttonNavigate = (Button)dialog.findViewById(R.id.buttonNavigate);
		Button buttonDetail = (Button)dialog.findViewById(R.id.buttonDetail);
							
		if (ci.id>0)
			ci= CacheInfo.getCacheById(u.base.db,ci.id); 	
							
		CacheAdapter adapter=new CacheAdapter(u.base);
		adapter.FillLayout(ci,dialog);
							
		buttonDetail.setVisibility(TextView.VISIBLE);
		buttonNavigate.setVisibility(TextView.VISIBLE);
							
		buttonNavigate.setOnClickListener(new OKListener(dialog,"navigate",false,ci));
		buttonDetail.setOnClickListener(new OKListener(dialog,"detail",false,ci));
		dialog.show();
		buttonCancel.setOnClickListener(new OKListener(dialog,null,true,ci));
							
		return true;
    }	
    
    /**
     * Handles all three dialog buttons. A null action marks the Cancel button, which only closes
     * the dialog.
     */
    protected final class OKListener implements View.OnClickListener 
    {
    	CacheInfo ci;
    	private boolean cancel=false;
    	private String action;
        private Dialog dialog;
        public OKListener(Dialog dialog, String action,boolean IsCancelButton,CacheInfo ci) {
	    	this.dialog = dialog;
	    	this.cancel=IsCancelButton;
	    	this.action=action;
	    	this.ci=ci;
        }

		@Override
		public void onClick(View v) 
		{
			dialog.dismiss();
			if (!cancel)
			{
				// id 0 with a GC code is a cache known only online: its details are fetched by
				// code, and for navigate the flag true is passed along with a listener for a later
				// event.
				if (ci.id==0 && ci.GCcode!=null)
				{
					if (action.equals("detail")) 
					{
		    			u.setEventSenderListener(null);
		    			u.ShowCacheDetailGC(ci.GCcode,ci.gctype,false);
					}
					else if (action.equals("navigate")) 
				    {    		      
		    			u.setEventSenderListener((OnEventListener) base.ctx);
		    			u.ShowCacheDetailGC(ci.GCcode,ci.gctype,true);
				    }
				}
				else
				{
					// Local caches are recorded as last used before either action runs.
					ci.updateLastFoundCache(u.base.db);
					if (action.equals("detail")) 
					{
						Intent i=new Intent(u.base.ctx,CacheDetail.class);
						i.putExtra("id",ci.id);
						u.base.StartActivity(i);
					}
					else if (action.equals("navigate")) 
				    {    		      
		    			u.setEventSenderListener((OnEventListener) base.ctx);
		    			u.RunNavigation(ci);
				    }
				}
			}
		}
		
     }

	@Override
	public void onMessageSend(String message,MessageSender.MessageType type) {
		this.message=message;
		mHandler.post(ShowMessage);
	}
	
    @Override
    public boolean onTrackballEvent(MotionEvent event) {

        return this.mapView.onTrackballEvent(event);
        
    }


	@Override
	public void onEventSend(String message) {
    	// The "readed" event starts navigation to the cache held in u.
    	if (message.equals("readed"))
    	{
			u.RunNavigation(u.ci);
    	}
	}
}
