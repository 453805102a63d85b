/*
 * Lists travel bugs through TravelBugListAdapter and switches between two views. In the local view
 * the star toggles the adapter's my filter and the text box narrows the list through
 * adapter.search. In the online view the list holds search results. Searches and the My Trackables
 * fetch go through TravelBug with this activity registered as base.eventsender, and onEventSend
 * repaints the list when results come back; a name search also sets adapter.action to "online".
 * InitList reloads the adapter and runs again after deletes and when the user leaves online mode.
 */
package geocaching.columbus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import geocaching.columbus.adapters.TravelBugListAdapter;
import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.TravelBug;

public class TravelBugList extends TabActivity implements OnEventListener {
	ListView list;
	Context mContext;
	Dialog dialog;
    private CharSequence[] searchmodes;
    TravelBugListAdapter adapter;
	TravelBug tb;
    EditText etSearch;
    ImageView ivStar;
    Button btnReadTB;
    LinearLayout llReadTB;
    LinearLayout llSearch;
    Button btnSearch;
	
    /**
     * Item ids for the list's context menu, matched in onContextItemSelected; they also set the
     * order of the entries.
     */
    protected static final int CONTEXTMENU_DETAIL = 0;
    protected static final int CONTEXTMENU_DELETE = 1;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mContext = this;
        base.Init(R.layout.travelbug_list, 0, 1);

        adapter = new TravelBugListAdapter(base);
        
