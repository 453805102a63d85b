/*
 * Lists the languages from a string-array resource. A tap maps the row position to a language
 * code, stores it as the "language" setting and applies it through GpsData.SetLanguage, then
 * closes the screen.
 */
package geocaching.columbus;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import geocaching.columbus.core.TabActivity;

public class Language extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		base.Init(R.layout.settings_and_other, 4);

		ListView lList = (ListView) findViewById(R.id.lList);
		lList.setAdapter(ArrayAdapter.createFromResource(
				this, R.array.language_array, android.R.layout.simple_list_item_1));
		lList.setOnItemClickListener(new Click());
		lList.setTextFilterEnabled(true);
	}

	private class Click implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			String lang = "";
			// The positions must follow the order of language_array; for example, row 2 gives
			// "sk".
			if (position == 0) {
				lang = "en";
			} else if (position == 1) {
				lang = "de";
			} else if (position == 2) {
				lang = "sk";
			} else if (position == 3) {
				lang = "fr";
			} else if (position == 4) {
				lang = "nl";
			} else if (position == 5) {
				lang = "cs";
			} else if (position == 6) {
				lang = "pl";
			}
			// A position past 6 leaves the code empty, so nothing is saved, but the screen still
			// closes.
			if (!lang.equals("")) {
				base.db.setSetting("language", lang);
				GpsData.SetLanguage(base.ctx, lang);
			}
			finish();
		}
	}
}
