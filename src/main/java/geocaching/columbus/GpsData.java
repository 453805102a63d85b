/*
 * Binds an activity to location updates, screen-timeout and background settings, user messages and
 * an in-app purchase that removes ads. InitGps and GetNewLocationQuick pick a provider in Init and
 * register a GpsLocationListener and a GpsStatusListener; these store the latest fix and satellite
 * counts, then notify every GpsListener through LocationChanged and UpdateGpsStatus. Messages go
 * through SendMessage to each OnMessageListener; this object, as a listener, posts ShowMessage to
 * its Handler, which shows a progress dialog for Continued messages and an alert for others.
 * onResume reopens the database, restarts pending GPS and applies background and timeout; onPause,
 * onStop and onDestroy restore the system timeout, stop GPS and close the database, leaving db
 * null until reopened.
 */
package geocaching.columbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import geocaching.columbus.MessageSender.MessageType;
import geocaching.columbus.classes.SafeThread;
import geocaching.columbus.core.ActivityUtils;
import geocaching.columbus.core.IActivity;
import geocaching.columbus.core.TabActivity;
import geocaching.columbus.core.Tabs;
import geocaching.columbus.map.MapGoogle;
import geocaching.columbus.map.MapOSM;
import geocaching.columbus.map.MapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class GpsData extends ActivityUtils implements IActivity, OnMessageListener {
	/**
	 * Receives SendEvent strings, such as "cancel" after the user aborts the progress dialog;
	 * while null, events are dropped.
	 */
	public OnEventListener eventsender;
	Tabs lTabs;
	private LocationManager lm;
	private LocationListener locationListener;
	private GpsStatusListener mGpsStatusListener;
	/**
	 * Latest fix from GpsLocationListener, or the last known GPS location cached by
	 * currentLocation(); null until one is found.
	 */
	private Location mCurrentLocation = null;
	/**
	 * Set after the first location of a quick request so that later callbacks do not notify
	 * listeners again; each InitGps resets it.
	 */
	private boolean locationSet = false;
	public boolean mGpsStarted = false;
	/**
	 * True from InitGps until the first location arrives; onResume uses it to restart a request
	 * that has not delivered anything yet.
	 */
	private boolean initgps = false;
	public List<GpsListener> gpsListener = new ArrayList<GpsListener>();
	/**
	 * mNbSat and mNbSatFix are recounted from zero on each satellite status event.
	 */
	public int mNbSat = 0;
	public int mNbSatFix = 0;
	ProgressDialog myProgressDialog = null;
	/**
	 * When set and stopped, Continued messages no longer open the progress dialog; cancelling the
	 * dialog stops it.
	 */
	public SafeThread mProgressDialogThread = null;
	public CacheDbAdapter db = null;
	/**
	 * When true, the first delivered location ends the updates.
	 */
	boolean quick = false;
	private final Handler mHandler = new Handler();
	/**
	 * Timeout in milliseconds used as the default when the system screen timeout reads as 0.
	 */
	int defTimeOut = 15000;
	/**
	 * Tells EndTimeout to restore the saved system timeout; StartActivity clears it, so switching
	 * to another screen of the app does not restore the system value.
	 */
	private boolean setDefTimeout = true;
	String backgroundType;
	public AlertDialog alertDialog = null;

	public IabHelper mHelper;

	// Called when a consumption of a purchase has finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess())
				Alert("Consumed");
			else
				Alert("Error");
		}
	};

	// Called when the purchase of the ads remover has finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				Alert("Error purchasing: " + result);
			} else if (purchase.getSku().equals(SKU_ADSREMOVER)) {
				if (db == null)
					db = new CacheDbAdapter(mContext);
				db.setSetting("ads", "1");
				Alert(R.string.ads_removed);
			}
		}
	};

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// Is it a failure?
			if (result.isFailure()) {
				// A failed inventory query is ignored without notice.
				return;
			}

			// If the item is already owned, only the setting is recorded; otherwise the purchase
			// flow is started.
			boolean adsremover = inventory.hasPurchase(SKU_ADSREMOVER);
			if (adsremover) // Is the ads remover already purchased?
			{
				if (db == null)
					db = new CacheDbAdapter(mContext);
				db.setSetting("ads", "1");
				Alert(R.string.ads_removed);
			} else
				BuyAdsRemover();
		}
	};
	private static final String SKU_ADSREMOVER = "adsremover";

	/**
	 * Listeners served by SendMessage; the constructors add this object so messages show as
	 * dialogs.
	 */
	public List<OnMessageListener> mMessageListener = new ArrayList<OnMessageListener>();
	private Context mContext;
	public GpsData(Context ctx) {
		mMessageListener.add(this);
		mContext = ctx;
		if (db == null)
			db = new CacheDbAdapter(mContext);
	}

	/**
	 * With addlistener false, messages reach only listeners added to mMessageListener later.
	 */
	public GpsData(Context ctx, boolean addlistener) {
		if (addlistener)
			mMessageListener.add(this);
		mContext = ctx;
		if (db == null)
			db = new CacheDbAdapter(mContext);
	}

	/// Checks if db isn't null. If is, set database.
	public void CheckDB() {
		if (db == null)
			db = new CacheDbAdapter(mContext);

	}

	/// Set screen timeout
	public void SetTimeout() {
		// Reads the system screen-off timeout and takes the user's "timeout" setting, defaulting
		// to the system value, or defTimeOut if that reads as 0. When they differ, the system
		// value is saved in "systemTimeout" only if that slot is empty, so an earlier saved
		// original is not overwritten by the app's own value.
		setDefTimeout = true;
		int currenttimeout = 0;
		try {
			currenttimeout = android.provider.Settings.System.getInt(ctx.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
			Log.e("E", "" + e.getMessage());
		}
		int timeout = Integer.parseInt(db.getSetting("timeout", currenttimeout != 0 ? Integer.toString(currenttimeout) : Integer.toString(defTimeOut)));
		if (timeout != currenttimeout) {
			long i = 1;
			if (db.getSetting("systemTimeout", "").equals(""))
				i = db.setSetting("systemTimeout", Integer.toString(currenttimeout));
			// i stays 1 when a value was already saved; otherwise it is setSetting's result. The
			// system setting is only changed while an original is stored. Example: system 30000,
			// setting 60000 saves "30000" and writes 60000.
			if (i > 0)
				android.provider.Settings.System.putInt(ctx.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, timeout);
		}
		// A timeout of -1 keeps the screen on through a window flag.
		if (timeout == -1)
			((android.app.Activity) ctx).getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Restores the saved system timeout and empties the slot so the next SetTimeout saves a fresh
	 * original; it does nothing again until SetTimeout sets setDefTimeout.
	 */
	private void EndTimeout() {
		if (setDefTimeout) {
			String systemTimeout = db.getSetting("systemTimeout", "");
			if (!systemTimeout.equals("")) {
				android.provider.Settings.System.putInt(ctx.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, Integer.parseInt(systemTimeout));
				db.setSetting("systemTimeout", "");
			}
			setDefTimeout = false;
		}
	}

	/// Start Activity
	/**
	 * @param clas Activity class
	 */
	public void StartActivity(Class<?> clas) {
		setDefTimeout = false;
		Intent i = new Intent(ctx, clas);
		// SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target and removes the
		// activities above it.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ctx.startActivity(i);
	}

	/// Start Activity
	/**
	 * @param i Object intent
	 */
	public void StartActivity(Intent i) {
		StartActivity(i, true);
	}

	/// Start Map Activity
	
	public void StartMap()
	{
		// A map_layer value below 2 opens the Google map and others open the OSM map, e.g. "1"
		// gives Google and "2" gives OSM. REORDER_TO_FRONT brings an open map forward instead of
		// creating another.
		if (Integer.parseInt(db.getSetting("map_layer", MapUtils.Defaultmap)) < 2) {
			Intent i = new Intent(ctx, MapGoogle.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			ctx.startActivity(i);
		} else {
			Intent i = new Intent(ctx, MapOSM.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			ctx.startActivity(i);
		}
	}

	/**
	 * Start Activity
	 * 
	 * @param i Intent for activity
	 * @param setDefFlags if true than set default flags
	 */
	public void StartActivity(Intent i, boolean setDefFlags) {
		setDefTimeout = false;
		// With setDefFlags false, the caller's own flags are kept.
		if (setDefFlags)
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ctx.startActivity(i);
	}

	@Override
	public void Init(int layout) {
		// Sets background if you choose non-default in the settings:
		SetBackgroundFirst();
		// Theme and locale are set before super.Init, so anything it builds uses them.
		super.Init(layout);
		lTabs = (Tabs) ((Activity) ctx).findViewById(R.id.lTabs);
		// findViewById needs the layout that super.Init loads; base lets the tab bar call back
		// into this object.
		lTabs.base = this;

	}

	@Override
	public void Init(int layout, int tab) {
		super.Init(layout, tab);
		lTabs = (Tabs) ((Activity) ctx).findViewById(R.id.lTabs);
		lTabs.base = this;
		// Every tab except 2 calls DeletePosition.
		if (tab != 2)
			DeletePosition();
	}

	@Override
	public void Init(int layout, int tab, int tablist) {
		super.Init(layout, tab, tablist);
		lTabs = (Tabs) ((Activity) ctx).findViewById(R.id.lTabs);
		lTabs.base = this;
	}

	@Override
	public void SetBackgroundFirst() {
		// backgroundType is kept for SetBackground, so this must run first: "1" image, "2"
		// gradient, "3" color, "4" phone wallpaper.
		backgroundType = db.getSetting("background_type", "0");
		// Sets background if you choose non-default in the settings: .
		if (backgroundType.equals("4")) {
			int version = 0;
			try {
				version = Integer.parseInt(Build.VERSION.SDK);
			} catch (Exception e) {
				Log.e("ERROR", e.getMessage());
			}
			// Build.VERSION.SDK is a string; if parsing fails, version stays 0 and the wallpaper
			// theme is not applied.
			if (version >= 6)
				mContext.setTheme(android.R.style.Theme_Wallpaper);
		}

		String lang = db.getSetting("language", "");
		// "cz" is mapped to "cs", the ISO 639 code for Czech; an empty setting keeps the system
		// language.
		if (lang.equals("cz"))
			lang = "cs";
		if (!lang.equals(""))
			SetLanguage(mContext, lang);
	}

	public static void SetLanguage(Context ctx, String languageCode) {
		// Sets the JVM default locale and updates the base context's resources; ctx must be an
		// Activity.
		Locale locale = new Locale(languageCode);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		((Activity) ctx).getBaseContext().getResources().updateConfiguration(config, ((Activity) ctx).getBaseContext().getResources().getDisplayMetrics());
	}

	@Override
	public void SetBackground() {
		// Sets background if you choose non-default in the settings:
		if (backgroundType.equals("4")) // Background phone
		{
			RelativeLayout rlBg = (RelativeLayout) ((Activity) ctx).findViewById(R.id.rlBg);
			// Removing the layout's drawable lets the wallpaper theme show through.
			rlBg.setBackgroundDrawable(null);
		} else if (backgroundType.equals("1")) // Background image
		{
			try {
				String filename;
				// Looks for bg.jpg in "columbus/img" on external storage when an SD card is
				// present, else in the app's private "img" directory; a missing file leaves the
				// background as it is.
				if (DBProviderSDCard.isSdPresent()) {
					File pathName = new File(Environment.getExternalStorageDirectory(), "columbus/img");
					filename = new File(pathName, "bg.jpg").getAbsolutePath();
				} else {
					File pathName = ctx.getDir("img", android.content.Context.MODE_PRIVATE);
					filename = new File(pathName, "bg.jpg").getAbsolutePath();
				}
				File f = new File(filename);

				if (f.exists()) {
					Uri imgUri = Uri.parse(f.getAbsolutePath());
					ivBg.setImageURI(imgUri);
					ivBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
					ivBg.setVisibility(View.VISIBLE);
				}
			} catch (Exception ex) {
				Log.e("ERROR", "E: " + ex.getMessage());
			}
		} else if (backgroundType.equals("2")) // Linear Gradient
		{
			RelativeLayout rlBg = (RelativeLayout) ((Activity) ctx).findViewById(R.id.rlBg);
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int color1 = Color.parseColor(db.getSetting("bgcolorStart", "0"));
			int color2 = Color.parseColor(db.getSetting("bgcolorEnd", "0"));
			int angle = Integer.parseInt(db.getSetting("bgAngle", "0"));
			// The gradient runs from the origin to (width·sin, height·cos) of the angle: 0° gives
			// (0, height), top to bottom; 90° gives (width, about 0), left to right. CLAMP extends
			// the end colors.
			int width = (int) (metrics.widthPixels * (Math.sin(angle * Math.PI / 180)));
			int height = (int) (metrics.heightPixels * (Math.cos(angle * Math.PI / 180)));
			ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());
			mDrawable.getPaint().setShader(new LinearGradient(0, 0, width, height, color1, color2, Shader.TileMode.CLAMP));
			rlBg.setBackgroundDrawable(mDrawable);
		} else if (backgroundType.equals("3")) // Color
		{
			RelativeLayout rlBg = (RelativeLayout) ((Activity) ctx).findViewById(R.id.rlBg);
			int color = Color.parseColor(db.getSetting("bgcolor", "0"));
			rlBg.setBackgroundDrawable(null);
			rlBg.setBackgroundColor(color);
		}
	}

	/// Returns the current location, if a connection to the GPS was made.
	/**
	 * Returns the last location
	 * 
	 * @return Location
	 */
	public Location currentLocation() {
		// Returns the cached location, or fetches the last known GPS fix and caches it; the result
		// can be null.
		if (this.mCurrentLocation != null)
			return this.mCurrentLocation;
		else {
			if (lm == null)
				lm = (android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			if (lm != null) // If the manager is initialized
				try {
					this.mCurrentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				} catch (Exception e) {
					Log.e("ERROR", e.getMessage());
				}
			return this.mCurrentLocation;
		}
	}

	public void InitGps() {
		// A normal request ends an earlier quick one, so later locations are delivered.
		quick = false;
		InitGps(true);
	}

	/**
	 * Run gps service
	 * 
	 * @param fair If you allow user to wait for more exactly localization, set {@code value true} or set {@code value false} if you want to return location as possible fastest. Method then at first tries the best last known location, and if none is available uses the Network provider.
	 */
	public void InitGps(boolean fair) {
		// Cleared so that the new request notifies listeners again.
		locationSet = false;
		// The activity is added once, so repeated InitGps calls do not notify it more than once.
		if (ctx instanceof GpsListener && !gpsListener.contains(ctx))
			gpsListener.add((GpsListener) ctx);
		lm = (android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		initgps = true;
		Init(fair);
	}

	/// It is called when the position has changed
	public void LocationChanged() {
		// The first location ends the pending state for onResume. Listeners are notified unless
		// locationSet is true; in quick mode the flag is then set and updates stop, so only one
		// location is delivered.
		initgps = false;
		if (!locationSet) {
			for (GpsListener listener : gpsListener) {
				if (listener != null)
					listener.LocationChanged();
			}
		}
		if (quick) {
			locationSet = true;
			StopGPS();
		}
	}

	/// It is called when the GPS status has changed
	public void UpdateGpsStatus() {
		// Listeners are told after every GPS status event; null entries are skipped.
		for (GpsListener listener : gpsListener) {
			if (listener != null)
				listener.StatusChanged();
		}
	}

	/// Called when a activity is destroyed
	@Override
	public void onDestroy() {
		// Besides the steps in onPause, this disposes the billing helper; after any of these
		// callbacks db is null until onResume or CheckDB reopens it.
		EndTimeout();
		StopGPS();
		if (db != null) {
			db.close();
			db = null;
		}
		if (ivBg != null)
			ivBg.setBackgroundDrawable(null);
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	/// Called when a activity is paused
	@Override
	public void onPause() {
		EndTimeout();
		StopGPS();
		if (db != null) {
			db.close();
			db = null;
		}
		if (ivBg != null)
			ivBg.setBackgroundDrawable(null);
	}

	/// Called when a activity is stopped
	@Override
	public void onStop() {
		EndTimeout();
		StopGPS();
		if (db != null) {
			db.close();
			db = null;
		}
		if (ivBg != null)
			ivBg.setBackgroundDrawable(null);
	}

	/// Stoped GPS update
	public void StopGPS() {
		// Removes both listeners registered by Init, if present.
		if (lm != null) {
			if (locationListener != null)
				lm.removeUpdates(locationListener);
			if (mGpsStatusListener != null)
				lm.removeGpsStatusListener(mGpsStatusListener);
		}
	}

	/**
	 * @param fair if is true, than wait for GPS fix, else return first solution
	 */
	private void Init(boolean fair) {
		// Earlier registrations are removed first, so repeated calls do not stack listeners.
		StopGPS();
		if (lm != null) {
			String bestProvider = "";
			locationListener = new GpsLocationListener();
			Criteria criteria = new Criteria();
			// Fair mode uses GPS when it exists and is enabled; otherwise getBestProvider picks an
			// enabled provider with fine accuracy.
			if (fair) {
				bestProvider = LocationManager.GPS_PROVIDER;

				LocationProvider p = lm.getProvider(bestProvider);
				if (p == null || !lm.isProviderEnabled(bestProvider)) {
					bestProvider = "";
					criteria.setAccuracy(Criteria.ACCURACY_FINE); // Accuracy
				}
			} else {
				Location bestResult = null;
				// Locations newer than this are preferred by accuracy
				long minTime = Calendar.getInstance().getTimeInMillis() - 60000;
				float bestAccuracy = Float.MAX_VALUE;
				long bestTime = Long.MIN_VALUE;
				List<String> matchingProviders = lm.getAllProviders();
				for (String provider : matchingProviders) {
					Location location = lm.getLastKnownLocation(provider);
					if (location != null) {
						float accuracy = location.getAccuracy();
						long time = location.getTime();

						if (time > minTime && accuracy < bestAccuracy) {
							bestResult = location;
							bestAccuracy = accuracy;
							bestTime = time;
						} else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
							bestResult = location;
							bestTime = time;
						}
					}
				}
				if (bestResult != null) {
					// The stored fix goes through the same listener path and the method returns
					// without registering updates; in quick mode LocationChanged stops GPS.
					locationListener.onLocationChanged(bestResult);
					return;
				} else {
					criteria.setAccuracy(Criteria.ACCURACY_COARSE); // Accuracy
					criteria.setAccuracy(Criteria.ACCURACY_FINE); // Accuracy
					// With no stored fix, the network provider is used when it is enabled and can
					// be obtained.
					if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						LocationProvider p = null;
						try {
							p = lm.getProvider(LocationManager.NETWORK_PROVIDER);
						} catch (Exception ex) {
							Log.e("E", "" + ex.getMessage());
						}
						if (p != null)
							bestProvider = LocationManager.NETWORK_PROVIDER;
					}
				}
			}
			// Search for provider
			if (bestProvider.equals(""))
				bestProvider = lm.getBestProvider(criteria, true);

			// Updates arrive after at least 1000 ms and 1 m of movement; a status listener is
			// added along with them.
			if (bestProvider != null && !bestProvider.equals("")) {
				lm.requestLocationUpdates(bestProvider, 1000, // Change GPS location every second
						1, locationListener); // Or every meter
				mGpsStatusListener = new GpsStatusListener();
				lm.addGpsStatusListener(mGpsStatusListener);
			} else {
				// With no usable provider, the user gets a Normal message, shown as an alert.
				SendMessage(mContext.getString(R.string.no_location_provider), MessageType.Normal);
			}
		}
	}

	@Override
	public void onCreate(Context ctx) {
		SetBackgroundFirst();
		super.onCreate(ctx);
	}

	///Event if is activity returned
	@Override
	public void onResume() {
		super.onResume();
		if (db == null)
			db = new CacheDbAdapter(mContext);
		// Restarts in fair mode if no location has arrived since the last InitGps.
		if (initgps)
			Init(true); // If listening is started, start again (if not started correctly)
		SetBackground();
		SetTimeout();
	}

	/**
	 * Send message to the listeners
	 * 
	 * @param message Message
	 * @param type MessageSender.MessageType
	 */
	public void SendMessage(int message, MessageType type) {
		// Resolves the string resource, then forwards to each listener like the String overload.
		for (OnMessageListener ml : mMessageListener) {
			ml.onMessageSend(mContext.getString(message), type);
		}
	}

	/**
	 * Send message to the listeners
	 * 
	 * @param message Message
	 * @param type MessageSender.MessageType
	 */
	public void SendMessage(String message, MessageType type) {
		for (OnMessageListener ml : mMessageListener) {
			ml.onMessageSend(message, type);
		}
	}

	/**
	 * Shared by onMessageSend and ShowMessage; each call overwrites them, so posts that have not
	 * run yet show the latest message.
	 */
	private String message;
	private MessageType type;
	final Runnable ShowMessage = new Runnable() {
		@Override
		public void run() {
			// Shows message and begins progress:
			if (type == MessageType.Continued) {
				// The progress dialog is built once and reused. Cancelling it stops the thread and
				// GPS, closes the dialog and posts CancelThread, which shows a toast and sends the
				// "cancel" event.
				if (mProgressDialogThread == null || (mProgressDialogThread != null && !mProgressDialogThread.stop)) {
					if (myProgressDialog == null) {
						myProgressDialog = new ProgressDialog(mContext);
						myProgressDialog.setCancelable(true);
						myProgressDialog.setCanceledOnTouchOutside(false);
						myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								if (mProgressDialogThread != null) {
									mProgressDialogThread.Stop();
									StopGPS();
									CloseDialog();
									mHandler.post(CancelThread);
								}
							}
						});
					}
					try {
						myProgressDialog.show();
						myProgressDialog.setMessage(message);
					} catch (Exception e) {
						Log.e("ERROR", e.getMessage());
					}
				}
			} else {
				// Other message types close the progress dialog and reuse one AlertDialog whose OK
				// button only dismisses it.
				CloseDialog();
				if (alertDialog == null)
					alertDialog = new AlertDialog.Builder(mContext).create();
				alertDialog.setMessage(message);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
			}
		}
	};

	private Runnable CancelThread = new Runnable() {
		@Override
		public void run() {
			MakeToast(R.string.reading_aborted);
			SendEvent("cancel");
		}
	};

	/**
	 * Shows message
	 * 
	 * @param message Message
	 * @param type MessageSender.MessageType
	 */
	@Override
	public void onMessageSend(String message, MessageType type) {
		this.message = message;
		this.type = type;
		// Posting to the Handler runs the dialog work on the Handler's thread, so this may be
		// called from other threads.
		mHandler.post(ShowMessage);
	}

	/**
	 * Creates a toast message
	 * 
	 * @param message Accepts integer resource ID
	 */
	public void MakeToast(int message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Creates a toast message
	 * 
	 * @param message How message
	 */
	public void MakeToast(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	public void GetNewLocationQuick() {
		// Shows a waiting dialog and starts a quick, non-fair request whose first location stops
		// GPS.
		SendMessage(R.string.waitingforgps, MessageType.Continued);
		quick = true;
		InitGps(false);
	}

	/**
	 * Closes the progress dialog
	 */
	public void CloseDialog() {
		if (myProgressDialog != null) {
			try {
				// Dismiss errors, such as a dialog whose window is gone, are only logged.
				myProgressDialog.dismiss();
			} catch (Exception ex) {
				Log.e("E", "" + ex.getMessage());
			}
		}
	}

	/**
	 * Sends an event to the event listener
	 * 
	 * @param message Only event/message (String)
	 */
	public void SendEvent(String message) {
		if (eventsender != null) // If events listener is initialized:
			eventsender.onEventSend(message);
	}

	/**
	 * Creates the billing helper once and runs its asynchronous setup before launching the
	 * purchase, with request code 10001; the result reaches mPurchaseFinishedListener. The helper
	 * is reused until onDestroy disposes it.
	 */
	public void BuyAdsRemover() {
		if (mHelper == null) {
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			mHelper = new IabHelper(ctx, base64EncodedPublicKey);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Alert("Problem setting up In-app Billing");
					} else {
						mHelper.launchPurchaseFlow((android.app.Activity) ctx, SKU_ADSREMOVER, 10001, mPurchaseFinishedListener, "");
					}
				}
			});
		} else
			mHelper.launchPurchaseFlow((android.app.Activity) ctx, SKU_ADSREMOVER, 10001, mPurchaseFinishedListener, "");
	}

	/**
	 * Uses the same setup, then queries the inventory; mGotInventoryListener records an owned item
	 * or starts the purchase.
	 */
	public void ConsumeAdsRemover() {
		if (mHelper == null) {
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			mHelper = new IabHelper(ctx, base64EncodedPublicKey);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Alert("Problem setting up In-app Billing");
					} else
						mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		} else
			mHelper.queryInventoryAsync(mGotInventoryListener);
	}

	// GPS Status Receiver -----------------------------------------------------------------
	private class GpsStatusListener implements GpsStatus.Listener {
		/**
		 * Refreshes mLastGpsStatus by reusing the previous object. Start and stop events set
		 * mGpsStarted, satellite events recount visible and used satellites, and listeners are
		 * notified after every event.
		 */
		public void onGpsStatusChanged(int event) {
			GpsStatus status;
			if (lm != null) {
				mLastGpsStatus = lm.getGpsStatus(mLastGpsStatus);
				switch (event) {
					case GpsStatus.GPS_EVENT_STARTED: // Event sent when the GPS system has started.
						mGpsStarted = true;
						break;
					case GpsStatus.GPS_EVENT_SATELLITE_STATUS: // Event sent periodically to report GPS satellite status.
						mNbSat = 0;
						mNbSatFix = 0;
						status = mLastGpsStatus;
						Iterable<GpsSatellite> sats = status.getSatellites();
						for (GpsSatellite sat : sats) {
							mNbSat++;
							if (sat.usedInFix())
								mNbSatFix++;
						}
						break;
					case GpsStatus.GPS_EVENT_STOPPED: // Event sent when the GPS system has stopped.
						mGpsStarted = false;
						break;
				}
				UpdateGpsStatus();
			}
		}
	}

	private class GpsLocationListener implements LocationListener {
		/**
		 * Provider and status callbacks are ignored; only new locations are used.
		 */
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onLocationChanged(Location location) {
			// Stores the fix before notifying, so listeners read it through currentLocation().
			mCurrentLocation = location;
			LocationChanged(); // Notify the location listeners
		}
	}

	private GpsStatus mLastGpsStatus;

	/**
	 * ctx must be a TabActivity; the alert goes through its base helper's message listeners.
	 */
	private void Alert(String text) {
		((TabActivity) ctx).base.SendMessage(text, MessageType.Normal);
	}

	private void Alert(int text) {
		((TabActivity) ctx).base.SendMessage(text, MessageType.Normal);
	}
}
