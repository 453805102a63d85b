/*
 * Holds the map state and actions shared by the Google Maps and osmdroid map screens: layer
 * choice, online tile overlays, cache lookup and the download dialogs. The constructor and Init
 * load the layer, zoom, focused cache and start position from settings and intent extras.
 * SetMapRender then builds or swaps overlays and tile sources; when the online layer needs a
 * login, it starts one on a background thread and is called again through mHandler once that
 * finishes. SetRefreshMap decides from successive map positions when refreshmap is set, and
 * GetCaches reads caches for the visible area from the database or from a searcher. Map info and
 * detail responses are kept in stack and stackCache, keyed by tile and by map index, and reused by
 * the tap lookup and by the bulk download thread, which passes its result to DownloadCaches
 * through mHandler.
 */
package geocaching.columbus.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import geocaching.columbus.CacheEdit;
import geocaching.columbus.GpsData;
import geocaching.columbus.Group;
import geocaching.columbus.ListFilter;
import geocaching.columbus.MessageSender;
import geocaching.columbus.R;
import geocaching.columbus.Utils;
import geocaching.columbus.classes.CacheListRecords;
import geocaching.columbus.classes.SafeThread;
import geocaching.columbus.components.DialogWidth;
import geocaching.columbus.http.HttpData;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.classes.CacheInfoGC;
import geocaching.columbus.http.classes.CacheSearcher;
import geocaching.columbus.http.factory.CacheInfoFactory;
import geocaching.columbus.managers.CacheDownloadManager;
import geocaching.columbus.managers.CacheDownloadManagerOC;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import microsoft.mappoint.TileSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Extends MessageSender, so SendMessage calls here go through the base class, while
 * base.SendMessage goes to the shared GpsData object.
 */
public class MapUtils extends MessageSender
{
	public static final int MYLOCATION_ID = 4;

	public static final int DISPLAY_ID = 6;

	public static final int ONLINEMAP_ID = 7;

	public static final int MAP_OSM_HELP = 9;

	public static final int MAP_TYPE = 8;

	public static final int MAP_TAP_MODE = 10;

	public static final int DOWNLOAD = 11;

	/**
	 * Static and shared by every dialog this class opens. Each new dialog replaces the reference,
	 * and listeners that call dialog.dismiss or dialog.hide act on whatever dialog the field holds
	 * at that moment.
	 */
	private static DialogWidth dialog;

	protected CharSequence[] _options;

	protected boolean[] _selections;

	public GpsData base;

	public CacheInfo ci = null;

	ListFilter filter = new ListFilter();

	/**
	 * 0 means offline; the cache data then comes from the local database. 1 selects the online
	 * tile overlay and its login flow. Any other value is passed to
	 * CacheInfoFactory.GetCacheSearcher as the site type.
	 */
	int onlinemap = 0;

	/**
	 * The last map centre seen by SetRefreshMap. Setting it to null makes the next SetRefreshMap
	 * call treat the map as moved, which is how several actions force a refresh.
	 */
	public LatLng lastPoint = null;

	public int zoomlevel = 16;

	/**
	 * Read by the map screens to decide whether to reload caches. SetRefreshMap sets it, using
	 * delay to hold off online reloads until the map has stopped moving.
	 */
	public boolean refreshmap = true;

	public boolean stopthread = false;

	int mapLayer = 0;

	int selection = 0;

	/**
	 * Counts SetRefreshMap calls in online mode since the last movement. SetOnline presets it to 3
	 * so that the first call with an unchanged position refreshes at once.
	 */
	int delay = 0;

	/**
	 * Keeps the "download stored caches too" checkbox state between download dialogs for the
	 * lifetime of this object.
	 */
	private Boolean downloadStored = false;

	private TilesOverlay mTilesOverlay = null;

	private TilesOverlay onlineTilesOverlay = null;

	private MapTileProviderBase mProvider = null;

	private MapTileProviderMap mProviderMap = null;

	private HttpData httpdata = null;

	private List<Group> grouplist;

	private Spinner sGroup;

	/**
	 * Created together with this object, so it is bound to that thread's Looper. Runnables posted
	 * from worker threads therefore run back on that thread.
	 */
	final Handler mHandler = new Handler();

	Boolean follow = false;

	public static String Defaultmap = Integer.toString(MapLayerSelector.MAPMAPNIK);

	public boolean morecaches = false;

	private MapView mapviewosm = null;	

	MyLoc mLocationOverlay;

	Boolean isLine = false;

	private ScaleBarOverlay scaleBarOverlay = null;
	
	/**
	 * The tile source last set on the osmdroid view. It starts at -1, so the first render always
	 * sets a source; later renders skip setTileSource when the layer is unchanged.
	 */
	private int baselayer = -1;

	public CompassOverlay compassOverlay = null;

	public InternalCompassOrientationProvider icompass = null;

	/**
	 * Posted after a successful LoginMap, so that rendering resumes with login=false and does not
	 * start another login.
	 */
	private Runnable AfterLoginMap = new Runnable()
	{
		@Override
		public void run()
		{
			SetMapRender(null, mapviewosm, false);
		}
	};

	private Runnable AfterLoginMapError = new Runnable()
	{
		@Override
		public void run()
		{
			base.SendMessage("There was an error to connect to online map", MessageType.Normal);
		}
	};

	/**
	 * Posted after Login() finishes. It re-renders only if the new HttpData reports Logged, so a
	 * failed login leaves the map as it was.
	 */
	private Runnable AfterLogin = new Runnable()
	{
		@Override
		public void run()
		{
			if (httpdata != null && httpdata.Logged)
				SetMapRender(null, mapviewosm, false);
		}
	};

	
	PathOverlay pathOverlay = null;

	String tileinfo = "";

	String tileXy = "";
	
	/**
	 * Cache of map.info responses, keyed "x_y_zoom", for example "4412_2690_13". Get returning an
	 * empty string is treated as a miss.
	 */
	StackString stack = new StackString(10);
	
	/**
	 * Cache of map.details responses keyed by a cache's map index, used both by the tap lookup and
	 * by the bulk download.
	 */
	StackString stackCache = new StackString(10);

	private List<CacheInfo> listCaches = null;

	private String splitString = ",";
	
	/**
	 * Reads the stored layer and zoom through the parameter, because this.base is not assigned
	 * yet. A non-numeric stored value would make parseInt throw here.
	 */
	public MapUtils(GpsData base)
	{
		mapLayer = Integer.parseInt(base.db.getSetting("map_layer", Defaultmap));
		zoomlevel = Integer.parseInt(base.db.getSetting("map_zoom", "16"));
		
		this.base = base;
	}

