/*
 * Submits a geocache log through the OKAPI logs/submit service and shows the outcome in a dialog.
 * LogVisit stores its arguments in fields, then starts a SubmitLog task that reads them:
 * onPreExecute opens a progress dialog, doInBackground builds and posts the signed request, and
 * onPostExecute closes the progress dialog and reports success or the error text. The OAuth
 * accessor comes from the site's CacheSearcherOKAPI, so logging only proceeds when that searcher
 * has a logged-in accessor. A successful "found it" log also marks the cache as found and saves it
 * to the local database.
 */
package geocaching.columbus.http.classes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import geocaching.columbus.GpsData;
import geocaching.columbus.R;
import geocaching.columbus.http.TravelBug;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthMessage;
import net.oauth.client.OAuthClient;
import net.oauth.client.httpclient4.HttpClient4;

import org.json.JSONObject;

public class CacheInfoOKAPI extends CacheInfoOC {

	GpsData mybase;
	int logtype = -1;
	String message = "";
	String password = "";
	GregorianCalendar date = null;
	List<TravelBug> tbs = null;

	private ProgressDialog myProgressDialog = null;

	public CacheInfoOKAPI(int gctype, String extension) {
		super(gctype, extension);
		// Sets the inherited reverseLog flag for every instance of this type.
		reverseLog = true;
	}

	@Override
	public boolean EnableLog() {
		// Logging is offered only when IsCache() holds for this entry.
		return IsCache();
	}

	@Override
	public void LogVisit(GpsData base, int logtype, String message,
			GregorianCalendar date, String password, List<TravelBug> tbs) {
		// These fields hand the log data to SubmitLog, which reads them on its worker thread; they
		// must be set before execute() is called.
		mybase = base;
		this.logtype = logtype;
		this.message = message;
		this.date = date;
		this.tbs = tbs;
		this.password = password;

		new SubmitLog().execute();
	}

	@Override
	public boolean EnablePassword() {
		return true;
	}

	@Override
	public String FormatLogVisitString(String log) {
		// Logs are sent with HTML line breaks, so each newline becomes a <br/> tag.
		return log.replace("\n", "<br/>");
	}

	/**
	 * Runs the submission off the UI thread; messageError carries the text shown when
	 * doInBackground returns false.
	 */
	private class SubmitLog extends AsyncTask<String, String, Boolean> {
		String messageError = "";

		@Override
		protected void onPreExecute() {
			myProgressDialog = new ProgressDialog(mybase.ctx);
			myProgressDialog.setTitle(R.string.please_wait);
			myProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(String... text) {
			// Receives the single status string passed to publishProgress in doInBackground.
			myProgressDialog.setMessage(text[0]);
		}

		@Override
		protected void onPostExecute(Boolean test) {
			myProgressDialog.dismiss();
			// Dialog failures are caught and logged, so a context that can no longer show dialogs
			// does not crash the task.
			try {
				if (test == false) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							mybase.ctx).create();
					alertDialog.setMessage(messageError);
					alertDialog.setCancelable(false);
					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alertDialog.show();
				} else {
					// log type 0 is "found it"
					if (logtype == 0) {
						// Only the local record is updated here, and only after the service has
						// reported success.
						Founded = 1;
						Save(mybase.db);
					}
					AlertDialog alertDialog = new AlertDialog.Builder(
							mybase.ctx).create();
					alertDialog.setCancelable(false);
					alertDialog.setMessage(mybase.ctx
							.getString(R.string.log_ok));
					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alertDialog.show();
				}
			} catch (Exception e) {
				Log.e("ERROR", "" + e.getMessage());
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Gives the worker thread a Looper when it lacks one; the check is needed because
			// Looper.prepare throws if the thread already has one.
			if (Looper.myLooper() == null)
				Looper.prepare();
			Boolean result = false;

			String logTypeName = "";
			// Maps the app's log type numbers to the names the service expects: 0, 1 and 2 only;
			// any other value leaves the name empty and fails below.
			switch (logtype) {
			case 0:
				logTypeName = "Found it";
				break;
			case 1:
				logTypeName = "Didn't find it";
				break;
			case 2:
				logTypeName = "Comment";
				break;
			}

			if (logTypeName.equals("")) {
				messageError = mybase.ctx.getString(R.string.invalid_log_type);
				return result;
			}

			// Day and month are written without leading zeros, separated by dots, followed by the
			// four-digit year.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"d.M.yyyy");

			// Start log
			publishProgress(mybase.ctx.getString(R.string.submitting_log));

			CacheSearcherOKAPI searcher = (CacheSearcherOKAPI) GetSearcher(mybase);

			OAuthAccessor accessor = searcher.loggedAccessor();
			if (accessor == null) {
				messageError = mybase.ctx.getString(R.string.badloginorpassword);
				return result;
			}

			OAuthClient oclient = new OAuthClient(new HttpClient4());

			// A TreeMap keeps the request parameters sorted by key.
			Map<String, String> par = new TreeMap<String, String>();
			par.put("cache_code", GCcode);
			par.put("logtype", logTypeName);
			par.put("comment", message);
			par.put("when", sdf.format(CacheInfoOKAPI.this.date.getTime()));

			// The password parameter is sent only when one was entered; null or empty omits it.
			if (password != null && !password.equals("")) {
				par.put("password", CacheInfoOKAPI.this.password);
			}

			List<Map.Entry<String, String>> parameterMap = null;
			try {
				// A network or OAuth failure is only logged here; parameterMap stays null and the
				// generic error text is used below.
				OAuthMessage outMessage = oclient.invoke(
						accessor,
						"POST",
						"http://" + searcher.domain + "." + searcher.extension
								+ "/okapi/services/logs/submit",
						par.entrySet());
				parameterMap = outMessage.getParameters();
			} catch (Exception e) {
				Log.e("E", "" + e.getMessage());
			}

			// The JSON reply arrives as the key of the first parsed parameter; success is true
			// only when its "success" field reads "true" in any letter case, otherwise the
			// service's "message" becomes the error text.
			if (parameterMap != null && parameterMap.size() > 0) {
				OAuth.Parameter p = (OAuth.Parameter) parameterMap.get(0);
				String key = p.getKey();
				try {
					JSONObject json = new JSONObject(key);
					if (json != null) {
						if (json.get("success").toString().toLowerCase()
								.equals("true"))
							result = true;
						else if (json.get("message") != null)
							messageError = json.get("message").toString();
					}
				} catch (Exception e) {
					Log.e("E", "" + e.getMessage());
				}
			} else
				messageError = "There was an error during posting a log.";

			return result;
		}

	}
}
