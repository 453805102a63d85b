/*
 * Shows a paged list of caches and switches between listing modes held in the action string:
 * recent (a saved filter over the local database), nearest, address and name (paged by the
 * finder), and searchbyname (a name filter built from a search query). InitList picks the source
 * for the current action and page. ShowAll queries the database on a background thread and posts
 * ShowList, which rebuilds the pager, the filter banner and the adapter on the UI thread. Swipes,
 * D-pad keys, pager buttons and a jump-to-page dialog all change page through GoToPage, which
 * clamps the page before reloading. Context and options menus act on one row or on the selected
 * rows, and onEventSend reacts to named events sent back by helper objects.
 */
package geocaching.columbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import geocaching.columbus.adapters.CacheAdapter;
import geocaching.columbus.classes.CacheListRecords;
import geocaching.columbus.classes.Finder;
import geocaching.columbus.classes.SafeThread;
import geocaching.columbus.components.DialogWidth;
import geocaching.columbus.core.TabActivity;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.map.MapUtils;

import java.util.ArrayList;
import java.util.List;

public class CacheList extends TabActivity implements OnEventListener {
	ListView lvList;
	RelativeLayout pager_layout;
	CacheAdapter cacheAdapter;
	Button btnPrevious;
	Button btnNext;
	TextView tvPages;
	TextView tvTotalRecords;
	private TextView tvFilter;
	/**
	 * Current listing mode. InitActivity overwrites this default with a saved parameter and then
	 * with intent extras, so the initial value only matters if both are absent.
	 */
	String action="recent";
	/**
	 * Copy of action taken at every options-menu selection, so a later "cancel" event can restore
	 * it; an empty string means there is nothing to restore.
	 */
	String actionOld="";
	/**
	 * Created on the UI thread with the activity, so Runnables that background threads post here
	 * (ShowList) touch views on the UI thread.
	 */
	final Handler mHandler = new Handler();
	CacheInfo ci = null;
	String sprava = "";
	boolean debug = false;
	public ListFilter filter = new ListFilter();
	/**
	 * Current page of rows plus the total count; null until the first load, which is what makes
	 * onResume call InitList.
	 */
	private CacheListRecords records = null;
	/**
	 * When true the adapter shows selection state and the options menu switches to the bulk
	 * actions for selected rows.
	 */
	private boolean select = false;
	/**
	 * One-based page number; ShowAll turns it into a row offset and GoToPage keeps it within
	 * 1..MaxPage.
	 */
	int page = 1;
	private DialogWidth  dialog;

	/**
	 * Menu id that setCacheInfo dispatches on; -1 means no pending action, and a plain row tap
	 * sets it to the detail action.
	 */
	int contextmenuitem = -1;
	private String adresa = "";
	private double lat;
	private double lon;

    private Utils utils;	
    Context mContext;
	String query;
	Finder finder;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Bundle parametre = getIntent().getExtras();
    	int gctype = 0;
    	if (parametre != null) {
    		boolean exit = parametre.getBoolean("exit");    	
	    	lat = parametre.getDouble("lat");    	
	    	lon = parametre.getDouble("lon");
	    	adresa = parametre.getString("adresa");
	    	gctype = parametre.getInt("gctype");
	    	// An exit extra ends the activity before any view or listener is set up.
	    	if (exit)  { base.onDestroy(); finish(); return;}			
    	}
		// Registers this activity to receive the events handled in onEventSend.
		base.eventsender = this;
		utils = new Utils(base, true);
		finder = new Finder(base);