	/**
	 * Must run before the menu and display options are used, because it sizes _options and
	 * _selections. It also sets lastPoint, which SetRefreshMap compares against later.
	 */
	public void Init(MapView mapview)
	{
		int id = 0, lat = 0, lon = 0, online = 0;
		Bundle extras = ((Activity) base.ctx).getIntent().getExtras();
		if (extras != null)
		{
			id = extras.getInt("id", 0);
			lat = (int) extras.getDouble("lat", 0);
			lon = (int) extras.getDouble("lon", 0);
			online = extras.getInt("online", 0);
			zoomlevel = extras.getInt("zoom", zoomlevel);
			
			base.db.setSetting("map_zoom", Integer.toString(zoomlevel));
		}

		// With no id in the extras, the id of the cache last viewed (the "actualid" parameter) is
		// used instead.
		if (id == 0)
			id = base.GetParam("actualid", 0);

		if (id > 0)
		{
			ci = CacheInfo.getCacheById(base.db, id);
		}

		// The second option, "only cache points", is offered only when the cache has a cacheid, so
		// _selections has index 1 only in that case.
		if (ci != null && ci.cacheid != null && !ci.cacheid.equals(""))
		{
			_options = new String[]
			{ base.ctx.getString(R.string.mapmenudisplaywaypoints), base.ctx.getString(R.string.mapmenudisplayonlycachepoints) };
		}
		else
			_options = new String[]
			{ base.ctx.getString(R.string.mapmenudisplaywaypoints) };

		_selections = new boolean[_options.length];

		filter.Init(ListFilter.EnumSortBy.DistanceInterval);

		filter.DisplayWaypoints = base.db.getSetting("mapmenudisplaywaypoints", "1").equals("1");

		// A cache with real coordinates centres the map on itself and turns off
		// follow-my-location, so the view is not pulled away to the GPS position.
		if (ci != null && ci.Latitude != 0.0 && ci.Longitude != 0.0)
		{
			if (ci.cacheid != null && !ci.cacheid.equals(""))
			{
				filter.CacheID = ci.cacheid;
				_selections[1] = base.db.getSetting("mapmenudisplayonlycachepoints", "1").equals("1");
				filter.DisplayOnlyCachePoints = _selections[1];
			}

			base.db.setSetting("followMyLocation", "0");
			lastPoint = new LatLng(ci.Latitude, ci.Longitude);
		}

		// Runs before the lat/lon check below because SetOnline clears lastPoint. Explicit start
		// coordinates therefore still win when both extras are given.
		if (online != 0)
			SetOnline(mapview, online);

		if (lat != 0 && lon != 0)
			lastPoint = new LatLng(lat / 1E6, lon / 1E6);

	}

	/**
	 * Rebuilds the whole menu each time it is prepared, so the online-map item shows enable or
	 * disable to match the current onlinemap value. The third argument of add sets the display
	 * order, not the insertion order.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		menu.add(0, MYLOCATION_ID, 0, R.string.my_position).setIcon(android.R.drawable.ic_menu_mylocation);
		menu.add(0, DISPLAY_ID, 1, R.string.mapdisplayoptions).setIcon(android.R.drawable.ic_menu_preferences);
		if (onlinemap != 0)
			menu.add(0, ONLINEMAP_ID, 2, R.string.onlinemap_disable).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		else
			menu.add(0, ONLINEMAP_ID, 2, R.string.onlinemap_enable).setIcon(R.drawable.globe);

		menu.add(0, MAP_OSM_HELP, 6, R.string.help).setIcon(android.R.drawable.ic_menu_help);

		menu.add(0, MAP_TYPE, 3, R.string.map_layer).setIcon(R.drawable.equalizer);
		menu.add(0, MAP_TAP_MODE, 5, R.string.tap_mode).setIcon(R.drawable.wizard);

		menu.add(0, DOWNLOAD, 4, R.string.download).setIcon(R.drawable.ic_menu_move_down);
		return true;
	}

	/**
	 * Switches the online source and forces a fresh render with login allowed. lastPoint=null and
	 * delay=3 make the next SetRefreshMap call request a cache reload straight away.
	 */
	public void SetOnline(MapView osmmapview, int GCType)
	{
		onlinemap = GCType;
		lastPoint = null;
		delay = 3;
		SetMapRender(null, osmmapview, true);
	}

	public void SetOnline(GoogleMap mapview, int GCType)
	{
		onlinemap = GCType;
		lastPoint = null;
		delay = 3;
		SetMapRender(mapview, null, true);
	}
	

