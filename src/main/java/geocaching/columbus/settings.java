/*
 * Shows a menu of settings and, when an entry is tapped, either opens another screen or opens a
 * dialog that reads a value through base.db, lets the user edit it, and writes it back only when
 * OK is pressed. Geocaching login goes through Utils, while each opencaching entry builds a
 * CacheSearcherOKAPI for its site. Messages sent through base, such as login results, come back in
 * onEventSend because the activity registers itself as base.eventsender. The fields modes, units,
 * dialog, chbEnable and etLog hold the state of whichever dialog is open, and each menu branch
 * overwrites them.
 */
package geocaching.columbus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import geocaching.columbus.adapters.ImageTextAdapter;
import geocaching.columbus.adapters.ImageTextItem;
import geocaching.columbus.components.DialogWidth;
import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.classes.CacheSearcherOKAPI;

public class settings extends TabActivity implements OnEventListener {

	Context mContext;
	/**
	 * Checked state of the current multi-choice dialog; the navigation-mode and map dialogs both
	 * reassign it, their item listeners write into this same array, and OK then serialises it.
	 */
	boolean[] modes;
	/**
	 * Unit choice pending in the units dialog; it is overwritten on each radio tap and saved only
	 * on OK.
	 */
	String units;
	DialogWidth dialog;
	CheckBox chbEnable;
	EditText etLog;
	/**
	 * Created anew for each opencaching entry tap; the confirm dialog's OK button calls Login on
	 * whichever instance was last assigned.
	 */
	public CacheSearcherOKAPI searcher;
	
	private ImageTextItem[] settingsmenu = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 mContext = this;

		 // Each entry's Text is a string resource ID, and Click dispatches on that ID rather than
		 // on the list position, so entries can be reordered without changing the branches.
		 settingsmenu = new ImageTextItem[]{
				 new ImageTextItem(
						 R.string.geocaching,
						 0),
				 new ImageTextItem(
						 R.string.opencaching_pl,
						 0),
				 new ImageTextItem(
						R.string.opencaching_de,
						 0),
				 new ImageTextItem(
						 R.string.opencaching_us,
						 0),
				 new ImageTextItem(
						 R.string.opencaching_nl,
						 0),
				 new ImageTextItem(
						 R.string.opencaching_com,
						 0),
				 new ImageTextItem(
						 R.string.navigation_modes,
						 0),
				 new ImageTextItem(
						 R.string.log_footer_settings,
						 0),
				 new ImageTextItem(
						 R.string.custom_log_strings,
						 0),
				 new ImageTextItem(
						 R.string.units,
						 0),
				 new ImageTextItem(
						 R.string.background,
						 0),
				 new ImageTextItem(
						 R.string.language,
						 0),
				 new ImageTextItem(
						 R.string.screen_timeout,
						 0),
				 new ImageTextItem(
						 R.string.map,
						 0)
		 }; 
		 
		 // The layout is the one shared with the other menu screen, which is why the list is
		 // looked up as lList.
		 base.Init(R.layout.settings_and_other, 4);
		 // Registers this activity as the receiver for messages sent through base; they arrive in
		 // onEventSend.
		 base.eventsender = this;
		 
		 ListView lList = (ListView)findViewById(R.id.lList);
		 lList.setAdapter(new ImageTextAdapter(this, android.R.layout.simple_list_item_1, settingsmenu));
			
	     lList.setOnItemClickListener(new Click());
	     lList.setTextFilterEnabled(true);
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows a toast only for loginok; any other message, loginnotok included, has no visible
	 * effect.
	 */
	public void onEventSend(String message) {
		if (message.equals("loginok"))
			Toast.makeText(base.ctx, "Login was successful", Toast.LENGTH_SHORT).show();
		else if (message.equals("loginnotok"))
		{}
	}
	