		mContext = this;
		// A positive cache type makes utils use it for the nearest search and report its events
		// back to this activity.
		if (gctype > 0) {
			utils.gctypenearest = gctype;
			utils.setEventSenderListener((OnEventListener) mContext);
		}
        gestureDetector = new GestureDetector(base.ctx, new MyGestureDetector(), mHandler);
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event))
                    return true;
                else
                    return false;
            }
        };

		// Must run before the listeners below, because it inflates the layout and assigns lvList.
		InitActivity();
    	HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.hsv); 
        lvList.setOnTouchListener(gestureListener);
		hsv.setOnKeyListener(new MyKeyListener());
		lvList.setOnKeyListener(new MyKeyListener());

		// Coordinates switch to address mode only when both are nonzero, so a zero latitude or
		// longitude counts as no location; this overrides any action read in InitActivity.
		if (parametre!= null && parametre.containsKey("lat") && lat != 0 && lon != 0) {
			finder.SetLocation(lat, lon);
			action = "address";
		} 
		base.CheckDB();
        	findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
					Utils u = new Utils(base);
					u.Login(base);
    			}
        	});	
    		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				finder.SelectSearchType();
    			}
        	});
    		findViewById(R.id.tvInfo).setOnClickListener(new View.OnClickListener() {
    		    public void onClick(View v) {
        			Intent i = new Intent(Intent.ACTION_VIEW,
        			 Uri.parse("http://geoapp-info.example"));
        			 startActivity(i);
    		    }

    		});
    	// An empty database shows the quick-start panel instead of the list; ShowList repeats this
    	// check after every load.
    	if (CacheInfo.GetCountCaches(base.db) == 0){
        	findViewById(R.id.flList).setVisibility(View.GONE);
        	findViewById(R.id.fQuickStart).setVisibility(View.VISIBLE);
        	if (parametre != null && parametre.getBoolean("loginok")) findViewById(R.id.tvLoginCompleted).setVisibility(View.VISIBLE);
    	} 
    	else {
        	findViewById(R.id.flList).setVisibility(View.VISIBLE);
        	findViewById(R.id.fQuickStart).setVisibility(View.GONE);
    	}    		
	}

	@Override
    protected void onResume() {
		super.onResume(); 
		// Reloads from page 1 when nothing is loaded yet, or when base reports a change and the
		// list is in recent mode; the other modes keep their page when the activity returns.
		if (records == null || (base.GetRefreshList() && action.equals("recent"))) {
			InitList(true);
		}
	}


	public void onClick(View v) {
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);				
	}


	private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;

    /**
     * Pages on horizontal flings that travel more than 120 px at more than 200 px/s. For example,
     * a drag from x=400 to x=250 (150 px) at -500 px/s goes to the next page; a left-to-right drag
     * goes back.
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	 page++;
                   	 GoToPage();
                   	 return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                	 page--;
	               	 GoToPage();
	               	 return true;
                } 
            } catch (Exception e) {
                Log.e("E", "" + e.getMessage());
            }
            return false;
        }
    }
    private class MyKeyListener implements View.OnKeyListener
    {
        /**
         * Moves one page per key release. Both the press and the release of the left and right
         * keys are consumed, so they do not move focus; every other key is passed on.
         */
        public boolean onKey(    View v, 
        					int keyCode, 
        					KeyEvent event)
        {
        	boolean ret = true;        	
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                	if (event.getAction() == KeyEvent.ACTION_UP) {
	                	page++;
	               	 	GoToPage();
                	}
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:    
                	if (event.getAction() == KeyEvent.ACTION_UP) {
	                	page--;
	               	 	GoToPage();
                	}
                    break;
                    default:
                    ret = false;
                break;
            }

            return ret;
        }
    }; 

    /**
     * Detaches both pager buttons before changing page, so further taps during the load cannot
     * queue more page changes. SetPager reattaches them after the list is shown, and GoToPage
     * reattaches them when it clamps without loading.
     */
    protected final class PageListener implements View.OnClickListener {
    	private int pageadd = 0;
    	public PageListener(int addpage) {
    		pageadd = addpage;
    	}
		public void onClick(View v) {
			btnPrevious.setOnClickListener(null);
			btnNext.setOnClickListener(null);
			page += pageadd;
			GoToPage();
		}

    };	
	private void InitActivity() {
		base.Init(R.layout.cachelist, 0,0);	
		lvList = (ListView)findViewById(R.id.lvList);	
		pager_layout = (RelativeLayout)findViewById(R.id.pager_layout);
		btnPrevious = (Button)findViewById(R.id.btnPrevious);
		btnNext = (Button)findViewById(R.id.btnNext);
		tvPages = (TextView)findViewById(R.id.tvPages);
		tvTotalRecords = (TextView)findViewById(R.id.tvTotalRecords);
		tvFilter = (TextView)findViewById(R.id.tvFilter);
		// Extras are read only while nothing is loaded. A missing action extra leaves action null,
		// which InitList later turns into recent.
		action = base.GetParam("action", "recent");
		if (records == null) {
	    	Bundle parametre = getIntent().getExtras();
	    	if (parametre != null) {
	    		action = parametre.getString("action");
	    		cachename = parametre.getString("name");
	    		id = parametre.getInt("id", 0);
	    	}
		}
		lvList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                	
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					// Advert rows get no menu. Edit, delete and project are offered only for rows
					// with a positive id.
					CacheInfo ci = records.List.get(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
				if (!"advert".equals(ci.cacheid)) {
					menu.setHeaderTitle(R.string.cache_list_menu);
					menu.add(0, CONTEXTMENU_NAVIGATE, 0, R.string.menunavigate).setIcon(android.R.drawable.ic_menu_directions);
					menu.add(0, CONTEXTMENU_DETAIL, 1, R.string.menudetail).setIcon(android.R.drawable.ic_menu_info_details);
					if (ci.id > 0) {
						menu.add(0, CONTEXTMENU_EDIT, 2, R.string.menuedit).setIcon(android.R.drawable.ic_menu_edit);
						menu.add(0, CONTEXTMENU_DELETE, 3, R.string.menudelete).setIcon(android.R.drawable.ic_menu_delete);
						menu.add(0, CONTEXTMENU_PROJECT, 4, R.string.projectpoint);
					}
				}
	            }
			});
		
		
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {	
				// A plain tap behaves like choosing the detail entry from the context menu.
				contextmenuitem = CONTEXTMENU_DETAIL;
				setCacheInfo(position);				
			}
        });	
		
		
		

		
		Intent intent = getIntent();		
		// A view intent carries the id as a string extra. A positive id marks the cache as last
		// found and opens its detail, and this activity finishes in either case.
		if ("android.intent.action.VIEW".equals(intent.getAction())) {
			int id = Integer.parseInt(intent.getExtras().getString("intent_extra_data_key"));
			if (id > 0) {
				CacheInfo ci = CacheInfo.getCacheById(base.db, id);
				if (ci != null) ci.updateLastFoundCache(base.db);
				Intent i = new Intent(this, CacheDetail.class);
				i.putExtra("id", id);
				base.StartActivity(i);							
			} 
			finish();
		} else if ("android.intent.action.SEARCH".equals(intent.getAction())) {
			// Only stores the query here; InitList builds the name filter from it.
			query = intent.getStringExtra(SearchManager.QUERY);
			action = "searchbyname";
		} else if ("columbus.adremove".equals(intent.getAction())) {
			base.db.setSetting("ads", "1");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getText(R.string.ads_removed));
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                     dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
			
		}
		// Tapping the content area opens a jump-to-page dialog.
		LinearLayout content = (LinearLayout) findViewById(R.id.content);
		content.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog = new DialogWidth(mContext, R.style.dialog1, R.layout.page_dialog);
                Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	dialog.hide();
                    }
                });        
                Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
                buttonOK.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	EditText etName = (EditText) dialog.findViewById(R.id.etName);
                    	if (!etName.getText().toString().equals("")) {
                    		// Clamps the typed number to 1..MaxPage: with 7 pages, 50 becomes 7
                    		// and 0 becomes 1. When MaxPage is 0, any entry becomes 1.
                    		page = Math.max(1, Math.min(Integer.parseInt(etName.getText().toString()), records.MaxPage()));
                    		GoToPage();
                    	}
                    	dialog.hide();
                    }
                });
                dialog.show();                    	
                    
            }
    	});		
	}
	private void SetFilterAlert() {
		// GroupID -1 means no group filter, 0 means uncategorized, and a positive value is a
		// stored group.
		int group = (filter != null) ? filter.GroupID : -1;
		// The banner describes the search mode first; a group filter is shown only in recent or
		// searchbyname mode.
		if (action.equals("nearest")) {
			tvFilter.setVisibility(View.VISIBLE);
			tvFilter.setText(R.string.filter_nearest);
		} else if (action.equals("name")) {
			tvFilter.setVisibility(View.VISIBLE);
			tvFilter.setText(String.format(getString(R.string.filter_name), finder.searchbyname));
		} else if (action.equals("searchbyname")) {
			tvFilter.setVisibility(View.VISIBLE);
			tvFilter.setText(String.format(getString(R.string.filter_name), query));			
		} else if (action.equals("address")) {
			tvFilter.setVisibility(View.VISIBLE);
			tvFilter.setText(String.format(getString(R.string.filter_address), adresa));
		} else if (group != -1) {
			if (group > 0) {
				tvFilter.setVisibility(View.VISIBLE);
				Group g = Group.fetchByID(base.db, group);
				if (g != null) tvFilter.setText(String.format(getString(R.string.filter_group), g.Name));		
			} else {
				tvFilter.setVisibility(View.VISIBLE);
				tvFilter.setText(String.format(getString(R.string.filter_group), getString(R.string.uncategorized)));
			}
		} else {
			tvFilter.setVisibility(View.GONE);
		}
		if (tvFilter.getVisibility() == View.VISIBLE) {
			// Tapping the banner clears one level: a search mode returns to recent, and in recent
			// mode the saved group filter is reset to -1 and saved. The list then reloads from
			// page 1.
			tvFilter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!action.equals("recent")) {
						action = "recent";						
					} else {
						if (filter != null && filter.GroupID != -1) {
							filter = new ListFilter();
							filter.Load(base);
							filter.GroupID = -1;
							filter.Save(base);
							base.SetParam("selectedgroup", -1);
						}
					}
					InitList(true);
				}
			});
		}
	}
	/**
	 * Runs the action in contextmenuitem on the row at position; advert rows are ignored.
	 */
	private void setCacheInfo(int position) {
		ci = records.List.get(position);		
		if (ci.cacheid == null || !ci.cacheid.equals("advert")) {
			switch (contextmenuitem) {
				case CONTEXTMENU_NAVIGATE:
					// A row with id 0 first shows its detail with this activity as listener; the
					// "readed" event in onEventSend then starts navigation on utils.ci.
					if (ci.id == 0) {						
						utils.setEventSenderListener((OnEventListener) mContext);
						utils.ShowCacheDetail(ci);
					} else {
						utils.RunNavigation(ci);
					}
					break;
				case CONTEXTMENU_DETAIL:
					utils.setEventSenderListener(null);
					utils.ShowCacheDetail(ci);				
					break;
				case CONTEXTMENU_EDIT: {
					// Switches back to recent mode so a reload on return from the editor lists
					// stored caches.
					action = "recent";
					Intent i = new Intent(mContext, CacheEdit.class);
					i.putExtra("id", ci.id);
					base.StartActivity(i);
					break;
				}
				case CONTEXTMENU_DELETE: {
		            new AlertDialog.Builder(mContext)
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setTitle(R.string.deletedialogtitle)
	                .setMessage(R.string.deletedialog)
	                .setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// Deletes through a separate database adapter, closed right after, and
	                    	// then reloads from page 1.
	                    	CacheDbAdapter db = new  CacheDbAdapter(mContext);
	                    	ci.deleteCache(db);
	                    	db.close();
	                    	InitList(true);
	                    }

	                })
	                .setNegativeButton(R.string.cancel, null)
	                .show();	
					break;
				}
				case CONTEXTMENU_PROJECT: {
					Intent i = new Intent(mContext, CacheEdit.class);
					i.putExtra("id", ci.id);
					i.putExtra("action", "projectcache");	
					// Flag NO_HISTORY keeps the projection screen out of the back stack.
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					base.StartActivity(i);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is rebuilt on every opening, so clearing it first prevents duplicate items.
		menu.clear();
		if (!select) {
			if (action.equals("recent")) {
				menu.add(0, INSERT_ID, 4, R.string.menuadd).setIcon(android.R.drawable.ic_menu_add);
			}
			if (action.equals("recent")) {
				menu.add(0, SEARCH, 1, R.string.search).setIcon(R.drawable.ic_menu_search);			
				menu.add(0, FILTER_ID, 2, R.string.filter).setIcon(R.drawable.ic_menu_equalizer);
				menu.add(0, MENU_REFRESH, 7, R.string.refresh).setIcon(android.R.drawable.ic_menu_rotate);	
				menu.add(0, DELETE_ALL, 8, R.string.delete_all).setIcon(android.R.drawable.ic_menu_delete);
			}
			if (records != null && records.List.size() > 0) {
				menu.add(0, DOWNLOAD, 6, R.string.download).setIcon(R.drawable.ic_menu_move_down);
				menu.add(0, SELECT, 5, this.select ? R.string.select_hide : R.string.select_show).setIcon(R.drawable.ic_menu_select);
			}

		} else {
			menu.add(0, SELECT, 5, this.select ? R.string.select_hide : R.string.select_show).setIcon(R.drawable.ic_menu_select);
			menu.add(0, DOWNLOAD, 6, R.string.download).setIcon(R.drawable.ic_menu_move_down);
			if (action.equals("recent")) {
				menu.add(0, GROUP, 7, R.string.add_to_group).setIcon(android.R.drawable.ic_menu_upload);			
				menu.add(0, DELETE_ALL, 8, R.string.delete).setIcon(android.R.drawable.ic_menu_delete);
			}
			// The label depends only on the first row: if it is unselected the item reads select
			// all, otherwise deselect all.
			boolean select = (records.List.size() > 0 && !records.List.get(0).selected) ? true : false;
			menu.add(0, SELECT_ALL, 8, select ? R.string.select_all : R.string.deselect_all).setIcon(R.drawable.ic_menu_select);			
		}
    	return true;
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = true;
		// Saved so a "cancel" event from a dialog started by this menu can restore the previous
		// mode.
		actionOld = action; // keep action		
		switch (item.getItemId()) {
		case SELECT: 		
			this.select = !this.select;
			mHandler.post(ShowList);
			ret = super.onMenuItemSelected(featureId, item);
			break;
		case SELECT_ALL: {
				// Uses the same first-row rule as the label. For example, rows [false, true] all
				// become true, and [true, false] all become false.
				boolean select =  (records.List.size() > 0 && !records.List.get(0).selected) ? true : false;
				for(CacheInfo ci : records.List) {
					ci.selected = select;
				}			
				mHandler.post(ShowList);
				ret = super.onMenuItemSelected(featureId, item);
				break;
			}
		case MENU_REFRESH: {
				// Nearest mode asks the finder again for the current page; every other mode
				// reloads from the database.
				if (action.equals("nearest")) {
					finder.GoToPage(page);
				} else {
					ShowAll();					
				}				
				break;
			}
		case DELETE_ALL: {				
				// In selection mode only the selected rows of the current page are deleted;
				// otherwise every stored cache is deleted after confirmation.
				if (select) {
		            new AlertDialog.Builder(mContext)
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setTitle(R.string.delete_selected_title)
	                .setMessage(R.string.delete_selected)
	                .setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {	                    	
	                    	for (CacheInfo ci : records.List) {
	                    		if (ci.selected) {
	                    			ci.deleteCache(base.db);
	                    		}
	                    	}
	                    	select = false;
	                    	InitList(true);
	                    }
	                })
	                .setNegativeButton(R.string.cancel, null)
	                .show();	
					ret = super.onMenuItemSelected(featureId, item);
				} else {
		            new AlertDialog.Builder(mContext)
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setTitle(R.string.deleteallcachesdialog)
	                .setMessage(R.string.deleteallcachesdialogmessage)
	                .setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	CacheInfo.deleteAllCaches(base.db);
	    					ShowAll();
	    					dialog.dismiss();
	                    }

	                })
	                .setNegativeButton(R.string.cancel, null)
	                .show();						
				}
				break;
		}
		case FILTER_ID: {
				utils.ShowFilterDialog();
				break;
		}
		case INSERT_ID: {
				Intent i = new Intent(this, CacheEdit.class);
				// Clearing records makes onResume reload the list when the editor returns.
				this.records = null;
				base.StartActivity(i);				
				break;
		}
		case SEARCH: {
			finder.SelectSearchType();
			break;
		}
		case DOWNLOAD: {
			MapUtils mapUtils = new MapUtils(base);
			List<CacheInfo> zoznam = new ArrayList<CacheInfo>();
			if (select) {				
				for (CacheInfo ci : records.List) {
                	if (ci.selected) {
                		zoznam.add(ci);
                	}
                }				
			} else {
				// Without selection the current page list itself is handed over, not a copy.
				zoznam = records.List;
			}
			mapUtils.DownloadCaches(zoznam);
			break;
		}
		case GROUP: {
			if (records != null) {
				// utils works on the current page's rows and reports back with "groupreaded",
				// which leaves selection mode.
				utils.setEventSenderListener(this);
				utils.list = records.List;
				utils.AddToGroup();
			}
			ret = super.onMenuItemSelected(featureId, item);
			break;
		}			
		default:
			ret = super.onMenuItemSelected(featureId, item);
			break;
		}
		return ret;
	}
	/**
	 * Ids of options-menu items; the CONTEXTMENU ids below are dispatched separately through
	 * onContextItemSelected and setCacheInfo.
	 */
	private static final int INSERT_ID = 4;
	private static final int FILTER_ID = 5;
	private static final int DELETE_ALL = 10;
	private static final int DOWNLOAD = 11;	
	private static final int GROUP= 13;
	private static final int SELECT= 12;
	private static final int SELECT_ALL= 14;
	private static final int SEARCH= 9;
	protected static final int MENU_REFRESH = 8;
	protected static final int CONTEXTMENU_NAVIGATE	= 0;
	protected static final int CONTEXTMENU_DETAIL	= 1;
	protected static final int CONTEXTMENU_EDIT = 2;	
	protected static final int CONTEXTMENU_DELETE = 3;
	protected static final int CONTEXTMENU_PROJECT = 6;
    




	
	/**
	 * A refresh resets to page 1 with a new filter; a page change (refresh false) keeps the page
	 * and, in searchbyname mode, the existing name filter.
	 */
	private void InitList(boolean refresh) {
		if (action == null) {
			action = "recent";
		}
		if (refresh) {
			page = 1;		
			filter = new ListFilter();
		}
		if (action != null && (action.equals("nearest") || action.equals("address") || action.equals("name"))) {
			finder.GoToPage(page);
		} else if (action.equals("recent")) {
			// Recent mode reloads the saved filter on every call, so a group or sort change saved
			// elsewhere takes effect on the next page as well.
			filter = new ListFilter();
			filter.Load(base);
			ShowAll();
		} else if (action.equals("searchbyname")) { // filtrovat len podla mena		
			if (refresh) {
				filter = new ListFilter();
				filter.Init(ListFilter.EnumSortBy.Name, false);
				filter.name = query; 
			}
			ShowAll();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // Stores the chosen id before setCacheInfo, which reads it.
	    contextmenuitem = item.getItemId();
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
	            .getMenuInfo();
	    int position = info.position;
	    setCacheInfo(position);
	    return true;
	}
/**
 * Loads the current page of caches matching the filter in a background thread.
 */
	private void ShowAll() {
		// Does nothing while the database is not open. Otherwise it shows a wait message and loads
		// on a background thread.
		if (base.db.mDb != null) {
			base.SendMessage(R.string.please_wait, MessageSender.MessageType.Continued);
			base.mProgressDialogThread = new SafeThread() {
				public void run() {
				    // Gives the worker thread a Looper, so code running on it can create Handlers.
				    Looper.prepare();
					records = new CacheListRecords();
					// Row offset is (page - 1) times the page size; with 20 rows per page, page 3
					// starts at row 40.
					records.List = CacheInfo.fetchByFilter(base.db, records.RecordsPerPage, (page-1) * records.RecordsPerPage, filter);
					records.TotalRecords = CacheInfo.GetCountCachesFilter(base.db, filter);
					mHandler.post(ShowList);
				}
			};	
			base.mProgressDialogThread.start();
		}
	}

private void GoToPage() {
	// A result with no pages is treated as one page, so page always ends at 1 or more.
	int maxpage = (records.MaxPage() == 0) ? 1 : records.MaxPage();
	// Out-of-range pages are clamped without reloading, and the pager listeners removed by
	// PageListener are restored. For example, with 5 pages, swiping to 6 leaves page at 5.
	if (page > maxpage) {
		page = maxpage;
		btnPrevious.setOnClickListener(new PageListener(-1));
	       btnNext.setOnClickListener(new PageListener(1));		
	} else if (page <= 0) {
		page = 1;
		btnPrevious.setOnClickListener(new PageListener(-1));
		btnNext.setOnClickListener(new PageListener(1));	
	} else {
		InitList(false);
	}		
}
    /**
     * Hides the pager for fewer than two pages. Otherwise the next button is disabled on the last
     * page, or, failing that, the previous button is disabled on page 1 or lower.
     */
    private void SetPager() {
		 btnPrevious.setOnClickListener(new PageListener(-1));
	     btnNext.setOnClickListener(new PageListener(1));	     
	     int maxpage = 0;
	     if (records != null) maxpage = records.MaxPage();
		if (maxpage < 2) {
         	pager_layout.setVisibility(View.GONE);
        } else {
         	pager_layout.setVisibility(View.VISIBLE);
        	if (page == maxpage) {
        		btnNext.setClickable(false);
        		btnNext.setOnClickListener(null);
        	}
        	else if (page <= 1) {
        		btnPrevious.setClickable(false);
        		btnPrevious.setOnClickListener(null);
        	}
         	tvPages.setText(String.format(getString(R.string.page_of_maxpage), page, maxpage));
         	tvTotalRecords.setText(String.format(getString(R.string.total_records), records.TotalRecords));         	
        }
    }

	/**
	 * Runs on the UI thread after each load: it closes the wait dialog, then updates the pager,
	 * the banner, the panels and finally the adapter.
	 */
	final Runnable ShowList = new Runnable() {
		public void run() {
			base.CloseDialog();
			SetPager();			
			SetFilterAlert();
	    	base.CheckDB();
	    	// Search modes always show the list panel, even when the database holds no caches, so
	    	// their results and the empty-result toast stay visible.
	    	if ((action != null && !action.equals("recent")) || CacheInfo.GetCountCaches(base.db) != 0) {
	        	((Activity) base.ctx).findViewById(R.id.flList).setVisibility(View.VISIBLE);
	        	((Activity) base.ctx).findViewById(R.id.fQuickStart).setVisibility(View.GONE);
	    	} 
	    	else {
	        	((Activity) base.ctx).findViewById(R.id.flList).setVisibility(View.GONE);
	        	((Activity) base.ctx).findViewById(R.id.fQuickStart).setVisibility(View.VISIBLE);
	    	}
	    	if (records == null || records.TotalRecords == 0) {
	    		base.MakeToast(R.string.nocachesfounded);
	    	}
	    	// An empty record set is substituted so the adapter never receives a null holder.
	    	if (records == null) records = new CacheListRecords();
			cacheAdapter = new CacheAdapter(base, R.layout.cachelistitem, records.List, select);
			lvList.setAdapter(cacheAdapter);
			lvList.setTextFilterEnabled(true);	    	
		}	
	};


	/**
	 * Handles named events sent by base, utils and finder.
	 */
	public void onEventSend(String EventName) {
		// After a navigate request on a row with id 0, "readed" means its detail is ready, so
		// navigation starts. Any other "readed" means the finder has a new page in
		// finder.recordsList.
		if (EventName.equals("readed")) {
			if (contextmenuitem == CONTEXTMENU_NAVIGATE) {
				contextmenuitem = -1;
				utils.RunNavigation(utils.ci);				
			} else {
				records = finder.recordsList;
				mHandler.post(ShowList);
			}
		} else if (EventName.equals("reset")) {
			contextmenuitem = -1;
		} else if (EventName.equals("groupreaded")) {
			if (select) {
				select = false;
				mHandler.post(ShowList);
			}
		} else if (EventName.equals("selecthide")) {
			this.select = false;
			mHandler.post(ShowList);						
		} else if (EventName.equals("cancel") && !actionOld.equals("")) {
			action = actionOld;
			actionOld = "";
		} else if (EventName.equals("distance")) {
			// Stores the current location in the filter and in the settings, then reloads with
			// distances from there.
			filter.Latitude = base.currentLocation().getLatitude();
			filter.Longitude = base.currentLocation().getLongitude();
			base.db.setSetting("latitude", Double.toString(filter.Latitude));
			base.db.setSetting("longitude", Double.toString(filter.Longitude));			
			ShowAll();
		} else if (EventName.equals("loginok")) {
			findViewById(R.id.tvLoginCompleted).setVisibility(View.VISIBLE);
		} else if (EventName.equals("filterChange")) {
			InitList(true);
		} else if (EventName.startsWith("action")) {
			// The mode is the text after the first hyphen, so "action-nearest" gives nearest.
			// Nearest and name restart at page 1; nothing is reloaded here.
			String[] parts = EventName.split("-");
			action = parts[1];
			if (action.equals("nearest") || action.equals("name")) {
				page = 1;
			}
		} else if (EventName.equals("detail")) {
			Intent i = new Intent(base.ctx, CacheDetail.class);
			// Opens the detail of the cache the finder last resolved.
			i.putExtra("id", finder.ci.id);
			base.StartActivity(i);
		} else if (EventName.equals("find-stored")) {
			onSearchRequested();
		}
	}

    /**
     * Set from intent extras in InitActivity while no records are loaded.
     */
    String cachename;
    int id;

    /**
     * Touches outside the list rows also go to the gesture detector, so flings anywhere change
     * page.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event))
            return true;
        else
            return false;
    }  
		
}
