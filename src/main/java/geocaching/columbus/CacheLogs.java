package geocaching.columbus;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.classes.CacheInfoGC;

/**
 * Shows the logs of the cache given by the "id" extra. For geocaching.com more logs can be read,
 * which are saved and shown when the "logsReaded" event arrives.
 */
public class CacheLogs extends TabActivity implements OnEventListener {

	WebView wvLogs;
	CacheInfo ci;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		base.Init(R.layout.cachelogs);

		wvLogs = (WebView) findViewById(R.id.wvLogs);
		ci = CacheInfo.getCacheById(base.db, getIntent().getIntExtra("id", 0));

		Button btnMoreLogs = (Button) findViewById(R.id.btnMoreLogs);
		if (ci.gctype == 1) {
			btnMoreLogs.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((CacheInfoGC) ci).eventSenderListener = CacheLogs.this;
					((CacheInfoGC) ci).ReadMoreCacheLogs(base);
				}
			});
		} else
			btnMoreLogs.setVisibility(View.GONE);

		ShowLogs();
	}

	private void ShowLogs() {
		wvLogs.loadDataWithBaseURL(ci.GetBaseUrl(), ci.Logs, "text/html", "UTF-8", null);
	}

	@Override
	public void onEventSend(String message) {
		if (message.equals("logsReaded")) {
			ci.Save(base.db);
			ShowLogs();
		}
	}
}