        etSearch = (EditText)findViewById(R.id.etSearch);
        ivStar = (ImageView)findViewById(R.id.ivStar);
        llReadTB = (LinearLayout) findViewById(R.id.llReadTB);
        llSearch = (LinearLayout) findViewById(R.id.llSearch);
        btnReadTB = (Button) findViewById(R.id.btnReadTB);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        
        // In online mode the star works as a close button: it clears adapter.action, shows the
        // search box again, restores the star icon for the current my state and reloads the local
        // list through InitList. Otherwise it flips adapter.my and refreshes, and the
        // read-my-trackables bar is visible only while my is on.
        ivStar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (adapter.action.equals("online")) {
            		adapter.action = "";
            		etSearch.setVisibility(View.VISIBLE);
            		ivStar.setImageResource(adapter.my ? R.drawable.star : R.drawable.star_disabled);
            		etSearch.setText("");
            		InitList();
            	} else {
                	adapter.my = ! adapter.my;
                	ivStar.setImageResource(adapter.my ? R.drawable.star : R.drawable.star_disabled);
                	adapter.Refresh();
                	// Setting the adapter again after Refresh makes the ListView rebuild its rows
                	// from the refreshed data.
                	list.setAdapter(adapter);
                	
                	llReadTB.setVisibility(adapter.my ? View.VISIBLE : View.GONE);
            	}
            }
        });
        
        // The fetch of the user's own trackables reports back through base.eventsender, so this
        // activity is registered first; onEventSend handles "my_tb_finish" by refreshing the list.
        btnReadTB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	tb = new TravelBug();
                base.eventsender = (OnEventListener) TravelBugList.this.mContext;
                tb.GetMyTrackables(base);
                list.setAdapter(adapter);
            }
        });
        
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Search();
            }
        });
        
        etSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Comparing with adapter.search skips the refresh when the text has not really
				// changed.
				String text = etSearch.getText().toString();
				if (! adapter.search.equals(text)) {
					adapter.search = text;
					adapter.Refresh();
					list.setAdapter(adapter);
	            	// The online-search bar shows only in local mode with the my filter off and
	            	// when nothing matches the text. For example, typing a name that no stored bug
	            	// has with the star off shows it.
	            	if (adapter.action.equals("") && adapter.list.size() == 0 && !adapter.my) {
	            		llSearch.setVisibility(View.VISIBLE);
	            	} else {
	            		llSearch.setVisibility(View.GONE);
	            	}
				}
			}
        });
        
        InitList();
    	
	}
	
	/**
	 * Finds the ListView again, reloads the adapter and attaches the click and context-menu
	 * handlers. It is called at start-up, after deletes and when leaving online mode.
	 */
	private void InitList() {
        list = (ListView) findViewById(R.id.list);
        adapter.Refresh();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new Click());
       
        // A null or empty adapter list only shows the notb toast; the empty list stays attached.
        if (adapter.list == null || adapter.list.size() == 0) {
            base.MakeToast(R.string.notb);
        }
        
		list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
				// The menu is built only in local mode, so online results get no menu. Delete is
				// offered only for items whose id is above 0.
				if (adapter.action.equals("")) {
					TravelBug tb = (TravelBug)list.getItemAtPosition(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
					menu.add(0, CONTEXTMENU_DETAIL, 0, R.string.menudetail)
						.setIcon(android.R.drawable.ic_menu_info_details);
					if (tb.id > 0) {
						menu.add(0, CONTEXTMENU_DELETE, 1, R.string.menudelete).setIcon(android.R.drawable.ic_menu_delete);
					}
				}
				
			}
		});
    	
	}

	/**
	 * An item with id 0 is opened through Utils by its geocachingid. Any other id opens
	 * TravelBugDetail with the local id in the "id" extra.
	 */
	private class Click implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

	        tb = (TravelBug)parent.getItemAtPosition(position);
	        if (tb.id == 0) {
	        	Utils u = new Utils(base);
	        	u.ShowTBDetailID(tb.geocachingid, false);
	        } else {
		        Intent intent = new Intent(mContext, TravelBugDetail.class);
				intent.putExtra("id", tb.id);
				startActivity(intent);
	        }
	
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.travelbug_list_menu, menu);
		return true;
	}
	
	/**
	 * Returns true for the two items handled here and defers every other item to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean superCall = true;
		if (item.getItemId() == R.id.mDeleteAll) {		
            new AlertDialog.Builder(mContext)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.delete_all)
            .setMessage(R.string.delete_all_confirm)
            .setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// After DeleteAll, InitList reloads the now-empty list, which also shows the notb
            	// toast.
            	TravelBug.DeleteAll(base.db);
            	InitList();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
		} else if (item.getItemId() == R.id.mSearch) {
			Search();
		} else {	
			superCall = super.onOptionsItemSelected(item);
		}
		return superCall;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		int contextmenuitem = aItem.getItemId();           
		int position = ((AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo()).position;
        // The chosen item is kept in the field tb, so the delete confirmation below acts on the
        // item picked here.
        tb = (TravelBug)list.getItemAtPosition(position);
		switch (contextmenuitem) {
			case CONTEXTMENU_DETAIL:
		        Intent intent = new Intent(mContext, TravelBugDetail.class);
				intent.putExtra("id", tb.id);
				startActivity(intent);
				break;
			case CONTEXTMENU_DELETE:
	            new AlertDialog.Builder(mContext)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle(R.string.delete)
	            .setMessage(R.string.tb_delete)
	            .setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	tb.Delete(base.db);
	            	InitList();
	                }
	            })
	            .setNegativeButton(R.string.cancel, null)
	            .show();
				break;
		}
		return true;
	}
	
    /**
     * Search works in two steps: a chooser with the two modes, then the tbsearchdialog layout set
     * up for the chosen mode. The mode is found by comparing the chosen label with the same string
     * resources that build searchmodes.
     */
    private void Search() {
    	AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        searchmodes = new CharSequence[] {getString(R.string.findbyname),getString(R.string.findbygc)};
        alt_bld.setIcon(R.drawable.icon);
        alt_bld.setTitle(R.string.search);
        
        alt_bld.setItems(searchmodes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int position) {
                    dialogInterface.dismiss();
                    String searchmode = searchmodes[position].toString(); 
                    
                	dialog = new Dialog(mContext,R.style.dialog1);
                	dialog.setContentView(R.layout.tbsearchdialog);
                	
                	// Both modes need only the text field, so the type selector rows are hidden.
                	dialog.findViewById(R.id.sGCType).setVisibility(View.GONE);
                	dialog.findViewById(R.id.rlGCType).setVisibility(View.GONE);
                	
                	TextView tvName = (TextView)dialog.findViewById(R.id.tvName);
                    EditText etName = (EditText)dialog.findViewById(R.id.etName);
                    if (searchmode.equals(mContext.getString(R.string.findbyname))) {
                    	((TextView)dialog.findViewById(R.id.tvTitle)).setText(R.string.findbyname);
                    	
                    	// Text already typed in the list's search box is carried over into the
                    	// dialog.
                    	if (! etSearch.getText().toString().equals("")) {
                    		etName.setText(etSearch.getText().toString());
                    	}
    					
    					tvName.setText(R.string.name);
    					
                    	Button buttonOK = (Button)dialog.findViewById(R.id.buttonOK);
                    	buttonOK.setOnClickListener(new View.OnClickListener() {
    						public void onClick(View v) {
    							EditText etName = (EditText)dialog.findViewById(R.id.etName);
    							// Blank or whitespace-only input just closes the dialog without
    							// searching.
    							if (etName.getText().toString().trim().equals("")) {
    								dialog.dismiss();
    								return;
    							}
    							String name = etName.getText().toString();
    							
    							dialog.dismiss();	
                            	tb = new TravelBug();
                                // Results come back to onEventSend as "my_tb_name_finish", which
                                // reads tb.listtb from this same tb field.
                                base.eventsender = (OnEventListener)mContext;
                                tb.GetTrackablesByName(base, name);
    						}
    					});
                    	
                    } else if (searchmode.equals(mContext.getString(R.string.findbygc))) {
                    	((TextView)dialog.findViewById(R.id.tvTitle)).setText(R.string.fing_by_code);
                    	if (! etSearch.getText().toString().equals("")) {
                    		etName.setText(etSearch.getText().toString());
                    	} else {
                    		// With no typed text, the field starts with "TB" so the user only adds
                    		// the rest of the code.
                    		etName.setText("TB");
                    	}
    					tvName.setText(R.string.findbytbcodedialog);

    					Button buttonOK = (Button)dialog.findViewById(R.id.buttonOK);
                    	buttonOK.setOnClickListener(new View.OnClickListener() {
    						public void onClick(View v) {
    							EditText etName = (EditText)dialog.findViewById(R.id.etName);
    							if (etName.getText().toString().trim().equals("")) {
    								dialog.dismiss();
    								return;
    							}
    							String gccode = etName.getText().toString();
    							dialog.dismiss();

    						    Utils u = new Utils(base);
    						    // A code search opens the detail directly through Utils and leaves
    						    // the list unchanged.
    						    u.ShowTBDetailGC(gccode,false);
    						}
    					});
                    }

                	dialog.show();
                	
                	// The cancel button is wired the same way for both modes.
                	Button buttonCancel = (Button)dialog.findViewById(R.id.buttonCancel);
                	buttonCancel.setOnClickListener(new View.OnClickListener() {
                		public void onClick(View v) {
                			dialog.dismiss();
                		}
                	});

                }
        });
        AlertDialog alert = alt_bld.create();
        alert.show();
        
    }


	/**
	 * "my_tb_finish" reloads the adapter's own data. "my_tb_name_finish" shows tb.listtb, swaps
	 * the star for the delete icon and hides the search box; the star then acts as the exit from
	 * online mode. Other messages are ignored.
	 */
	public void onEventSend(String message) {
		if (message.equals("my_tb_finish")) {
        	adapter.Refresh();
        	list.setAdapter(adapter);			
		} else if (message.equals("my_tb_name_finish")) {
			adapter.list = tb.listtb;
        	list.setAdapter(adapter);
        	ivStar.setImageResource(R.drawable.delete);
        	etSearch.setVisibility(View.GONE);
        	adapter.action = "online";
		}
		
	}	
}
