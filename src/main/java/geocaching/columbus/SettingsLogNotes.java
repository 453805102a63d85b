/*
 * Lists saved log notes and lets the user add, edit or delete them. The list is rebuilt in
 * onResume, so changes made in LogNote show up on return. The options menu opens LogNote with id 0
 * to create a note, tapping a row opens it with that row's id to edit, and the context menu
 * deletes the long-pressed row and rebuilds at once.
 */
package geocaching.columbus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import geocaching.columbus.core.TabActivity;

public class SettingsLogNotes extends TabActivity {

	private static final int MENU_ITEM_INSERT	= Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
    
    Context mContext;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        base.Init(R.layout.lognotes_list);
        
        mContext = this;
        
	}
    
    private void FillData(){
    	// The cursor's "name" column fills text1 in each row.
    	Cursor cursor = base.db.fetchLogNotes();
        String[] from = new String[] { "name" };
        int[] to = new int[] { R.id.text1 };
        
        // The activity manages the new cursor's lifecycle.
        startManagingCursor(cursor);
      
        ListView lList = (ListView) findViewById(R.id.list);
        // The cursor of the previous fill is no longer shown, so it is released here.
        if (lList.getAdapter() != null) {
        	stopManagingCursor(((SimpleCursorAdapter) lList.getAdapter()).getCursor());
        	((SimpleCursorAdapter) lList.getAdapter()).changeCursor(null);
        }
        SimpleCursorAdapter notes =
                new SimpleCursorAdapter(this, R.layout.settings_lognotes_list_item, cursor, from, to);
        
    	lList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
    		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    			menu.add(0, DELETE_ID, 0, R.string.delete).setIcon(android.R.drawable.ic_menu_delete);
    			}
    		});
        
        // The context menu listener is set before the adapter on each fill, so each rebuild
        // replaces it.
        lList.setAdapter(notes);
        lList.setOnItemClickListener(new Click());
    	
    }
    
    protected void onResume()
    {
    	super.onResume();
    	FillData(); // obnovime zoznam poznamok
    }
   
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	menu.add(0, MENU_ITEM_INSERT, 0, R.string.menuadd).setShortcut('3', 'a').setIcon(android.R.drawable.ic_menu_add);
    	return true;
    }
    
    // po kliku na dlhsi popis vzniku menu
	public boolean onContextItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case DELETE_ID:
    		// info.id is the adapter's row id, the note key passed to DeleteLogNote.
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    		
    		base.db.DeleteLogNote(info.id);
    		FillData();
    		
    		return true;
    	}
    	return super.onContextItemSelected(item);
    }

    public boolean onOptionsItemSelected(MenuItem item){
    	switch(item.getItemId()){
    	case MENU_ITEM_INSERT:
    		Intent i = new Intent(this,LogNote.class );
    		// LogNote reads this key with getLong and a 0 default, so the new screen starts empty
    		// and inserts.
    		i.putExtra("id",0);
    	    startActivity(i);
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    
	private class Click implements AdapterView.OnItemClickListener{
		public void onItemClick(AdapterView<?> l, View v, int position,
				long id) {

			Intent i = new Intent(mContext,LogNote.class);
			
			// id is the cursor row id, which LogNote loads and later updates.
			i.putExtra("id", id);
			base.StartActivity(i);			
			
		}
	}
}
