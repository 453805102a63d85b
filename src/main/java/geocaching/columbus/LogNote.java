/*
 * Edits a single log note: an "id" extra above zero loads that note's text into the field, and OK
 * inserts a new note when id is 0 or updates the existing one, then closes. Cancel closes without
 * saving.
 */
package geocaching.columbus;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import geocaching.columbus.core.TabActivity;

public class LogNote extends TabActivity {

	private Button buttonCancel;
	private Button buttonOK;
	EditText etLog;

	long id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		base.Init(R.layout.lognote);

		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonOK = (Button) findViewById(R.id.buttonOK);
		etLog = (EditText) findViewById(R.id.etLog);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing key yields 0, which makes OK insert rather than update.
			id = extras.getLong("id", 0L);

			if (id > 0) {
				Cursor c = base.db.FetchLogNote(id);
				if (c != null) {
					if (c.getCount() > 0)
						etLog.setText(c.getString(c.getColumnIndex("name")));
					c.close();				
				}
			}
		}

		buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// id stays 0 unless a positive id was passed, so new notes take this branch.
				if (id == 0)
					base.db.InsertLogNote(etLog.getText().toString());
				else
					base.db.UpdateLogNote(id, etLog.getText().toString());
				finish();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
