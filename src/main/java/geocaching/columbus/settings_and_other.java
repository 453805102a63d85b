/*
 * Shows a five-entry menu and reacts to taps by opening the settings or import screens, an
 * external GPS status app, or an about box via Utils, or by returning to CacheList with an exit
 * extra. The tap handler compares each entry's string resource ID, so the branch taken depends on
 * the entry's text rather than its position in the list.
 */
package geocaching.columbus;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import geocaching.columbus.adapters.ImageTextAdapter;
import geocaching.columbus.adapters.ImageTextItem;
import geocaching.columbus.core.TabActivity;

public class settings_and_other extends TabActivity {

	Context mContext;
	boolean[] modes;
	String units;
	Dialog dialog;
	CheckBox chbEnable;
	EditText etLog;
	
	private ImageTextItem[] settingsmenu = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
         mContext = this;
         
		 // Click matches these IDs, so an entry added here needs its own branch there, or tapping
		 // it does nothing.
		 settingsmenu = new ImageTextItem[]{
				 new ImageTextItem(
						 R.string.settings,
						 0),
				 new ImageTextItem(
						 R.string.importcache,
						 0),
				 new ImageTextItem(
						 R.string.gpsstatus,
						 0),
				 new ImageTextItem(
						 R.string.about,
						 0),
				 new ImageTextItem(
						 R.string.exit,
						 0)
		 }; 
		 
		 base.Init(R.layout.settings_and_other, 4);
		 
		 ListView lList = (ListView)findViewById(R.id.lList);
		 lList.setAdapter(new ImageTextAdapter(this, android.R.layout.simple_list_item_1, settingsmenu));
			
	     lList.setOnItemClickListener(new Click());
	     lList.setTextFilterEnabled(true);
	}
	
	private class Click implements AdapterView.OnItemClickListener
    { 
        public void onItemClick(AdapterView<?> l,View v, int position, long id) 
        {
		   if (settingsmenu[position].Text==R.string.settings)
		   {
			  base.StartActivity(settings.class);
		   }
		   else if (settingsmenu[position].Text==R.string.importcache)
		   {
			  base.StartActivity(Import.class);
		   }
		   else if (settingsmenu[position].Text==R.string.gpsstatus)
		   {
			   // Opens an external app by action name. If no installed app handles it,
			   // GpsStatusInstall is called instead; other failures are only logged.
			   Intent intent = new Intent("com.eclipsim.gpsstatus.VIEW");
		       try {
		           startActivity(intent);
		       }
		       catch(ActivityNotFoundException e) {
		    	   Utils u = new Utils(base);
		    	   u.GpsStatusInstall();
		       }
		       catch(Exception e) {
		    	   Log.e("ERROR", e.getMessage());
		       }
		   }
		   else if (settingsmenu[position].Text==R.string.about)
		   {
			   Utils u = new Utils(base);
			   u.AboutBox();		   
		   }
		   else if (settingsmenu[position].Text==R.string.exit)
		   {
			   // FLAG_ACTIVITY_CLEAR_TOP makes Android finish the activities above an existing
			   // CacheList in the task and bring that CacheList forward. The intent carries a
			   // boolean extra named exit set to true.
			   Intent i = new Intent(mContext,CacheList.class);
			   i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			   i.putExtra("exit", true);
			   startActivity(i);
		   }
        } 
    }
	
}
