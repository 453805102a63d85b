/*
 * Activity screen that creates or edits a cache record, adds a waypoint to an existing cache, or
 * makes a point projected from a start point. onCreate picks a mode from the intent extras, fills
 * the name, the hemisphere spinners, the degree and minute fields and the group spinner, and binds
 * OK to an OKListener with action "save" or "project". GPS fixes arrive through LocationChanged
 * and go to SetLocation, which fills the coordinates at most once and only while id is 0.
 * OKListener parses the fields, can project the point by distance and bearing, saves a record, and
 * then either finishes or opens Compass.
 */
package geocaching.columbus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.classes.CacheInfoCustom;
import geocaching.columbus.http.factory.CacheInfoFactory;

import java.util.List;

public class CacheEdit extends TabActivity implements GpsListener {
	int id=0;
	int cacheid=0;
	boolean locationSet=false;
	Utils utils;
	/**
	 * Stays -100 unless a stored record is loaded, so saving a new record with "no group" (-1)
	 * still counts as a group change.
	 */
	int oldgroup=-100;
	List<Group> grouplist;

	EditText etName,etLatitude1,etLatitude2,etLongtitude1,etLongtitude2;
	TextView tvChyba;
	Spinner sLatitude,sLongtitude, sGroup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.base.Init(R.layout.cacheedit);
		this.utils = new Utils(this.base);
		this.etName=(EditText) this.findViewById(R.id.etName);
		this.sLatitude=(Spinner)this.findViewById(R.id.sLatitude);
		this.sLongtitude=(Spinner)this.findViewById(R.id.sLongtitude);
		this.sGroup=(Spinner)this.findViewById(R.id.sGroup);
		
		this.etLatitude1=(EditText) this.findViewById(R.id.etLatitude1);
		this.etLongtitude1=(EditText) this.findViewById(R.id.etLongtitude1);
		this.etLatitude2 =(EditText) this.findViewById(R.id.etLatitude2);
		this.etLongtitude2=(EditText) this.findViewById(R.id.etLongtitude2);
		this.tvChyba = (TextView) this.findViewById(R.id.tvChyba);
		ArrayAdapter<CharSequence> adapter  = ArrayAdapter.createFromResource(
		            this, R.array.latitude, android.R.layout.simple_spinner_item);

		ArrayAdapter<CharSequence> adapterLong  = ArrayAdapter.createFromResource(
		            this, R.array.longtitude, android.R.layout.simple_spinner_item);

		// A placeholder "no group" entry is put at index 0, so spinner position 0 means no group
		// and every later position maps straight to grouplist, which OKListener relies on.
		this.grouplist = Group.GetAll(this.base.db);
		Group g = new Group();
		g.Name = getString(R.string.no_group);	
		grouplist.add(0,g);
		String[] gr = new String[grouplist.size()];
		for (int i = 0; i < grouplist.size(); i++)
			gr[i] = grouplist.get(i).Name;