	private class Click implements AdapterView.OnItemClickListener
    { 
        public void onItemClick(AdapterView<?> l,View v, int position, long id) 
        {
		   if (settingsmenu[position].Text==R.string.geocaching)
		   {
			    Utils u = new Utils(base);
			    u.LoginToGC(base);	   
		   } else if (settingsmenu[position].Text==R.string.opencaching_pl || 
				   settingsmenu[position].Text==R.string.opencaching_de ||
				   settingsmenu[position].Text==R.string.opencaching_us ||
				   settingsmenu[position].Text==R.string.opencaching_uk ||
				   settingsmenu[position].Text==R.string.opencaching_com ||
				   settingsmenu[position].Text==R.string.opencaching_nl)
		   {
			   // One confirm dialog serves every opencaching site; the branches below only change
			   // its title and the arguments of the searcher that OK will log in with.
			   dialog = new DialogWidth(mContext, R.style.dialog1, R.layout.confirm_dialog);
			   dialog.show();
			   
			   if (settingsmenu[position].Text==R.string.opencaching_pl)
			   {
				   TextView e = (TextView)dialog.findViewById(R.id.tvTitle);
				   e.setText(R.string.ocpl_connect);
				   searcher = new CacheSearcherOKAPI(base, 6, "pl");
			   }
			   else if (settingsmenu[position].Text==R.string.opencaching_de)
			   {
				   TextView e = (TextView)dialog.findViewById(R.id.tvTitle);
				   e.setText(R.string.ocde_connect);
				   searcher = new CacheSearcherOKAPI(base, 3, "en");
			   }
			   else if (settingsmenu[position].Text==R.string.opencaching_nl)
			   {
				   TextView e = (TextView)dialog.findViewById(R.id.tvTitle);
				   e.setText(R.string.ocnl_connect);
				   searcher = new CacheSearcherOKAPI(base, 9, "en");
			   }  
			   else if (settingsmenu[position].Text==R.string.opencaching_us)
			   {
				   TextView e = (TextView)dialog.findViewById(R.id.tvTitle);
				   e.setText(R.string.ocus_connect);
				   searcher = new CacheSearcherOKAPI(base, 2, "en");
			   }
			   else if (settingsmenu[position].Text==R.string.opencaching_uk)
			   {
				   TextView e = (TextView)dialog.findViewById(R.id.tvTitle);
				   e.setText(R.string.ocuk_connect);
				   searcher = new CacheSearcherOKAPI(base, 5, "en");
			   }
			   else if (settingsmenu[position].Text==R.string.opencaching_com)
			   {
				   TextView e = (TextView)dialog.findViewById(R.id.tvTitle);
				   e.setText(R.string.occom_connect);
				   searcher = new CacheSearcherOKAPI(base, 8, "en");
			   }
			   Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
			   buttonOK.setOnClickListener(new View.OnClickListener() {
				    public void onClick(View v) {
				    	// zatvor dialog
				    	dialog.dismiss();
				    	// vyskus ci sa mozes nalogovat
				    	searcher.Login();		    	
				    }
			   });
			   Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
			   buttonCancel.setOnClickListener(new View.OnClickListener() {
				    public void onClick(View v) {
				    	// zatvor dialog
				    	dialog.dismiss();			    	
				    }
			   });
		   }
		   else if (settingsmenu[position].Text==R.string.navigation_modes)
		   {
			   // The stored value is a comma-separated list of 1/0 flags, one per navigation mode;
			   // anything that does not split into exactly five parts, an empty setting included,
			   // resets all five to enabled. For example 1,0,1,1,0 gives modes
			   // {true,false,true,true,false}.
			   String[] navmodes = base.db.getSetting("navigationmodes").split(",");
			   if (navmodes.length != 5)
				   navmodes = new String[]{"1","1","1","1","1"};
			   modes = new boolean[navmodes.length];
			   for (int i=0;i<navmodes.length;i++)
				   modes[i] = (navmodes[i].equals("1"));
			   Utils u = new Utils(base);
			   CharSequence[] navigatemodes = u.GetNavigationModes(false);
			   
			   AlertDialog.Builder alt_bld = new AlertDialog.Builder(mContext);
			   alt_bld.setIcon(R.drawable.icon);
			   alt_bld.setTitle(mContext.getString(R.string.select_navigation_modes));
			   alt_bld.setMultiChoiceItems(navigatemodes, modes,  new DialogInterface.OnMultiChoiceClickListener() {
			        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			        	modes[which] = isChecked;
			    	}
	             });
			   alt_bld.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				   	public void onClick(DialogInterface dialog, int which) {
				   		dialog.dismiss();
				   	}
			   });
			   // Joins the flags back with commas in the same order, so the example above is
			   // written unchanged if nothing was toggled; Cancel writes nothing.
			   alt_bld.setPositiveButton("ok", new DialogInterface.OnClickListener() {
				   	public void onClick(DialogInterface dialog, int which) {
				   		String setting = "";
				   		for (int i =0; i<modes.length; i++)
				   		{
				   			if (i!=0)
				   				setting += ",";
				   			setting += (modes[i] ? "1" : "0");
				   		}
				   		base.db.setSetting("navigationmodes", setting);
				   	}	
			   });
			   alt_bld.create().show();
		   }
		   else if (settingsmenu[position].Text==R.string.map)
		   {
			   // Only one map flag exists; an empty setting splits into a single empty string, so
			   // the first-element check sends it to the default 1 (enabled), as does any value
			   // with more than one part. A stored 0 gives modes {false}.
			   String[] map = base.db.getSetting("mapmodes").split(",");
			   if (map[0].equals("") || map.length != 1)
				   map = new String[]{"1"};
			   modes = new boolean[map.length];
			   for (int i=0;i<map.length;i++)
				   modes[i] = (map[i].equals("1"));
			   CharSequence[] mapmodes = new String[]{mContext.getString(R.string.map_icon_background)};
			   
			   AlertDialog.Builder alt_bld = new AlertDialog.Builder(mContext);
			   alt_bld.setIcon(R.drawable.icon);
			   alt_bld.setTitle(mContext.getString(R.string.map));
			   alt_bld.setMultiChoiceItems(mapmodes, modes,  new DialogInterface.OnMultiChoiceClickListener() {
			        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			        	modes[which] = isChecked;
			    	}
	             });
			   alt_bld.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				   	public void onClick(DialogInterface dialog, int which) {
				   		dialog.dismiss();
				   	}
			   });
			   alt_bld.setPositiveButton("ok", new DialogInterface.OnClickListener() {
				   	public void onClick(DialogInterface dialog, int which) {
				   		String setting = "";
				   		for (int i =0; i<modes.length; i++)
				   		{
				   			if (i!=0)
				   				setting += ",";
				   			setting += (modes[i] ? "1" : "0");
				   		}
				   		base.db.setSetting("mapmodes", setting);
				   	}	
			   });
			   alt_bld.create().show();
		   }
		   else if (settingsmenu[position].Text==R.string.log_footer_settings)
		   {
			   if (base.db == null)
				   return;
			   
			   // The footer is stored as flag,text: the part before the first comma decides
			   // whether the box is ticked, and everything after it is the footer text, which may
			   // itself contain commas. For example 1,Hello, world gives enabled true and footer
			   // Hello, world; a value with no comma gives an unticked box and empty text.
			   String _logfooter = base.db.getSetting("logfooter");
			   Boolean enabled=false;
			   String footer="";
			   int _index = _logfooter.indexOf(",");
			   if (_index == -1)
			   {
				   enabled = false;
				   footer = "";
			   }
			   else
			   {
				   enabled = _logfooter.substring(0,_index).equals("1");
				   if (_logfooter.length()>_index)
					   footer = _logfooter.substring(_logfooter.indexOf(",")+1);
			   }
			   
			   dialog = new DialogWidth(mContext, R.style.dialog1, R.layout.settings_log_footer_dialog);	   
			   TextView title = (TextView) dialog.findViewById(R.id.tvTitle);
			   title.setText(R.string.setting_logfooter_title);	   
			   chbEnable = (CheckBox) dialog.findViewById(R.id.chbEnable);
			   Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
			   Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
			   etLog = (EditText) dialog.findViewById(R.id.etLog);
			   
			   chbEnable.setChecked(enabled);
			   etLog.setText(footer);
			   
			   // Rebuilds the flag,text form from the checkbox and text field, so reading it back
			   // later yields the same pair.
			   buttonOK.setOnClickListener(new View.OnClickListener() {
				    public void onClick(View v) {	
				    	String setting = "";
				    	setting += (chbEnable.isChecked() ? "1" : "0");
				    	setting += ","+ etLog.getText();
				    	base.db.setSetting("logfooter",setting);
				    	dialog.dismiss();
				    }
			   });
			   
			   buttonCancel.setOnClickListener(new View.OnClickListener() {
				    public void onClick(View v) {	
				    	dialog.dismiss();
				    }
			   });
			   
			   dialog.show();
		   }
		   else if (settingsmenu[position].Text==R.string.custom_log_strings)
		   {
			   Intent i = new Intent(mContext,SettingsLogNotes.class);
			   startActivity(i);
		   }
		   else if (settingsmenu[position].Text==R.string.units)
		   {
			   // An empty setting means kilometers; only the exact string miles preselects the
			   // second item.
			   units = base.db.getSetting("units");
			   if (units.equals(""))
				   units = "kilometers";
			   // This local array shadows the boolean field modes and holds the two labels, whose
			   // order must match the which==0 test below.
			   CharSequence[] modes = new CharSequence[2];
			   modes[0] = mContext.getString(R.string.kilometers);
			   modes[1] = mContext.getString(R.string.miles);
			   
			   AlertDialog.Builder alt_bld = new AlertDialog.Builder(mContext);
			   alt_bld.setIcon(R.drawable.icon);
			   alt_bld.setTitle(mContext.getString(R.string.units));
			   alt_bld.setSingleChoiceItems(modes, (units.equals("miles") ? 1 : 0), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	units = (which==0 ? "kilometers" : "miles");
			    	}
	             });
			   alt_bld.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				   	public void onClick(DialogInterface dialog, int which) {
				   		dialog.dismiss();
				   	}
			   });
			   alt_bld.setPositiveButton("ok", new DialogInterface.OnClickListener() {
				   	public void onClick(DialogInterface dialog, int which) {
				   		// Saves the item last tapped; without a tap, the value read when the
				   		// dialog opened is written back.
				   		base.db.setSetting("units", units);
				   	}	
			   });
			   alt_bld.create().show();
		   }
		   else if (settingsmenu[position].Text==R.string.background)
		   {
			   base.StartActivity(Background.class);
		   }
		   else if (settingsmenu[position].Text==R.string.language)
		   {
			   base.StartActivity(Language.class);
		   }
		   else if (settingsmenu[position].Text==R.string.screen_timeout)
		   {		   
			   dialog = new DialogWidth(mContext, R.style.dialog1, R.layout.screen_shutdown_dialog);
			   Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
			   Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
			   EditText etName = (EditText) dialog.findViewById(R.id.etName);
			   
			   // The timeout is stored in milliseconds and -1 is shown to the user as 0, while a
			   // stored 30000 appears as 30. An unparsable stored value is logged and shown as 0,
			   // and an empty setting leaves the field as the layout provides it.
			   String timeout = base.db.getSetting("timeout", "");
			   Integer value = 0;
			   if (timeout.equals("-1"))
				   etName.setText("0");
			   else if (!timeout.equals(""))
			   {
				   try
				   {
					   value = Integer.parseInt(timeout);
					   value = value/1000;
				   }
				   catch (Exception e)
				   {
					   Log.e("ERROR",e.getMessage());
				   }
	      		   etName.setText(value.toString());
			   }
				
			   buttonCancel.setOnClickListener(new View.OnClickListener() {
				   public void onClick(View v) {
					   dialog.dismiss();
				   }
			   });
			   
			   buttonOK.setOnClickListener(new View.OnClickListener() {
				   public void onClick(View v) {
					   EditText etName = (EditText) dialog.findViewById(R.id.etName);
					   TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
					   // The error message is hidden first so that a previous failed attempt does
					   // not stay visible after valid input.
					   tvMessage.setVisibility(View.INVISIBLE);
				       int value = 0;
				       boolean chyba = false;
					   try
					   {
						   value = Integer.parseInt(etName.getText().toString());
					   }
					   catch (Exception ex)
					   {
						   chyba = true;
						   Log.e("ERROR",ex.getMessage());
					   }
					   
					   // Non-numeric input keeps the dialog open with the message shown and writes
					   // nothing.
					   if (chyba)
					   {
						   // nepodarilo sa nacitat hodnotu
						   tvMessage.setVisibility(View.VISIBLE);
					   }
					   else
					   {
						   // Seconds are adjusted before conversion: zero or negative becomes -1,
						   // 1 to 14 becomes 15, and any positive result is multiplied by 1000.
						   // For example 5 is stored as 15000, 60 as 60000 and 0 as -1.
						   if (value<=0) 
							   value=-1;
						   if (value>0 && value<15) 
							   value=15;
						   if (value!=-1)
							   value = value * 1000;

						   base.db.setSetting("timeout", Integer.toString(value));
						   base.SetTimeout();
						   
						   dialog.dismiss();
					   }
				   }
			   });
			   dialog.show();
		   }

        } 
    }
}