	/**
	 * Copies the filter state into the checkboxes before showing them, so the dialog shows the
	 * live values even if they were changed elsewhere.
	 */
	public void SetDisplayOptions()
	{
		// setup multi choice dialog
		_selections[0] = filter.DisplayWaypoints;
		if (_selections.length > 1)
			_selections[1] = filter.DisplayOnlyCachePoints;

		AlertDialog dialog = new AlertDialog.Builder(base.ctx).setTitle(R.string.mapdisplayoptions).setMultiChoiceItems(_options, _selections,
				new DialogInterface.OnMultiChoiceClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						// user checked or unchecked a box
						if (which == 0)
						{
							filter.DisplayWaypoints = isChecked;
							base.db.setSetting("mapmenudisplaywaypoints", isChecked ? "1" : "0");
						}
						else if (which == 1)
						{
							filter.DisplayOnlyCachePoints = isChecked;
							base.db.setSetting("mapmenudisplayonlycachepoints", isChecked ? "1" : "0");
						}
					}
				}).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				dialog.dismiss();
				// Clearing lastPoint makes the next SetRefreshMap call see a moved map, so the
				// changed filter takes effect on the next reload.
				lastPoint = null;
			}
		}).create();

		dialog.show();

	}

	/**
	 * Saves the chosen layer, then either re-renders in place when the new layer uses the same map
	 * engine, or opens the other map activity. That activity reads map_layer in its constructor.
	 */
	public void SwitchMapType(final GoogleMap mapview, final MapView osmmapview)
	{
		selection = Integer.parseInt(base.db.getSetting("map_layer", Defaultmap));
		AlertDialog dialog = new AlertDialog.Builder(base.ctx).setTitle(R.string.mapdisplayoptions)
				.setSingleChoiceItems(MapLayerSelector.layers, selection, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						selection = which;
					}
				}).setPositiveButton(base.ctx.getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						dialog.dismiss();
						// Picking the layer that is already active does nothing, and the setting
						// is left unchanged.
						if (selection != mapLayer)
						{
							base.db.setSetting("map_layer", Integer.toString(selection));
							
							Intent i = null;
							int zoom = zoomlevel;
							
							// layers 0 and 1 are rendered by Google maps, the rest by osmdroid
							if (selection < 2)
							{
								if (mapLayer > 1)
								{
									i = new Intent(base.ctx, MapGoogle.class);
									if (zoom < 19)
										zoom++;
								}
								else
								{ 
									mapLayer = selection;
									SetMapRender(mapview, osmmapview, true);
								}
							}
							else
							{
								if (mapLayer < 2)
								{
									i = new Intent(base.ctx, MapOSM.class);
									
									if (zoomlevel > 0)
										zoom--;
									
								}
								else
								{ 
									mapLayer = selection;
									SetMapRender(mapview, osmmapview, true);
								}
							}

							if (i != null)
							{
								// The extras use the same degrees times 1E6 convention that Init
								// reads back.
								if (lastPoint != null)
								{
									i.putExtra("lat", lastPoint.latitude * 1E6);
									i.putExtra("lon", lastPoint.longitude * 1E6);
								}

								if (zoomlevel != 0)
									i.putExtra("zoom", zoom);

								base.StartActivity(i);
							}

						}
					}
				}).create();

		dialog.show();

	}

	/**
	 * On Google Maps only the map type is set: satellite for layer 1, normal otherwise. The
	 * osmdroid branch adds overlays once, handles the online layer, and then sets up the base tile
	 * source. Overlays inserted at index 0 are drawn beneath the location, compass and scale
	 * overlays.
	 */
	public void SetMapRender(GoogleMap mapview, MapView osmmapview, boolean login)
	{
		int mapType = GoogleMap.MAP_TYPE_NORMAL;
		if (mapview != null)
		{
			if (mapLayer == 1)
				mapType = GoogleMap.MAP_TYPE_SATELLITE;
			mapview.setMapType(mapType);
		}
		else if (osmmapview != null)
		{
			// The location and compass overlays are created only on the first osmdroid render and
			// then reused, so repeated renders do not stack duplicates.
			if (mLocationOverlay == null)
			{
				mLocationOverlay = new MyLoc(base.ctx, osmmapview);
				osmmapview.getOverlays().add(mLocationOverlay);
				mLocationOverlay.setUseSafeCanvas(true);
				mLocationOverlay.setDrawAccuracyEnabled(true);

				icompass = new InternalCompassOrientationProvider(base.ctx);
				compassOverlay = new CompassOverlay(base.ctx, icompass, osmmapview);
				osmmapview.getOverlays().add(compassOverlay);
			}

			// Reapplies the stored follow flag now that the location overlay is sure to exist.
			SetFollow(follow);

			Utils u = new Utils(base);

			if (scaleBarOverlay == null)
			{
				this.scaleBarOverlay = new ScaleBarOverlay(base.ctx);
				if (!u.IsKiloMeters())
					this.scaleBarOverlay.setImperial();
				osmmapview.getOverlays().add(this.scaleBarOverlay);
			}

			// Online layer 1 needs an HttpData login and then a map session token. Each missing
			// step is done on a new thread, and this method returns early and runs again through
			// mHandler once that step is done.
			if (onlinemap == 1)
			{
				if (login && (httpdata == null || !httpdata.Logged))
				{
					mapviewosm = osmmapview;
					Thread t = new Thread()
					{
						public void run()
						{
							// Prepares a Looper for this worker thread so that Android calls made
							// during login which require one can run here.
							Looper.prepare();
							Login();
						}
					};
					t.start();
					return;
				}
				else if (httpdata.mapSessionToken.equals(""))
				{
					Thread t = new Thread()
					{
						public void run()
						{
							Looper.prepare();
							if (httpdata.LoginMap())
								mHandler.post(AfterLoginMap);
							else
								mHandler.post(AfterLoginMapError);
						}
					};

					t.start();
					return;
				}

				// Removing before re-adding keeps exactly one instance of the online overlay in
				// the list across repeated renders.
				if (onlineTilesOverlay != null)
					osmmapview.getOverlays().remove(onlineTilesOverlay);

				if (mProviderMap == null)
				{
					mProviderMap = new MapTileProviderMap(base.ctx);
					mProviderMap.setTileSource(MapLayerSelector.GetRenderer(base, MapLayerSelector.MAPGCLAYER));
					onlineTilesOverlay = new MapOSMOnlineOverlay(mProviderMap, base, u, this);
				}

				// Added at index 0 before the base tile overlay below is also inserted at index 0,
				// so the base overlay ends up underneath the online overlay.
				osmmapview.getOverlays().add(0, onlineTilesOverlay);
			}
			else
			{
				if (onlineTilesOverlay != null)
					osmmapview.getOverlays().remove(onlineTilesOverlay);
				mProviderMap = null;
				onlineTilesOverlay = null;
				lastPoint = null;
			}

			// Whatever base overlay the last render added is removed first, and then rebuilt or
			// dropped for the current layer.
			if (mTilesOverlay != null)
				osmmapview.getOverlays().remove(mTilesOverlay);
			
			// Layer 11 draws topo tiles as an overlay on top of the BASE tile source.
			if (mapLayer == 11)
			{
				mProvider = new MapTileProviderMap(base.ctx);
				mProvider.setTileSource(TileSourceFactory.TOPO);
				mTilesOverlay = new TilesOverlay(mProvider, base.ctx);
				osmmapview.getOverlays().add(0, mTilesOverlay);
				baselayer = 11;
				osmmapview.setTileSource(TileSourceFactory.BASE);
			}else
			{
				// Layers 12 to 14 draw their renderer as an overlay on Mapnik base tiles, and
				// baselayer records MAPMAPNIK as the active base.
				if (mapLayer >= 12 && mapLayer < 15)
				{
					mProvider = new MapTileProviderMap(base.ctx);
					mProvider.setTileSource(MapLayerSelector.GetRenderer(base, mapLayer));
					mTilesOverlay = new TilesOverlay(mProvider, base.ctx);
					osmmapview.getOverlays().add(0, mTilesOverlay);
					baselayer = MapLayerSelector.MAPMAPNIK;
					osmmapview.setTileSource(TileSourceFactory.MAPNIK);
				}
				else
				{
					mProvider = null;
					mTilesOverlay = null;
					// Every other layer is set as the view's own tile source, but only when it
					// differs from the current one, so an unchanged layer keeps its loaded tiles.
					if (baselayer != mapLayer){
						baselayer = mapLayer;
						osmmapview.setTileSource(MapLayerSelector.GetRenderer(base, mapLayer));
					}
				}
			}				
					

		}

	}

	/**
	 * Runs on the worker thread started in SetMapRender. Creating HttpData is the login step, and
	 * AfterLogin then checks its Logged flag on the mHandler thread.
	 */
	private void Login()
	{
		SendMessage(base.ctx.getString(R.string.connecting));
		httpdata = new HttpData(true, base);
		SendMessage("", true);
		mHandler.post(AfterLogin);

	}

	/**
	 * Does nothing until SetMapRender has created the location overlay. The parameter shadows the
	 * follow field, which is not changed here.
	 */
	public void SetFollow(boolean follow)
	{
		if (mLocationOverlay != null)
			if (follow)
				mLocationOverlay.enableFollowLocation();
			else
				mLocationOverlay.disableFollowLocation();
	}

	/**
	 * Location overlay that also redraws the line to the current cache each time a new fix
	 * arrives.
	 */
	class MyLoc extends MyLocationNewOverlay
	{

		public MyLoc(Context context, MapView mapView)
		{
			super(context, mapView);
		}

		public MyLoc(Context context, IMyLocationProvider myLocationProvider, MapView mapView)
		{
			super(context, myLocationProvider, mapView);
		}

		@Override
		public void onLocationChanged(final Location location, final IMyLocationProvider source)
		{
			super.onLocationChanged(location, source);
			SetLine(mMapView);

		}
	}

	/**
	 * While isLine is set and a fix exists, draws a two-point blue path from the current location
	 * to the cache, reusing one PathOverlay by clearing its points first. Otherwise it removes the
	 * path. Nothing happens when no cache is selected.
	 */
	public void SetLine(MapView mapview)
	{
		if (ci != null)
		{
			if (isLine && mLocationOverlay != null)
			{
				GeoPoint gp = mLocationOverlay.getMyLocation();
				if (gp != null)
				{
					if (pathOverlay != null)
						pathOverlay.clearPath();
					else
						pathOverlay = new PathOverlay(Color.BLUE, base.ctx);

					pathOverlay.addPoints(gp, new GeoPoint(ci.Latitude, ci.Longitude));

					if (!mapview.getOverlays().contains(pathOverlay))
						mapview.getOverlays().add(pathOverlay);
					mapview.invalidate();
				}
			}
			else if (pathOverlay != null)
			{
				pathOverlay.clearPath();
				mapview.getOverlays().remove(pathOverlay);
				mapview.invalidate();
			}
		}
	}

	public void SetRefreshMap(IGeoPoint p, int zoom)
	{
		SetRefreshMap(new LatLng(p.getLatitude(), p.getLongitude()), zoom);
	}

	/**
	 * Any change of centre or zoom, or a zoom of -1, counts as movement. Offline, movement
	 * refreshes at once. Online, each move only bumps delay. With delay at 0 after a move, the
	 * three following calls with no further movement raise delay to 2, then 3, then see delay>2,
	 * so only that third still call sets refreshmap and resets delay to 0.
	 */
	public void SetRefreshMap(LatLng p, int zoom)
	{
		if (lastPoint == null || p.latitude != lastPoint.latitude || p.longitude != lastPoint.longitude || zoomlevel == -1 || zoomlevel != zoom)
		{
			lastPoint = p;
			if (onlinemap != 0)
			{
				refreshmap = false;
				delay++;
			}
			else
				refreshmap = true;

			if (zoomlevel != zoom)
			{
				zoomlevel = zoom;
				base.db.setSetting("map_zoom", Integer.toString(zoom));
			}

		}
		else
		{
			// Online with no movement: a non-zero delay counts up toward the refresh threshold,
			// while a delay of 0 stays at 0, so a still map is not reloaded again.
			if (onlinemap != 0)
			{
				if (delay > 2)
				{
					delay = 0;
					refreshmap = true;
				}
				else
				{
					if (delay != 0)
						delay++;
					refreshmap = false;
				}
			}
			else
			{
				delay = 0;
				refreshmap = false;
			}
		}
	}

	/**
	 * Clears morecaches first, so it reflects only the current query. Offline mode queries the
	 * database around the centre; online mode 1 returns an empty list; other online modes query
	 * the site's searcher with the view's bounding box.
	 */
	public List<CacheInfo> GetCaches(MapView mapView)
	{
		morecaches = false;
		List<CacheInfo> caches = new ArrayList<CacheInfo>();

		if (onlinemap == 0)
		{
			// Spans come in microdegrees. For example, a latitude span of 20000 gives 0.02 degrees
			// and a half-span of 0.01, which becomes the distance on each side of the centre.
			double latHalfSpan = mapView.getLatitudeSpan() / 1E6 / 2;
			double lonHalfSpan = mapView.getLongitudeSpan() / 1E6 / 2;
			IGeoPoint p = mapView.getMapCenter();
			LatLng pp = new LatLng((p.getLatitudeE6()) / 1E6, (p.getLongitudeE6()) / 1E6);

			caches = GetCachesOffline(pp, latHalfSpan, lonHalfSpan, mapView.getZoomLevel());
		}
		else if (onlinemap != 1)
			caches = GetCachesOnlineOSM(mapView);

		return caches;
	}

	/**
	 * Converts the visible region's southwest and northeast corners into the south, west, north,
	 * east order that GetCachesByBox takes. A null result leaves an empty list and morecaches
	 * unchanged.
	 */
	public List<CacheInfo> GetCachesOnlineGoogle(VisibleRegion vr)
	{
		List<CacheInfo> caches = new ArrayList<CacheInfo>();

		CacheSearcher searcher = CacheInfoFactory.GetCacheSearcher(onlinemap, base);

		double left = vr.latLngBounds.southwest.longitude;
		double top = vr.latLngBounds.northeast.latitude;
		double right = vr.latLngBounds.northeast.longitude;
		double bottom = vr.latLngBounds.southwest.latitude;

		CacheListRecords rec = searcher.GetCachesByBox((float) bottom, (float) left, (float) top, (float) right);
		if (rec != null)
		{
			caches = rec.List;
			morecaches = rec.morerecords;
		}
		return caches;
	}

	public List<CacheInfo> GetCachesOnlineOSM(MapView mapView)
	{
		List<CacheInfo> caches = new ArrayList<CacheInfo>();

		CacheSearcher searcher = CacheInfoFactory.GetCacheSearcher(onlinemap, base);

		BoundingBoxE6 box = mapView.getBoundingBox();

		// BoundingBoxE6 values are microdegrees, so each is divided by 1e6f and passed in south,
		// west, north, east order.
		CacheListRecords rec = searcher.GetCachesByBox(box.getLatSouthE6() / 1e6f, box.getLonWestE6() / 1e6f, box.getLatNorthE6() / 1e6f, box.getLonEastE6() / 1e6f);
		if (rec != null)
		{
			caches = rec.List;
			morecaches = rec.morerecords;
		}
		return caches;
	}

	public List<CacheInfo> GetCachesOffline(LatLng p, double latHalfSpan, double lonHalfSpan, int zoom)
	{
		List<CacheInfo> caches = new ArrayList<CacheInfo>();

		if (base.db != null)
		{
			double latitude = p.latitude;
			double longitude = p.longitude;

			// Writes the search box straight into the shared filter, so the other filter settings
			// (waypoints, only cache points, CacheID) apply to this query as well.
			filter.Latitude = latitude - latHalfSpan;
			filter.LatitudeTo = latitude + latHalfSpan;
			filter.Longitude = longitude - lonHalfSpan;
			filter.LongitudeTo = longitude + lonHalfSpan;

			caches = CacheInfo.fetchByFilterMap(base.db, Integer.MAX_VALUE, 0, filter);
		}

		return caches;
	}
	

	/**
	 * Finds the cache under a tap on the online tile layer. It converts the tap to an absolute
	 * pixel, finds the tile and the offset within it, reads that tile's map.info (cached in
	 * stack), picks the nearest key, and then fills in details from map.details (cached in
	 * stackCache). Returns null on a parse error, or when no key is within range.
	 */
	public CacheInfo GetCacheInfoOnline(Point tapPoint, MapView mapView)
	{
		CacheInfo ci = null;

		int zoom = mapView.getZoomLevel();
		Rect screenRect = mapView.getScreenRect(null);// on screen
		
		int world_2 = TileSystem.MapSize(zoom) / 2;
		// Shifts the screen rectangle by half the world size at this zoom, so it is expressed in
		// the absolute 0..MapSize pixel space that TileSystem uses.
		screenRect.offset(world_2, world_2);
		
		// Adding the rectangle's top-left turns the view-relative tap into an absolute world
		// pixel. The caller's Point is changed in place.
		tapPoint.offset(screenRect.left, screenRect.top);
		
		Point pTile = TileSystem.PixelXYToTileXY(tapPoint.x, tapPoint.y, null);
		// The pixel at the tile's top-left corner. Subtracting it gives the tap's offset inside
		// the tile.
		Point pTileXY = TileSystem.TileXYToPixelXY(pTile.x, pTile.y, null);
		
		// position of the tap inside the tile, in the 4-pixel grid of the map info keys
		int dx = Math.abs(tapPoint.x - pTileXY.x) / 4;
		int dy = Math.abs(tapPoint.y - pTileXY.y) / 4;
		
		// Clamps the grid cell to 0..63. For example, an offset of 300 pixels gives 75, which
		// becomes 63.
		if (dx > 63)
			dx = 63;
		if (dy > 63)
			dy = 63;
		
		if (httpdata == null)
			httpdata = new HttpData(true, base);
		
		String indexStack = String.format("%d_%d_%d", pTile.x, pTile.y, zoom);		
		String stackData = stack.Get(indexStack);
		
		String out = "";
		String url = "";
		String s1 = "data";
		boolean ok = false;
		SendMessage(base.ctx.getString(R.string.please_wait), true);
		// A cached response is used without a network request. Only a response that contains
		// "data" is cached, so failed replies are fetched again next time.
		if (!stackData.equals(""))
		{
			out = stackData;
			ok = true;
		}
		else
		{
			// The user session and session token are added to the URL only when logged in. The
			// timestamp parameter makes each request URL unique.
			if (httpdata.Logged)
				url = "https://tiles01.geocaching.com/map.info?x=" + pTile.x + "&y=" + pTile.y + "&z=" + zoom + "&k="
						+ httpdata.MapUserSession() + "&st=" + httpdata.MapSessionToken() + "&ep=1&_=" + Long.toString(System.currentTimeMillis());
			else
				url = "https://tiles01.geocaching.com/map.info?x=" + pTile.x + "&y=" + pTile.y + "&z=" + zoom + "&ep=1&_=" + Long.toString(System.currentTimeMillis());

			out = httpdata.doHttpGet(url, true);
			if (out != null)
			{
				int index = out.indexOf(s1);
				if (index != -1)
				{
					stack.Insert(indexStack, out);
					ok = true;
				}
			}
		}
		if (ok)
		{
			try
			{
				JSONObject obj = new JSONObject(out);
				JSONArray ar = obj.getJSONArray("keys");
				JSONObject data = obj.getJSONObject("data");
				
				// Starts at 100+100, so the first parsed key always becomes the candidate. Each
				// later key replaces it only when its Manhattan distance to the tap cell is
				// smaller.
				int dxx = 100;
				int dyy = 100;
				String selKey = "";
				for (int i = 0; i < ar.length(); i++)
				{
					String key = ar.getString(i);
					String[] keys = key.split(splitString);
					
					if (keys.length == 2)
					{

						int p1 = Integer.parseInt(keys[0].replace("(", "").trim());
						int p2 = Integer.parseInt(keys[1].replace(")", "").trim());
						// Keys look like "(p1, p2)". For example, a tap cell of (10,12) and the
						// key "(12,15)" give a distance of 2+3=5.
						if ((Math.abs(dx - p1) + Math.abs(dy - p2)) < (dxx + dyy))
						{
							dxx = Math.abs(dx - p1);
							dyy = Math.abs(dy - p2);
							selKey = key;
						}
					}
				}
				
				// Accepts the nearest key only within a Manhattan distance of 9 cells. The example
				// above at 5 qualifies, while a nearest key at 10 or more returns null.
				if (dxx + dyy < 10 && !selKey.equals(""))
				{
					JSONArray cacheArray = data.getJSONArray(selKey);
					if (cacheArray.length() > 0)
					{
						ci = new CacheInfoGC();
						JSONObject cache = cacheArray.getJSONObject(0);
						
						String name = cache.getString("n");
						String cacheIndex = cache.getString("i");

						ci.Name = name;
						ci.mapIndex = cacheIndex;

						String outInfo = "";
						
						// Details are reused per map index, so tapping the same cache twice makes
						// one details request.
						outInfo = stackCache.Get(ci.mapIndex);
						
						if (outInfo.equals(""))
						{
							url = "https://tiles01.geocaching.com/map.details?i=" + ci.mapIndex + "&_=" + Long.toString(System.currentTimeMillis());
							outInfo = httpdata.doHttpGet(url, true);
							if (outInfo != null && !outInfo.equals(""))
								stackCache.Insert(ci.mapIndex, outInfo);
						}

						// If the details request fails, a JSON exception is thrown here and caught
						// below, so the method returns null.
						JSONObject obj1 = new JSONObject(outInfo);
						cacheArray = obj1.getJSONArray("data");
						
						if (cacheArray.length() > 0)
						{
							cache = cacheArray.getJSONObject(0);											
							
							ci.GCcode = cache.getString("gc");
							ci.cacheid = cache.getString("g");

							ci.SetType(cache.getJSONObject("type").getString("text"));
							
							ci.author = cache.getJSONObject("owner").getString("text");
							ci.SetSize(cache.getJSONObject("container").getString("text"));

							ci.terain = Float.parseFloat(cache.getJSONObject("terrain").getString("text"));
							ci.difficulty = Float.parseFloat(cache.getJSONObject("difficulty").getString("text"));

							// Archived takes precedence over unavailable. A cache that is neither
							// keeps the default State of CacheInfoGC.
							if (cache.getBoolean("archived"))
								ci.State = CacheInfo.EnumCacheState.Archived;
							else if (!cache.getBoolean("available"))
							{
								ci.State = CacheInfo.EnumCacheState.Disabled;
							}
						}
					

						
					}
				}
				
				
 
			}
			catch (Exception e)
			{
				Log.e("ERROR", "" + e.getMessage());
				SendMessage("", true);
				return null;
			}
		}
		
		SendMessage("", true);
		
		return ci;
	}

	/**
	 * Static so it can be shown without a MapUtils instance. Add opens CacheEdit for result with
	 * the tapped coordinates, and both buttons hide the dialog rather than dismiss it.
	 */
	public static void ShowTapdialog(double latitude, double longitude, final Context ctx)
	{
		dialog = new DialogWidth(ctx, R.style.dialog1, R.layout.cache_map_tap_dialog);

		Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		Button buttonAdd = (Button) dialog.findViewById(R.id.buttonAdd);
		TextView tvCoords = (TextView) dialog.findViewById(R.id.tvCoords);

		CacheInfo.CoordsTransformer ctf = new CacheInfo.CoordsTransformer((float) latitude, (float) longitude);
		tvCoords.setText(ctf.LatitudeString() + "  " + ctf.LongitudeString());

		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.hide();
			}
		});

		buttonAdd.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(ctx, CacheEdit.class);
				i.putExtra("latitude", latitude);
				i.putExtra("longitude", longitude);

				((Activity) ctx).startActivityForResult(i, 1);

				dialog.hide();
			}
		});

		dialog.show();

	}

	/**
	 * Asks for confirmation first. OK starts the bulk download on a SafeThread stored in
	 * base.mProgressDialogThread, whose stop flag the thread polls so that it can be cancelled.
	 */
	public void DownloadOnlineCaches(final MapView mapView)
	{
		dialog = new DialogWidth(base.ctx, R.style.dialogTitle, R.layout.info_dialog);
		dialog.setTitle(R.string.download_online_title);
		TextView text = (TextView) dialog.findViewById(R.id.tvText);
		text.setText(R.string.download_online_text);
		Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				base.mProgressDialogThread = new SafeThread()
				{
					public void run()
					{
						Looper.prepare();
						DownloadOnlineCachesThread(mapView);
					}
				};
				base.mProgressDialogThread.start();

				dialog.dismiss();

			}
		});

		Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();

			}
		});
		dialog.show();
	}
	
	/**
	 * Runs on the mHandler thread after the download thread finishes, and opens the download
	 * dialog with the collected caches unless the user has stopped the thread.
	 */
	private Runnable DownloadOnlineCachesThreadStop = new Runnable()
	{
		@Override
		public void run()
		{
			if (!base.mProgressDialogThread.stop)
				DownloadCaches(listCaches, Integer.MAX_VALUE);
		}
	};

	/**
	 * This runs on the progress thread and checks base.mProgressDialogThread.stop between tiles,
	 * keys and caches. Caches whose detail response has no entries, or failed or is malformed, are
	 * not added to listCaches.
	 */
	public void DownloadOnlineCachesThread(MapView mapView)
	{
		String out = "";
		String url = "";
		String s1 = "data";
		boolean ok = false;
		
		base.SendMessage(R.string.please_wait, MessageType.Continued);
		
		// Replaced at the start of each run. The runnable above reads this field once the thread
		// has posted it.
		listCaches = new ArrayList<CacheInfo>();

		int zoom = mapView.getZoomLevel();
		Rect screenRect = mapView.getScreenRect(null);// on screen
		
		int world_2 = TileSystem.MapSize(zoom) / 2;
		screenRect.offset(world_2, world_2);
		
		// The tiles under the screen's top-left and bottom-right corners bound the rectangle of
		// tiles to read, in row-major order.
		Point pTopLeft = TileSystem.PixelXYToTileXY(screenRect.left, screenRect.top, null);
		
		Point pBottomRight = TileSystem.PixelXYToTileXY(screenRect.right, screenRect.bottom, null);
		
		
		// Keyed by map index, so a cache that appears in several tiles or keys is collected once,
		// in the order it was first seen.
		LinkedHashMap<String, CacheInfo> lm = new LinkedHashMap<String, CacheInfo>();

		if (httpdata == null)
			httpdata = new HttpData(true, base);

		// Tile count for the progress text. For example, x 10..12 and y 5..6 give 3*2=6 tiles.
		int total = ((pBottomRight.y - pTopLeft.y) + 1) * ((pBottomRight.x - pTopLeft.x) + 1);
		int tileindex = 0;
		
		for (int y = pTopLeft.y; y <= pBottomRight.y; y++)
			for (int x = pTopLeft.x; x <= pBottomRight.x; x++)
			{			
				// This break leaves only the current row. The outer loop continues, but every
				// following row breaks at once here as well.
				if (base.mProgressDialogThread.stop)
					break;
				
				tileindex++;
				
				base.SendMessage(String.format(base.ctx.getString(R.string.reading_map_tile), Integer.toString(tileindex), Integer.toString(total)),
						MessageType.Continued);
				
				// Shares the same "x_y_zoom" key and stack as the tap lookup, so tiles already
				// read by tapping are not fetched again.
				String indexStack = String.format("%d_%d_%d", x, y, zoom);				
				String stackData = stack.Get(indexStack);
				
				ok = false;
				if (!stackData.equals(""))
				{
					out = stackData;
					ok = true;
				}
				else
				{
					url = "https://tiles01.geocaching.com/map.info?x=" + x + "&y=" + y + "&z=" + zoom + "&k="
							+ httpdata.MapUserSession() + "&st=" + httpdata.MapSessionToken() + "&ep=1&_=" + Long.toString(System.currentTimeMillis());

					out = httpdata.doHttpGet(url, true);
					// A null or "data"-less response leaves ok false, and the tile is skipped.
					int index = out != null ? out.indexOf(s1) : -1;
					if (index != -1)
					{
						stack.Insert(indexStack, out);
						ok = true;
					}
				}

				if (ok)
				{
					try
					{
						JSONObject obj = new JSONObject(out);
						JSONArray ar = obj.getJSONArray("keys");
						JSONObject data = obj.getJSONObject("data");
						for (int i = 0; i < ar.length(); i++)
						{
							if (base.mProgressDialogThread.stop)
								break;
							
							String key = ar.getString(i);
							String[] keys = key.split(splitString);					
							
							if (keys.length == 2)
							{
								JSONArray cacheArray = data.getJSONArray(key);
								if (cacheArray.length() > 0)
								{
									JSONObject cache = cacheArray.getJSONObject(0);
									
									String name = cache.getString("n");
									String cacheIndex = cache.getString("i");
									
									// The first entry for each key is used, and only its name and
									// index are stored now. The details are filled in during the
									// second phase below.
									if (!lm.containsKey(cacheIndex))
									{						
										CacheInfoGC ci = new CacheInfoGC();		
										ci.Name = name;
										ci.mapIndex = cacheIndex;
										lm.put(cacheIndex, ci);
									}				
								}
							}
						}
					}
					catch (JSONException e1)
					{
						// A malformed tile ends the current row of tiles. The next row is still
						// read.
						Log.e("ERROR", "" + e1.getMessage());
						break;
					}
				}
			}
		
		// When stopped, neither the dialog is closed nor the result is posted.
		if (!base.mProgressDialogThread.stop)
		{
			if (lm.size() > 0)
			{
				for (CacheInfo ci : lm.values())
				{
					if (base.mProgressDialogThread.stop)
						break;
	
					base.SendMessage(ci.Name,
							MessageType.Continued);
	
					// Detail responses come from stackCache when present, so caches already opened
					// by tapping need no new request.
					String outInfo = stackCache.Get(ci.mapIndex);
	
					if (outInfo.equals(""))
					{
	
						url = "https://tiles01.geocaching.com/map.details?i=" + ci.mapIndex + "&_=" + Long.toString(System.currentTimeMillis());
						outInfo = httpdata.doHttpGet(url, true);
	
						if (outInfo != null && !outInfo.equals(""))
							stackCache.Insert(ci.mapIndex, outInfo);
					}
					try
					{
						
						JSONObject obj = new JSONObject(outInfo);
										
						JSONArray cacheArray = obj.getJSONArray("data");
										
										// Only caches whose detail response has at least one entry
										// reach listCaches.
										if (cacheArray.length()>0){
										
								JSONObject cache = cacheArray.getJSONObject(0);
										
                                    ci.GCcode = cache.getString("gc");
                                    ci.cacheid = cache.getString("g");
                                    
                                    ci.SetType(cache.getJSONObject("type").getString("text"));
    								
    								ci.author = cache.getJSONObject("owner").getString("text");
    								ci.SetSize(cache.getJSONObject("container").getString("text"));
    
    								ci.terain = Float.parseFloat(cache.getJSONObject("terrain").getString("text"));
    								ci.difficulty = Float.parseFloat(cache.getJSONObject("difficulty").getString("text"));
                                  
    								if (cache.getBoolean("archived"))
    									ci.State = CacheInfo.EnumCacheState.Archived;
    								else if (!cache.getBoolean("available"))
    								{
    									ci.State = CacheInfo.EnumCacheState.Disabled;
    								}
                                  
    								listCaches.add(ci);
						}
					}
					catch (Exception ex)
					{
						Log.e("ERROR", "" + ex.getMessage());
						continue;
					}
				}
			}
	
			// The progress dialog is closed first, and then the result is handed to DownloadCaches
			// on the mHandler thread.
			base.CloseDialog();
			mHandler.post(DownloadOnlineCachesThreadStop);
		}
	}

	public void DownloadCaches(List<CacheInfo> cachesnew)
	{
		DownloadCaches(cachesnew, Integer.MAX_VALUE);
	}
		
	/**
	 * Holds the filtered list from the latest DownloadCaches call. The OK listener reads it when
	 * clicked, so a later call replaces what an open dialog would download.
	 */
	List<CacheInfo> caches;

	/**
	 * Keeps only entries for which IsCache is true, then either shows a toast (null, empty, or
	 * more than maxcount) or opens the download dialog. For example, 120 caches with a maxcount of
	 * 100 report the limit with the count 120.
	 */
	public void DownloadCaches(List<CacheInfo> cachesnew, int maxcount)
	{
		if (cachesnew == null)
			base.MakeToast(R.string.download_no_caches);
		else
		{
			caches = new ArrayList<CacheInfo>();
			for (CacheInfo cache : cachesnew)
			{
				if (cache.IsCache())
					caches.add(cache);
			}

			if (caches.size() == 0)
				base.MakeToast(R.string.download_no_caches);
			else if (caches.size() > maxcount)
				base.MakeToast(String.format(base.ctx.getString(R.string.download_limit), Integer.toString(caches.size())));
			else if (caches.size() > 0)
			{
				dialog = new DialogWidth(base.ctx, R.style.dialog1, R.layout.download_dialog);

				Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
				Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);

				CheckBox chbStored = (CheckBox) dialog.findViewById(R.id.chbStored);

				TextView tvNumber = (TextView) dialog.findViewById(R.id.tvNumber);
				tvNumber.setText(String.format(base.ctx.getString(R.string.number_of_caches), Integer.toString(caches.size())));

				chbStored.setChecked(downloadStored);

				sGroup = (Spinner) dialog.findViewById(R.id.sGroup);

				grouplist = Group.GetAll(base.db);

				// A "no group" entry with ID -1 is put at position 0, so spinner positions match
				// grouplist indices directly.
				Group g = new Group();
				g.Name = base.ctx.getString(R.string.no_group);
				g.ID = -1;
				grouplist.add(0, g);

				String[] groups = new String[grouplist.size()];
				for (int ii = 0; ii < grouplist.size(); ii++)
					groups[ii] = grouplist.get(ii).Name;

				ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(base.ctx, android.R.layout.simple_spinner_item, groups);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sGroup.setAdapter(adapter);

				chbStored.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						downloadStored = isChecked;
					}
				});

				buttonCancel.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						dialog.hide();
					}
				});

				buttonOK.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						List<CacheInfo> list = new ArrayList<CacheInfo>();

						// Unless stored caches are included, only caches not yet in the database
						// (id 0) are kept. They are checked by GC code first and by cacheid
						// otherwise, and entries with neither are dropped.
						if (!downloadStored)
						{
							for (CacheInfo cache : caches)
							{
								if (cache.id == 0)
								{
									if (cache.GCcode != null && !cache.GCcode.equals(""))
									{
										Cursor c = CacheInfo.findbyGC(base.db, cache.GCcode);
										if (c != null)
										{
											if (c.getCount() == 0)
												list.add(cache);
											c.close();
										}
									}
									else if (cache.cacheid != null && !cache.cacheid.equals(""))
									{
										if (CacheInfo.fetchByCacheID(base.db, cache.cacheid) == 0)
											list.add(cache);
									}
								}
							}
						}
						else
							list = caches;

						if (list.size() > 0)
						{
							int group = grouplist.get(sGroup.getSelectedItemPosition()).ID;					
														
							// The manager is chosen from the first cache's gctype only, and the
							// whole list goes to that one manager.
							if (list.get(0).gctype == 1){
								CacheDownloadManager mgr = new CacheDownloadManager(base.ctx.getApplicationContext());
								mgr.StartLoading(list, group);
								base.SendEvent("selecthide");
							}
							else{
								CacheDownloadManagerOC mgr = new CacheDownloadManagerOC(base.ctx.getApplicationContext());
								mgr.StartLoading(list, group);
								base.SendEvent("selecthide");								}
						}
						else
							base.MakeToast(R.string.download_no_caches);

						dialog.hide();
					}
				});
				dialog.show();
			}
		}
	}

	
	
	/**
	 * Reuses the cache menu layout with everything hidden except the site spinner. The last chosen
	 * site is kept in the "searchsite" parameter and restored when it is a valid index.
	 */
	public void SelectOnlineMap(final GoogleMap mapview, final MapView mapViewOSM)
	{
		dialog = new DialogWidth(base.ctx, R.style.dialog1, R.layout.cachemenudialog);
		final Spinner sGCType = (Spinner) dialog.findViewById(R.id.sGCType);
		RelativeLayout rlGCType = (RelativeLayout) dialog.findViewById(R.id.rlGCType);
		LinearLayout llCoordinates = (LinearLayout) dialog.findViewById(R.id.llCoordinates);
		TextView tvName = (TextView) dialog.findViewById(R.id.tvName);
		EditText etName = (EditText) dialog.findViewById(R.id.etName);

		tvName.setVisibility(View.GONE);
		etName.setVisibility(View.GONE);
		llCoordinates.setVisibility(View.GONE);
		dialog.findViewById(R.id.llOptionsGC).setVisibility(View.GONE);
		dialog.findViewById(R.id.llOptionsOKAPI).setVisibility(View.GONE);

		rlGCType.setVisibility(View.GONE);

		sGCType.setAdapter(CacheInfoFactory.GetAdapter(base.ctx, CacheInfoFactory.EnumAdapterType.Code));

		sGCType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The choice is saved as soon as it changes, even if the dialog is then cancelled.
				base.SetParam("searchsite", sGCType.getSelectedItemPosition());

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}

		});

		List<CacheInfoFactory.AdapterInfo> items = CacheInfoFactory.GetItems(CacheInfoFactory.EnumAdapterType.Code);
		int pos = base.GetParam("searchsite", -1);
		if (pos != -1 && pos < items.size())
		{
			try
			{
				sGCType.setSelection(pos);
			}
			catch (Exception e)
			{
				Log.e("E", "" + e.getMessage());
			}
		}

		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.cache_site);
		dialog.show();

		Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}

		});

		Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The site type is looked up from the spinner's label text, not from its position.
				final int gctype = CacheInfoFactory.GetGCType(sGCType.getSelectedItem().toString());
				dialog.dismiss();
				
				// On Google Maps, site type 1 cannot be shown in place, so the user is offered a
				// switch to the osmdroid screen. Other types go online directly.
				if (mapview != null)
					if (gctype == 1)
					{
						dialog = new DialogWidth(base.ctx, R.style.dialogTitle, R.layout.info_dialog);
						dialog.setTitle(R.string.online_map);
						TextView text = (TextView) dialog.findViewById(R.id.tvText);
						text.setText(R.string.online_map_redirect);
						Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
						buttonOK.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								dialog.dismiss();
								
								// Layer 2 is handled by osmdroid, so MapOSM opens on a tile layer.
								// The coordinates use the degrees times 1E6 convention that Init
								// reads.
								base.db.setSetting("map_layer", "2");
								Intent i = new Intent(base.ctx, MapOSM.class);
								int zoom = zoomlevel;
								if (zoomlevel > 0)
									zoom--;
								
								i.putExtra("lat", mapview.getCameraPosition().target.latitude * 1E6);
								i.putExtra("lon", mapview.getCameraPosition().target.longitude * 1E6);

								if (zoomlevel != 0)
									i.putExtra("zoom", zoom);
								
								// Init passes this value to SetOnline, so the new screen starts in
								// online mode 1.
								i.putExtra("online", 1);

								base.StartActivity(i);
							}
						});

						Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
						buttonCancel.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								dialog.dismiss();
							}
						});
						dialog.show();
					}
					else
						SetOnline(mapview, gctype);
				else
					SetOnline(mapViewOSM, gctype);

			}
		});
	}

}
