/*
 * Shows a compass screen that points the user toward a target cache. Init picks the target from
 * the intent's cache id, the saved actualid parameter or the North Pole, and shows its
 * coordinates. The orientation sensor callback stores a dial goal in sever and the bearing to the
 * target. A background thread started on resume eases mAngle and mAngleNeedle toward those goals
 * every 50 ms and posts runnables that rotate the two views on the UI thread. GPS callbacks fill
 * in position, accuracy, distance and satellite counts, and the options menu offers logging,
 * hints, point projection and a flashlight.
 */
package geocaching.columbus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.classes.CacheInfo;

public class Compass extends TabActivity implements SensorEventListener, GpsListener {
	CacheInfo ci;
	
	/**
	 * Static, so the open camera and the light state outlive this activity instance;
	 * onPrepareOptionsMenu reads isLightOn to pick the flashlight label.
	 */
	private static Camera camera = null;
    private static boolean isLightOn = false;
    
	private TextView tvName;
	private TextView tvDistance;
	private TextView tvLatitude;
	private TextView tvLongtitude;
	private TextView tvLatitudeTarget;
	private TextView tvLongtitudeTarget;
	private TextView tvAccuracy;
    private TextView tvBearing;
	private TextView tvSatellites;

	private CompassView ivCompass;
	private CompassNeedleView ivNeedle;

	private SensorManager mSensorManager;

	private Location targetLocation;
	/**
	 * Written on the UI thread and read by the animation thread, hence volatile; false ends the
	 * loop in StartCompass.
	 */
	private volatile boolean redrawCompass = true;
	/**
	 * Bearing from the current location to the target in whole degrees 0..359, set in
	 * onSensorChanged and added to the needle's goal angle.
	 */
	private volatile int bearing = 0;

	// Animation
	private int mSpeed1 = 3;
	private int mSpeed2 = 3;
	/**
	 * Goal angle of the dial: 360 minus the sensor azimuth plus severOffset, so it can reach 450;
	 * the loop reduces differences modulo 360.
	 */
	volatile int sever = 0;
	volatile int severOffset = 0;
	/**
	 * Angles currently drawn, kept in 0..359 by the animation thread and read by the posted
	 * runnables.
	 */
	int mAngle = 0;
	int mAngleNeedle = 0;
	private volatile Thread mCompassThread;
	/**
	 * Created while the activity is built on the main thread, so runnables posted to it touch the
	 * views on that thread.
	 */
	final Handler mHandler = new Handler();
	int version = 0;

