/*
 * Shows geocaches as markers on a Google map inside a tab and polls the visible region once a
 * second. ShowMap runs on the UI thread, records the region and camera, schedules its next tick
 * through a sleeping thread and, when MapUtils asks for a refresh, starts a worker that runs
 * ShowCaches. ShowCaches loads caches online or from the database and builds marker options;
 * RefreshMap then places them and records which cache each marker id stands for, which the marker
 * dialog and OKListener read. Pause, stop and destroy end the polling, and onResume starts it
 * again.
 */
package geocaching.columbus.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import geocaching.columbus.CacheDetail;
import geocaching.columbus.MessageSender;
import geocaching.columbus.OnEventListener;
import geocaching.columbus.OnMessageListener;
import geocaching.columbus.R;
import geocaching.columbus.Utils;
import geocaching.columbus.adapters.CacheAdapter;
import geocaching.columbus.components.DialogWidth;
import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.classes.CacheInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapGoogle extends TabActivity implements OnMessageListener, OnEventListener, GoogleMap.OnMapClickListener {
	private MapUtils mapUtils;

	private GoogleMap mapView;

	/**
	 * Text for ShowMessage, where an empty string hides tvMessage; worker threads write it and
	 * then post ShowMessage to mHandler.
	 */
	String message = "";
	TextView tvMessage;
	TextView tvMessage1;
	/**
	 * Created while the activity is constructed on the UI thread, so every Runnable posted to it
	 * runs there.
	 */
	final Handler mHandler = new Handler();
	/**
	 * The newest timer thread; an older one that finds itself replaced posts nothing more.
	 */
	Thread mCurrentThread = null;
	/**
	 * Cleared by onPause, onStop and onDestroy, so ShowMap stops scheduling new ticks.
	 */
	private boolean runthread = true;

	/**
	 * Last loaded list; RefreshMap pairs the i-th marker with the i-th entry, and the DOWNLOAD
	 * menu item hands it to MapUtils.
	 */
	List<CacheInfo> caches = null;
	/**
	 * Captured on the UI thread at each ShowMap tick, together with cameraPosition, for ShowCaches
	 * to read on its worker thread.
	 */
	VisibleRegion vr = null;
	CameraPosition cameraPosition = null;
	Utils u;
	/**
	 * Cache of the last tapped marker, read by OKListener when a dialog button is pressed.
	 */
	CacheInfo ci = null;
	/**
	 * Set by the tap mode menu item; the next map click opens the tap dialog and clears it.
	 */
	boolean tapmode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapUtils = new MapUtils(base);
		mapUtils.setMessageSenderListener(this);

		base.Init(R.layout.mapgoogle, 2);
		tvMessage = (TextView) findViewById(R.id.tvMessage);
		tvMessage1 = (TextView) findViewById(R.id.tvMessage1);
		u = new Utils(base);
		mapUtils.base.InitGps();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 with RESULT_OK marks the map for reload, so the next ShowMap tick starts
		// a new ShowCaches worker.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			mapUtils.refreshmap = true;
		}
	}

	/**
	 * map rotation vs. stored/last position & zoom level
	 */
	private void Init() {
		mapUtils.Init(null);

		SharedPreferences settings = getSharedPreferences("global", MODE_PRIVATE);
		// With the rotation flag set, the centre comes from stored microdegree integers, e.g.
		// 48123456 becomes 48.123456; otherwise the camera follows MapUtils.lastPoint when it is
		// set.
		boolean rotation = settings.getBoolean("rotation", false);
		if (!rotation) {
			if (mapUtils.lastPoint != null) {
				mapView.moveCamera(CameraUpdateFactory.newLatLng(mapUtils.lastPoint));
			}
		} else {
			int latitudeStored = settings.getInt("latitude", 0);
			int longitudeStored = settings.getInt("longitude", 0);

			LatLng point = new LatLng(latitudeStored / 1e6, longitudeStored / 1e6);
			mapView.moveCamera(CameraUpdateFactory.newLatLng(point));

			SharedPreferences.Editor editor = getSharedPreferences("global", MODE_PRIVATE).edit();
			// clear() removes every key in "global", the rotation flag too, so the stored point is
			// used once and the next Init follows lastPoint.
			editor.clear();
			editor.commit();
		}
		// The zoom is applied after the move in both branches.
		mapView.moveCamera(CameraUpdateFactory.zoomTo(mapUtils.zoomlevel));

		mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				boolean processed=false;
				// Only markers placed by RefreshMap are in markersCaches; for any other marker
				// false is returned, so the map keeps its own click handling.
				if (markersCaches.containsKey(marker.getId())) {
				ci = markersCaches.get(marker.getId());
				// A stored cache is read again; an online one is shown as the search gave it.
				if (ci.id > 0)
					ci = CacheInfo.getCacheById(base.db, ci.id);
				final DialogWidth dialog = new DialogWidth(base.ctx, geocaching.columbus.R.style.dialog1,
						geocaching.columbus.R.layout.cachemapdialog);

				Button buttonCancel = (Button) dialog.findViewById(geocaching.columbus.R.id.buttonCancel);
				Button buttonNavigate = (Button) dialog.findViewById(geocaching.columbus.R.id.buttonNavigate);

				Button buttonDetail = (Button) dialog.findViewById(geocaching.columbus.R.id.buttonDetail);
				CacheAdapter cacheAdapter = new CacheAdapter(base);
				cacheAdapter.FillLayout(ci, dialog);

				buttonDetail.setVisibility(View.VISIBLE);
				buttonNavigate.setVisibility(View.VISIBLE);
				// Detail and Navigate share OKListener and differ only in the action string;
				// Cancel alone gets the cancel flag, so it only dismisses.
				buttonNavigate.setOnClickListener(new OKListener(dialog, "navigate", false));
				buttonDetail.setOnClickListener(new OKListener(dialog, "detail", false));

				dialog.show();

				buttonCancel.setOnClickListener(new OKListener(dialog, null, true));
				processed=true;
				}
				
				return processed;
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return mapUtils.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MapUtils.MYLOCATION_ID:
			// Centres on the GPS fix only when one exists; the zoom is kept.
			if (mapUtils.base.currentLocation() != null) {
				LatLng point = new LatLng(mapUtils.base.currentLocation().getLatitude(), mapUtils.base
						.currentLocation().getLongitude());
				mapView.moveCamera(CameraUpdateFactory.newLatLng(point));
			}
			break;
		case MapUtils.DISPLAY_ID:
			mapUtils.SetDisplayOptions();
			break;
		case MapUtils.ONLINEMAP_ID:
			// Works as a toggle: an active online source is switched off with 0, otherwise the
			// user picks one.
			if (mapUtils.onlinemap != 0)
				mapUtils.SetOnline(mapView, 0);
			else
				mapUtils.SelectOnlineMap(mapView, null);
			break;
		case MapUtils.MAP_TYPE:
			mapUtils.SwitchMapType(mapView, null);
			break;
		case MapUtils.MAP_TAP_MODE:
			// Shows the hint and arms tapmode; onMapClick handles the next tap.
			tvMessage1.setVisibility(View.VISIBLE);
			tapmode=true;
			break;
		case MapUtils.DOWNLOAD:
			mapUtils.DownloadCaches(caches);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapUtils.base.onResume();

		// Only missing, outdated or disabled Play services get the library's error dialog; other
		// results go on to the map setup.
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Showing status
		if (result == ConnectionResult.SERVICE_MISSING
				|| result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| result == ConnectionResult.SERVICE_DISABLED) {

			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, this,
					69);
			dialog.show();

		}

		tapmode=false;
		// The map is set up on the first resume that finds it; if getMap returns null, setup is
		// tried again on the next resume.
		if (mapView == null) {
			mapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview))
					.getMap();

			if (mapView != null) {
				mapView.setOnMapClickListener(this);
				mapView.moveCamera(CameraUpdateFactory.zoomTo(mapUtils.zoomlevel));
				mapUtils.SetMapRender(mapView, null, false);
				mapView.setMyLocationEnabled(true);

				// start polling the visible region
				runthread = true;
				mHandler.post(ShowMap);

				// Each layout pass of the map view posts RefreshMap, so markers are drawn again
				// after layout changes.
				View map = getSupportFragmentManager().findFragmentById(R.id.mapview).getView();
				if (map.getViewTreeObserver().isAlive()) {
					map.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									mHandler.post(RefreshMap);
								}
							});
				}

				Init();

				mapView.getUiSettings().setZoomControlsEnabled(true);
			}
		} else {
			// polling was stopped in onPause/onStop, so start it again
			runthread = true;
			mHandler.post(ShowMap);
			Init();
			// Redraws the markers of the last load, if any; RefreshMap itself skips empty or
			// mismatched lists.
			mHandler.post(RefreshMap);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		StopGPS();
		runthread = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		StopGPS();
		// Only scheduling stops here; a worker already inside ShowCaches still runs to its end.
		runthread = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		StopGPS();
		runthread = false;
	}

	public void StopGPS() {
		mapUtils.base.StopGPS();
	}

	/**
	 * Show caches on visible region
	 * 
	 * @return true when the markers were prepared
	 */
	private synchronized boolean ShowCaches() {
		// Synchronized, so a worker started by a newer tick waits here until the previous load
		// returns.
		boolean retvalue = false;
		if (vr == null)
			return retvalue;

		double left = vr.latLngBounds.southwest.longitude;
		double top = vr.latLngBounds.northeast.latitude;
		double right = vr.latLngBounds.northeast.longitude;
		double bottom = vr.latLngBounds.southwest.latitude;

		// A non-zero onlinemap loads from the online source after showing a loading message; 0
		// reads the database.
		if (mapUtils.onlinemap != 0) {
			message = getString(R.string.loading);
			mHandler.post(ShowMessage);
			caches = mapUtils.GetCachesOnlineGoogle(vr);
		} else {
			// Half spans in degrees, latitude first, e.g. left 8.5 and right 8.7 give 0.1. Zoom is
			// truncated to an int.
			caches = mapUtils.GetCachesOffline(cameraPosition.target, (top - bottom) / 2, (right - left) / 2,
					(int) cameraPosition.zoom);
		}

		if (caches == null) {
			message = "ERROR";
			mHandler.post(ShowMessage);
			retvalue = false;
		} else {
			if (caches != null && caches.size() > 0) {
				// Over 500 caches, or the morecaches flag of MapUtils, shows the more_tiles hint;
				// retvalue is still set true below if markers get built.
				if (caches.size() > 500 || mapUtils.morecaches) {
					message = base.ctx.getString(R.string.more_tiles);
					mHandler.post(ShowMessage);
					retvalue = false;
				}
				// show too many caches only from online maps
				if (caches.size() > 500 && mapUtils.onlinemap == 0) {
				} else {
					// stopthread is reset before the loop; a later ShowMap tick sets it so this
					// loop returns false, leaving a marker list shorter than caches that
					// RefreshMap skips.
					mapUtils.stopthread = false;
					markers = new ArrayList<MarkerOptions>();
					markersbg = new ArrayList<MarkerOptions>();
					// GOOGLEMAP MARKER LOAD
					String[] map = base.db.getSetting("mapmodes").split(",");
					// A mapmodes setting that is empty or holds more than one value falls back to
					// "1"; only "1" draws background icons.
					if (map[0].equals("") || map.length != 1) {
						map = new String[] { "1" };
					}
					boolean drawBackground = map[0].equals("1");

					BitmapDescriptor background = BitmapDescriptorFactory
							.fromResource(R.drawable.icons_background);

					for (int i = 0; i < caches.size(); i++) {
						if (mapUtils.stopthread) {
							mapUtils.stopthread = false;
							return false;
						}
						CacheInfo ci = caches.get(i);
						// Above 100 caches the extra small icons are used and no backgrounds are
						// drawn, e.g. 150 caches give 150 markers and an empty background list.
						BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(caches.size() > 100 ? ci
								.ResourceTypeExtraSmall() : ci.ResourceTypeSmall());

						if (drawBackground && caches.size() <= 100) {
							MarkerOptions markerbg = new MarkerOptions().position(
									new LatLng(ci.Latitude, ci.Longitude)).title("").anchor(0.5f, 0.5f)
									.icon(background);
							markersbg.add(markerbg);
						}

						// Markers follow the order of caches, which RefreshMap relies on to map
						// marker ids to caches.
						MarkerOptions marker = new MarkerOptions().position(new LatLng(ci.Latitude, ci.Longitude))
								.title(ci.Name).anchor(0.5f, 0.5f).icon(icon);
						markers.add(marker);
					}
					retvalue = true;
				}
			}
			// The message is cleared only when no more_tiles hint applies; an empty list ends here
			// with false.
			if (!mapUtils.morecaches && caches.size() <= 500) {
				message = "";
				mHandler.post(ShowMessage);
			}
		}
		return retvalue;
	}

	public final Runnable ShowMessage = new Runnable() {
		public void run() {
			if (message.equals(""))
				tvMessage.setVisibility(View.INVISIBLE);
			else {
				tvMessage.setVisibility(View.VISIBLE);
				tvMessage.setText(message);
			}
		}
	};

	/**
	 * Runs on the UI thread. It reschedules itself through a thread that sleeps 1 s and posts
	 * again. Every tick with refreshmap set asks any running load to stop and starts a new one, which
	 * waits for it to end.
	 */
	final Runnable ShowMap = new Runnable() {
		public void run() {
			if (runthread) {
				// Region and camera are read on the UI thread, as the map object requires, and
				// kept for ShowCaches.
				vr = mapView.getProjection().getVisibleRegion();
				cameraPosition = mapView.getCameraPosition();
				mCurrentThread = new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						try {
							// The one second sleep sets the poll interval; an interrupt is only
							// logged and the next tick is posted at once.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Log.e("ERROR", e.getMessage());
						}
						// A poll that a resume has replaced with a newer one ends here.
						if (mCurrentThread == this)
							mHandler.post(ShowMap);
					}
				};
				mCurrentThread.start();
			}
			if (mapUtils.refreshmap) {
				// Asks a running ShowCaches loop to stop before the new worker starts.
				mapUtils.stopthread = true;
				Thread t = new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						// RefreshMap is posted only when markers were built.
						if (ShowCaches()) {
							mHandler.post(RefreshMap);
						}
					}
				};
				t.start();
			}
			// Passes the current centre and truncated zoom to MapUtils on every tick, even one
			// where polling is stopping.
			mapUtils.SetRefreshMap(mapView.getCameraPosition().target, (int) mapView.getCameraPosition().zoom);
		}
	};

	/**
	 * The Runnable that is executed for refreshing the Overlay
	 */
	private Runnable RefreshMap = new Runnable() {
		public void run() {
			// Skips when nothing was built or when the marker count differs from caches, as after
			// a stopped load.
			if (markers == null || markers.size() <= 0 || caches == null || markers.size() != caches.size())
				return;
			// Clears all markers and rebuilds markersCaches, so ids from earlier draws no longer
			// open a dialog.
			mapView.clear();
			markersCaches=new HashMap<String, CacheInfo>();
			if (markersbg != null) {
				int i = 0;
				// Background markers share the index of their cache, so a tap on either kind finds
				// the same cache.
				for (MarkerOptions marker : markersbg) {
					if (caches.size() < i + 1)
						break;
					Marker m=mapView.addMarker(marker);
					markersCaches.put(m.getId(), caches.get(i));
					i++;
				}
			}
			int i = 0;
			for (MarkerOptions marker : markers) {
				if (caches.size() < i + 1)
					break;
				Marker m=mapView.addMarker(marker);
				markersCaches.put(m.getId(), caches.get(i));
				i++;
			}
		}
	};
	List<MarkerOptions> markers = null;
	List<MarkerOptions> markersbg = null;
	HashMap<String, CacheInfo> markersCaches=null;

	@Override
	public void onMessageSend(String message, MessageSender.MessageType type) {
		// Callers may be on worker threads, so the text is shown by posting ShowMessage.
		this.message = message;
		mHandler.post(ShowMessage);
	}

	@Override
	public void onEventSend(String message) {
		// Only the "readed" event acts, starting navigation through the Utils helper.
		if (message.equals("readed")){
			u.RunNavigation(u.ci);
		}
	}
	
    /**
     * Click handler for the buttons of the cache dialog.
     */    
	protected final class OKListener implements View.OnClickListener {
		private boolean cancel = false;
		private Dialog dialog;
		private String action;

		public OKListener(Dialog dialog, String action, boolean IsCancelButton) {
			this.dialog = dialog;
			cancel = IsCancelButton;
			this.action = action;
		}

		@Override
		public void onClick(View v) {
			// The dialog is dismissed first for every button; the cancel button stops there.
			dialog.dismiss();
			if (!cancel) {
				// A cache with id 0 and a GC code is an online result and opens through
				// ShowCacheDetailGC, whose last argument is true for navigation; all others are
				// stored caches.
				if (ci.id==0 && ci.GCcode!=null ){
					if (action.equals("detail")) {
						u.setEventSenderListener(null);
			   			u.ShowCacheDetailGC(ci.GCcode,ci.gctype,false);
			   		} else if (action.equals("navigate")){
			   			// For navigation base.ctx is registered as event listener; the detail
			   			// branch clears it.
			   			u.setEventSenderListener((OnEventListener)base.ctx);
			   			u.ShowCacheDetailGC(ci.GCcode,ci.gctype,true);
			   		}
				}else{
					// Stored caches get updateLastFoundCache before either action.
					ci.updateLastFoundCache(u.base.db);
   					if (action.equals("detail")) {
   						Intent i = new Intent(u.base.ctx, CacheDetail.class);
   						// CacheDetail receives the cache id under the "id" extra.
   						i.putExtra("id", ci.id);
   						u.base.StartActivity(i);
   					} else if (action.equals("navigate")){
   						u.setEventSenderListener((OnEventListener)base.ctx);
   						u.RunNavigation(ci);
   					}
				}
			}
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		// Outside tap mode clicks do nothing; in tap mode one click opens the dialog, then tap
		// mode ends and the hint is hidden.
		if (tapmode)
		{
			MapUtils.ShowTapdialog(point.latitude, point.longitude, u.base.ctx);
			tapmode=false;
			((Activity) u.base.ctx).findViewById(R.id.tvMessage1).setVisibility(View.GONE);
		}
	}
}
