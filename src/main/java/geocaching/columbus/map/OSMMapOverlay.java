/*
 * Draws geocache icons for a list of caches on an osmdroid map and answers taps on them with a
 * detail dialog. The list is replaced as a whole through ModifyList and drawn from last to first.
 * In tapmode, a tap opens a coordinate dialog once. On an online map, a background thread looks
 * the cache up and posts it back through mHandler via the shared ci field. Otherwise, the tap is
 * hit-tested against the listed icons. onTap merges online data into local records, and OKListener
 * and onEventSend carry out the dialog's actions.
 */
package geocaching.columbus.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import geocaching.columbus.CacheDetail;
import geocaching.columbus.GpsData;
import geocaching.columbus.OnEventListener;
import geocaching.columbus.R;
import geocaching.columbus.Utils;
import geocaching.columbus.adapters.CacheAdapter;
import geocaching.columbus.classes.SafeThread;
import geocaching.columbus.components.DialogWidth;
import geocaching.columbus.http.classes.CacheInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class OSMMapOverlay extends Overlay implements OnEventListener {
	GpsData base;
	/**
	 * When true, the next tap opens a coordinate dialog in place of a cache dialog, then resets to
	 * false.
	 */
	public boolean tapmode = false;
	protected List<CacheInfo> mItemList;
	/**
	 * Backdrop icon drawn under each cache; loaded only when onlinemap is not 1.
	 */
	Bitmap background = null;
	boolean drawBackground = false;
	Utils u;
	MapUtils mapUtils = null;
	final Handler mHandler = new Handler();
	CacheInfo ci = null;
	boolean drawed = false;
	
    public OSMMapOverlay(GpsData base, Utils u, MapUtils mapUtils) {
        super(new DefaultResourceProxyImpl(base.ctx));
		this.base = base;
		this.u = u;
		this.mapUtils = mapUtils;
        mItemList = new ArrayList<CacheInfo>();
        
        if(mapUtils.onlinemap != 1)
        	background = BitmapFactory.decodeResource(base.ctx.getResources(), R.drawable.icons_background );

        // The setting counts only when it holds exactly one non-empty entry; otherwise it falls
        // back to "1". E.g. "0" gives no backdrop, while "", "1,0" or "0,1" all give one.
        String[] map = base.db.getSetting("mapmodes").split(",");
        if(map[0].equals("") || map.length != 1)
        	map = new String[] { "1" };

        drawBackground = map[0].equals("1");
    }
        
    /**
     * Keeps the passed reference, so later changes to that list show up on the next draw or tap.
     */
    public void ModifyList(List<CacheInfo> items) {
        mItemList = items;
    }
    
	/**
	 * Runs on mHandler's thread after a successful online lookup and opens the dialog for the
	 * stored ci.
	 */
	final Runnable GetCacheInfoOnlineFinal = new Runnable() {
	    public void run() {
	    	if(ci != null)
	    		onTap(ci);
	    }
	};
    
    
    @Override
    public boolean onSingleTapUp(final MotionEvent event, final MapView mapView) {
            boolean tapped = false;
            if (super.onSingleTapUp(event, mapView)) {
                    return true;
            } else {
                    final MapView.Projection pj = mapView.getProjection();

                    // Transform the screen coords to map coords
                    final int eventX = (int) event.getX();
                    final int eventY = (int) event.getY();

                    final Rect curMarkerBounds = new Rect();
                    final Point curScreenCoords = new Point();
                    final Point tapMapCoords = new Point();
                    // Decoded icons are kept per resource id for this one tap, so caches of the
                    // same type are decoded once.
                    final HashMap<Integer, Bitmap> ht = new HashMap<Integer, Bitmap>();
                    // Tap and icon positions are both in map pixels (fromMapPixels here,
                    // toMapPixels in the loop), so they compare directly.
                    pj.fromMapPixels(eventX, eventY, tapMapCoords);
    				

                    //Pokud je vkeslen rezim vkladani poznamky
                    if(tapmode)
                    {
        				IGeoPoint p = pj.fromPixels(eventX, eventY);
        				
        				
        				MapUtils.ShowTapdialog(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6, u.base.ctx);
        				// Tap mode is one-shot and must be set again for another coordinate
        				// dialog.
        				tapmode = false;
        				((Activity)u.base.ctx).findViewById(R.id.tvMessage1).setVisibility(View.GONE);
                    	return true;
                    }
                    
                    
                    //If online map, do online operation
                    if(mapUtils.onlinemap == 1)
                    {
        		        // Start a thread that looks up the cache and closes the dialog
                  	  base.mProgressDialogThread = new SafeThread() {
  					@Override
  					public void run() {
  			            // A fresh thread per tap, so Looper.prepare runs once per thread as Looper
  			            // requires.
  			            Looper.prepare();
  	                	 ci = mapUtils.GetCacheInfoOnline(new Point(eventX, eventY), mapView);
  		        		// The progress dialog closes whether or not a cache was found.
  		        		base.CloseDialog();
  						if(ci != null)
  							mHandler.post(GetCacheInfoOnlineFinal);
  					}
                  	  };
                  	  base.mProgressDialogThread.start();
                      // The tap counts as handled as soon as the lookup starts.
                      return true;    
                    }
                    else
                    {                           
	                    for (int i = 0; i < mItemList.size(); i++) {
	                            final CacheInfo item = mItemList.get(i);

	                            pj.toMapPixels(new GeoPoint(item.Latitude, item.Longitude), curScreenCoords);
	                            int resource = item.ResourceTypeSmall();
	                            Bitmap icon;
	                            if(ht.containsKey(resource))
	                            	icon = ht.get(resource);
	                            else
	                            	{
	                            		icon = BitmapFactory.decodeResource(base.ctx.getResources(), resource);
	                            		ht.put(resource, icon);
	                            	}
								// The hit box is twice the icon size, centered on the cache: a 32
								// px icon at x 100 spans 68 to 132.
								final int left = curScreenCoords.x - (icon.getWidth() / 1); 
								final int right = left + (icon.getWidth() * 2);
								final int top = curScreenCoords.y - (icon.getHeight() / 1);
								final int bottom = top + (icon.getHeight() * 2);
								curMarkerBounds.set(left, top, right, bottom);

								//If click in Image, show is
								if (curMarkerBounds.contains(tapMapCoords.x, tapMapCoords.y)) {
	                                    // Every item whose box holds the tap is opened; the loop
	                                    // does not stop at the first hit, so overlapping caches
	                                    // each show a dialog.
	                                    if (onTap(i)) {
	                                            tapped = true;
	                                    }
	                            }
	                    }
                    }                    
            }
            // False only when no icon was hit in offline mode, which leaves the tap to other
            // overlays.
            return tapped;
    }
	
    /**
     * Looks the cache up by list index, so pIndex must be within the current list.
     */
    protected boolean onTap(final int pIndex) {
    	CacheInfo ci = mItemList.get(pIndex);
    	return onTap(ci);
    }
    
	/**
	 * Picks what the dialog shows. For an online-only cache (id 0, non-empty GC code), it shows
	 * the local copy if one exists, after updating any changed name, coordinates, found flag, type
	 * and state. For a positive id, it shows the record reloaded from the database. Otherwise it
	 * shows the object passed in. Always returns true.
	 */
	protected boolean onTap(final CacheInfo ci) 
	{
		DialogWidth dialog = new DialogWidth(u.base.ctx,R.style.dialog1, R.layout.cachemapdialog);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
        Button buttonNavigate = (Button) dialog.findViewById(R.id.buttonNavigate);
        Button buttonDetail = (Button) dialog.findViewById(R.id.buttonDetail);
        
        CacheInfo cachedia = ci;
        
        if(ci.id == 0 && ci.GCcode != null && !ci.GCcode.equals(""))
        {
        	//Pokud neni v db ( je online ), tak porovnam kes na base kese 
        	CacheInfo cc = CacheInfo.GetByGC(u.base.db, ci.GCcode, false);
        	if(cc != null)
        	{
        		boolean update = false;
        		boolean updateCoords = false;
        		
        		//Update name
        		if(!cc.Name.equals(ci.Name))
        		{
        			cc.Name = ci.Name;
        			update = true;
        		}
        		
        		//Update coord
        		if((cc.Longitude != ci.Longitude && ci.Longitude != 0) || (cc.Latitude != ci.Latitude && ci.Latitude != 0))
        		{
        			// Fires only for a differing non-zero online value, so a zero coordinate alone
        			// never overwrites a local one; when it fires, both axes and
        			// CoordsTransformer's derived fields are copied.
        			CacheInfo.CoordsTransformer ctf = new CacheInfo.CoordsTransformer(ci.Latitude, ci.Longitude);
        			
        			cc.Longitude = ci.Longitude;
        			cc.Latitude = ci.Latitude;
        			cc.Longitude1 = ctf.Longitude1;
        			cc.Longitude2 = ctf.Longitude2;
        			cc.Latitude1 = ctf.Latitude1;
        			cc.Latitude2 = ctf.Latitude2;        			
        			updateCoords = true;
        		}

        		//Update founded
        		if(cc.Founded == 0 && ci.Founded == 1)
        		{
        			// Only promotes not-found to found and never reverts a local find.
        			cc.Founded = 1;
        			update = true;
        		}
        		       		
        		//Update type
        		if(cc.type != ci.type)
        		{
        			cc.type = ci.type;
        			update = true;
        		}
        		
        		//Update state
        		if(cc.State != ci.State)
        		{
        			cc.State = ci.State;
        			update = true;
        		}
        		
        		if(updateCoords)
        		{
        			// Coordinates are stored by their own call; a coordinate-only change leaves
        			// update false, so Save does not run for it.
        			cc.updateCacheCoordAndName(u.base.db);
        		}
        		if(update)
        			cc.Save(u.base.db);
        		cachedia = cc;
        	}
        }
        else if(ci.id > 0)
        	cachedia = CacheInfo.getCacheById(u.base.db, ci.id);
			
		
		CacheAdapter cacheAdapter = new CacheAdapter(u.base);
		
		cacheAdapter.FillLayout(cachedia,dialog);
        
        buttonDetail.setVisibility(View.VISIBLE);
        buttonNavigate.setVisibility(View.VISIBLE);
        

        
        buttonNavigate.setOnClickListener(new OKListener(dialog, "navigate", false, cachedia));
        buttonDetail.setOnClickListener(new OKListener(dialog, "detail", false, cachedia));
         
        dialog.show();
        
        // Cancel only dismisses, because OKListener skips every action when its cancel flag is
        // set.
        buttonCancel.setOnClickListener(new OKListener(dialog, null, true, cachedia));
		return true;
	}
	
	 /**
	  * Handles one dialog button; action is null only for the cancel button, which never reads it.
	  */
	 protected final class OKListener implements View.OnClickListener {
			private boolean cancel = false;
	    	private Dialog dialog;
	    	private String action;
	    	CacheInfo ci;
	        public OKListener(Dialog dialog, String action, boolean IsCancelButton, CacheInfo ci) {
	            this.dialog = dialog;
	            this.cancel = IsCancelButton;
	            this.action = action;
	            this.ci = ci;
	        }
	        public void onClick(View v) {
	        	// The dialog closes before any action runs, so it is gone when the detail screen
	        	// or navigation opens.
	        	dialog.dismiss();
	        	if(!cancel)
	        	{
	        		
	        		// Online-only caches are opened by GC code; for navigate, this overlay starts
	        		// listening first, so the later "readed" event starts routing in onEventSend.
	        		if(ci.id == 0 && ci.GCcode != null)
	        		{
	        			if(action.equals("detail"))
	        			{
	        				u.setEventSenderListener(null);
	        				u.ShowCacheDetailGC(ci.GCcode, ci.gctype, false);	                	
	        			}
	        			else if(action.equals("navigate"))
	        			{
	        				u.setEventSenderListener(OSMMapOverlay.this);
	        				u.ShowCacheDetailGC(ci.GCcode, ci.gctype, true);
	        			}
	        		}
	        		else
	        		{
	        			// Local caches go through updateLastFoundCache before detail or
	        			// navigation.
	        			ci.updateLastFoundCache(u.base.db);
		        		if(action.equals("detail"))
		        		{
		                	Intent i = new Intent(u.base.ctx, CacheDetail.class);
		                	i.putExtra("id", ci.id);
		                	u.base.StartActivity(i);
		        		}
		        		else if(action.equals("navigate"))
		        		{
		        			u.setEventSenderListener(OSMMapOverlay.this);
		        			u.RunNavigation(ci);
		        		}
	        		}
	        	}
	        }
	    } 

    
    protected void onDrawItem(final Canvas canvas, final int index, final Point screenCoords) {
    	final CacheInfo item = mItemList.get(index);
		// Lists of more than 100 caches use the extra-small icons; the bitmap is decoded each time
		// the item is drawn.
		Bitmap icon = BitmapFactory.decodeResource(base.ctx.getResources(), mItemList.size() > 100 ? item.ResourceTypeExtraSmall() : item.ResourceTypeSmall() );
		final Drawable marker = new BitmapDrawable(icon);
		
		Drawable markerb = new BitmapDrawable(background);
		
		// The icon is centered on the point: a 24 px icon at x 100 spans 88 to 112.
		final int left1 = screenCoords.x - icon.getWidth() / 2; 
		final int right1 = left1 + icon.getWidth();
		final int top1 = screenCoords.y - icon.getHeight() / 2;
		final int bottom1 = top1 + icon.getHeight();
		
		// The backdrop is drawn only above zoom 13 and when mapmodes enables it; it is drawn
		// before the icon so the icon lies on top.
		if(mapUtils.zoomlevel > 13 && drawBackground)
		{
			final int left2 = screenCoords.x - background.getWidth() / 2; 
			final int right2 = left2 + background.getWidth();
			final int top2 = screenCoords.y - background.getHeight() / 2;
			final int bottom2 = top2 + background.getHeight();			
			markerb.setBounds(left2, top2, right2, bottom2);
    		
			markerb.draw(canvas);
		}
		

		marker.setBounds(left1, top1, right1, bottom1);
		marker.draw(canvas);
    }


    

    @Override
    protected void draw(final Canvas canvas, final MapView osmv, final boolean shadow) {
            // Only the non-shadow pass draws, so each icon is painted once per frame.
            if (!shadow) {
            	final MapView.Projection pj = osmv.getProjection();
                final Point curScreenCoords = new Point();
                try {
                    // Draw downwards
                    for (int i = mItemList.size() -1; i >= 0 && i <= mItemList.size(); i--) {
                            // Iterating from the end paints item 0 last, on top of the others.
                            final CacheInfo item = mItemList.get(i);
                            pj.toMapPixels(new GeoPoint(item.Latitude, item.Longitude), curScreenCoords);
                            onDrawItem(canvas, i, curScreenCoords);
                    }
                } catch (Exception e) {
                	// Any exception ends drawing for the remaining items of this frame and is only
                	// logged.
                	Log.e("ERROR", "" + e.getMessage());
                }
            }
    }

	@Override
	public void onEventSend(String message) {
		if(message.equals("readed"))
		{
			// Navigates to the cache Utils holds in its own ci field, not to this overlay's ci.
			u.RunNavigation(u.ci);
		}
	}
}
