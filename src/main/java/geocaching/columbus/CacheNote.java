/*
 * Lets the user edit and save the free-text note of one cache, chosen by the "id" extra.
 */
package geocaching.columbus;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.classes.CacheInfo;

/**
 * Edits the note of the cache given by the "id" extra. OK saves it and returns RESULT_OK.
 */
public class CacheNote extends TabActivity {

	EditText etNote;
	CacheInfo ci;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		base.Init(R.layout.cachenote);

		etNote = (EditText) findViewById(R.id.etNote);
		ci = CacheInfo.getCacheById(base.db, getIntent().getIntExtra("id", 0));
		etNote.setText(ci.Note);

		Button buttonOK = (Button) findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ci.Note = etNote.getText().toString();
				ci.Save(base.db);
				// Flags the cache list for a reload so the new note shows there.
				base.SetRefreshList();
				// Tells the calling activity that the note changed; Cancel finishes without
				// setting a result.
				setResult(RESULT_OK);
				finish();
			}
		});

		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
