/*
 * Runs the cache search user interface and the searches behind it. The user picks a mode (nearest,
 * by name, by code, by address or stored). One shared custom dialog is set up for that mode, and
 * its OK handler either starts a paged list search or looks up one cache. The filter widgets in
 * the dialog write into a FinderOptions object and save it after each change. Searches run on a
 * SafeThread kept in base.mProgressDialogThread, merge each selected site's results into
 * recordsList, and post a Runnable through mHandler that closes the progress message and sends an
 * event. The fields type, loc and searchbyname outlive the dialog so GoToPage can fetch later
 * pages, and GPS updates refill the coordinate fields.
 */
package geocaching.columbus.classes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import geocaching.columbus.Addresses;
import geocaching.columbus.GpsData;
import geocaching.columbus.GpsListener;
import geocaching.columbus.MessageSender;
import geocaching.columbus.R;
import geocaching.columbus.Utils;
import geocaching.columbus.components.DialogWidth;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.classes.CacheInfo.CoordsTransformer;
import geocaching.columbus.http.classes.CacheSearcher;
import geocaching.columbus.http.factory.CacheInfoFactory;
import geocaching.columbus.http.factory.CacheInfoFactory.EnumAdapterType;

import java.util.ArrayList;
import java.util.List;

public class Finder implements GpsListener  {


	/**
	 * Created in the constructor, so it binds to the Looper of the thread that builds the Finder;
	 * the worker threads post their finishing Runnables through it so those run on that thread
	 * instead of on the worker.
	 */
	final Handler mHandler = new Handler();

	/**
	 * Coordinate fields of the nearest dialog: the 1 fields hold whole degrees and the 2 fields
	 * decimal minutes, as ShowLocation writes them. They stay null until a nearest dialog has been
	 * shown.
	 */
	EditText etLatitude1;
	EditText etLatitude2;
	EditText etLongtitude1;
	EditText etLongtitude2;
	/**
	 * Hemisphere spinners: ShowLocation picks position 0 for non-negative values and 1 for
	 * negative ones, and the OK handler puts their selected text into the coordinate string.
	 */
	Spinner sLatitude;
	Spinner sLongtitude;	
	/**
	 * Keyword of the last name search, kept so GoToPage can ask for later pages with the same
	 * text.
	 */
	public String searchbyname = "";
	/**
	 * Centre of the last location search, set by the nearest OK handler or by SetLocation;
	 * GoToPage reads it in nearest and address modes, so it must be set before those pages are
	 * requested.
	 */
	private Location loc;
	/**
	 * Mode codes stored in type and passed to ShowDialog; ToggleOptions also receives 0 after a
	 * site change, which matches none of them and so counts as a non-code mode.
	 */
	private final int SEARCH_BY_NEAREST = 1;
	private final int SEARCH_BY_NAME = 2;
	private final int SEARCH_BY_GC = 3;
	private final int SEARCH_BY_ADDRESS = 4;
	
	/**
	 * The dialog most recently built by ShowDialog; ToggleOptions looks its views up here, so it
	 * must run only after a dialog exists.
	 */
	Dialog dialog;
	/**
	 * Current search mode, set by ShowDialog and SetLocation and read by the OK handler and
	 * GoToPage after the dialog has closed.
	 */
	int type;
	/**
	 * Radius of the last location search, clamped to 1..100 by FindCachesByLocation and read by
	 * its worker thread.
	 */
	int distance =100;
	/**
	 * Replaced by ShowCacheDetailGC with either the stored record or the one fetched from the
	 * site.
	 */
	public CacheInfo ci; //Currently selected cache info
	public CacheListRecords recordsList; // last search result
	/**
	 * Says whether the last lookup produced data and chooses the branch in RunAfterDetail; the
	 * worker thread writes it and the handler thread reads it.
	 */
	boolean CacheInfoReaded;
	/**
	 * Runs on the handler thread when a detail lookup ends: on success it records the cache as
	 * last found and sends "detail", otherwise it shows the not-found toast and sends "reset".
	 */
	final Runnable RunAfterDetail = new Runnable() {
        public void run() {
        	base.CloseDialog();
        	if (CacheInfoReaded) {
        		base.CloseDialog();
        		ci.updateLastFoundCache(base.db);
        		base.SendEvent("detail");
        		
        	} else {
        		base.MakeToast(R.string.nocachesfounded);
        		base.SendEvent("reset");
        	}
        }
    }; 
    /**
     * Posted after each list search that was not stopped; the "readed" event tells the rest of the
     * app that recordsList is filled.
     */
    final Runnable RunAfterList = new Runnable() {
        public void run() {
        	base.CloseDialog();
        	base.SendEvent("readed");
        }
    }; 
	private GpsData base;
	private Utils u;
	/**
	 * Registers in base.gpsListener at once, so LocationChanged calls start as soon as the Finder
	 * exists.
	 */
	public Finder(GpsData base) {
		this.base = base;
		base.gpsListener.add(this);
		u = new Utils(base);
	}
	
