package geocaching.columbus.managers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import geocaching.columbus.R;
import geocaching.columbus.core.TabActivity;

/**
 * Opened from a download's notification: shows whether the download given by the extra
 * "geocaching.columbus.managers.ID" ("caches<ID>") runs or was canceled, and cancels it by
 * writing "canceled" under that key, which the manager checks after each cache.
 */
public class CacheDownloadList extends TabActivity {

	private String key = "";
	private TextView tvMessage;
	private Button buttonCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		base.Init(R.layout.cache_download_list);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("geocaching.columbus.managers.ID") != null)
			key = extras.getString("geocaching.columbus.managers.ID");

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.downloading_caches);
		tvMessage = (TextView) findViewById(R.id.tvMessage);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = getSharedPreferences("columbusglobal", MODE_PRIVATE).edit();
				editor.putString(key, "canceled");
				editor.commit();
				ShowState();
			}
		});
		ShowState();
	}

	private void ShowState() {
		boolean canceled = getSharedPreferences("columbusglobal", MODE_PRIVATE).getString(key, "").equals("canceled");
		tvMessage.setText(canceled ? R.string.reading_canceled : R.string.readingcaches);
		buttonCancel.setEnabled(!canceled);
	}
}
