/*
 * Shows the group list, rebuilds it on each resume and routes actions from it. Tapping a row
 * writes that group's ID into the stored list filter and opens the cache list. The options menu
 * opens GroupEdit to add a group, and the context menu edits or deletes one. Deleting opens a
 * dialog: action position 0 deletes the group's caches, and any later position moves them to the
 * group chosen in a second spinner. The group row is then removed and the list rebuilt. The id
 * field carries the chosen group's ID from the context menu into the dialog's OK handler.
 */
package geocaching.columbus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import geocaching.columbus.components.DialogWidth;
import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.classes.CacheInfo;

import java.util.List;

public class GroupList extends TabActivity {

	GroupListAdapter adapter;
	Context mContext;
	int id = 0;
	DialogWidth dialog;
	Spinner sAction;
	Spinner sGroup;
	LinearLayout lGroup;
	List<Group> grouplist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		base.Init(R.layout.group_list, 0, 2);
	}

	private void InitList()
	{
		ListView list = (ListView) findViewById(R.id.list);
		adapter = new GroupListAdapter(base, true);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new Click());

		list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,
	                                    ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		        // The first two rows never get the edit/delete menu.
		        if (info.position > 1) {
		        	getMenuInflater().inflate(R.menu.group_list_context_menu, menu);
		        }
		    }
		});

	    // Two or fewer entries count as having no groups, matching the two leading rows that get
	    // no context menu.
	    if (adapter.list == null || adapter.list.size() <= 2) base.MakeToast(R.string.no_groups);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so changes saved in GroupEdit show up on return.
		InitList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.group_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)	{
	    boolean handled = false;
	    // The menu item is identified by its title, not by its item id.
	    if (item.getTitle() == getText(R.string.menuadd)) {
			Intent i = new Intent (mContext, GroupEdit.class);
			startActivity (i);
	    	handled = true;
	    } else {
	    	handled = super.onOptionsItemSelected(item);
	    }
		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)	{

	    boolean handled = false;

	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The ID is kept in the field so the dialog's OK handler, which runs later, deletes the
		// same group.
		id = adapter.list.get(info.position).ID;

	    // Entries with no stored row (ID 0 or below) consume the event and do nothing.
	    if (id <= 0) {
	    	handled = true;
	    } else if (item.getTitle() == getText(R.string.menuedit)) {
			Intent i = new Intent (mContext, GroupEdit.class);
			i.putExtra("id", id);
			startActivity (i);
	    	handled = true;
	    } else if (item.getTitle() == getText(R.string.menudelete)) {
    		dialog = new DialogWidth(this, R.style.dialog1, R.layout.group_delete_dialog);
	        TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
	        tvTitle.setText(R.string.deletedialogtitle_group);
		    sAction = (Spinner)dialog.findViewById(R.id.sAction);
		    sGroup = (Spinner)dialog.findViewById(R.id.sGroup);
		    lGroup = (LinearLayout)dialog.findViewById(R.id.lGroup);
		    sAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			    	// Any action other than the first reveals the target-group row.
			    	if (sAction.getSelectedItemPosition() > 0) {
			    		lGroup.setVisibility(View.VISIBLE);
			    	} else {
			    		lGroup.setVisibility(View.GONE);
			    	}
			    }
			    public void onNothingSelected(AdapterView<?> parentView) {
			    }
			});

		    grouplist = Group.GetAllExceptOne(base.db, id);
	    	Group g = new Group();
	    	g.Name = getString(R.string.no_group);
	    	// The placeholder at index 0 keeps ID 0, and the OK handler maps that index to -1
	    	// itself.
	    	grouplist.add(0,g);
			String groups[]= new String[grouplist.size()];
			for(int ii=0;ii<grouplist.size();ii++) {
				groups[ii] = grouplist.get(ii).Name;
			}
			// The names are built in grouplist order, so a spinner index is also a grouplist
			// index.
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
			        android.R.layout.simple_spinner_item, groups);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sGroup.setAdapter(adapter);

    		dialog.show();

	        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
	        buttonCancel.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                dialog.dismiss();
	            }
	        });

	        Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
	        buttonOK.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
			    	if (sAction.getSelectedItemPosition() > 0) {
			    		int newgroup = -1;
				    	// Example: spinner index 2 moves the caches to grouplist.get(2).ID, and
				    	// index 0 ("no group") leaves -1.
				    	if (sGroup.getSelectedItemPosition() > 0) {
				    		newgroup = grouplist.get(sGroup.getSelectedItemPosition()).ID;
				    	}
				    	CacheInfo.moveForGroup(base.db, id, newgroup);
			    	} else {
			    		CacheInfo.deleteForGroup(base.db, id);
			    	}
		    		// The group is fetched again by ID because only the ID is held here, and the
		    		// row is deleted after its caches are handled.
		    		Group g = Group.fetchByID(base.db, id);
		    		g.Delete(base.db);
		    		InitList();
	            	dialog.dismiss();
	            }
	        });

	    	handled = true;
	    } else {
	    	handled = super.onContextItemSelected(item);
	    }
		return handled;
	}

	private class Click implements
			android.widget.AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The adapter's items are Group objects, so the tapped row gives its ID directly.
			Group group = (Group) parent.getItemAtPosition(position);

			// Loading first keeps the other stored filter settings; only GroupID is replaced
			// before saving.
			ListFilter filter = new ListFilter();
			filter.Load(base);
			filter.GroupID = group.ID;
			filter.Save(base);
			Intent intent = new Intent(mContext, CacheList.class);
			// CLEAR_TOP returns to an existing CacheList instance instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
}