	// Use dialog to choose search mode
	public void SelectSearchType() {
		// The menu is built from five resource strings, and the click handler maps the choice back
		// by comparing the chosen text with the same resources.
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(base.ctx);
	   final	CharSequence[] searchmodes = new CharSequence[5];
	   searchmodes[0] = base.ctx.getString(R.string.findnearest);
	   searchmodes[1] = base.ctx.getString(R.string.findbyname);
	   searchmodes[2] = base.ctx.getString(R.string.findbygc);
	   searchmodes[3] = base.ctx.getString(R.string.findbyaddress);
	   searchmodes[4] = base.ctx.getString(R.string.find_stored);
	   
	   alt_bld.setIcon(R.drawable.icon);
	   alt_bld.setTitle(R.string.search);
	   alt_bld.setItems(searchmodes, new DialogInterface.OnClickListener() {
	   public void onClick(DialogInterface dialog, int item) {
	       dialog.dismiss();
	       // Sent for each choice before any mode event; the code and address choices send only
	       // this one.
	       base.SendEvent("action-recent");
	       // The choice is matched by its label, not by its index, so the first branch whose
	       // resource text equals the label wins.
	       String searchmode = searchmodes[item].toString();
	       if (searchmode.equals(base.ctx.getString(R.string.findnearest))) {
	    	   base.SendEvent("action-nearest");
	    	   ShowDialog(SEARCH_BY_NEAREST);
	       } else if (searchmode.equals(base.ctx.getString(R.string.findbyname))) {
	    	   base.SendEvent("action-name");
	    	   ShowDialog(SEARCH_BY_NAME);
	       } else if (searchmode.equals(base.ctx.getString(R.string.findbygc))) {
	    	   ShowDialog(SEARCH_BY_GC);
	       } else if (searchmode.equals(base.ctx.getString(R.string.findbyaddress))) {
	    	   ShowDialog(SEARCH_BY_ADDRESS);
	       } else if (searchmode.equals(base.ctx.getString(R.string.find_stored))) {
	    	   // The stored choice opens no dialog here and only sends its event.
	    	   base.SendEvent("find-stored");
	    	   
	       }
	   }});
	   AlertDialog alert = alt_bld.create();
	   alert.show();	
	}

	/**
	 * Puts the two-letter prefix of the site chosen in the spinner into the code field and moves
	 * the cursor to the end, so only the rest of the code needs typing. A site type outside 1..8
	 * leaves the text as it is, but the cursor still moves.
	 */
	private void SetTextBySite(String spinnerSelection, EditText etName) {
		// For example, a selection whose type is 3 sets the text to OC and the cursor to position
		// 2.
		int type = CacheInfoFactory.GetGCType(spinnerSelection);
		if (type==1) //GC site
			etName.setText("GC");
		else if (type==6) //OP site
			etName.setText("OP");
		else if (type==2) //OU site
			etName.setText("OU");
		else if (type==4) //OZ site
			etName.setText("OZ");
		else if (type==3) //OC site
			etName.setText("OC");
		else if (type==8) // OX site
			etName.setText("OX");
		else if (type==7)  //OS site
			etName.setText("OS");
		else if (type==5)  //OK
			etName.setText("OK");
		//cursor move to end
		etName.setSelection(etName.getText().length());
	}
	
