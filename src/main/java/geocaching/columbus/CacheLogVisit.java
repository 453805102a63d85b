/*
 * Builds and submits a visit log for one cache, chosen by the "id" extra. onCreate reads the
 * cache, fills the form and wires the date, note-template and OK handlers. For a cache of gctype
 * 1, a worker thread reads the log page and fills tbs, then posts RunAfterTB back to the UI thread
 * to add one row per travel bug. OK checks the text, asks for confirmation and passes type, text,
 * date, password and tbs to the cache's LogVisit.
 */
package geocaching.columbus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import geocaching.columbus.adapters.TravelbugVisitAdapter;
import geocaching.columbus.classes.SafeThread;
import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.HttpData;
import geocaching.columbus.http.TravelBug;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.classes.CacheSearcherGC;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Log form for the cache given by the "id" extra: log type (0 found, 1 didn't find, 2 note), date,
 * text and, where the site asks for it, a password. For geocaching.com the user's travel bugs are
 * read from the log page, each with its action. The cache class submits the log.
 */
public class CacheLogVisit extends TabActivity {

	private Context mContext;
	private CacheInfo ci;
	private GregorianCalendar date;
	private TextView tvDate;
	private Spinner sLogType;
	private EditText etLog;
	private EditText etPassword;
	private LinearLayout llTB;
	/**
	 * Stays null unless the gctype 1 log page was read; it is handed to LogVisit as it is.
	 */
	private List<TravelBug> tbs = null;

	/**
	 * Made during construction on the UI thread, so RunAfterTB runs there and may touch views.
	 */
	final Handler mHandler = new Handler();

	/**
	 * Posted to mHandler once the log page is read. Adds one row per travel bug.
	 */
	final Runnable RunAfterTB = new Runnable() {
		public void run() {
			// Closes the wait message opened before the worker thread started.
			base.CloseDialog();
			if (tbs != null) {
				// Each row view is built once from the adapter and added straight to the layout,
				// so every travel bug is shown at once.
				TravelbugVisitAdapter adapter = new TravelbugVisitAdapter(base, tbs);
				for (int i = 0; i < tbs.size(); i++)
					llTB.addView(adapter.getView(i, null, llTB));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		base.Init(R.layout.cachelogvisit);
		mContext = this;

		tvDate = (TextView) findViewById(R.id.tvDate);
		sLogType = (Spinner) findViewById(R.id.sLogType);
		etLog = (EditText) findViewById(R.id.etLog);
		etPassword = (EditText) findViewById(R.id.etPassword);
		llTB = (LinearLayout) findViewById(R.id.llTB);

		// With no "id" extra the lookup uses 0.
		ci = CacheInfo.getCacheById(base.db, getIntent().getIntExtra("id", 0));

		// Positions 0, 1, 2 are the app's log types found, didn't find and note.
		ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this, R.array.log_type_array, android.R.layout.simple_spinner_item);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sLogType.setAdapter(typeAdapter);

		if (!ci.EnablePassword())
			etPassword.setVisibility(View.GONE);

		// Travel bugs and their actions come from the geocaching.com log page.
		if (ci.gctype == 1) {
			base.SendMessage(R.string.please_wait, MessageSender.MessageType.Continued);
			base.mProgressDialogThread = new SafeThread() {
				public void run() {
					// Gives the worker thread a looper, which Android needs before code on that
					// thread creates a Handler.
					Looper.prepare();
					String html = new HttpData(true, base).doHttpGet("http://www.geocaching.com/seek/log.aspx?guid=" + ci.cacheid);
					// tbs is written here on the worker thread and read on the UI thread only
					// after the post below.
					tbs = new CacheSearcherGC(base).ReadTB(html);
					mHandler.post(RunAfterTB);
				}
			};
			base.mProgressDialogThread.start();
		}

		// Setting format is "enabled,footer", as in TravelBugLog.
		String setting = base.db.getSetting("logfooter");
		// With "1,TFTC" the index is 1, the flag is "1" and the log starts as a blank line
		// followed by "TFTC"; "0,TFTC" or a setting without a comma adds nothing.
		int index = setting.indexOf(",");
		if (index != -1 && setting.substring(0, index).equals("1")) {
			String footer = setting.substring(index + 1);
			if (!footer.equals(""))
				etLog.setText("\n" + footer);
		}

		// Starts at the current day.
		date = new GregorianCalendar();
		SetDate();

		tvDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The picker's month is zero-based, like GregorianCalendar's, so it passes
						// through unchanged.
						date = new GregorianCalendar(year, monthOfYear, dayOfMonth);
						SetDate();
					}
				}, date.get(GregorianCalendar.YEAR), date.get(GregorianCalendar.MONTH), date.get(GregorianCalendar.DAY_OF_MONTH)).show();
			}
		});

		// Offers the saved log-note templates; the chosen one goes in at the cursor.
		Button btnLogNotes = (Button) findViewById(R.id.btnLogNotes);
		btnLogNotes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final List<String> notes = new ArrayList<String>();
				Cursor c = base.db.fetchLogNotes();
				while (c.moveToNext())
					notes.add(c.getString(c.getColumnIndex("name")));
				c.close();
				new AlertDialog.Builder(mContext)
				.setTitle(R.string.custom_log_strings)
				.setItems(notes.toArray(new CharSequence[notes.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// getSelectionStart is -1 when the field has no cursor, so the note then
						// goes in at position 0.
						etLog.getText().insert(Math.max(etLog.getSelectionStart(), 0), notes.get(which));
					}
				})
				.show();
			}
		});

		Button buttonOK = (Button) findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Text made only of spaces counts as empty and stops the submit.
				if (etLog.getText().toString().trim().equals("")) {
					Toast.makeText(mContext, mContext.getString(R.string.fill_log), Toast.LENGTH_LONG).show();
					return;
				}

				new AlertDialog.Builder(mContext)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.submit_log_title)
				.setMessage(R.string.submit_log_text)
				.setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The spinner position (0 found, 1 didn't find, 2 note) is the log type,
						// and the text goes through the cache's FormatLogVisitString first.
						ci.LogVisit(base, sLogType.getSelectedItemPosition(), ci.FormatLogVisitString(etLog.getText().toString()),
								date, etPassword.getText().toString(), tbs);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
			}
		});
	}

	private void SetDate() {
		// Short month name, unpadded day and four-digit year.
		tvDate.setText(new SimpleDateFormat("MMM d, yyyy").format(date.getTime()));
	}
}