	/* Utils */
	private Utils utils;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// Build.VERSION.SDK is a string; if parsing or the rotation lookup throws, the error
			// is logged and severOffset stays 0.
			version = Integer.valueOf(Build.VERSION.SDK).intValue();
			int rotation;
			if (version >= Build.VERSION_CODES.FROYO) {
				rotation = DisplayRotationApi8.GetRotation(this);
			} else {
				rotation = DisplayRotation.GetRotation(this);
			}
			// Only ROTATION_270 shifts the dial by 90 degrees; every other rotation keeps an
			// offset of 0.
			if (rotation == Surface.ROTATION_270) {
				severOffset = 90;
			}
		} catch (Exception ex) {
			Log.e("E", ex.getMessage() + "");
		}

		super.onCreate(savedInstanceState);

		// Utils
		utils = new Utils(base);

		base.Init(R.layout.compass, 3);

		ivCompass = (CompassView) findViewById(R.id.ivCompass);
		ivNeedle = (CompassNeedleView) findViewById(R.id.ivNeedle);

		// Text boxes
		tvName = (TextView) findViewById(R.id.tvName);
		tvDistance = (TextView) findViewById(R.id.tvDistance);
		tvLatitude = (TextView) findViewById(R.id.tvLatitude);
		tvLongtitude = (TextView) findViewById(R.id.tvLongtitude);
		tvLatitudeTarget = (TextView) findViewById(R.id.tvLatitudeTarget);
		tvLongtitudeTarget = (TextView) findViewById(R.id.tvLongtitudeTarget);
		tvAccuracy = (TextView) findViewById(R.id.tvAccuracy);
		tvBearing = (TextView) findViewById(R.id.tvBearing);
		tvSatellites = (TextView) findViewById(R.id.tvSatellites);

		// Launch GPSstatus app
		LinearLayout lSatellites = (LinearLayout)findViewById(R.id.lSatellites);
		lSatellites.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Sends the target's coordinates to an external app by action string; if no activity
			// handles it, utils.GpsStatusInstall is called instead.
			if (targetLocation != null) {
				Intent intent = new Intent("com.eclipsim.gpsstatus.VIEW");

				intent.putExtra("latitude", targetLocation.getLatitude());
				intent.putExtra("longitude", targetLocation.getLongitude());
							
				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					//Install
					utils.GpsStatusInstall();
				}				
				catch(Exception e)
				{
					Log.e("ERROR",e.getMessage());
				}	
			}
			}
		});
		// Placeholder target until onResume calls Init, which replaces it.
		targetLocation = new Location("mock");		
		tvName.setText("Cache name");
		ivCompass.setScaleType(ImageView.ScaleType.CENTER);
	}

	/**
	 * Runs on every resume, so the target follows the latest intent or saved id. mSensorManager is
	 * first assigned here, so this must run before onResume registers the listener.
	 */
	private void Init() {
		Bundle extras = getIntent().getExtras();
		
		int id;
		
		// An intent extra wins over the saved actualid parameter; a missing id reads as 0.
		if (extras!=null)
			id = extras.getInt("id");
		else
			id = base.GetParam("actualid", 0);
		
		if (id > 0)
		{
            ci = CacheInfo.getCacheById(base.db,id);
            if (ci != null)  {	
            	// A cache with an empty name leaves targetLocation as it was, such as the previous
            	// target or the placeholder.
            	if (!ci.Name.equals(""))
            	{		
            		targetLocation = new Location("targetLocation");
            		targetLocation.setLatitude(ci.Latitude);
            		targetLocation.setLongitude(ci.Longitude);
            		tvName.setText(ci.Name);
            	}
            	// Only a cache opened through the intent is recorded as last found and saved as
            	// actualid, so a later resume without extras reopens it.
            	if (extras != null) {
                    if (ci != null)
						ci.updateLastFoundCache(base.db);
                    if (ci.id > 0)
                    	base.SetParam("actualid", id);
            	}
            }
		    else
            	id = 0;
		}
		// An unknown id, or none at all, targets latitude 90, longitude 0, so the needle points at
		// true north.
		if (id == 0)
		{
			targetLocation = new Location("targetLocation");
			targetLocation.setLatitude(90f);
			targetLocation.setLongitude(0f);
			tvName.setText("North Pole");
		}		

		// Coordinates are narrowed to float for CoordsTransformer, which gives the display
		// strings.
		CacheInfo.CoordsTransformer ctf = new CacheInfo.CoordsTransformer(
				(float) targetLocation.getLatitude(), (float) targetLocation.getLongitude());

		tvLatitudeTarget.setText(ctf.LatitudeString());
		tvLongtitudeTarget.setText(ctf.LongitudeString());

		base.InitGps();

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	} 

	//*************************************************************************************************************
	// Menu
	//*************************************************************************************************************
	
	protected static final int MENU_LOGVISIT = 9;
	protected static final int MENU_PROJECT = 10;
	protected static final int MENU_HINT = 11;
	protected static final int MENU_FLASH = 12;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, so its items follow the current cache and
		// flashlight state.
		menu.clear();
	    // Log visit
    	if (ci!=null && ci.cacheid!=null)
    		if (ci.EnableLog())
    			menu.add(Menu.NONE,MENU_LOGVISIT,1,R.string.menu_log_visit).setIcon(android.R.drawable.ic_menu_edit);
    	// Hint
		if (ci!=null && ci.cacheid!=null)
			menu.add(Menu.NONE,MENU_HINT,1,R.string.hint).setIcon(android.R.drawable.ic_menu_help);
		// Project point
		menu.add(Menu.NONE,MENU_PROJECT,2,R.string.projectpoint).setIcon(R.drawable.ruler);
		
		//Flashlight
		if (version >= Build.VERSION_CODES.ECLAIR){
			if (isLightOn)
				menu.add(Menu.NONE,MENU_FLASH,3,R.string.flashlight_off).setIcon(R.drawable.ic_menu_flashlight_off);
			else
				menu.add(Menu.NONE,MENU_FLASH,3,R.string.flashlight_on).setIcon(R.drawable.ic_menu_flashlight_on);
		}
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 		
		super.onCreateOptionsMenu(menu);
    	return true;
	}
    
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {		
		CacheInfo cii;
		// Every case goes on to super.onMenuItemSelected. The log and hint items are only added
		// when ci has a cacheid, and they reload the cache by that id.
		switch (item.getItemId()) 
		{
		case MENU_LOGVISIT:
			cii = CacheInfo.GetByCacheID(base.db,ci.cacheid);
			
			Intent i = new Intent(Compass.this, CacheLogVisit.class);
    		i.putExtra("id", cii.id);
    		startActivity(i); 

			break;
		case MENU_HINT:
			cii = CacheInfo.GetByCacheID(base.db,ci.cacheid);
			base.SendMessage(cii.TranslateHint(), MessageSender.MessageType.Normal);
			break;
		case MENU_PROJECT:
    		i = new Intent(Compass.this, CacheEdit.class);
    		i.putExtra("action", "projectActualPoint");
    		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    		startActivity(i);
    		break;
		case MENU_FLASH:
			// Turning off stops the preview and releases the shared camera; turning on opens it
			// and lights it through CameraUtils.LightOn, setting isLightOn only if that call
			// succeeds.
			if (isLightOn) {				
				if (camera != null && version >= Build.VERSION_CODES.ECLAIR) {
					camera.stopPreview();
					camera.release();
					camera = null;
				}
				isLightOn = false;
			} else {
				camera = Camera.open();
				if (camera == null)
					Toast.makeText(base.ctx, R.string.no_camera, Toast.LENGTH_SHORT).show();
				else
				{
					if (version >= Build.VERSION_CODES.ECLAIR)
					{
						try{
							CameraUtils.LightOn(camera);
							isLightOn = true;
						}catch (Exception e)
						{
							Toast.makeText(base.ctx, R.string.no_flash, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}	

	@Override
	protected void onResume() {
		super.onResume();
		Init();
		// for the system's orientation sensor registered listeners
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
		SensorManager.SENSOR_DELAY_UI);
		// Must be true before StartCompass, or the new loop exits at once. onPause and onStop
		// clear it to end the loop; an older loop also ends once StartCompass replaces its thread.
		redrawCompass = true;
		StartCompass();
	}

	@Override
	protected void onStop() {
		// to stop the listener
		redrawCompass = false;
		mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
		mSensorManager.unregisterListener(this);
		super.onStop();
	}

	private void StartCompass()	{
		// Every 50 ms the loop moves both angles one step toward their goals and posts the
		// matching runnable; clearing redrawCompass ends it.
		mCompassThread = new Thread() {
			public void run() {
				Looper.prepare();
				while (redrawCompass && mCompassThread == this) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e)  {
						Log.e("ERROR",e.getMessage());
					};

					// Skips the step while sever equals severOffset, which holds before the first
					// sensor reading when the offset is 0.
					if (sever == severOffset)
						continue;

					// Java's % keeps the sign, so differences range over -359..359; the sine below
					// still picks the shorter turn, since diff 270 and diff -90 both give -1.
					int diff1 = ((sever - mAngle) % 360);
					int diff2 = ((sever - mAngleNeedle + bearing) % 360);

					if (diff1 != 0) {
						// Step is 5·sin(diff), truncated: diff 90 gives 5 and diff 30 gives 2.
						// Diff 10 gives 0.87, which truncates to 0 and signum raises to 1, so the
						// dial slows near its goal yet still arrives. At diff 180 the sine is a
						// tiny positive number, giving +1.
						double ang = Math.sin(((double) diff1) / 180 * Math.PI);
						mSpeed1 = (int) (5 * ang);
						if (mSpeed1 == 0)
							mSpeed1 = (int) (1 * Math.signum(ang));
						// Adding 360 before % keeps the angle in 0..359, since a step is never
						// below -5.
						mAngle = ((int) Math.ceil(mAngle + mSpeed1) + 360) % 360;
						mHandler.post(SetCompassAngle);
					}
					if (diff2 != 0) {
						// The needle's goal is sever plus bearing, so it turns with the dial and
						// then points at the target.
						double ang = Math.sin(((double) diff2) / 180 * Math.PI);
						mSpeed2 = (int) (5 * ang);
						if (mSpeed2 == 0)
							mSpeed2 = (int) (1 * Math.signum(ang));
						mAngleNeedle = ((int) Math.ceil(mAngleNeedle + mSpeed2) + 360) % 360;
						mHandler.post(SetNeedleAngle);
					}
				}
			}
		};
		mCompassThread.start();
	}

	/**
	 * Runs on the UI thread through mHandler and passes the latest mAngle to the dial view.
	 */
	final Runnable SetCompassAngle = new Runnable() {
		@Override
		public void run() {
			ivCompass.setDirection(mAngle);
		}
	};

	final Runnable SetNeedleAngle = new Runnable() {
		@Override
		public void run() {
			ivNeedle.setDirection(mAngleNeedle % 360);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the animation loop; the sensor listener stays registered until onStop.
		redrawCompass = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		redrawCompass = false;
	}

    @Override
    public void LocationChanged() 
    {
		// On each GPS update, shows the current coordinates, the accuracy through
		// utils.MetersOrMiles and the distance to targetLocation.
		Location loc = base.currentLocation();
		CacheInfo.CoordsTransformer ctf = new CacheInfo.CoordsTransformer((float) loc.getLatitude(), (float) loc.getLongitude());

		tvLatitude.setText(ctf.LatitudeString());
		tvLongtitude.setText(ctf.LongitudeString());	
		
		tvAccuracy.setText(utils.MetersOrMiles(base.currentLocation().getAccuracy()));
		tvDistance.setText(utils.Distance(base.currentLocation(),targetLocation));
    }
    
    @Override
    public void StatusChanged() {
		// Shows base.mNbSatFix and base.mNbSat as "a / b".
		tvSatellites.setText(Integer.toString(base.mNbSatFix) + " / " + Integer.toString(base.mNbSat));
    }
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ORIENTATION:
			// Example: azimuth 30 with offset 0 gives sever 330, turning the dial back by the
			// heading so its north stays on north.
			sever = (int) (360 - event.values[0] + severOffset);
			if (base.currentLocation() != null) {
				// bearingTo returns -180..180; adding 360 and taking % 360 maps -90 to 270,
				// keeping 0..359.
				bearing = ((int) base.currentLocation().bearingTo(targetLocation) + 360) % 360;
				tvBearing.setText(Integer.toString(bearing) + "°");
			}
			break;
		}
	}
}