	//Show custom finder dialog. Choose if name/address/gc is what we need
	public void ShowDialog(final int type) {
		// Stored for the OK handler and GoToPage, which act on the mode after the dialog has
		// closed.
		this.type = type;
		// A new dialog is built on each call and replaces the one the field pointed to.
		dialog = new DialogWidth(base.ctx, R.style.dialog1, R.layout.cachemenudialog);
		final Spinner sGCType = (Spinner) dialog.findViewById(R.id.sGCType);
		final RelativeLayout rlGCType = (RelativeLayout) dialog.findViewById(R.id.rlGCType);
		LinearLayout llCoordinates = (android.widget.LinearLayout) dialog.findViewById(R.id.llCoordinates);

		// The coordinate inputs start hidden, and only nearest mode shows them again.
		llCoordinates.setVisibility(View.GONE);
		// Code mode hides the site-list row, fills the spinner from the Code adapter and uses it
		// to choose which site the typed code belongs to.
		if (type == SEARCH_BY_GC) {
			final EditText etName = (EditText) dialog.findViewById(R.id.etName);
			rlGCType.setVisibility(View.GONE);
			sGCType
					.setAdapter(CacheInfoFactory
							.GetAdapter(base.ctx, EnumAdapterType.Code));

			// Each selection stores its position as searchsite, which ToggleOptions and the next
			// dialog reuse, and rewrites the prefix in the name field.
			sGCType
					.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parentView,
								View selectedItemView, int position, long id) {
							base.SetParam("searchsite", sGCType
									.getSelectedItemPosition());
							SetTextBySite(sGCType.getSelectedItem().toString(),
									etName);
							
						}

						@Override
						public void onNothingSelected(AdapterView<?> parentView) {
						}

					});
			// Restores the last chosen site; -1 means none is saved, so the adapter's first item
			// stays selected. A failing setSelection is only logged.
			int pos = base.GetParam("searchsite", -1);

			if (pos != -1) {
				try {
					sGCType.setSelection(pos);
				} catch (Exception e) {
					Log.e("E", "" + e.getMessage());
				}
			}
			TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
			tvTitle.setText(R.string.findbygctitile);
			TextView tvName = (TextView) dialog.findViewById(R.id.tvName);
			
			// Fills the prefix at once from the current selection rather than waiting for the
			// selection listener.
			SetTextBySite(sGCType.getSelectedItem().toString(), etName);

		
			tvName.setText(R.string.findbygcdialog);
			tvName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);	
			
			
						
		} else {


			// The other modes hide the spinner and make the tvGCType summary clickable, so it
			// opens a multi-choice list of sites.
			sGCType.setVisibility(View.GONE);
			final TextView tvGCType = (TextView) dialog
					.findViewById(R.id.tvGCType);
			tvGCType.setText(CacheInfoFactory.GetSelectedString(base));
			tvGCType.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) { // choose cache sites to search

					AlertDialog.Builder alt_bld = new AlertDialog.Builder(
							base.ctx);

			
				// The options and the checked array come from CacheInfoFactory. The callback
				// changes selections in place, and only OK saves it, so leaving the list any other
				// way drops the changes.
				CharSequence[] options = CacheInfoFactory.GetCharSequence(base.ctx, null);
					alt_bld.setIcon(R.drawable.icon);
					alt_bld.setTitle(R.string.cache_site);

					final boolean[] selections = CacheInfoFactory.GetSelected(base);
					alt_bld
							.setMultiChoiceItems(options, selections,
									new DialogInterface.OnMultiChoiceClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which, boolean isChecked) {
											selections[which] = isChecked;
										}
									})
							.setPositiveButton(
									"OK",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int item) {
											dialog.dismiss();
											// After saving, the summary is refreshed and the
											// option panels are worked out again for the new
											// sites; passing 0 makes ToggleOptions treat this as a
											// non-code mode.
											CacheInfoFactory.SetSelected(base, selections);
											tvGCType
													.setText(CacheInfoFactory.GetSelectedString(base));
											ToggleOptions(0);

										}
									}).setCancelable(true);
					AlertDialog alert = alt_bld.create();
					alert.show();

				}
			});

			
			// Nearest mode: sets up the hemisphere spinners and coordinate fields, prefills the
			// distance, and fills in the current position when one is known.
			if (type == SEARCH_BY_NEAREST) {
				sLatitude = (Spinner) dialog.findViewById(R.id.sLatitude);
				sLongtitude = (Spinner) dialog.findViewById(R.id.sLongtitude);
				etLatitude1 = (EditText) dialog.findViewById(R.id.etLatitude1);
				etLongtitude1 = (EditText) dialog
						.findViewById(R.id.etLongtitude1);
				etLatitude2 = (EditText) dialog.findViewById(R.id.etLatitude2);
				etLongtitude2 = (EditText) dialog
						.findViewById(R.id.etLongtitude2);

				ArrayAdapter<CharSequence> adapter1 = ArrayAdapter
						.createFromResource(base.ctx, R.array.latitude,
								android.R.layout.simple_spinner_item);

				ArrayAdapter<CharSequence> adapter2 = ArrayAdapter
						.createFromResource(base.ctx, R.array.longtitude,
								android.R.layout.simple_spinner_item);
				adapter1
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				adapter2
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				sLatitude.setAdapter(adapter1);
				sLongtitude.setAdapter(adapter2);

				llCoordinates.setVisibility(View.VISIBLE);
				// Upper limit shown to the user: 100 in kilometres, 60 otherwise.
				int max = 100;
				if (!u.IsKiloMeters())
					max = 60;
				TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
				
				tvTitle.setText(R.string.findnearesttitle);
				
				
				EditText etName = (EditText) dialog.findViewById(R.id.etName);
				// The name field doubles as the distance input here, so it is switched to numeric
				// entry.
				etName.setInputType(InputType.TYPE_CLASS_NUMBER);
				
				// A stored distance that does not parse is logged, and the unit maximum is shown
				// instead. The setting is in km, so miles show it divided by 1.6 (96 km is 60 mi).
				int distance = max;
				try {
					distance = Integer.parseInt(base.db.getSetting("distance",
							Integer.toString(u.IsKiloMeters() ? max : 96)));
					if (!u.IsKiloMeters())
						distance = (int) Math.round(distance / 1.6);

				} catch (Exception e) {
					Log.e("E", e.toString());
				}
				etName.setText(Integer.toString(distance));
				TextView tvName = (TextView) dialog.findViewById(R.id.tvName);

				// The label is the distance text followed by "(max. ", the limit and the unit
				// suffix from u.KiloMeters().
				tvName
						.setText(base.ctx.getText(R.string.distance) + "(max. "
								+ max + u.KiloMeters() + ")");
				
				
				//Try to detect current location...
				Location loc = base.currentLocation();
				// With no known position a quick fix is requested; when it arrives,
				// LocationChanged fills the fields because sLatitude is now bound.
				if (loc!=null) {
					ShowLocation(loc.getLatitude(), loc.getLongitude());
					
				} else
					base.GetNewLocationQuick();
			} else if (type == SEARCH_BY_NAME) {

				TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
				tvTitle.setText(R.string.findbynametitle);
				
				
				TextView tvName = (TextView) dialog.findViewById(R.id.tvName);
				tvName.setText(R.string.findbynamedialog);
			} else if (type == SEARCH_BY_ADDRESS) {

				TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
				tvTitle.setText(R.string.findbyaddresstitle);
				
				
				TextView tvName = (TextView) dialog.findViewById(R.id.tvName);
				tvName.setText(R.string.findbyaddressdialog);
			}

			
			
		}
		
		// Cancelling the dialog, for example with the back button, sends the same cancel event as
		// the Cancel button.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				base.SendEvent("cancel");
				
			}});
		
		// Called with the real mode; in code mode this only hides both site option panels.
		ToggleOptions(type);
		// Loaded once for this dialog. Each listener below changes this same instance and saves it
		// at once, so filter changes persist without pressing OK.
		final FinderOptions fo = FinderOptions.Load(base);
		
		LinearLayout llDiff = (LinearLayout) dialog.findViewById(R.id.llDiff);
		// Difficulty slider over 1..5; its listener copies the range into the two labels and into
		// fo. Terrain, rating and size below follow the same pattern.
		RangeSeekBar<Integer> sbDiff = new RangeSeekBar<Integer>(1,5, base.ctx);
		sbDiff.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>(){


			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue) {
				((TextView) dialog.findViewById(R.id.tvDiffMin)).setText(Integer.toString(minValue));
				((TextView) dialog.findViewById(R.id.tvDiffMax)).setText(Integer.toString(maxValue));
				fo.DiffMin = minValue;
				fo.DiffMax = maxValue;				
				fo.Save();
				
			}});
		llDiff.addView(sbDiff);
		((TextView) dialog.findViewById(R.id.tvDiffMin)).setText(Integer.toString(fo.DiffMin));
		((TextView) dialog.findViewById(R.id.tvDiffMax)).setText(Integer.toString(fo.DiffMax));
		
		// The labels and the slider both start from the saved range, so the dialog opens showing
		// the last filter.
		sbDiff.setSelectedMinValue(fo.DiffMin);
		sbDiff.setSelectedMaxValue(fo.DiffMax);
		
		
		LinearLayout llTerrain = (LinearLayout) dialog.findViewById(R.id.llTerain);
		RangeSeekBar<Integer> sbTerrain = new RangeSeekBar<Integer>(1,5, base.ctx);
		sbTerrain.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>(){


			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue) {
				((TextView) dialog.findViewById(R.id.tvTerrainMin)).setText(Integer.toString(minValue));
				((TextView) dialog.findViewById(R.id.tvTerrainMax)).setText(Integer.toString(maxValue));
				fo.TerrainMin = minValue;
				fo.TerrainMax = maxValue;				
				fo.Save();
				
				
			}});
		llTerrain.addView(sbTerrain);
		((TextView) dialog.findViewById(R.id.tvTerrainMin)).setText(Integer.toString(fo.TerrainMin));
		((TextView) dialog.findViewById(R.id.tvTerrainMax)).setText(Integer.toString(fo.TerrainMax));
		
		sbTerrain.setSelectedMinValue(fo.TerrainMin);
		sbTerrain.setSelectedMaxValue(fo.TerrainMax);	
		
		
		LinearLayout llRating = (LinearLayout) dialog.findViewById(R.id.llRating);
		RangeSeekBar<Integer> sbRating = new RangeSeekBar<Integer>(1,5,base.ctx);
		sbRating.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>(){


			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue) {
				((TextView) dialog.findViewById(R.id.tvRatingMin)).setText(Integer.toString(minValue));
				((TextView) dialog.findViewById(R.id.tvRatingMax)).setText(Integer.toString(maxValue));
				fo.RatingMin = minValue;
				fo.RatingMax = maxValue;				
				fo.Save();
				
				
			}});
		llRating.addView(sbRating);
		((TextView) dialog.findViewById(R.id.tvRatingMin)).setText(Integer.toString(fo.RatingMin));
		((TextView) dialog.findViewById(R.id.tvRatingMax)).setText(Integer.toString(fo.RatingMax));
		
		sbRating.setSelectedMinValue(fo.RatingMin);
		sbRating.setSelectedMaxValue(fo.RatingMax);	
		
		
		//Size
		LinearLayout llSize = (LinearLayout) dialog.findViewById(R.id.llSize);
		final RangeSeekBar<Integer> sbSize = new RangeSeekBar<Integer>(1,5,base.ctx);
		sbSize.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>(){


			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue) {
				((TextView) dialog.findViewById(R.id.tvSizeMin)).setText(Integer.toString(minValue));
				((TextView) dialog.findViewById(R.id.tvSizeMax)).setText(Integer.toString(maxValue));
				fo.SizeMin = minValue;
				fo.SizeMax = maxValue;			
				fo.Save();
				
				
			}});
		int sizemin = fo.SizeMin;
		int sizemax = fo.SizeMax;

		llSize.addView(sbSize);
		((TextView) dialog.findViewById(R.id.tvSizeMin)).setText(Integer.toString(sizemin));
		((TextView) dialog.findViewById(R.id.tvSizeMax)).setText(Integer.toString(sizemax));
		sbSize.setSelectedMinValue(sizemin);
		sbSize.setSelectedMaxValue(sizemax);
		
	final	CheckBox chbSize0 = (CheckBox) dialog.findViewById(R.id.chbSize0);
	final	CheckBox chbSize1 = (CheckBox) dialog.findViewById(R.id.chbSize1);
	final	CheckBox chbSize2 = (CheckBox) dialog.findViewById(R.id.chbSize2);
	final	CheckBox chbSize3 = (CheckBox) dialog.findViewById(R.id.chbSize3);
	final	CheckBox chbSize4 = (CheckBox) dialog.findViewById(R.id.chbSize4);
	final	CheckBox chbSize5 = (CheckBox) dialog.findViewById(R.id.chbSize5);
	final	CheckBox chbSize6 = (CheckBox) dialog.findViewById(R.id.chbSize6);
	final	CheckBox chbSize7 = (CheckBox) dialog.findViewById(R.id.chbSize7);
		// All size boxes start checked, and the loop then sets each box from whether fo.sizes
		// contains its name. An empty fo.sizes skips the loop, so every box stays checked.
		chbSize0.setChecked(true);
		chbSize1.setChecked(true);
		chbSize2.setChecked(true);
		chbSize3.setChecked(true);
		chbSize4.setChecked(true);
		chbSize5.setChecked(true);
		chbSize6.setChecked(true);
		chbSize7.setChecked(true);
		
		for (String s : fo.sizes) {
		if (fo.sizes.contains("none"))
			chbSize0.setChecked(true);
		else
			chbSize0.setChecked(false);
		if (fo.sizes.contains("nano"))
			chbSize1.setChecked(true);
		else
			chbSize1.setChecked(false);
		if (fo.sizes.contains("micro"))
			chbSize2.setChecked(true);
		else
			chbSize2.setChecked(false);		
		if (fo.sizes.contains("small"))
			chbSize3.setChecked(true);
		else
			chbSize3.setChecked(false);	
		if (fo.sizes.contains("regular"))
			chbSize4.setChecked(true);
		else
			chbSize4.setChecked(false);	
		if (fo.sizes.contains("large"))
			chbSize5.setChecked(true);
		else
			chbSize5.setChecked(false);	
		if (fo.sizes.contains("xlarge"))
			chbSize6.setChecked(true);
		else
			chbSize6.setChecked(false);	
		if (fo.sizes.contains("other"))
			chbSize7.setChecked(true);
		else
			chbSize7.setChecked(false);	
		}
		
		// Shared by all eight size boxes: any change rebuilds fo.sizes from the boxes in the fixed
		// order none to other and saves it. Unchecking every box saves an empty list.
		OnCheckedChangeListener listenerSize = new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			  fo.sizes.clear();
				if (chbSize0.isChecked())
					fo.sizes.add("none");
				if (chbSize1.isChecked())
					fo.sizes.add("nano");
				if (chbSize2.isChecked())
					fo.sizes.add("micro");	
				if (chbSize3.isChecked())
					fo.sizes.add("small");
				if (chbSize4.isChecked())
					fo.sizes.add("regular");
				if (chbSize5.isChecked())
					fo.sizes.add("large");
				if (chbSize6.isChecked())
					fo.sizes.add("xlarge");
				if (chbSize7.isChecked())
					fo.sizes.add("other");
				fo.Save();
				
			}
		};
		// The listeners are attached after the initial setChecked calls, so filling the boxes does
		// not write back to fo.
		chbSize0.setOnCheckedChangeListener(listenerSize);
		chbSize1.setOnCheckedChangeListener(listenerSize);
		chbSize2.setOnCheckedChangeListener(listenerSize);
		chbSize3.setOnCheckedChangeListener(listenerSize);
		chbSize4.setOnCheckedChangeListener(listenerSize);
		chbSize5.setOnCheckedChangeListener(listenerSize);
		chbSize6.setOnCheckedChangeListener(listenerSize);
		chbSize7.setOnCheckedChangeListener(listenerSize);
		
		
		
		
		//Other
		final CheckBox chbGCFound = (CheckBox) dialog.findViewById(R.id.chbGCFound);
		final CheckBox chbOKAPIFound = (CheckBox) dialog.findViewById(R.id.chbOKAPIFound);
		final CheckBox chbType0 = (CheckBox) dialog.findViewById(R.id.chbType0);
		final CheckBox chbType1 = (CheckBox) dialog.findViewById(R.id.chbType1);
		final CheckBox chbType2 = (CheckBox) dialog.findViewById(R.id.chbType2);
		final CheckBox chbTypeOther = (CheckBox) dialog.findViewById(R.id.chbTypeOther);
		
		final CheckBox chbOKAPIStatus1 = (CheckBox) dialog.findViewById(R.id.chbOKAPIStatus1);
		final CheckBox chbOKAPIStatus2 = (CheckBox) dialog.findViewById(R.id.chbOKAPIStatus2);
		final CheckBox chbOKAPIStatus3 = (CheckBox) dialog.findViewById(R.id.chbOKAPIStatus3);
		
		// These states are also set before the listeners below are attached, so setup causes no
		// saves.
		chbGCFound.setChecked(fo.ShowFoundGC);
		chbOKAPIFound.setChecked(fo.ShowFoundOKAPI);
		chbType0.setChecked(fo.Type.contains(FinderOptions.TYPE_TRADITIONAL));
		chbType1.setChecked(fo.Type.contains(FinderOptions.TYPE_MULTI));
		chbType2.setChecked(fo.Type.contains(FinderOptions.TYPE_MYSTERY));
		chbTypeOther.setChecked(fo.Type.contains(FinderOptions.TYPE_OTHER));
		chbOKAPIStatus1.setChecked(fo.Status.contains(FinderOptions.STATUS_AVAILABLE));
		chbOKAPIStatus2.setChecked(fo.Status.contains(FinderOptions.STATUS_TEMP_UNAVAILABLE));
		chbOKAPIStatus3.setChecked(fo.Status.contains(FinderOptions.STATUS_ARCHIVED));
		
		chbGCFound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Each found-filter box saves its own flag directly, with no rebuild.
				fo.ShowFoundGC = isChecked;
				fo.Save();
				
			}
		});
		
		chbOKAPIFound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				fo.ShowFoundOKAPI = isChecked;
				fo.Save();
				
			}
		});		
		
		
		chbType0.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			  // Every type box rebuilds the whole list from all four boxes, so the saved list
			  // always matches the screen.
			  fo.Type = new ArrayList<Integer>();
				if (chbType0.isChecked())
					fo.Type.add(FinderOptions.TYPE_TRADITIONAL);
				if (chbType1.isChecked())
					fo.Type.add(FinderOptions.TYPE_MULTI);
				if (chbType2.isChecked())
					fo.Type.add(FinderOptions.TYPE_MYSTERY);
				if (chbTypeOther.isChecked())
					fo.Type.add(FinderOptions.TYPE_OTHER);
				
				
				fo.Save();
				
			}
		});
		
		chbType1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			  fo.Type = new ArrayList<Integer>();
				if (chbType0.isChecked())
					fo.Type.add(FinderOptions.TYPE_TRADITIONAL);
				if (chbType1.isChecked())
					fo.Type.add(FinderOptions.TYPE_MULTI);
				if (chbType2.isChecked())
					fo.Type.add(FinderOptions.TYPE_MYSTERY);
				if (chbTypeOther.isChecked())
					fo.Type.add(FinderOptions.TYPE_OTHER);
				
				
				fo.Save();
				
			}
		});
		
		chbType2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			  fo.Type = new ArrayList<Integer>();
				if (chbType0.isChecked())
					fo.Type.add(FinderOptions.TYPE_TRADITIONAL);
				if (chbType1.isChecked())
					fo.Type.add(FinderOptions.TYPE_MULTI);
				if (chbType2.isChecked())
					fo.Type.add(FinderOptions.TYPE_MYSTERY);
				if (chbTypeOther.isChecked())
					fo.Type.add(FinderOptions.TYPE_OTHER);
				
				
				fo.Save();
				
			}
		});
			
		
		chbTypeOther.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			  fo.Type = new ArrayList<Integer>();
				if (chbType0.isChecked())
					fo.Type.add(FinderOptions.TYPE_TRADITIONAL);
				if (chbType1.isChecked())
					fo.Type.add(FinderOptions.TYPE_MULTI);
				if (chbType2.isChecked())
					fo.Type.add(FinderOptions.TYPE_MYSTERY);
				if (chbTypeOther.isChecked())
					fo.Type.add(FinderOptions.TYPE_OTHER);
				
				
				fo.Save();
				
			}
		});

		
		chbOKAPIStatus1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			  // Same rebuild rule for the status boxes.
			  fo.Status = new ArrayList<Integer>();
				if (chbOKAPIStatus1.isChecked())
					fo.Status.add(FinderOptions.STATUS_AVAILABLE);
				if (chbOKAPIStatus2.isChecked())
					fo.Status.add(FinderOptions.STATUS_TEMP_UNAVAILABLE);
				if (chbOKAPIStatus3.isChecked())
					fo.Status.add(FinderOptions.STATUS_ARCHIVED);				
				
				fo.Save();
				
			}
		});
		
		
		chbOKAPIStatus2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			  fo.Status = new ArrayList<Integer>();
				if (chbOKAPIStatus1.isChecked())
					fo.Status.add(FinderOptions.STATUS_AVAILABLE);
				if (chbOKAPIStatus2.isChecked())
					fo.Status.add(FinderOptions.STATUS_TEMP_UNAVAILABLE);
				if (chbOKAPIStatus3.isChecked())
					fo.Status.add(FinderOptions.STATUS_ARCHIVED);				
				
				fo.Save();
				
			}
		});
		
	
		
		chbOKAPIStatus3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			  fo.Status = new ArrayList<Integer>();
				if (chbOKAPIStatus1.isChecked())
					fo.Status.add(FinderOptions.STATUS_AVAILABLE);
				if (chbOKAPIStatus2.isChecked())
					fo.Status.add(FinderOptions.STATUS_TEMP_UNAVAILABLE);
				if (chbOKAPIStatus3.isChecked())
					fo.Status.add(FinderOptions.STATUS_ARCHIVED);				
				
				fo.Save();
				
			}
		});		
		
		// One listener class serves both buttons, and its flag chooses between cancelling and
		// running the search.
		dialog.show();

		Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OKListener(dialog, true));

		Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new OKListener(dialog, false));
		
	}
	
	
	/**
	 * Shows the site option panels for non-code modes. The gctypes setting holds site type numbers
	 * split by |, with the type of the saved searchsite position as its default. Type 1 shows the
	 * GC panel. An OKAPI type, or 8, shows the OKAPI panel, plus the OKAPI size row for OKAPI
	 * types or the general size row when 8 is not OKAPI. For example, "1|x" with x an OKAPI type
	 * shows the GC panel, the OKAPI panel and the OKAPI size row.
	 */
	private void ToggleOptions(int type) {
		LinearLayout llOptionsGC = (LinearLayout) dialog.findViewById(R.id.llOptionsGC);
		LinearLayout llOptionsOKAPI = (LinearLayout) dialog.findViewById(R.id.llOptionsOKAPI);
		LinearLayout llOptionsSize = (LinearLayout) dialog.findViewById(R.id.llOptionsSize);
		LinearLayout llOptionsSizeOKAPI = (LinearLayout) dialog.findViewById(R.id.llOptionsSizeOKAPI);
		
		// Both panels start hidden and stay hidden in code mode; the two size rows are reset only
		// when the setting is not empty.
		llOptionsGC.setVisibility(View.GONE);
		llOptionsOKAPI.setVisibility(View.GONE);
		if (type != SEARCH_BY_GC) {
			
			int gctype = CacheInfoFactory.GetGCType(base.GetParam("searchsite", 0));
			
			String types = base.db.getSetting("gctypes", Integer.toString(gctype));
		
			if (!types.equals("")) {
				String[] t = types.split("\\|");
				llOptionsSizeOKAPI.setVisibility(View.GONE);
				llOptionsSize.setVisibility(View.GONE);
				for (String tt:t) {
				// A part that is not a number is logged and skipped, and the remaining parts are
				// still handled.
				try {
					int typeint = Integer.parseInt(tt);
					
					if (typeint==1) 
						llOptionsGC.setVisibility(View.VISIBLE); 
					else if (CacheInfoFactory.ISOKAPI(typeint) || typeint==8) {
						llOptionsOKAPI.setVisibility(View.VISIBLE); 
						if (CacheInfoFactory.ISOKAPI(typeint))
							llOptionsSizeOKAPI.setVisibility(View.VISIBLE); 
					    if (!CacheInfoFactory.ISOKAPI(typeint))
					    	llOptionsSize.setVisibility(View.VISIBLE);
					}
					
				} catch (Exception e) {
					Log.e("E", "" + e.getMessage());
				}
				}
			}
			
		} 
			
	}
	/**
	 * Click handler for both dialog buttons; the mode it acts on is read from the outer type field
	 * when the click happens.
	 */
	class OKListener implements View.OnClickListener {
		private boolean cancel = false;
		private Dialog dialog;

		public OKListener(Dialog dialog, boolean IsCancelButton) {

			this.dialog = dialog;
			this.cancel = IsCancelButton;

		}

		public void onClick(View v) {
			if (cancel) {
				dialog.dismiss();

				base.SendEvent("cancel");
			} else {
			final	EditText etName = (EditText) dialog.findViewById(R.id.etName);
	       final  Spinner sGCType = (Spinner) dialog.findViewById(R.id.sGCType);

				// A blank visible field counts as a cancel in every mode, including nearest, where
				// the field holds the distance.
				if (etName.getVisibility()==View.VISIBLE && etName.getText().toString().trim().equals("")) {
					dialog.dismiss();
					base.SendEvent("cancel");
				} else {
				// Name mode stores the typed text for later pages and asks for page 1.
				if (type == SEARCH_BY_NAME) {// search by Name
					searchbyname = etName.getText().toString();					
					GoToPage(1);
				} else if (type == SEARCH_BY_GC) {
					int gctype = CacheInfoFactory.GetGCType(sGCType
							.getSelectedItem().toString());
					// Spaces are stripped from the typed code. The site type comes from the
					// spinner label, not from the prefix the user may have edited.
					String gccode = etName.getText().toString().replace(" ", "");
					// Passing false lets a stored copy of the cache be shown without going to the
					// web.
					ShowCacheDetailGC(gccode, gctype, false);

				} else if (type == SEARCH_BY_ADDRESS) { //Search by address
					String address = etName.getText().toString();
					if (address.equals("")) {
						return;
					}
					// Address mode only starts the Addresses activity with the text as an extra
					// and runs no search here.
					Intent i = new Intent(base.ctx, Addresses.class);
					i.putExtra("address", address);
					base.StartActivity(i);

				} else if (type == SEARCH_BY_NEAREST) {
					base.SendEvent("action-nearest");
					// Text that does not parse falls back to 100 and is logged.
					int distance = 100;
					try {
						distance = Integer.parseInt(etName.getText()
								.toString());
					} catch (Exception e) {
						Log.e("E", "" + e.getMessage());
					}

					if (!u.IsKiloMeters()) {
						distance = (int) (distance * 1.6);
					}
					// The check runs on the scaled value, so the limit is 100 in the stored unit.
					// In the other unit 62 passes, because (int)(62*1.6) = 99. The early returns
					// keep the dialog open so the value can be corrected.
					if (distance <= 0 || distance > 100) {

						base.SendMessage(
								R.string.invalid_distance,
								MessageSender.MessageType.Normal);

						return;
					}

					// Saved in the scaled unit; the next dialog divides it by 1.6 for display in
					// miles, and FindCachesByLocation reads it when given -1.
					base.db.setSetting("distance", Integer
							.toString(distance));

					// Whole degrees parse as integers and minutes as floats. The string built next
					// reads hemisphere, degrees and minutes for latitude and then for longitude,
					// split by spaces, for CoordsTransformer to parse.
					int lat1, lon1;
					float lat2, lon2;
					try {
						lat1 = Integer.parseInt(etLatitude1.getText()
								.toString());
						lat2 = Float.parseFloat(etLatitude2.getText()
								.toString());
						lon1 = Integer.parseInt(etLongtitude1.getText()
								.toString());
						lon2 = Float.parseFloat(etLongtitude2.getText()
								.toString());
					} catch (NumberFormatException e) {
						// Empty (no fix yet) or non-numeric coordinates keep the dialog open too.
						base.SendMessage(R.string.pasreerror,
								MessageSender.MessageType.Normal);
						return;
					}

					String coords = sLatitude.getSelectedItem().toString()
							+ " " + lat1 + " " + lat2;
					coords = coords + " "
							+ sLongtitude.getSelectedItem().toString() + " "
							+ lon1 + " " + lon2;

					CoordsTransformer ct = new CoordsTransformer(coords);

					// Kept in loc so GoToPage can page through this search later.
					loc = new Location("dist");
					loc.setLatitude(ct.Latitude);
					loc.setLongitude(ct.Longitude);
					GoToPage(1);
				}
				// Reached on every path except the early returns.
				dialog.dismiss();
			}
		}
		}
	}

	/**
	 * Splits signed decimal degrees into a hemisphere choice, whole degrees and minutes cut down
	 * to three decimals. For example, -14.5 selects position 1 with degrees 14 and fraction 0.5,
	 * and 0.5 times 60000 is 30000, so the minutes read 30.0; 48.25 gives 48 and 15.0. It needs
	 * the nearest-dialog views to be bound.
	 */
	private void ShowLocation(Double lat, Double longt) {

	if (lat <0) {
		sLatitude.setSelection(1);
	} else {
		sLatitude.setSelection(0);
	}
		
	if (longt<0) { 
		sLongtitude.setSelection(1);
	} else {
		sLongtitude.setSelection(0);
	}
		

		Double d = lat;
		Double d1 = longt;
		
		d = Math.abs(d);
		d1 = Math.abs(d1);
		etLatitude1.setText(Integer.toString((int) Math.floor(d)));
		etLongtitude1.setText(Integer.toString((int) Math.floor(d1)));
		etLatitude2.setText(Double.toString((Math.floor((d - (int) Math.floor(d)) * 60000)/1000)));
		etLongtitude2.setText(Double.toString((Math.floor((d1 - (int) Math.floor(d1)) * 60000)/1000)));
	}
	
	/**
	 * Sets the search centre from outside and switches to address mode, so the next GoToPage
	 * searches a fixed radius of 100 around this point.
	 */
	public void SetLocation(double latitude, double longitude) {
		loc = new Location("loc");
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		this.type = SEARCH_BY_ADDRESS;
	}
	
	/**
	 * Runs the current search again for the given page, using the state stored by the last search.
	 * Code mode and any other value do nothing. Nearest mode passes -1 so that the saved distance
	 * is used.
	 */
	public void GoToPage(int page) {
		if (type == SEARCH_BY_NAME) {
			FindCachesByName(searchbyname, page);
		} else if (type == SEARCH_BY_NEAREST) {
			FindCachesByLocation(page, loc.getLatitude(), loc.getLongitude(), -1);
		} else if (type == SEARCH_BY_ADDRESS) {
			
			FindCachesByLocation(page, loc.getLatitude(), loc.getLongitude(), 100);
		}
			
	}
	
	// Find caches by location on the selected sites. A max distance of -1
	// reads the distance from the settings
	public void FindCachesByLocation(final int page, double lat, double lon,
			int maxDistance) {

	// A missing setting reads as 0. For example, 0 or 150 both end up as 100 after the clamp
	// below.
	if (maxDistance == -1) {
		distance = Integer.parseInt(base.db.getSetting("distance", "0"));
	} else {
		distance = maxDistance;
	}

			if (distance <= 0 || distance > 100)
				distance = 100;

			// Each call starts a new result holder, so the results of this page replace the
			// previous list.
			recordsList = new CacheListRecords();
			CacheInfoReaded = true;
			
			base.SendMessage(R.string.please_wait,
					MessageSender.MessageType.Continued);
			// The thread receives the coordinates through its constructor and reads them as
			// Latitude and Longitude. Its stop flag is checked before posting, so a stopped search
			// sends no "readed" event.
			base.mProgressDialogThread = new SafeThread(lat, lon) {

				public void run() {
			     // Prepares a Looper for the worker thread before any searcher runs on it.
			     Looper.prepare();
			
					List<Integer> types = CacheInfoFactory.GetSelectedTypes(base);
					// Queries each selected site in turn on this thread, adding its list and total
					// to recordsList; a site that returns null adds nothing. For example, totals
					// of 12 and 30 give 42.
					for (int t:types) {
						CacheSearcher searcher = CacheInfoFactory.GetCacheSearcher(t, base);
						
						
						// The coordinates are narrowed to float for the searcher.
						CacheListRecords r = searcher.GetCacheByLocation((float)Latitude, (float)Longitude, page,
								distance);

						if (r!=null) {
							recordsList.List.addAll(r.List);
							recordsList.TotalRecords += r.TotalRecords;
						}
					}
					if (!stop)
						mHandler.post(RunAfterList);
				}

			};
			base.mProgressDialogThread.start();

		}
		
	

	/**
	 * Every new fix rewrites the coordinate fields, replacing anything typed in the nearest
	 * dialog. Before that dialog was first opened there are no fields to fill.
	 */
	@Override
	public void LocationChanged() {
		// The local loc shadows the search-centre field, which this method leaves untouched.
		Location loc = base.currentLocation();
		if (loc!=null && sLatitude!=null) {
			ShowLocation(loc.getLatitude(), loc.getLongitude());
		}
		
	}

	/**
	 * Status changes are ignored; only new fixes matter to this class.
	 */
	@Override
	public void StatusChanged() {
		
	}

	
	

	/**
	 * Keyword search over each selected site, built like FindCachesByLocation, but each site's
	 * searcher is found through a CacheInfo made for that type. A null name reuses the stored
	 * keyword.
	 */
	public void FindCachesByName(String name, final int page) {
		recordsList = new CacheListRecords();
	
		
		base.SendMessage(R.string.please_wait,
				MessageSender.MessageType.Continued);
		if (name != null)
			searchbyname = name;

		
		base.mProgressDialogThread = new SafeThread() {
			public void run() {
				Looper.prepare();
				List<Integer> types = CacheInfoFactory.GetSelectedTypes(base);
				for (int t:types) {
					// A local per-type CacheInfo supplies gctype for choosing the searcher and
					// leaves the ci field alone.
					CacheInfo ci = CacheInfoFactory.GetCache(t);
					ci.Name = searchbyname;					
				CacheSearcher searcher = CacheInfoFactory.GetCacheSearcher(ci.gctype, base);
				CacheListRecords r = searcher.GetCacheByKeyword(ci.Name, page);
				if (r!=null) {
					recordsList.List.addAll(r.List);
					recordsList.TotalRecords += r.TotalRecords;
				}	
				
				}
				if (!stop)
					mHandler.post(RunAfterList);
			}

		};
		base.mProgressDialogThread.start();

	}

	// Shows cache detail by GC code, taken from the database or read from the web.
	public void ShowCacheDetailGC(String gccode, int gctype, boolean readfromweb) {
		// Starts from an empty record of the requested site type, then switches to the stored
		// record for this code if there is one; an id other than 0 marks a stored record.
		ci = CacheInfoFactory.GetCache(gctype);
		CacheInfoReaded = false;

		
		final CacheInfo c = CacheInfo.GetByGC(base.db, gccode, true);
		if (c != null) {
			CacheInfoReaded = true;
			ci = c;
		}
		// A stored record is shown at once unless readfromweb asks for a download. The Runnable is
		// posted instead of run, so it runs on the handler thread after this call returns.
		if (ci.id != 0 && !readfromweb) {
			mHandler.post(RunAfterDetail);

		} else {
			// Web path: the code is set on ci, whether ci is the stored or the empty record, and
			// the thread fetches by it.
			CacheInfoReaded = false;
			ci.GCcode = gccode;
			base.SendMessage(R.string.please_wait,
					MessageSender.MessageType.Continued);
			base.mProgressDialogThread = new SafeThread() {
				public void run() {
					Looper.prepare();
					// The searcher is chosen by ci.gctype, which for a stored record is that
					// record's own type rather than the gctype argument.
					CacheSearcher searcher = CacheInfoFactory.GetCacheSearcher(ci.gctype, base);
					if (searcher != null) {
			
						ciThread = searcher.GetCacheByGC(ci.GCcode);
						if (ciThread != null) {
							if (!stop) {
									// An empty name counts as not found, so RunAfterDetail shows
									// the toast. Only a named result replaces ci, and it is saved
									// when a database is present.
									CacheInfoReaded = !ciThread.Name.equals("");
									
									if (CacheInfoReaded) {
										ci = ciThread;
										if (base.db!=null) {
									
										ci.Save(base.db);
										
									}
									}
								
							}
							// Each branch posts RunAfterDetail. When the thread was stopped,
							// CacheInfoReaded keeps the false set above, so the not-found branch
							// runs.
							mHandler.post(RunAfterDetail);
						} else
							mHandler.post(RunAfterDetail);
					} else
						mHandler.post(RunAfterDetail);
				}
			};
			// ciThread starts as ci before the thread runs, and the worker replaces it with the
			// fetched record.
			base.mProgressDialogThread.ciThread = ci;
			base.mProgressDialogThread.start();
		}
	}	

	
}
