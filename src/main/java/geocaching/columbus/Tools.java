/*
 * Shows a two-entry tools menu. A tap is matched by the entry's string resource rather than its
 * position: import opens the Import screen, and GPS status sends an implicit intent to an external
 * app, showing a short message when no app handles it.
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
import android.widget.Toast;

import geocaching.columbus.adapters.ImageTextAdapter;
import geocaching.columbus.adapters.ImageTextItem;
import geocaching.columbus.core.TabActivity;

public class Tools extends TabActivity

{
	CheckBox chbEnable;

	String units;
	Context mContext;
	boolean[] modes;
	EditText etLog;
	Dialog dialog;

	private ImageTextItem[] settingsmenu = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		// Order here sets display order only; Click compares Text, so entries can be reordered
		// freely.
		settingsmenu = new ImageTextItem[] {
				new ImageTextItem(R.string.importcache, 0),
				new ImageTextItem(R.string.gpsstatus, 0)};
		
		base.Init(R.layout.settings_and_other,4);

		ListView lList = (ListView) findViewById(R.id.lList);

		lList.setAdapter(new ImageTextAdapter(this,
				android.R.layout.simple_list_item_1, settingsmenu));

		lList.setOnItemClickListener(new Click());
		lList.setTextFilterEnabled(true);
	}

	private class Click implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> l, View v, int position,
				long id) {

			if (settingsmenu[position].Text == R.string.importcache) {
					base.StartActivity(Import.class);
			}			
			else if (settingsmenu[position].Text == R.string.gpsstatus) {
				// A custom action that no activity in this app declares, so the target must be
				// installed separately.
				Intent intent = new Intent("com.eclipsim.gpsstatus.VIEW");
				try{
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					Toast.makeText(mContext, R.string.gpsstatus_not_found, Toast.LENGTH_SHORT).show();
				
				} catch (Exception e) {
					// Any other failure is only logged; the user gets no message.
					Log.e("ERROR", e.getMessage());
					
				}
			}	
		}
	}

}
