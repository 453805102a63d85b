/*
 * An osmdroid marker overlay that can draw a background bitmap under each cache icon and enlarges
 * tap targets of small markers. Both constructors load the background unless extrasmall is set,
 * and read the mapmodes setting to decide whether it is drawn. hitTest widens marker bounds to at
 * least 40 by 40 pixels before testing a tap. onDrawItem draws the background at the item's
 * hotspot, then lets the parent draw the marker on top.
 */
package geocaching.columbus.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import geocaching.columbus.GpsData;
import geocaching.columbus.R;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.safecanvas.ISafeCanvas;

public class MapOSMItemizedIconOverlay<Item extends OverlayItem> extends ItemizedIconOverlay<Item> {
	

    GpsData base;
    /**
     * Stays null when extrasmall is set; onDrawItem never reads it in that case.
     */
    Bitmap background=null;
    boolean drawBackground=false;
    boolean extrasmall=false;

    public MapOSMItemizedIconOverlay(Context pContext, List<Item> pList,ItemizedIconOverlay.OnItemGestureListener<Item> pOnItemGestureListener,GpsData base, boolean extrasmall) {
		super(pContext, pList, pOnItemGestureListener);
        this.base=base;
        this.extrasmall=extrasmall;
        if (!extrasmall)
        	background=BitmapFactory.decodeResource(base.ctx.getResources(), R.drawable.icons_background);
        // The setting must hold exactly one non-empty entry: "0" turns the background off, while
        // "" or "0,1" fall back to "1" and turn it on.
        String s[]=base.db.getSetting("mapmodes").split(",");
        if (s[0].equals("") || s.length!=1)
        {
        	s=new String[]{"1"};
        }
        drawBackground=s[0].equals("1");
	}

    public MapOSMItemizedIconOverlay(List<Item> pList, ItemizedIconOverlay.OnItemGestureListener<Item> pOnItemGestureListener,ResourceProxy pResourceProxy, GpsData base, boolean extrasmall) {
		// The proxy's default marker serves as the icon for any item without its own marker.
		super(pList, pResourceProxy.getDrawable(ResourceProxy.bitmap.marker_default), pOnItemGestureListener, pResourceProxy);
    	
        this.base=base;
        this.extrasmall=extrasmall;
        if (!extrasmall)
        	background=BitmapFactory.decodeResource(base.ctx.getResources(), R.drawable.icons_background);
        // Unlike the other constructor, a failure here is only logged, and drawBackground then
        // stays false.
        try
        {
            String s[]=base.db.getSetting("mapmodes").split(",");
            if (s[0].equals("") || s.length!=1)
            {
            	s=new String[]{"1"};
            }
            drawBackground=s[0].equals("1");
        }
        catch (Exception ex)
        {
        	Log.e("E",""+ex.getMessage());
        }
	}
    
    @Override
    protected boolean hitTest(final Item item, final Drawable marker, final int hitX, final int hitY) 
    {
            // Widen small markers to a minimum hit area
            final Rect rect = marker.getBounds();
            final int markerWidth = rect.width();
            final int markerHeight = rect.height();
            int minWidth=40;
            int minHeight=40;
            // Example: a 20-pixel-wide marker gets (40-20)/2 = 10 pixels on each side, becoming 40
            // wide. With an odd gap such as 25 wide, integer division adds 7 per side, giving 39.
            if (markerWidth<minWidth)
            {
            	rect.left-=(minWidth-markerWidth)/2;
            	rect.right+=(minWidth-markerWidth)/2;
            }
            if (markerHeight<minHeight)
            {
            	rect.top-=(minHeight-markerHeight)/2;
            	rect.bottom+=(minHeight-markerHeight)/2;
            }
            return rect.contains(hitX, hitY);

    }


    
    @Override
    public void onDrawItem(ISafeCanvas canvas, Item item, Point curScreenCoords, float aMapOrientation) {
        if (!extrasmall)
        {
	        if (drawBackground)
	        {
	        	Drawable markerb=new BitmapDrawable(background);
	        	final OverlayItem.HotspotPlace hotspot = item.getMarkerHotspot();
	        	// Bound to the item's own hotspot so the background sits under the marker. It is
	        	// drawn before super, so the marker stays on top.
	        	this.boundToHotspot(markerb, hotspot);
	        	Overlay.drawAt(canvas.getSafeCanvas(), markerb, curScreenCoords.x, curScreenCoords.y, true,aMapOrientation);
	        }
        }
		super.onDrawItem(canvas, item, curScreenCoords, aMapOrientation);
	}
	
}
