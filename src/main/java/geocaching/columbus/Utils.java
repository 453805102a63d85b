/*
 * Gathers the app's geocache actions that run against one shared GpsData: picking and starting a
 * navigation mode, opening cache and trackable detail screens, keyword, code and location
 * searches, unit formatting, and the login and filter dialogs. Network lookups run in a SafeThread
 * stored in base.mProgressDialogThread. The thread writes its result into fields such as ci, tb,
 * recordsList and CacheInfoReaded, then posts one of the RunAfter runnables to mHandler. Those
 * runnables close the progress dialog and either open a detail activity or, when an
 * OnEventListener is set, report strings such as "readed" or "reset" through SendEvent. Dialog
 * buttons go through OKListener, whose action string picks the search; the nearest search asks
 * base for a fresh fix and continues in LocationChanged.
 */
package geocaching.columbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import geocaching.columbus.classes.CacheListRecords;
import geocaching.columbus.classes.RangeSeekBar;
import geocaching.columbus.classes.RangeSeekBar.OnRangeSeekBarChangeListener;
import geocaching.columbus.classes.SafeThread;
import geocaching.columbus.components.DialogWidth;
import geocaching.columbus.http.HttpData;
import geocaching.columbus.http.TravelBug;
import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.classes.CacheSearcher;
import geocaching.columbus.http.classes.CacheSearcherOKAPI;
import geocaching.columbus.http.factory.CacheInfoFactory;
import geocaching.columbus.http.factory.CacheInfoFactory.AdapterInfo;
import geocaching.columbus.http.factory.CacheInfoFactory.EnumAdapterType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Utils implements GpsListener {

	/**
	 * The cache being worked on. Worker threads replace it with the downloaded copy, and the
	 * RunAfterDetail runnable reads its id, so it is shared between the worker and the handler
	 * thread.
	 */
	public CacheInfo ci;
	Dialog dialog;
	
	/**
	 * Success flag written by the worker threads and read by the RunAfter runnables; each entry
	 * point resets or sets it before starting work.
	 */
	boolean CacheInfoReaded = false;
	ProgressDialog myProgressDialog = null;
	/**
	 * Created with no Looper argument, so it binds to the looper of the thread that constructs
	 * this object. Runnables posted from worker threads run on that thread, and constructing Utils
	 * on a thread without a looper throws.
	 */
	final Handler mHandler = new Handler();
	
	TravelBug tb = null;
	public int page = 0;
	public int records = 0;
	public int recordsPerPage = 0;
	public String searchbyname = "";
	public int gctypenearest = 0;
	/**
	 * Set by GetNewLocation and SearchCacheByNearest; LocationChanged reads it when the new fix
	 * arrives to decide between running the nearest search and forwarding the action as an event.
	 */
	private String action = "";
	/**
	 * Search radius in kilometres used by FindCachesByLocation, kept between 1 and 100.
	 */
	int distance = 100;
	/**
	 * Unit cache: -1 means not yet read, 0 metric, 1 imperial. It is read from settings at most
	 * once per instance, so a later change of the setting is not seen by an existing Utils.
	 */
	int imperialunit = -1;
	/**
	 * When null, finished lookups open the detail activity themselves; when set, they only report
	 * a string event to this listener.
	 */
	OnEventListener eventSenderListener = null;
	public GpsData base;

	public Utils(GpsData base) {
		this.base = base;
	}
	/**
	 * Registering in base.gpsListener makes this instance receive the GpsListener callbacks, which
	 * the nearest search depends on.
	 */
	public Utils(GpsData base, boolean addGPSListener) {
		if (addGPSListener) {
			base.gpsListener.add(this);
		}
		this.base = base;
	}

	public void setEventSenderListener(OnEventListener listener) {
		eventSenderListener = listener;
	}

	/**
	 * Events are dropped silently when no listener is set or the message is null or empty.
	 */
	public void SendEvent(String sprava) {
		if (eventSenderListener != null && !TextUtils.isEmpty(sprava)) {
			eventSenderListener.onEventSend(sprava);
		}
	}

	private CharSequence[] GetNavigationModes() {
		return GetNavigationModes(true);
	}

	/**
	 * The "navigationmodes" setting is a comma-separated list of 0/1 flags in menu order: compass,
	 * turn-by-turn, map directions, radar, other map app. With onlySelected false all five labels
	 * are returned. Example: "1,0,1" gives compass, map directions, radar and other map app,
	 * because the list is shorter than four and five entries.
	 */
	public CharSequence[] GetNavigationModes(boolean onlySelected) {
		String setting = base.db.getSetting("navigationmodes");
        // An unset setting enables every mode.
        if (setting.equals("")) setting = "1,1,1,1,1";
		String[] navmodes = setting.split(",");
		ArrayList<String> list = new ArrayList<String>();
		if (navmodes[0].equals("1") || onlySelected==false) list.add(base.ctx.getString(R.string.menu_navigate_by_compass));
		if (navmodes[1].equals("1") || onlySelected==false) list.add(base.ctx.getString(R.string.menu_navigate_by_google_turn));
		if (navmodes[2].equals("1") || onlySelected==false) list.add(base.ctx.getString(R.string.menu_navigate_by_google));
		// The radar and other-map-app flags may be absent from a shorter stored list, and an
		// absent flag counts as enabled.
		if ((navmodes.length < 4) || (onlySelected==false) || (navmodes[3].equals("1"))) list.add(base.ctx.getString(R.string.menu_navigate_by_radar));
		if ((navmodes.length < 5) || (onlySelected==false) || (navmodes[4].equals("1"))) list.add(base.ctx.getString(R.string.menu_show_other_mapapp));

		return list.toArray(new CharSequence[list.size()]);
	}

	/**
	 * Labels from the last RunNavigation call; the chooser's click handler indexes into this array
	 * with the picked position.
	 */
	CharSequence[] navigatemodes;

	/**
	 * No enabled mode shows a toast; exactly one starts it directly; more than one shows a
	 * chooser. ci and the "actualid" parameter are set before navigation starts.
	 */
	public void RunNavigation(CacheInfo cacheinfo) {

		ci = cacheinfo;

		navigatemodes = GetNavigationModes();
		if (navigatemodes == null || navigatemodes.length == 0) {
			Toast.makeText(base.ctx, R.string.no_navigation_modes_selected, Toast.LENGTH_SHORT).show();
			return;
		} else if (navigatemodes.length > 1) {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(base.ctx);
			alt_bld.setIcon(R.drawable.icon);
			alt_bld.setTitle(base.ctx.getString(R.string.menu_navigate));
			// The item index matches navigatemodes because the same array is passed to the dialog.
			alt_bld.setItems(navigatemodes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					base.SetParam("actualid", ci.id);
					Navigate(navigatemodes[item]);
					dialog.dismiss();
				}
			});
			AlertDialog alert = alt_bld.create();
			alert.show();
		} else {
			base.SetParam("actualid", ci.id);
			Navigate(navigatemodes[0]);
		}
	}

	// Starts the navigation mode whose menu label was chosen
	private void Navigate(CharSequence navigatestring) {
		// The mode is found by comparing its visible label with the resource strings, so two modes
		// with the same translated text would always resolve to the first match.
		if (navigatestring.toString().equals(base.ctx.getString(R.string.menu_navigate_by_compass))) {
			Intent intent = new Intent(base.ctx, Compass.class);
			intent.putExtra("id",ci.id);
			base.StartActivity(intent);

		} else if (navigatestring.toString().equals(base.ctx.getString(R.string.menu_navigate_by_google_turn))) {
			Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + ci.Latitude + "," + ci.Longitude));
			base.ctx.startActivity(navigation);

		} else if (navigatestring.toString().equals(base.ctx.getString(R.string.menu_navigate_by_google))) {
			Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + ci.Latitude + "," + ci.Longitude));
			base.ctx.startActivity(navigation);

		} else if (navigatestring.toString().equals(base.ctx.getString(R.string.menu_navigate_by_radar))) {
			// Radar takes the target as separate latitude and longitude extras rather than in a
			// URI.
			Intent navigation = new Intent("com.google.android.radar.SHOW_RADAR");
			navigation.putExtra("latitude", ci.Latitude);
			navigation.putExtra("longitude", ci.Longitude);
			try {
				base.ctx.startActivity(navigation);
			} catch (ActivityNotFoundException e) {
				Log.e("ERROR", e.getMessage());
				// A missing radar app leads to the dialog that offers the GPS Status app's store page.
				GpsStatusInstall();
			} catch (Exception e) {
				Log.e("ERROR", e.getMessage());
			}
		} else if (navigatestring.toString().equals(base.ctx.getString(R.string.menu_show_other_mapapp))) {
			// The geo URI centres on the cache and adds a query with its coordinates and name in
			// brackets as the label.
			Intent navigation = new Intent(Intent.ACTION_VIEW, // This works for all apps that show a map
					Uri.parse("geo:"+ci.Latitude+","+ci.Longitude+"?q="+ci.Latitude+","+ci.Longitude+"("+ci.Name+")"));
			base.ctx.startActivity(navigation);
		}
	}
	
	/**
	 * Shows a confirm dialog; OK opens the store page through base.StartActivity, Cancel only
	 * closes it.
	 */
	public void GpsStatusInstall() {
		final Dialog dialog= new DialogWidth(base.ctx, R.style.dialog1, R.layout.confirm_dialog);
		((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.gpsstatus_not_found);
		Button buttonOK=(Button) dialog.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.eclipsim.gpsstatus2"));
				base.StartActivity(intent);
			}
		});
		Button buttonCancel=(Button) dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();		
	}
	
	/**
	 * A cache with a positive id is stored and opens at once. Otherwise a stored copy is looked up
	 * by GC code, and only when none exists does it go to the three-argument overload, which
	 * downloads the cache.
	 */
	public void ShowCacheDetail(CacheInfo ci) {
		if (ci.id>0) {
			Intent i = new Intent(base.ctx, CacheDetail.class);
			i.putExtra("id", ci.id);
			base.StartActivity(i);
		} else {
			// An empty GC code skips the database lookup entirely.
			if (!ci.GCcode.equals("")) {
				CacheInfo cStored=CacheInfo.GetByGC(base.db,ci.GCcode,false);
				if (cStored!=null) {
					Intent i = new Intent(base.ctx, CacheDetail.class);
					i.putExtra("id", cStored.id);
					base.StartActivity(i);					
				} else ShowCacheDetail(ci, ci.gctype, false);				
			} else ShowCacheDetail(ci, ci.gctype, false);
		}

	}
	
	public void ShowCacheDetail(int id) {
		Intent i = new Intent(base.ctx, CacheDetail.class);
		i.putExtra("id", id);
		base.StartActivity(i);
	}
	
	/**
	 * With a nonzero id and no forced refresh, RunAfterDetail is posted straight away with the
	 * success flag set. Otherwise a worker refreshes cacheInfo from its site, saves it on success,
	 * and posts RunAfterDetail either way unless stopped.
	 */
	public void ShowCacheDetail(CacheInfo cacheInfo, final int gctype, boolean readfromweb) {

		CacheInfoReaded = false;
		if (cacheInfo.id != 0 && readfromweb == false) {
			CacheInfoReaded = true;
			mHandler.post(RunAfterDetail);
		} else {
			ci = cacheInfo;
			base.SendMessage(R.string.please_wait, MessageSender.MessageType.Continued);
			base.mProgressDialogThread=new SafeThread() {
				@Override
				public void run() {
					// Gives the worker thread its own looper, so code it calls that creates a
					// Handler does not throw.
					Looper.prepare();
					CacheInfoReaded = ci.Refresh(base);
					// When the thread has been stopped, the result is neither saved nor reported,
					// and no runnable is posted.
					if (!stop) {
						if (CacheInfoReaded) {
							ci = ciThread;
							ci.Save(base.db,true);
						}
						mHandler.post(RunAfterDetail);
					}
				}
			};
			// ciThread is filled in before start so the worker reads the cache it was meant to
			// refresh.
			base.mProgressDialogThread.ciThread=ci;
			base.mProgressDialogThread.start();
		}

	}
	
	/**
	 * Looks the cache up by its site id. If it is stored, the stored copy is used; if not, a new
	 * object of the site type given by gctype carries just the id. An id of 0 always forces the
	 * web read.
	 */
	public void ShowCacheDetail(String cacheid, final int gctype, boolean readfromweb) {
		ci = CacheInfoFactory.GetCache(gctype);
		int id=CacheInfo.fetchByCacheID(base.db, cacheid);
		if (id>0) {
			ci=CacheInfo.getCacheById(base.db, id);
		} else {
			ci.cacheid=cacheid;
		}
		ShowCacheDetail(ci, gctype, (id==0 ? true:readfromweb));
	}
	
	/**
	 * Prefers the stored copy found by GC code. A cache with an id is opened without a download
	 * unless readfromweb is true; otherwise the searcher for ci.gctype fetches it by code.
	 */
	public void ShowCacheDetailGC(String gccode, int gctype, boolean readfromweb) {
		ci = CacheInfoFactory.GetCache(gctype);
		CacheInfoReaded = false;
		CacheInfo c = CacheInfo.GetByGC(base.db, gccode, true);
		if (c != null) {
			CacheInfoReaded = true;
			ci = c;
		}

		if (ci.id != 0 && readfromweb == false) {
			mHandler.post(RunAfterDetail);
		} else {
			CacheInfoReaded = false;
			ci.GCcode = gccode;
			base.SendMessage(R.string.please_wait, MessageSender.MessageType.Continued);

			base.mProgressDialogThread=new SafeThread() {
				@Override
				public void run() {
					Looper.prepare();
					CacheSearcher searcher = CacheInfoFactory.GetCacheSearcher(ci.gctype, base);

					if (searcher != null) {
						ciThread = searcher.GetCacheByGC(ci.GCcode);

						if (ciThread != null) {
							if (!stop) {
								// A downloaded cache with an empty name counts as not found, so
								// RunAfterDetail shows the no-caches toast and sends "reset".
								CacheInfoReaded = !ciThread.Name.equals("");
								if (CacheInfoReaded) {
									ci = ciThread;
									// Saving is skipped when base has no database, but the
									// downloaded cache is still shown.
									if (base.db!=null) ci.Save(base.db);
								}
							}
							// Unlike the other workers, this one posts RunAfterDetail even after a
							// stop, and also when there is no searcher or no result.
							mHandler.post(RunAfterDetail);
						} else mHandler.post(RunAfterDetail);
					} else mHandler.post(RunAfterDetail);
				}
			};
			base.mProgressDialogThread.ciThread=this.ci;
			base.mProgressDialogThread.start();
		}
	}

	/**
	 * Searches one site, chosen by gctype, for a keyword page. The result lands in recordsList and
	 * RunAfterList reports it. page and searchbyname keep the query for later paging.
	 */
	public void FindCachesByName(String name, final int gctype, final int pageNum) {
		ci = CacheInfoFactory.GetCache(gctype);
		CacheInfoReaded = true;
		ci.Name = name;
		page = pageNum;
		searchbyname = name;
		base.SendMessage(R.string.please_wait, MessageSender.MessageType.Continued);
		base.mProgressDialogThread=new SafeThread() {
			@Override
			public void run() {
				Looper.prepare();
				CacheSearcher searcher = CacheInfoFactory.GetCacheSearcher(ci.gctype, base);
				recordsList = searcher.GetCacheByKeyword(ci.Name, page);
				if (!stop) {
					mHandler.post(RunAfterList);
				}

			}
		};
		base.mProgressDialogThread.start();
	}

	/**
	 * Runs the keyword search on every site chosen in settings and merges the results into one
	 * fresh recordsList.
	 */
	public void FindCachesByName(final String name, final int pageNum) {
		recordsList = new CacheListRecords();
		CacheInfoReaded = true;
		page = pageNum;
		searchbyname = name;
		base.SendMessage(R.string.please_wait, MessageSender.MessageType.Continued);
		base.mProgressDialogThread=new SafeThread() {
			@Override
			public void run() {
				Looper.prepare();

				List<Integer> types = CacheInfoFactory.GetSelectedTypes(base);
				// Sites are queried one after another on this single thread, so the total wait is
				// the sum of all requests.
				for (int t : types) {

					ci = CacheInfoFactory.GetCache(t);
					ci.Name = name;
					CacheSearcher searcher = CacheInfoFactory.GetCacheSearcher(ci.gctype, base);
					CacheListRecords r = searcher.GetCacheByKeyword(ci.Name, page);
					if (r != null) {
						recordsList.List.addAll(r.List);
						// Totals add up across sites. For example, 12 hits on one site and 5 on
						// another give TotalRecords 17, while List holds only the rows returned
						// for this page.
						recordsList.TotalRecords += r.TotalRecords;
					}
				}

				if (!stop) {
					mHandler.post(RunAfterList);
				}
			}
		};
		base.mProgressDialogThread.start();
	}

	/**
	 * A searchDistance of -1 means the stored "distance" setting. Any value outside 1..100 becomes
	 * 100, so 0 or 150 both search 100.
	 */
	public void FindCachesByLocation(final int pageNum,final double lat, final double lon, int searchDistance) {
		if (searchDistance==-1) {
			searchDistance=Integer.parseInt(base.db.getSetting("distance","0"));
		}
		if (searchDistance>0 && searchDistance<=100) distance=searchDistance; else distance=100;
		recordsList = new CacheListRecords();
		CacheInfoReaded = true;
		page = pageNum;
		base.SendMessage(R.string.please_wait, MessageSender.MessageType.Continued);
		// Queries every selected cache site in turn on a worker thread
		base.mProgressDialogThread=new SafeThread(lat,lon) {
			@Override
			public void run() {
				Looper.prepare();

				List<Integer> types = CacheInfoFactory.GetSelectedTypes(base);
				for (int t : types) {
					// ci gets the type from gctypenearest, while the searcher for each pass is
					// chosen by the loop's site type t.
					ci = CacheInfoFactory.GetCache(gctypenearest);
					CacheSearcher searcher = CacheInfoFactory.GetCacheSearcher(t, base);
					// The thread's Latitude and Longitude come from the SafeThread constructor and
					// are narrowed to float for the searcher.
					CacheListRecords r = searcher.GetCacheByLocation((float)Latitude, (float)Longitude, page, distance);
					if (r != null) {
						recordsList.List.addAll(r.List);
						recordsList.TotalRecords += r.TotalRecords;
					}
				}
				Log.e("E", "1");
				if (!stop) {
					Log.e("E", Integer.toString(recordsList.TotalRecords));
					mHandler.post(RunAfterList);
				}
			}
		};
		base.mProgressDialogThread.start();
	}

	/**
	 * Stores the action before asking for a quick fix, because LocationChanged reads it when the
	 * fix arrives.
	 */
	public void GetNewLocation(String action) {
		this.action = action;
		base.GetNewLocationQuick();
	}


	/**
	 * Opens a stored trackable found by GC code unless readfromweb forces a download. On a
	 * download, the worker reads the detail and counts it found when Author is non-empty, saving
	 * it only then.
	 */
	public void ShowTBDetailGC(String gccode, boolean readfromweb) {
		tb = TravelBug.GetByGC(base.db, gccode);
		CacheInfoReaded = true;
		if (tb != null && readfromweb == false) {
			mHandler.post(RunAfterDetailTB);
		} else {
			tb = new TravelBug();
			tb.GCcode = gccode;
			tb.setMessageSenderListener(base);
			base.SendMessage(R.string.please_wait, MessageSender.MessageType.Continued);
			base.mProgressDialogThread=new SafeThread() {
				@Override
				public void run() {
					Looper.prepare();
					tbThread.ReadDetail(base, true);
					if (!stop) {
						// A trackable with an empty author is treated as not found, so
						// RunAfterDetailTB opens nothing.
						CacheInfoReaded = (tbThread == null || tbThread.Author.equals("")) ? false : true;
						if (CacheInfoReaded) {
							tb = tbThread;
							tb.Save(base.db);
						}
						mHandler.post(RunAfterDetailTB);
					}
				}
			};
			// tbThread is set before start so the worker reads the trackable holding the requested
			// code.
			base.mProgressDialogThread.tbThread = tb;
			base.mProgressDialogThread.start();
		}
	}
	
	/**
	 * Same flow as ShowTBDetailGC, keyed by the numeric site id. The stored lookup runs only for
	 * ids above 0, and ReadDetail gets false as its second argument.
	 */
	public void ShowTBDetailID(int id, boolean readfromweb) {
		if (id>0) tb = TravelBug.GetByGCID(base.db, id);
		if (tb != null) CacheInfoReaded = true;
		if (tb != null && readfromweb == false) {
			mHandler.post(RunAfterDetailTB);
		} else {
			tb = new TravelBug();
			tb.geocachingid= id;
			tb.setMessageSenderListener(base);
			base.SendMessage(R.string.please_wait, MessageSender.MessageType.Continued);
			base.mProgressDialogThread=new SafeThread() {
				@Override
				public void run() {
					Looper.prepare();
					tbThread.ReadDetail(base, false);
					if (!stop) {
						CacheInfoReaded = (tbThread == null || tbThread.Author.equals("")) ? false : true;
						if (CacheInfoReaded) {
							tb = tbThread;
							tb.Save(base.db);
						}
						mHandler.post(RunAfterDetailTB);
					}
				}
			};
			base.mProgressDialogThread.tbThread = tb;
			base.mProgressDialogThread.start();
		}
	}
	
	/**
	 * Same flow as ShowTBDetailGC, keyed by trackable name.
	 */
	public void ShowTBDetailByName(String name, boolean readfromweb) {
		tb = TravelBug.GetByName(base.db, name);
		CacheInfoReaded = true;
		if (tb != null && readfromweb == false) {
			mHandler.post(RunAfterDetailTB);
		} else {
			tb = new TravelBug();
			tb.Name = name;
			tb.setMessageSenderListener(base);
			base.SendMessage(R.string.please_wait, MessageSender.MessageType.Continued);
			base.mProgressDialogThread=new SafeThread() {
				@Override
				public void run() {
					Looper.prepare();
					tbThread.ReadDetail(base, true);
					if (!stop) {
						CacheInfoReaded = (tbThread == null || tbThread.Author.equals("")) ? false : true;
						if (CacheInfoReaded) {
							tb = tbThread;
							tb.Save(base.db);
						}
						mHandler.post(RunAfterDetailTB);
					}
				}
			};
			base.mProgressDialogThread.tbThread = tb;
			base.mProgressDialogThread.start();
		}
	}	
	
	/**
	 * OKAPI searcher kept between the site-confirm dialog in Login and its OK button, which calls
	 * Login on it.
	 */
	CacheSearcherOKAPI searcher;

	/**
	 * Results of the last keyword or location search, filled by a worker and read by whoever
	 * handles the "readed" event.
	 */
	CacheListRecords recordsList;
	/**
	 * Runs on mHandler's thread after a trackable lookup. On success it opens the trackable detail
	 * by tb.id, or only reports "readed" when a listener is set; on failure it only closes the
	 * progress dialog.
	 */
	final Runnable RunAfterDetailTB = new Runnable() {
		public void run() {
			base.CloseDialog();
			if (CacheInfoReaded) {
				if (eventSenderListener == null) {
					Intent i = new Intent(base.ctx, TravelBugDetail.class);
					i.putExtra("id", tb.id);
					base.StartActivity(i);
				} else SendEvent("readed");
			}
		}
	};
	
	/**
	 * Search results are not shown here; a listener must be set to learn that recordsList is
	 * ready.
	 */
	final Runnable RunAfterList = new Runnable() {		
		public void run() {
			base.CloseDialog();
			if (eventSenderListener != null) {
				SendEvent("readed");
			}
		}
	};
	/**
	 * On success it updates the cache's last-found data in the database, then opens CacheDetail by
	 * ci.id or reports "readed". On failure it toasts and sends "reset" to the listener.
	 */
	final Runnable RunAfterDetail = new Runnable() {
		public void run() {

			base.CloseDialog();

			if (CacheInfoReaded) {
				base.CloseDialog();
				ci.updateLastFoundCache(base.db);
				if (eventSenderListener == null) {
					Intent i = new Intent(base.ctx, CacheDetail.class);
					i.putExtra("id", ci.id);
					base.StartActivity(i);
				} else SendEvent("readed");
			} else {
				base.MakeToast(R.string.nocachesfounded);
				SendEvent("reset");
			}
		}
	};
    
	/**
	 * An empty setting or "kilometers" means metric; any other value means imperial. A failing
	 * read is logged and counts as empty, so metric.
	 */
	private void SetUnits()	{
		String units="";
		try	{
			units = base.db.getSetting("units");
		} catch (Exception ex)	{
			Log.e("E",""+ex.toString());
		}
		if (units.equals("") || units.equals("kilometers")) imperialunit=0;
		else imperialunit=1;
	}
	
	/**
	 * Each unit getter loads the setting on first use, so they can be called in any order.
	 */
	public String Meters() {
		if (imperialunit == -1) SetUnits();
		return imperialunit==0 ? "m" : "ft";
	}
	
	public String KiloMeters() {
		if (imperialunit == -1) SetUnits();
		return imperialunit==0 ? "km" : "mi";		
	}
	
	public boolean IsKiloMeters() {
		if (imperialunit == -1) SetUnits();
		return imperialunit==0;
	}
	
	/**
	 * Metric input is returned as is; imperial input is read as feet and converted to metres, so
	 * 100 becomes 30.48.
	 */
	public double TransformFromFeet(double feetOrMeters) {
		if (imperialunit == -1) SetUnits();
		return imperialunit==0 ? feetOrMeters : (feetOrMeters*0.3048);
	}
	
	public String Distance(Location from, Location to) {
		float distance = from.distanceTo(to);
		return MetersOrMiles(distance);
	}
	/**
	 * Takes metres and picks the larger unit above 1000 m or 5280 ft; otherwise it stays in metres
	 * or feet.
	 */
	public String MetersOrMiles(Float ret) {
		if (imperialunit == -1) SetUnits();
		if (imperialunit==0) {
			if (ret > 1000) {
				// Truncates to two decimals of a kilometre. For example, 1234.5 m gives
				// floor(123.45) = 123, so 1.23 km.
				return Double.toString(Math.floor((ret / 10)) / 100) + " km";
			} else {
				return Float.toString(Math.round((ret * 100)) / 100) + " m";
			}
		} else {
			ret = ret*3.28084f;
			if (ret>5280) {	//mile=1760.0yd
				// ret is in feet here, and 52.8 ft is a hundredth of a mile. For example, 6000 ft
				// gives floor(113.6) = 113, so 1.13 miles.
				return Double.toString(Math.floor((ret / 52.8)) / 100) + " miles";
			} else {
				return Float.toString(Math.round((ret * 100)) / 100) + " ft";
			}			
		}
	}


	/**
	 * Builds the nearest-search dialog with range bars for difficulty, terrain, rating and size.
	 * Pressing OK goes to OKListener with "nearest", which validates the distance and requests a
	 * location.
	 */
	public void SearchCacheByNearest(int page) {
		action = "nearest";
		this.page = page;
		dialog = new DialogWidth(base.ctx, R.style.dialog1, R.layout.cachemenudialog);

		// Limit shown to the user: 100 km or 60 miles, which OKListener's ×1.6 turns into at most
		// 96 km.
		int max=100;
		if (!IsKiloMeters()) max=60;
		LinearLayout llDiff=(LinearLayout) dialog.findViewById(R.id.llDiff);
		// Each bar spans 1 to 5, so the labels start at those extremes and the listeners keep them
		// in step with the thumbs.
		RangeSeekBar<Integer> sbDiff = new RangeSeekBar<Integer>(1, 5, base.ctx);
		sbDiff.setOnRangeSeekBarChangeListener(new OnRangeSeekBarChangeListener<Integer>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				((TextView) dialog.findViewById(R.id.tvDiffMin)).setText(Integer.toString(minValue));
				((TextView) dialog.findViewById(R.id.tvDiffMax)).setText(Integer.toString(maxValue));
			}
		});
		llDiff.addView(sbDiff);
		((TextView) dialog.findViewById(R.id.tvDiffMin)).setText("1");
		((TextView) dialog.findViewById(R.id.tvDiffMax)).setText("5");
		
		LinearLayout llTerrain=(LinearLayout) dialog.findViewById(R.id.llTerain);
		RangeSeekBar<Integer> sbTerrain = new RangeSeekBar<Integer>(1, 5, base.ctx);
		sbTerrain.setOnRangeSeekBarChangeListener(new OnRangeSeekBarChangeListener<Integer>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				((TextView) dialog.findViewById(R.id.tvTerrainMin)).setText(Integer.toString(minValue));
				((TextView) dialog.findViewById(R.id.tvTerrainMax)).setText(Integer.toString(maxValue));
			}
		});
		llTerrain.addView(sbTerrain);
		((TextView) dialog.findViewById(R.id.tvTerrainMin)).setText("1");
		((TextView) dialog.findViewById(R.id.tvTerrainMax)).setText("5");

		LinearLayout llRating=(LinearLayout) dialog.findViewById(R.id.llRating);
		RangeSeekBar<Integer> sbRating = new RangeSeekBar<Integer>(1, 5, base.ctx);
		sbRating.setOnRangeSeekBarChangeListener(new OnRangeSeekBarChangeListener<Integer>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				((TextView) dialog.findViewById(R.id.tvRatingMin)).setText(Integer.toString(minValue));
				((TextView) dialog.findViewById(R.id.tvRatingMax)).setText(Integer.toString(maxValue));
			}
		});
		llRating.addView(sbRating);
		((TextView) dialog.findViewById(R.id.tvRatingMin)).setText("1");
		((TextView) dialog.findViewById(R.id.tvRatingMax)).setText("5");

		final CharSequence[] sizeLabels={
				base.ctx.getString(R.string.options_okapi_size1),
				base.ctx.getString(R.string.options_okapi_size2),
				base.ctx.getString(R.string.options_okapi_size3),
				base.ctx.getString(R.string.options_okapi_size4),
				base.ctx.getString(R.string.options_okapi_size5),
				base.ctx.getString(R.string.options_okapi_size6)};
		LinearLayout llSize=(LinearLayout) dialog.findViewById(R.id.llSize);
		// Each seek-bar position v shows the label pair sizeLabels[v-1]/sizeLabels[v]. With six labels,
		// positions 1..5 map to pairs 0/1 through 4/5. Raising the upper bound past 5 would index
		// past the array.
		RangeSeekBar<Integer> sbSize = new RangeSeekBar<Integer>(1, 5, base.ctx);
		sbSize.setOnRangeSeekBarChangeListener(new OnRangeSeekBarChangeListener<Integer>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				((TextView) dialog.findViewById(R.id.tvSizeMin)).setText(String.valueOf(sizeLabels[minValue-1])+"/"+String.valueOf(sizeLabels[minValue]));
				((TextView) dialog.findViewById(R.id.tvSizeMax)).setText(String.valueOf(sizeLabels[maxValue-1])+"/"+String.valueOf(sizeLabels[maxValue]));
			}
		});
		llSize.addView(sbSize);
		((TextView) dialog.findViewById(R.id.tvSizeMin)).setText(sizeLabels[0]+"/"+sizeLabels[1]);
		((TextView) dialog.findViewById(R.id.tvSizeMax)).setText(sizeLabels[4]+"/"+sizeLabels[5]);
		
		((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.findnearesttitle);
		EditText etName = ((EditText) dialog.findViewById(R.id.etName));
		etName.setInputType(InputType.TYPE_CLASS_NUMBER);
		int distance=max;
		try {
			// The setting is in km, so miles show it divided by 1.6 (96 km is 60 mi).
			distance = Integer.parseInt(base.db.getSetting("distance",Integer.toString(IsKiloMeters() ? max : 96)));
			if (!IsKiloMeters()) distance=(int) Math.round(distance/1.6);
		} catch (Exception e) {
			Log.e("E",e.toString());
		}
		etName.setText(Integer.toString(distance));
		((TextView) dialog.findViewById(R.id.tvName)).setText(base.ctx.getText(R.string.distance)+"(max. "+max+KiloMeters()+")");
		// The buttons are looked up and wired after show, on the dialog that is already visible.
		dialog.show();
		
		Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OKListener(dialog, null, true));
		Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new OKListener(dialog, "nearest", false));		
	}
	
	/**
	 * Same dialog layout as the nearest search. Only the title, the prompt and the "name" action
	 * differ; OKListener runs FindCachesByName with the typed text and page.
	 */
	public void SearchCacheByName(int page) {
		this.page = page;
		DialogWidth dialog = new DialogWidth(base.ctx, R.style.dialog1, R.layout.cachemenudialog);
		((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.findbynametitle);
		((TextView) dialog.findViewById(R.id.tvName)).setText(R.string.findbynamedialog);
		dialog.show();
		
		Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OKListener(dialog, null, true));
		Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new OKListener(dialog, "name", false));
	}
	
	/**
	 * OKListener with "address" hands the typed text to the Addresses activity rather than
	 * searching here.
	 */
	public void SearchCacheAddress() {
		DialogWidth dialog = new DialogWidth(base.ctx, R.style.dialog1, R.layout.cachemenudialog);
		((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.findbyaddresstitle);
		((TextView) dialog.findViewById(R.id.tvName)).setText(R.string.findbyaddressdialog);
		dialog.show();
		
		Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OKListener(dialog, null, true));
		Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new OKListener(dialog, "address", false));
	}	

	/**
	 * Prefills "GC" in the input. OKListener removes the spaces from the typed code before the
	 * lookup.
	 */
	public void SearchCacheByGC() {
		DialogWidth dialog = new DialogWidth(base.ctx, R.style.dialog1, R.layout.cachemenudialog);
		((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.findbygctitile);
		TextView tvName = (TextView) dialog.findViewById(R.id.tvName);
		EditText etName = (EditText) dialog.findViewById(R.id.etName);
		etName.setText("GC");
		tvName.setText(R.string.findbygcdialog);
		dialog.show();
		
		Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OKListener(dialog, null, true));
		Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new OKListener(dialog, "gc", false));
	}

	/**
	 * Fills the group spinner, stored in the sGroup and grouplist fields because OKListener's
	 * "group" branch reads the chosen position back from them.
	 */
	public void AddToGroup() {
		DialogWidth dialog = new DialogWidth(base.ctx, R.style.dialog1, R.layout.download_dialog);
		((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.add_to_group);

		LinearLayout lGroup = (LinearLayout) dialog.findViewById(R.id.lGroup);
		lGroup.setVisibility(View.GONE);

		sGroup = (Spinner) dialog.findViewById(R.id.sGroup);
		grouplist = Group.GetAll(base.db);
		Group g = new Group();
		g.Name = base.ctx.getString(R.string.no_group);
		g.ID = -1;
		// The "no group" choice is prepended with ID -1, which AddSelectedToGroup stores as the group.
		grouplist.add(0,g);

		String[] groups = new String[grouplist.size()];
		int i = 0;
		for (Group group : grouplist) {
			groups[i++] = group.Name;
		}

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(base.ctx, android.R.layout.simple_spinner_item, groups);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sGroup.setAdapter(adapter);

		dialog.show();

		Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OKListener(dialog, null, true));
		Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new OKListener(dialog, "group", false));
	}

	/**
	 * Works on the caller-provided list. Each selected entry is reloaded from the database by id,
	 * so unsaved changes on the list objects are not written; the new group is set on the cache
	 * and on every waypoint before saving.
	 */
	private void AddSelectedToGroup(int groupid) {
		for (CacheInfo ci:list) {
			if (ci.selected == true) {
				CacheInfo cii = CacheInfo.getCacheById(base.db, ci.id);
				cii.GroupID = groupid;
				for (CacheInfo w:cii.waypoints) {
					w.GroupID = groupid;
				}
				cii.Save(base.db);
			}
		}
		AlertDialog alertDialog = new AlertDialog.Builder(base.ctx).create();
		alertDialog.setMessage(base.ctx.getString(R.string.selected_moved_to_group));
		// The listener hears "groupreaded" only after the user closes the confirmation.
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SendEvent("groupreaded");
			}
		});
		alertDialog.show();
	}

	/**
	 * Reads the image size first, then decodes a smaller copy and writes it as JPEG, quality 70,
	 * to a fixed bg.jpg, which is overwritten on each call. Any failure is logged and leaves the
	 * old file in place.
	 */
	public void ResizeAndStoreImageBackground(String path) {

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)base.ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		try {
			File f = new File(path);
			if (f.exists()) {
				final int REQUIRED_SIZE;
				final BitmapFactory.Options o = new BitmapFactory.Options();
				// A bounds-only decode fills outWidth and outHeight without allocating pixels.
				o.inJustDecodeBounds = true;
				FileInputStream in = new FileInputStream(f);
				BitmapFactory.decodeStream(in, null, o);
				in.close();

				// The target is the longer side of the screen.
				if (metrics.widthPixels > metrics.heightPixels)
					REQUIRED_SIZE = metrics.widthPixels;
				else
					REQUIRED_SIZE = metrics.heightPixels;

				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int scale = 1;
				// Halves both sides until one drops below the target, adding 1 to scale per
				// halving. For example, a 4000x3000 image on a 1920-pixel screen halves once to
				// 2000x1500 and stops with scale 2.
				while (true) {
					if (width_tmp < REQUIRED_SIZE || height_tmp < REQUIRED_SIZE)
						break;
					width_tmp /= 2;
					height_tmp /= 2;
					scale++;
				}
				final BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				in = new FileInputStream(f);
				final Bitmap background = BitmapFactory.decodeStream(in, null, o2);
				in.close();
				String filename;
    			// With external storage present the file goes under columbus/img there; otherwise
    			// it goes to the app-private img directory.
    			if (DBProviderSDCard.isSdPresent()) {
    			    final File pathName =
    			        new File(Environment.getExternalStorageDirectory(), "columbus/img");
    			    if (!pathName.exists()) pathName.mkdir();
    			    File imagename= new File(pathName,"bg.jpg");
    			    filename=imagename.getAbsolutePath();
    			} else {
    			    final File pathName=base.ctx.getDir("img",Context.MODE_PRIVATE);
	    			if (!pathName.exists()) pathName.mkdir();
	    			final File imagename = new File(pathName,"bg.jpg");
	    			filename=imagename.getAbsolutePath();
    			}
				final FileOutputStream out = new FileOutputStream(filename);
				try {
					background.compress(Bitmap.CompressFormat.JPEG, 70, out);
				} finally {
					out.close();
				}
			}
		} catch (Exception ex) {
			Log.e("ERROR", "E:" + ex.getMessage());
		}
	}

	public void AboutBox() {
		dialog = new DialogWidth(base.ctx, R.style.dialog1, R.layout.about);
		String version = "";
		try {
			version = base.ctx.getPackageManager().getPackageInfo(base.ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView tvAbout = (TextView) dialog.findViewById(R.id.tvAbout);
		// The "[version]" placeholder in the about text becomes versionName, or an empty string if
		// the package lookup fails.
		String text=base.ctx.getString(R.string.abouttext).replace("[version]", version);
		final SpannableString s = new SpannableString(text);
		Linkify.addLinks(s, Linkify.WEB_URLS);
		tvAbout.setText(s);
		// Linkify marks the web addresses and LinkMovementMethod makes them respond to taps.
		tvAbout.setMovementMethod(LinkMovementMethod.getInstance());
		Button buttonClose=(Button) dialog.findViewById(R.id.buttonClose);
		buttonClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button buttonDonate=(Button) dialog.findViewById(R.id.buttonDonate);
		buttonDonate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appsite.example/donate.html"));
				base.ctx.startActivity(i);
			}
		});		
		dialog.show();
	}

	/**
	 * GPS callback. For the nearest search it searches around the current fix with the stored
	 * distance; for any other action it closes the progress dialog and forwards the action string
	 * as an event.
	 */
	public void LocationChanged() {
		if(action.equals("nearest")) {

			// The stored value is passed as is, and FindCachesByLocation turns 0 or anything out
			// of range into 100.
			int distance = Integer.parseInt(base.db.getSetting("distance","0"));
			FindCachesByLocation(page, base.currentLocation().getLatitude(), base.currentLocation().getLongitude(), distance);
		} else {
			base.CloseDialog();
			base.SendEvent(action);
		}
	}

	public void StatusChanged() {
	}
	
	/**
	 * Login data for GC.com
	 */
	DialogWidth dialogwidth;
	/**
	 * Prefills the login field with the first entry of the stored login data; the password field
	 * is left empty.
	 */
	public void LoginToGC(GpsData base) {
		dialogwidth = new DialogWidth(base.ctx, R.style.dialog1, R.layout.geocachingdialog);
		((TextView) dialogwidth.findViewById(R.id.tvTitle)).setText(R.string.type_login_data);
		TextView login = (TextView) dialogwidth.findViewById(R.id.login);
		String[] data = base.db.getLoginSetting();
		login.setText(data[0]);
		dialogwidth.show();
		Button buttonCancel = (Button) dialogwidth.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new LoginOKListener(true));
		Button buttonOK = (Button) dialogwidth.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new LoginOKListener(false));
	}

	/**
	 * One class serves both buttons: cancel only closes the dialog, OK stores the credentials and
	 * verifies them on a worker thread.
	 */
	protected final class LoginOKListener implements OnClickListener {
		private boolean cancel=false;
		public LoginOKListener(boolean IsCancelButton) {
			cancel=IsCancelButton;
		}
		@Override
		public void onClick(View v) {
			if (cancel) dialogwidth.dismiss();
			else {
				TextView login=(TextView)(dialogwidth.findViewById(R.id.login));
				TextView password=(TextView)(dialogwidth.findViewById(R.id.password));
				// If either field is blank after trimming, OK does nothing and the dialog stays
				// open.
				if (!login.getText().toString().trim().equals("") && !password.getText().toString().trim().equals("")) {
					SharedPreferences settings = base.ctx.getSharedPreferences("httpdata", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// Empties the saved "cookie" entry in the "httpdata" preferences before the
					// new credentials are stored and checked.
					editor.putString("cookie", "");
					editor.commit();
					base.db.setLoginPassword(login.getText().toString(),password.getText().toString());
					// Constructing HttpData with true performs the check; its Logged value is
					// copied into logged for VerifyLoginFinish.
					base.mProgressDialogThread=new SafeThread() {
						@Override
						public void run() {
							Looper.prepare();
							base.SendMessage(R.string.verifying, MessageSender.MessageType.Continued);
							HttpData data=new HttpData(true, base);
							logged=data.Logged;
							mHandler.post(VerifyLoginFinish);
						}
					};
					base.mProgressDialogThread.start();
				}
			}
		}
	}
	private boolean logged = false;
	/**
	 * On success it closes the credential dialog and sends "loginok". On failure it shows the
	 * bad-login message, sends "loginnotok" and leaves the dialog open for another try.
	 */
	final Runnable VerifyLoginFinish = new Runnable() {
		public void run() {
			base.CloseDialog();
			if (logged) {
				base.CloseDialog();
				dialogwidth.dismiss();
				base.SendEvent("loginok");
			} else {
				base.CloseDialog();
				base.SendMessage(R.string.badloginorpassword2, MessageSender.MessageType.Normal);
				base.SendEvent("loginnotok");
			}
		}
	};

	/**
	 * Reuses the search dialog layout with everything hidden but the site spinner, whose position
	 * is saved as the "searchsite" parameter on every change.
	 */
	public void Login(GpsData base) {

		dialog = new DialogWidth(base.ctx, R.style.dialog1, R.layout.cachemenudialog);
		final Spinner sGCType = ((Spinner) dialog.findViewById(R.id.sGCType));
		RelativeLayout rlGCType = (RelativeLayout) dialog.findViewById(R.id.rlGCType);
		LinearLayout llCoordinates = (LinearLayout) dialog.findViewById(R.id.llCoordinates);
		TextView tvName = (TextView) dialog.findViewById(R.id.tvName);
		EditText etName = (EditText) dialog.findViewById(R.id.etName);
		tvName.setVisibility(View.GONE);
		etName.setVisibility(View.GONE);
		llCoordinates.setVisibility(View.GONE);
		dialog.findViewById(R.id.llOptionsGC).setVisibility(View.GONE);
		dialog.findViewById(R.id.llOptionsOKAPI).setVisibility(View.GONE);
		rlGCType.setVisibility(View.GONE);
		sGCType.setAdapter(CacheInfoFactory.GetAdapter(base.ctx, EnumAdapterType.Code));
		OnItemSelectedListener l=new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
					long id) {
				base.SetParam("searchsite", sGCType.getSelectedItemPosition());
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}};
		sGCType.setOnItemSelectedListener(l);
		List<AdapterInfo> items = CacheInfoFactory.GetItems(EnumAdapterType.Code);
		// A saved position is restored only when it is still within the current item list.
		int pos = base.GetParam("searchsite", -1);
		if (pos != -1 && pos < items.size()) {
			try {
				sGCType.setSelection(pos);
			} catch (Exception e) {
				Log.e("E", "" + e.getMessage());
			}
		}
		((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.cache_site);
		dialog.show();

		Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The site code comes from the selected label text, not the spinner position.
				int gctype = CacheInfoFactory.GetGCType(sGCType.getSelectedItem().toString());
				dialog.dismiss();
				// Code 1 goes to the credential dialog. Every other code shows a confirm dialog
				// and logs in through an OKAPI searcher; codes 6, 3, 9, 2, 5 and 8 each pick their
				// own title, and any other code keeps the layout's title.
				if (gctype == 1) {
					LoginToGC(base);
				} else {
					dialog = new DialogWidth(base.ctx, R.style.dialog1, R.layout.confirm_dialog);
					dialog.show();
					// Built before the confirm dialog's OK is pressed and kept in the searcher
					// field for that click.
					searcher = new CacheSearcherOKAPI(base, gctype, "en", true);
					if (gctype == 6)
						((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.ocpl_connect);
					if (gctype == 3)
						((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.ocde_connect);
					if (gctype == 9)
						((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.ocnl_connect);
					if (gctype == 2)
						((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.ocus_connect);
					if (gctype == 5)
						((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.ocuk_connect);
					if (gctype == 8)
						((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.occom_connect);
					Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
					buttonOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							searcher.Login();
						}
					});
					Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
					buttonCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			}
		});
	}

	/**
	 * Handles Cancel and OK for the search and group dialogs. Its action field shadows the outer
	 * one and picks the branch: "group", "name", "gc", "address" or "nearest".
	 */
	protected final class OKListener implements OnClickListener {
		private Dialog dialog = null;
		private boolean cancel = false;
		private String action = "";

		public OKListener(Dialog dialog, String action, boolean IsCancelButton) {
			this.dialog = dialog;
			cancel = IsCancelButton;
			this.action = action;
		}

		@Override
		public void onClick(View v) {
			if (cancel) {
				dialog.dismiss();
				base.SendEvent("cancel");
			} else {
				// The group branch ignores the text field and takes the group ID at the spinner's
				// position; ID -1 is the "no group" entry.
				if (action.equals("group")) {
					int group = grouplist.get(sGroup.getSelectedItemPosition()).ID;
					AddSelectedToGroup(group);
				} else {
					EditText etName = ((EditText) (dialog.findViewById(R.id.etName)));
					Spinner sGCType = ((Spinner) (dialog.findViewById(R.id.sGCType)));
					// A visible but blank input is handled like Cancel: the dialog closes and
					// "cancel" is sent.
					if (etName.getVisibility() == View.VISIBLE && etName.getText().toString().trim().equals("")) {
						dialog.dismiss();
						base.SendEvent("cancel");
						return;
					}
					if (action.equals("name")) {
						name = etName.getText().toString();
						FindCachesByName(name, page);
					} else if (action.equals("gc")) {
						// The site type for a code lookup is read from the dialog's spinner and
						// kept in the gctype field, which the address branch also passes on.
						gctype = CacheInfoFactory.GetGCType(sGCType.getSelectedItem().toString());
						final String gccode = etName.getText().toString().replace(" ", "");
						ShowCacheDetailGC(gccode, gctype, false);
					} else if (action.equals("address")) {
						final String address = etName.getText().toString();
						if (address.equals("")) return;
						final Intent i = new Intent(base.ctx, Addresses.class);
						i.putExtra("address", address);
						i.putExtra("gctype", gctype);
						base.StartActivity(i);
					} else if (action.equals("nearest")) {
						// Unparseable input keeps 100 km, then goes through the same conversion
						// and range check.
						int distance = 100;
						try {
							distance = Integer.parseInt(etName.getText().toString());
						} catch (Exception e) {
							Log.e("E", "" + e.getMessage());
						}
						// Miles become kilometres by ×1.6, truncated. For example, 60 mi gives 96
						// km and 70 mi gives 112 km, which the check below rejects.
						if (!IsKiloMeters()) distance=(int) (distance * 1.6);
						// An invalid distance returns before dismiss, so the dialog stays open for
						// correction.
						if (distance <= 0 || distance > 100) {
							base.SendMessage(R.string.invalid_distance, MessageSender.MessageType.Normal);
							return;
						}
						// The accepted distance is stored in kilometres, which is how
						// LocationChanged and SearchCacheByNearest read it.
						base.db.setSetting("distance", Integer.toString(distance));
						gctypenearest = gctype;
						// The search itself starts in LocationChanged, once the quick fix arrives,
						// with the action "nearest" that SearchCacheByNearest set.
						base.GetNewLocationQuick();
					}
				}
				// Reached by every OK branch except the early returns, so a successful OK always
				// closes the dialog.
				dialog.dismiss();
			}
		}
	}

	/**
	 * Loads the saved ListFilter, shows it in the controls, then saves each change at once.
	 * Closing the dialog sends "filterChange" when anything was changed.
	 */
	public void ShowFilterDialog() {
		final Dialog dialog = new DialogWidth(base.ctx, R.style.dialog1, R.layout.dialog_filter);

		Spinner sSortBy = (Spinner) dialog.findViewById(R.id.sSortBy);
		Spinner sSortOrder = (Spinner) dialog.findViewById(R.id.sSortOrder);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(base.ctx, R.array.sort_by_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sSortBy.setAdapter(adapter);

		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(base.ctx, R.array.sort_order_array, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sSortOrder.setAdapter(adapter2);

		Spinner sGroup = (Spinner) dialog.findViewById(R.id.sGroup);
		GroupListAdapter gadapter = new GroupListAdapter(base, true);
		// grouplist is replaced with the adapter's list, so the group listener below maps spinner
		// positions into this list.
		grouplist = gadapter.list;

		String[] groups = new String[grouplist.size()];
		int i = 0;
		for (Group group : grouplist) {
			groups[i++] = group.Name;
		}

		ArrayAdapter<CharSequence> adapter3 = new ArrayAdapter<CharSequence>(base.ctx, android.R.layout.simple_spinner_item, groups);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sGroup.setAdapter(adapter3);

		filter = new ListFilter();
		filter.Load(base);

		// The sort spinner's order is Name, LastFound, Distance, the same order the listener
		// relies on when it indexes EnumSortBy.values().
		if (filter.SortBy == ListFilter.EnumSortBy.Name) sSortBy.setSelection(0);
		else if (filter.SortBy == ListFilter.EnumSortBy.LastFound) sSortBy.setSelection(1);
		else if (filter.SortBy == ListFilter.EnumSortBy.Distance) sSortBy.setSelection(2);

		if (filter.DirectionAsc) sSortOrder.setSelection(0); else sSortOrder.setSelection(1);

		// Selects the group whose ID equals the saved one; if none matches, the spinner keeps its
		// default position.
		for (i = 0; i < grouplist.size(); i++) {
			if (grouplist.get(i).ID == filter.GroupID) {
				sGroup.setSelection(i);
				break;
			}
		}

		((CheckBox)dialog.findViewById(R.id.chbShowWaypoints)).setChecked(filter.DisplayWaypoints);
		((CheckBox)dialog.findViewById(R.id.chbShowCaches)).setChecked(filter.DisplayCaches);
		((CheckBox)dialog.findViewById(R.id.chbShowFoundCaches)).setChecked(filter.DisplayFoundCaches);
		((CheckBox)dialog.findViewById(R.id.chbShowNotFoundCaches)).setChecked(filter.DisplayNotFoundCaches);
		((CheckBox)dialog.findViewById(R.id.chbShowMyCaches)).setChecked(filter.DisplayMyCaches);

		// Only type codes 0, 1, 2 and 1000 have boxes; other stored codes are left as they are.
		for (int type:filter.cacheTypes) {
			if (type==0) ((CheckBox)dialog.findViewById(R.id.chbType0)).setChecked(true);
			else if (type==1) ((CheckBox)dialog.findViewById(R.id.chbType1)).setChecked(true);
			else if (type==2) ((CheckBox)dialog.findViewById(R.id.chbType2)).setChecked(true);
			else if (type==1000) ((CheckBox)dialog.findViewById(R.id.chbTypeOther)).setChecked(true);
		}

		// Cleared after the controls are filled and before the listeners are attached, so the
		// initial setup does not count as a change.
		filterChange=false;
		sSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				filterChange=true;
				// Position maps straight onto the enum's declaration order, so reordering either
				// the array resource or the enum changes which sort is stored.
				filter.SortBy = ListFilter.EnumSortBy.values()[position];
				filter.Save(base);

			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {        }
		});

		sSortOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				filterChange=true;
				filter.DirectionAsc = (position == 0);
				filter.Save(base);

			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {        }
		});
		sGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				filterChange=true;
				// Position indexes grouplist, which filled the spinner in the same order.
				filter.GroupID = grouplist.get(position).ID;
				filter.Save(base);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {        }
		});


		((CheckBox)dialog.findViewById(R.id.chbShowWaypoints)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				filterChange=true;
				filter.DisplayWaypoints = isChecked;
				filter.Save(base);
			}
		});

		((CheckBox)dialog.findViewById(R.id.chbShowCaches)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				filterChange=true;
				filter.DisplayCaches = isChecked;
				filter.Save(base);
			}
		});
		((CheckBox)dialog.findViewById(R.id.chbShowFoundCaches)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				filterChange=true;
				filter.DisplayFoundCaches = isChecked;
				filter.Save(base);
			}
		});

		((CheckBox)dialog.findViewById(R.id.chbShowNotFoundCaches)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				filterChange=true;
				filter.DisplayNotFoundCaches = isChecked;
				filter.Save(base);
			}
		});
		((CheckBox)dialog.findViewById(R.id.chbShowMyCaches)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				filterChange=true;
				filter.DisplayMyCaches = isChecked;
				filter.Save(base);
			}
		});

		((CheckBox)dialog.findViewById(R.id.chbType0)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				filterChange=true;
				if (isChecked) {
					if (!filter.cacheTypes.contains(0)) filter.cacheTypes.add(0);
				} else {
					// Removes by index found with indexOf, because remove(int) on a list removes
					// by position, not by the value 0.
					if (filter.cacheTypes.contains(0)) filter.cacheTypes.remove(filter.cacheTypes.indexOf(0));
				}
				filter.Save(base);
			}
		});

		((CheckBox)dialog.findViewById(R.id.chbType1)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				filterChange=true;
				if (isChecked) {
					if (!filter.cacheTypes.contains(1)) filter.cacheTypes.add(1);
				} else {
					if (filter.cacheTypes.contains(1)) filter.cacheTypes.remove(filter.cacheTypes.indexOf(1));
				}
				filter.Save(base);
			}
		});

		((CheckBox)dialog.findViewById(R.id.chbType2)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				filterChange=true;
				if (isChecked) {
					if (!filter.cacheTypes.contains(2)) filter.cacheTypes.add(2);
				} else {
					if (filter.cacheTypes.contains(2)) filter.cacheTypes.remove(filter.cacheTypes.indexOf(2));
				}
				filter.Save(base);
			}
		});
		((CheckBox)dialog.findViewById(R.id.chbTypeOther)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				filterChange=true;
				if (isChecked) {
					if (!filter.cacheTypes.contains(1000)) filter.cacheTypes.add(1000);
				} else {
					if (filter.cacheTypes.contains(1000)) filter.cacheTypes.remove(filter.cacheTypes.indexOf(1000));
				}
				filter.Save(base);
			}
		});

		// A single event on close, rather than one per change, even though each change has already
		// been saved.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (filterChange) {
					base.SendEvent("filterChange");
				}
			}
		});

		dialog.show();

	}
	/**
	 * Set by any filter control change and read when the filter dialog closes.
	 */
	boolean filterChange=false;
	List<Group> grouplist;
	Spinner sGCType;
	Spinner sGroup;
	ListFilter filter;
	private String name;
	private int gctype;
	/**
	 * Caller-supplied cache list; AddSelectedToGroup moves only its entries marked selected.
	 */
	public List<CacheInfo> list;

	public static boolean isOnline(GpsData base) {
		return isOnline(base.ctx);
	}

	/**
	 * True when there is an active network that is connected or still connecting; no active
	 * network gives false.
	 */
	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}


}
