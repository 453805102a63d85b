/*
 * Shows a detail dialog for a geocache tapped on an online tile map. A tap that the tiles layer
 * does not consume starts a background thread, which asks MapUtils for the cache at the tap point.
 * A found cache is stored in the shared ci field and handed back through mHandler, whose Runnable
 * calls onTap on the thread that created the overlay. onTap merges the online data into any local
 * record with the same GC code and fills the dialog, and OKListener reacts to its buttons. To
 * navigate to an online-only cache, the overlay registers itself with Utils and starts routing
 * when onEventSend receives "readed".
 */
package geocaching.columbus.map;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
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

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

public class MapOSMOnlineOverlay extends TilesOverlay implements OnEventListener {
	GpsData base;
	/**
	 * Bound to the Looper of the thread that builds the overlay, so posted Runnables run there and
	 * not on the lookup thread.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Written by the lookup thread and read by GetCacheInfoOnlineFinal after the post; a later
	 * tap's thread overwrites it.
	 */
	CacheInfo ci = null;
	boolean drawed = false;
	Utils u;
	MapUtils mapUtils = null;
	
	public MapOSMOnlineOverlay(final MapTileProviderMap pTileProvider, GpsData base, Utils u, MapUtils mapUtils) {
		super(pTileProvider, base.ctx);
		this.base = base;
		this.mapUtils = mapUtils;
		this.u = u;
	}

	/**
	 * Posted only after a non-null lookup; the null check repeats because a later tap's thread may
	 * have reassigned ci before this runs.
	 */
	final Runnable GetCacheInfoOnlineFinal = new Runnable() {
	    public void run() {
	    	if(ci != null)
	    		onTap(ci);
	    }
	};	
	
	@Override
    public boolean onSingleTapUp(final MotionEvent event, final MapView mapView) {
        if (super.onSingleTapUp(event, mapView)) {
            return true;
        }
        
        final int eventX = (int) event.getX();
        final int eventY = (int) event.getY();

        // Look up the tapped cache online in the background
        base.mProgressDialogThread = new SafeThread() {
			@Override
			public void run() {
	            // Each tap gets a fresh thread, so prepare runs once per thread as Looper
	            // requires, giving this worker a Looper of its own.
	            Looper.prepare();
	             ci = mapUtils.GetCacheInfoOnline(new Point(eventX, eventY), mapView);
        		// The progress dialog is closed whether or not a cache was found; with no cache
        		// nothing further happens.
        		base.CloseDialog();
				if(ci != null)
					mHandler.post(GetCacheInfoOnlineFinal);
			}
        };
        base.mProgressDialogThread.start();
            // The tap is reported as handled as soon as the lookup starts, so overlays below never
            // see it, even if no cache is there.
            return true;
    }

    /**
     * Chooses the record to display. An online-only cache (id 0 with a non-empty GC code) is
     * replaced by its local copy when one exists, after changed fields are copied into it. A
     * positive id is reloaded from the database. Otherwise the passed object is shown as is.
     * Always returns true.
     */
    protected boolean onTap(final CacheInfo ci) 
    {
		final DialogWidth dialog = new DialogWidth(base.ctx,R.style.dialog1, R.layout.cachemapdialog);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
        Button buttonNavigate = (Button) dialog.findViewById(R.id.buttonNavigate);
        Button buttonDetail = (Button) dialog.findViewById(R.id.buttonDetail);
        
        CacheInfo cachedia = ci;
        
        if(ci.id == 0 && ci.GCcode != null && !ci.GCcode.equals(""))
        {
        	//Pokud neni v db ( je online ), tak porovnam kes na base kese 
        	CacheInfo cc = CacheInfo.GetByGC(base.db, ci.GCcode, false);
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
        			// A zero online coordinate counts as missing, so it alone never triggers this;
        			// e.g. local 14.42 against online 0 keeps 14.42. When either axis fires, both
        			// axes are copied, along with the split values CoordsTransformer derives from
        			// them.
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
        			// Found status only moves from 0 to 1; an online 0 never clears a local find.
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
        			// update false, so Save is skipped then.
        			cc.updateCacheCoordAndName(base.db);
        		}
        		if(update)
        			cc.Save(base.db);
        		// The dialog and its buttons get the merged local record instead of the online
        		// object.
        		cachedia = cc;
        	}
        }
        else if(ci.id > 0)
        	cachedia = CacheInfo.getCacheById(base.db, ci.id);
			
		
		CacheAdapter cacheAdapter = new CacheAdapter(base);
		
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
	    * One listener per dialog button: action picks detail or navigate, and the cancel flag
	    * marks the button that just closes the dialog; action is null only for cancel, where it is
	    * never read.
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
	        	dialog.dismiss();
	        	if(!cancel)
	        	{
	        		
	        		// An online-only cache is opened by GC code through Utils; for navigate, the
	        		// overlay is registered first so the later "readed" event starts routing.
	        		if(ci.id == 0 && ci.GCcode != null)
	        		{
	        			if(action.equals("detail"))
	        			{
	        				u.setEventSenderListener(null);
	        				u.ShowCacheDetailGC(ci.GCcode, ci.gctype, false);	                	
	        			}
	        			else if(action.equals("navigate"))
	        			{
	        				u.setEventSenderListener(MapOSMOnlineOverlay.this);
	        				u.ShowCacheDetailGC(ci.GCcode, ci.gctype, true);
	        			}
	        		}
	        		else
	        		{
	        			// Local caches are stamped through updateLastFoundCache before either
	        			// action.
	        			ci.updateLastFoundCache(u.base.db);
		        		if(action.equals("detail"))
		        		{
		                	Intent i = new Intent(u.base.ctx, CacheDetail.class);
		                	i.putExtra("id", ci.id);
		                	base.StartActivity(i);
		        		}
		        		else if(action.equals("navigate"))
		        		{
		        			u.setEventSenderListener(MapOSMOnlineOverlay.this);
		        			u.RunNavigation(ci);
		        		}
	        		}
	        	}
	        }
	    } 

	@Override
	public void onEventSend(String message) {
		// Navigates to the cache Utils holds in its own ci field, not to this overlay's ci.
		if(message.equals("readed"))
		{
			u.RunNavigation(u.ci);
		}
	}
}