		ArrayAdapter<CharSequence> adapterGroup = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, gr);		
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterLong.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapterGroup.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.sLatitude.setAdapter(adapter);
		this.sLongtitude.setAdapter(adapterLong);
		this.sGroup.setAdapter(adapterGroup);
		
		Button buttonCancel = (Button)this.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OKListener(this,"cancel"));
		Button buttonOK = (Button)this.findViewById(R.id.buttonOK);
		Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
        	this.id = extras.getInt("id");
        	this.cacheid = extras.getInt("cacheid", 0);
        	String by = extras.getString("action");
        	Double latitude = extras.getDouble("latitude");
            Double longitude = extras.getDouble("longitude");

            if (by == null)
            	by = "";

            // Missing extras read as 0, so coordinates passed in are used only when both are
            // non-zero and no record id was given; id 0 is also what lets SetLocation accept them.
            if (this.id == 0 && latitude != 0 && longitude != 0)
            {
            	this.SetLocation(latitude, longitude);
				this.etName.setText("waypoint");
				buttonOK.setOnClickListener(new OKListener(this,"save"));
            }
            else if (this.cacheid > 0)
            {
            	// When id is 0, the first GPS fix fills the coordinates through LocationChanged;
            	// only the name and group come from the parent cache.
            	this.base.InitGps();
            	CacheInfo c = CacheInfo.getCacheById(this.base.db, this.cacheid);
				this.etName.setText(c.Name + " - waypoint");
				buttonOK.setOnClickListener(new OKListener(this,"save"));
				this.oldgroup = c.GroupID;
				if (c.GroupID != -1)
				{
					for(int i=0;i< this.grouplist.size(); i++)
					{
						if (this.grouplist.get(i).ID == c.GroupID)
						{
							this.sGroup.setSelection(i);
							break;
						}
					}
				}
            }
            else if (by.equals(""))
            {
            	this.SetCacheInfo();
				buttonOK.setOnClickListener(new OKListener(this,"save"));
            }
            else if (by.equals("projectcache"))
            {
            	this.SetCacheInfo();
				this.etName.setText(this.etName.getText().toString() + " projection");
            	LinearLayout lyProject = (LinearLayout)this.findViewById(R.id.lyProject);
				lyProject.setVisibility(LinearLayout.VISIBLE);
				TextView tvMeters = (TextView)this.findViewById(R.id.tvMeters);
				tvMeters.setText(this.utils.Meters());

				buttonOK.setOnClickListener(new OKListener(this,"project"));            	
            }
            else if (by.equals("projectActualPoint"))
            {
				this.etName.setText("projection");
            	LinearLayout lyProject = (LinearLayout)this.findViewById(R.id.lyProject);
				TextView tvMeters = (TextView)this.findViewById(R.id.tvMeters);
				lyProject.setVisibility(LinearLayout.VISIBLE);
				tvMeters.setText(this.utils.Meters());
            	this.base.InitGps();
				buttonOK.setOnClickListener(new OKListener(this,"project"));          	
            }        	
        }        
        else
        {
        	buttonOK.setOnClickListener(new OKListener(this,"save"));
        	this.base.InitGps();
        }
	}
	
	/**
	 * Loads record id into the form; if it is not found, the fields stay as they were. The sign of
	 * the decimal coordinate picks the hemisphere, index 1 for negative and 0 otherwise, the same
	 * choice SetLocation makes.
	 */
	private void SetCacheInfo() {
		CacheInfo ci =  CacheInfo.getCacheById(this.base.db, this.id);
		  if (ci != null)
		  {
			  this.etName.setText(ci.Name);		
			  Float latitude = ci.Latitude;
			  Float longtitude = ci.Longitude;
			  int groupid = ci.GroupID;
			  this.oldgroup = groupid;
			  if (latitude<0)
				  this.sLatitude.setSelection(1);
			  else 
				  this.sLatitude.setSelection(0);			
			  if (longtitude<0)
				  this.sLongtitude.setSelection(1);
			  else 
				  this.sLongtitude.setSelection(0);
			  if (groupid != -1)
			  {
				  for(int i=0;i< this.grouplist.size(); i++)
				  {
						if (grouplist.get(i).ID == groupid)
						{
							this.sGroup.setSelection(i);
							break;
						}
				  }
			  }
		  
		      // The degree parts are cast to int for display; the minute parts keep their
		      // decimals.
		      this.etLatitude1.setText(Integer.toString((int)ci.Latitude1));
			  this.etLatitude2.setText(Float.toString(ci.Latitude2));
			  
			  this.etLongtitude1.setText(Integer.toString((int)ci.Longitude1));
			  this.etLongtitude2.setText(Float.toString(ci.Longitude2));
		  }
	}
	
	/**
	 * Empty because this screen has no use for GPS status changes.
	 */
	public void StatusChanged() {
	}
	/**
	 * Called for each fix, but SetLocation ignores every fix after the first.
	 */
	public void LocationChanged() 
	{
		Double lat=this.base.currentLocation().getLatitude();
		Double longt=this.base.currentLocation().getLongitude();
		this.SetLocation(lat, longt);
	}

	/**
	 * Splits a decimal coordinate into hemisphere, whole degrees and minutes truncated to
	 * thousandths. Example: lat -12.5 selects index 1, puts 12 in the degree field, and
	 * (0.5*60000)/1000 gives 30.0 minutes.
	 */
	private void SetLocation(Double lat, Double longt) {
		if(this.locationSet == false && this.id == 0)
		{
			if(lat<0D)
				this.sLatitude.setSelection(1);
			else
				this.sLatitude.setSelection(0);
			if(longt<0D)
				this.sLongtitude.setSelection(1);
			else
				this.sLongtitude.setSelection(0);

			Double c = Math.abs(lat);
			Double d = Math.abs(longt);
			this.etLatitude1.setText(Integer.toString((int)Math.floor(c)));
  		  	this.etLongtitude1.setText(Integer.toString((int)Math.floor(d)));
  		  	this.etLatitude2.setText(Double.toString((Math.floor((c-(int)Math.floor(c))*60000D))/1000D));
  		  	this.etLongtitude2.setText(Double.toString((Math.floor((d-(int)Math.floor(d))*60000D))/1000D));
  		  	this.locationSet=true; 
		}
	}

	/**
	 * Handles cancel, save and project; every action except cancel parses and saves before going
	 * on.
	 */
	protected final class OKListener implements View.OnClickListener {
	    private Context mContext;
	    private String action  = "";
	    public OKListener(Context c, String Action)
	    {
	    	this.mContext=c;
	    	this.action=Action;
	    }
		public void onClick(View v) {
			if (this.action.equals("cancel"))
			{
				finish();
				return;
			}
			CacheInfo.CoordsTransformer ct;
			try
			{
				CacheEdit.this.tvChyba.setText("");
				// A parse failure in any field, or in the projection inputs below, jumps to the
				// catch and shows the parse error without saving.
				int lat1 = Integer.parseInt(CacheEdit.this.etLatitude1.getText().toString());
				float lat2 = Float.parseFloat(CacheEdit.this.etLatitude2.getText().toString());
				int lon1 = Integer.parseInt(CacheEdit.this.etLongtitude1.getText().toString());
				float lon2 = Float.parseFloat(CacheEdit.this.etLongtitude2.getText().toString());
				// The coordinates are rebuilt as text from hemisphere, degrees and minutes, and
				// CoordsTransformer works out the decimal and split values from it.
				String coords = CacheEdit.this.sLatitude.getSelectedItem().toString() + " " + lat1 + " " + lat2;
					coords += " " + CacheEdit.this.sLongtitude.getSelectedItem().toString() + " " + lon1 + " " + lon2;
				ct = new CacheInfo.CoordsTransformer(coords);
				
				if(this.action.equals("project"))
				{
					// destination point from distance and bearing on a sphere (earth radius in km)
					Double lat = (double) ct.Latitude;
					Double lon = (double) ct.Longitude;
					// Earth radius in km; dividing the converted distance by it and by 1000 treats
					// that distance as meters and gives the angle in radians, so 1000 gives about
					// 0.000157.
					Float Rad = 6371.0F;
					EditText etDistance = (EditText)CacheEdit.this.findViewById(R.id.etDistance);
					EditText etBearing = (EditText)CacheEdit.this.findViewById(R.id.etBearing);			
					
					Double distance = utils.TransformFromFeet(Double.parseDouble(etDistance.getText().toString()));
					Double bearing  = Double.parseDouble(etBearing.getText().toString());
					
					bearing=bearing/180D*Math.PI;
					distance = distance/Rad/1000D;
					lat=lat/180D*Math.PI;
					lon=lon/180D*Math.PI;
					
					Double latt = Math.asin((Math.sin(lat) * Math.cos(distance) + Math.cos(lat) * Math.sin(distance) * Math.cos(bearing)));
					// Adding 3π makes the sum positive, so the % below gives a value in [0, 2π),
					// and taking away π puts the longitude in [-π, π).
					lon = lon + (Math.atan2((Math.sin(bearing) * Math.sin(distance) * Math.cos(lat)), (Math.cos(distance) - Math.sin(lat) * Math.sin(latt)))+3*Math.PI); 
					lon = lon % (2*Math.PI)-Math.PI; 
						
					lat=latt*180D/Math.PI;
					lon=lon*180D/Math.PI;
					
					ct = new CacheInfo.CoordsTransformer(lat.floatValue(), lon.floatValue());
				}
				
			}
			catch (Exception e)
			{
				Log.e("ERROR",e.getMessage());
				CacheEdit.this.tvChyba.setText(R.string.pasreerror);	
				return;
			}
			// The name is checked only after the coordinates parse, so a parse error is reported
			// first.
			if (CacheEdit.this.etName.getText().toString().trim().equals(""))
			{
				CacheEdit.this.tvChyba.setText(R.string.insertname);
				return;
			}
			
			CacheEdit.this.base.SetRefreshList();
			
			CacheInfo ci=null;
			// An existing record is overwritten only by "save"; a projection with id > 0 falls to
			// the last branch and makes a new custom record, so the start point is kept.
			if (CacheEdit.this.id>0 && action.equals("save"))
				ci = CacheInfo.getCacheById(CacheEdit.this.base.db, CacheEdit.this.id);
			else if (CacheEdit.this.id==0 && CacheEdit.this.cacheid>0)
			{
				// A new waypoint is built with the parent's type, linked through cacheid and
				// parentid, and saved once here before its fields are set and it is saved again
				// below.
				CacheInfo c = CacheInfo.getCacheById(CacheEdit.this.base.db, CacheEdit.this.cacheid);
				if (c != null)
				{
					ci = CacheInfoFactory.GetCache(c.gctype);
					ci.cacheid = c.cacheid;
					ci.parentid=c.id;
					ci.waypointid="";
					ci.Save(CacheEdit.this.base.db);
				}
			}
			else
				ci = new CacheInfoCustom();		

			ci.Name = CacheEdit.this.etName.getText().toString().trim();
			ci.Latitude = ct.Latitude;
			ci.Latitude1 = ct.Latitude1; 
			ci.Latitude2 = ct.Latitude2; 
	        ci.Longitude = ct.Longitude;
			ci.Longitude1= ct.Longitude1; 
			ci.Longitude2= ct.Longitude2;
			// Also true when "no group" is chosen for a cache that had a group, so its waypoints
			// leave the group with it.
			boolean groupchanged = false;
			ci.GroupID=-1;
			// Position 0 is the placeholder, so GroupID stays -1 for it.
			if (CacheEdit.this.sGroup.getSelectedItemPosition()>0)
			{
				ci.GroupID = CacheEdit.this.grouplist.get(CacheEdit.this.sGroup.getSelectedItemPosition()).ID;
				if (CacheEdit.this.oldgroup!=ci.GroupID)
					groupchanged=true;
				else
					groupchanged=false;
			}
			else if (CacheEdit.this.oldgroup!=ci.GroupID)
				groupchanged=true;
			ci.Save(CacheEdit.this.base.db);
			ci.updateLastFoundCache(CacheEdit.this.base.db);
			
			// Save returns RESULT_OK and closes the screen; project keeps this screen open and
			// shows the new point in Compass.
			if (this.action.equals("save"))
			{
				CacheEdit.this.setResult(RESULT_OK);
				if (CacheEdit.this.id>0)
				{
					// After an edit, the record is read back and its waypoints follow the new
					// group only when it is a cache itself: waypointid is null and cacheid is not
					// empty.
					ci.updateCacheCoordAndName(CacheEdit.this.base.db);
					
					CacheInfo cc = CacheInfo.getCacheById(CacheEdit.this.base.db, ci.id);
					if (cc!=null)
						if(groupchanged && cc.waypointid==null && cc.cacheid != null && !cc.cacheid.equals(""))
							ChangeGroupForWaypoints(cc);
				}	
				finish();
			}
			else
			{
				// The new record's id is passed so Compass opens on the projected point.
				Intent i = new Intent(this.mContext,Compass.class);
				i.putExtra("id", ci.id);
				CacheEdit.this.startActivity(i);
			}
			
		}		
	}

	/**
	 * Copies the cache's group to each record in its waypoints list and saves each one separately.
	 */
	public void ChangeGroupForWaypoints(CacheInfo cc) {
		for (CacheInfo c : cc.waypoints)
		{
			c.GroupID=cc.GroupID;
			c.Save(this.base.db);
		}
	
	}
}
