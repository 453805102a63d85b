/*
 * Map overlay that shows cache markers and reacts to taps. At zoom above 14 it can draw a
 * background bitmap behind each marker. The mOverlays list feeds ItemizedOverlay through
 * createItem and size, and every change goes through Populate so the base class re-reads it.
 * Tapping a marker opens a dialog with Detail, Navigate and Cancel buttons, while a tap on empty
 * map in tapmode shows a coordinate dialog. Navigating to a cache not stored locally is delayed
 * until Utils sends "readed" to onEventSend.
 */
package geocaching.columbus.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import geocaching.columbus.CacheDetail;
import geocaching.columbus.GpsData;
import geocaching.columbus.OnEventListener;
import geocaching.columbus.R;
import geocaching.columbus.Utils;
import geocaching.columbus.adapters.CacheAdapter;
import geocaching.columbus.components.DialogWidth;
import geocaching.columbus.http.classes.CacheInfo;

import java.util.ArrayList;
import java.util.Collection;

public class GoogleMapOverlay extends ItemizedOverlay<GoogleMapOverlayItem>
		implements OnEventListener {
	private ArrayList<GoogleMapOverlayItem> mOverlays = new ArrayList<GoogleMapOverlayItem>();
	public boolean tapmode = false;
	Bitmap background = null;
	public boolean drawBackground = false;
	public int zoom = 0;
	GpsData base;
	Utils u;
	OnEventListener eventListener;
	CacheInfo ci;

	/**
	 * boundCenter centers the default marker's bounds on its point. base.db must be open, since
	 * the constructor reads a setting from it.
	 */
	public GoogleMapOverlay(Drawable defaultMarker, GpsData base) {
		super(boundCenter(defaultMarker));
		this.base = base;
		u = new Utils(base);
		eventListener=this;
		background = BitmapFactory.decodeResource(
				base.ctx.getResources(), R.drawable.icons_background);

		String[] map = base.db.getSetting("mapmodes").split(",");
		// Any value other than a single non-empty entry falls back to "1". For example, "0" turns
		// the background off, while "1,0" becomes "1" and turns it on.
		if (map[0].equals("") || map.length != 1)
			map = new String[] { "1" };
		drawBackground = map[0].equals("1");

		// Populating the empty list makes the overlay usable before any item is added.
		populate();
	}

	public void addOverlay(GoogleMapOverlayItem overlay) {
		if (overlay != null) {
			this.mOverlays.add(overlay);
			Populate();
		}
	}

	/**
	 * Replaces the whole list rather than appending; a null collection leaves it unchanged.
	 */
	public void addAllOverlay(Collection<GoogleMapOverlayItem> overlay) {
		if (overlay != null) {
			mOverlays.clear();
			this.mOverlays.addAll(overlay);
			Populate();
		}
	}

	public void Clear() {
		mOverlays.clear();
		Populate();
	}

	public void Populate() {
		// Clearing the focused index keeps a stale index from pointing past the end of a shorter
		// list.
		setLastFocusedIndex(-1);
		populate();
	}

	@Override
	protected GoogleMapOverlayItem createItem(int i) {

		return mOverlays != null && mOverlays.size() > i ? mOverlays.get(i) : null;
	}

	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		boolean result = false;

		if (mOverlays != null && mOverlays.size() >= index) {
			GoogleMapOverlayItem item = mOverlays.get(index);
			if (item != null) {
				// Stored caches are reloaded by id to show current database data, and unsaved ones
				// use the item's copy. The result is kept in the ci field, which OKListener reads.
				if (item.ci.id > 0) {					
					ci = CacheInfo.getCacheById(base.db, item.ci.id);
				} else {
					ci = item.ci;
				}
				final DialogWidth dialog = new DialogWidth(u.base.ctx,R.style.dialog1, R.layout.cachemapdialog);

				final Button buttonCancel = (Button) dialog
						.findViewById(R.id.buttonCancel);

				final Button buttonNavigate = (Button) dialog
						.findViewById(R.id.buttonNavigate);				

				final Button buttonDetail = (Button) dialog
						.findViewById(R.id.buttonDetail);			

				CacheAdapter cacheAdapter = new CacheAdapter(u.base);
				cacheAdapter.FillLayout(ci, dialog);		


				buttonDetail.setVisibility(View.VISIBLE);
				buttonNavigate.setVisibility(View.VISIBLE);


				buttonNavigate
				.setOnClickListener(new OKListener(dialog, "navigate",false));

				buttonDetail
				.setOnClickListener(new OKListener(dialog, "detail",false));

				dialog.show();
				buttonCancel
				.setOnClickListener(new OKListener(dialog, null, true));
				result = true;	   


			}
		}
		return result;

	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean result = false;
		// super.onTap is true when a marker was hit, and it then calls onTap(index), so only
		// misses reach tapmode. E6 values divided by 1E6 give degrees, for example 50123456
		// becomes 50.123456.
		if (!super.onTap(p, mapView)) {
			if (tapmode)
			{
				MapUtils.ShowTapdialog(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6, u.base.ctx);
				// Tap mode works for one tap only; its hint text view is hidden again.
				tapmode = false;
				((Activity) u.base.ctx).findViewById(R.id.tvMessage1)
				.setVisibility(View.GONE);
				result = true;					
			}
		}
		return result;
	}

	protected void onDrawItem(Canvas c, GoogleMapOverlayItem item,
			Point curScreenCoords) {

		Drawable markerb = new BitmapDrawable(background);

		// Centers the bitmap on the point; a 40-pixel-wide bitmap at x 100 spans 80 to 120.
		int left2 = curScreenCoords.x - background.getWidth() / 2;
		int right2 = left2 + background.getWidth();
		int top2 = curScreenCoords.y - background.getHeight() / 2;
		int bottom2 = top2 + background.getHeight();

		markerb.setBounds(left2, top2, right2, bottom2);

		markerb.draw(c);
	}

	@Override
	public void draw(android.graphics.Canvas canvas, MapView mapV,
			boolean shadow) {
		// Backgrounds are drawn only in the non-shadow pass, before super draws the markers, so
		// the markers sit on top.
		if (!shadow) {

			if (drawBackground && zoom > 14) {

				Projection pj = mapV.getProjection();
				Point curScreenCoords = new Point();

				for (int i = mOverlays.size() - 1; i >= 0; --i) {
					GoogleMapOverlayItem item = mOverlays.get(i);

					pj.toPixels(item.getPoint(), curScreenCoords);

					onDrawItem(canvas, item, curScreenCoords);
				}

			}

			super.draw(canvas, mapV, shadow);
		}
	}

	/**
	 * With cancel true the click only dismisses the dialog, so a null action is never read.
	 */
	final protected class OKListener implements View.OnClickListener {

		private boolean cancel = false;
		private Dialog dialog;
		private String action;

		public OKListener(final Dialog dialog, final String action,
				boolean IsCancelButton) {
			this.dialog = dialog;
			cancel = IsCancelButton;
			this.action = action;
		}

		public void onClick(final View v) {
			dialog.dismiss();
			if (!cancel) {
				// A cache with id 0 is not stored locally, so it is opened by GC code. Navigation
				// then waits for the "readed" event sent to eventListener.
				if (ci.id == 0 && ci.GCcode != null) {
					if (action.equals("detail")) {					
						u.setEventSenderListener(null);
						u.ShowCacheDetailGC(ci.GCcode, ci.gctype,
							false);
					} else if (action.equals("navigate")) {
						u.setEventSenderListener(eventListener);
						u.ShowCacheDetailGC(ci.GCcode, ci.gctype,
								true);
					}
				} else {
					// For a locally stored cache, updateLastFoundCache runs before either action.
					ci.updateLastFoundCache(u.base.db);
					if (action.equals("detail")) {
						Intent i = new Intent(u.base.ctx, CacheDetail.class);
						i.putExtra("id", ci.id);
						u.base.StartActivity(i);
					} else if (action.equals("navigate")) {
						u.setEventSenderListener(eventListener);
						u.RunNavigation(ci);
					}
				}
			}
		}
	}

	/**
	 * On "readed" it navigates to u.ci, the cache Utils loaded by GC code, not to the overlay's ci
	 * field.
	 */
	@Override
	public void onEventSend(String message) {
		if (message.equals("readed"))
		{
			u.RunNavigation(u.ci);
		}
	}
}
