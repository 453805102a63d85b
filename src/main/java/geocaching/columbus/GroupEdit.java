/*
 * Screen for creating or editing a group. When it is started with an "id" extra, it loads that
 * group into the name and description fields. OK saves the fields as a Group with that ID, which
 * updates the row, or with ID 0, which inserts a new one, and then opens the group list. Cancel
 * only closes the screen.
 */
package geocaching.columbus;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import geocaching.columbus.core.TabActivity;

public class GroupEdit extends TabActivity {

	EditText etName;
	EditText etDescription;
	/**
	 * Stays 0 for a new group; otherwise it holds the edited group's row id.
	 */
	int id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		base.Init(R.layout.group_edit);
		etName = (EditText)findViewById(R.id.etName);
		etDescription = (EditText)findViewById(R.id.etdescription);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A bundle without "id" gives 0 here, and fetchByID then returns null, so the fields
			// stay empty.
			id = extras.getInt("id");
			Group g = Group.fetchByID(base.db, id);
			if (g != null) {
				etName.setText(g.Name);
				etDescription.setText(g.Description);
			}
		}

		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OKListener(this, "cancel"));
		Button buttonOK = (Button) findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new OKListener(this, "save"));
	}

	/**
	 * The action string picks the behaviour: "cancel" closes, and any other value saves.
	 */
	protected final class OKListener implements View.OnClickListener {

		private String action = "";

	    public OKListener(Context mContext, String Action) {
	        action = Action;
	    }

	    public void onClick(View v) {
		    if (action.equals("cancel")) {
		    	finish();
		    } else {
		    	Group g = new Group();
		    	// Without this, Save would insert a copy instead of updating the edited group.
		    	if (id > 0) g.ID = id;
		    	g.Name = etName.getText().toString();
		    	g.Description = etDescription.getText().toString();
		    	g.Save(base.db);
				base.StartActivity(GroupList.class);
		    }
		}
	}
}
