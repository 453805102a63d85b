/*
 * Keeps trackables from geocaching.com in a local SQLite table and fills them by scraping the
 * site's HTML. Network work runs on a SafeThread stored in GpsData.mProgressDialogThread. That
 * thread logs in through HttpData, fetches a search or detail page, cleans it with HtmlCleaner and
 * reads fields by XPath, then posts a finish Runnable back through a Handler so GpsData can raise
 * an event. Parsed objects are merged with stored rows, matched by geocaching id, GUID or name,
 * then inserted or updated. The cleaner and serializer fields are recreated on each page fetch and
 * must exist before ReadLogs runs, and the Stop flag is polled between network steps. Type images
 * are cached by URL in a separate images table.
 */
package geocaching.columbus.http;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import geocaching.columbus.CacheDbAdapter;
import geocaching.columbus.GpsData;
import geocaching.columbus.MessageSender;
import geocaching.columbus.R;
import geocaching.columbus.classes.SafeThread;
import geocaching.columbus.http.classes.CacheSearcherGC;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.util.ByteArrayBuffer;
import org.htmlcleaner.BrowserCompactXmlSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

/**
 * One trackable row plus the scraping code that fills it. Progress text goes through the inherited
 * SendMessage, so a caller that wants it registers a listener first, as ReadLogsMore does with
 * setMessageSenderListener.
 */
public class TravelBug extends MessageSender {
	
	/**
	 * This column list leaves out goal, about, image and logs. That is why FillFromCursor checks
	 * for those columns before reading them.
	 */
	private final static String select = "id, geocachingid, geocachingguid, cacheid, name, author, gccode, hiddendate, origin, typeimagesmall, typeimage, spotted, my ";
	
    /**
     * Database table name for travel bugs
     */
    private static String DATABASE_TABLE = "travelbug";
    
    /**
     * Database table name for images
     */
    private static String IMAGE_TABLE = "images";
    
    /**
     * Created on the thread that calls GetMyTrackables, GetTrackablesByName or ReadLogsMore, so
     * the finish Runnables posted to it run on that thread and not on the worker. That thread
     * needs a Looper for new Handler() to succeed.
     */
    Handler mHandler;
	/**
	 * Replaced with fresh instances on every page fetch. The serializer is used by ReadLogs and by
	 * the serializer-based NodeValueHTML, so it is null until a page has been fetched on this
	 * object.
	 */
	HtmlCleaner cleaner;
	BrowserCompactXmlSerializer serializer;
    
	/**
	 * Set by each entry method so the shared finish Runnables can close its dialog and send
	 * events.
	 */
	public GpsData base = null;
    
    /**
     * Polled after login and after each page download. Once it is true, the worker threads return
     * without posting a finish Runnable, and ReadFromHTML returns null instead of a list.
     */
    public boolean Stop = false;

	/**
	 * Local row id. Save sets it from the stored row it finds, or from the result of the insert.
	 */
	public int id= 0;
	/**
	 * Numeric site id parsed from a search-result link. GetByGCID uses it to find a stored copy,
	 * and the detail URL falls back to it when there is no GUID.
	 */
	public int geocachingid = 0;
	public String geocachingguid = null;
	/**
	 * GUID of the cache the trackable sits in, taken from the location link, or null when it is
	 * not in a cache. GetForCache and DeleteForCache select on it.
	 */
	public String cacheid = null;
	public String Name= "";
	public String GCcode= "";
	public String Author = "";
	/**
	 * Stored as text formatted with the database's dateFormat and parsed back with the same format
	 * in FillFromCursor.
	 */
	public Date HiddenDate = null;
	public String Origin = "";
	public String Goal = "";
	public String About = "";
	public String TypeImage = null;
	public String TypeImageSmall = null;
	public String Image = null;
	public String Spotted = "";
	
	public int action = 0;
	public String action_value = null;
	public List<String> actions = new ArrayList<String>();
	public List<String> actions_values = new ArrayList<String>();
	
	/**
	 * True when the detail page shows an edit link. Stored as 1 or 0.
	 */
	public boolean My = false;
	
	/**
	 * Serialized HTML of the log table or tables. ReadLogsMore appends further pages and counts
	 * row markers in this text to choose the next page.
	 */
	public String Logs = "";
	
	/**
	 * Filled by GetTrackablesByName when a search returns rows; read it after the
	 * my_tb_name_finish event.
	 */
	public List<TravelBug> listtb = null;
	
    /**
     * Writes every field as a new row and returns the new row id. A null GUID, cache id or date
     * becomes SQL NULL explicitly. An exception is logged and 0 returned, while
     * SQLiteDatabase.insert itself returns -1 when the row is rejected.
     */
    public long Insert(CacheDbAdapter database) {
        ContentValues initialValues = new ContentValues();
        
        initialValues.put("geocachingid", geocachingid);
        if (geocachingguid != null) {
        	initialValues.put("geocachingguid", geocachingguid);
        } else {
        	initialValues.putNull("geocachingguid");
        }
        if (cacheid != null) {
        	initialValues.put("cacheid", cacheid);
        } else {
        	initialValues.putNull("cacheid");
        }
        initialValues.put("name", Name);
        initialValues.put("gccode", GCcode);
        initialValues.put("author", Author);
        if (HiddenDate!=null) {
        	initialValues.put("hiddendate", database.dateFormat.format(HiddenDate));
        } else {
        	initialValues.putNull("hiddendate");
        }
        initialValues.put("origin", Origin);
        initialValues.put("goal", Goal);
        initialValues.put("about", About);
        initialValues.put("typeimagesmall", TypeImageSmall);
        initialValues.put("typeimage", TypeImage);
        initialValues.put("image", Image);
        initialValues.put("spotted", Spotted);
        initialValues.put("my", (My?1:0));
        initialValues.put("logs", Logs);

        long taskId = 0;
        try {
        	taskId = database.mDb.insert(DATABASE_TABLE, null, initialValues);
        } catch (Exception ex) {
	    	Log.e("ERROR", ex.getMessage());
		}
        
        return taskId;
    }

    /**
     * Upserts in two steps. It first looks for a stored row by GUID and then, if none is found, by
     * case-insensitive name; a match is updated with this object's values, otherwise a new row is
     * inserted. The id field, not the return value, carries the outcome.
     */
    public long Save(CacheDbAdapter database) {
    	long result = 0;
    	
		// Check if tb exists
		int idtemp = fetchByGUID(database, geocachingguid);
		// A GUID miss, or a null or empty GUID, falls back to the name, so a trackable without a
		// GUID is matched by its name alone.
		if (idtemp==0) {
			idtemp = fetchByName(database, Name);
		}

		if (idtemp > 0) {
			this.id = idtemp;
			Update(database);
		} else {
			if (database!=null) {
				this.id = (int) this.Insert(database);
			}
		}
    	
    	return result;
    }
	
    public TravelBug() {
    }

	/**
	 * Fetches the logged-in user's trackable search page on a worker thread. For each row it then
	 * downloads the full detail page and saves it, so one HTTP request per trackable follows the
	 * list request. GetMyTrackablesFinish is posted only when the table had rows.
	 */
	public void GetMyTrackables(GpsData base) {
		this.base = base;
		mHandler = new Handler();
		
		base.mProgressDialogThread = new SafeThread() {
		    public void run() {
				// Prepares a Looper on the worker so that creating a Handler on this thread does
				// not throw.
				Looper.prepare();
				base.SendMessage(base.ctx.getString(R.string.connecting), MessageType.Continued);
				
				HttpData d = new HttpData(true, base);
				if (Stop) {
					base.CloseDialog();
					return;
				}
				
				// A failed login ends the run with a message and no finish event.
				if (!d.Logged) {
					base.CloseDialog();
					base.SendMessage(base.ctx.getString(R.string.badloginorpassword), MessageType.Normal);
					return; 
				}
				
				base.SendMessage(base.ctx.getString(R.string.cachedetail), MessageType.Continued);
				String html = d.doHttpGet("https://www.geocaching.com/track/search.aspx?o=1&uid=" + d.userdguid);
				if (Stop) {
					base.CloseDialog();
					return;
				}
				// A null page is reported as no result, after the dialog is closed.
				if (html == null) {
					base.CloseDialog();
			        base.SendMessage("No travelbug founded.", MessageType.Normal);
			        return;
				}
		        
				base.SendMessage(base.ctx.getString(R.string.parsedetail), MessageType.Continued);
				cleaner = new HtmlCleaner();
				serializer = new BrowserCompactXmlSerializer(cleaner.getProperties());
				TagNode node = cleaner.clean(html);
				Object[] nodes = null;
				try {
					// Each tbody row under the element with class Table stands for one trackable.
					// Rows without a link in the second cell are skipped below.
					nodes = node.evaluateXPath(".//*[@class='Table']/tbody/tr");
				} catch (XPatherException e) {
					Log.e("E", "" + e.getMessage());
				}
				// An XPath failure leaves nodes null, which closes the dialog without a message
				// and without a finish event.
				if (nodes == null) {
					base.CloseDialog();
				} else {
					if (nodes.length == 0) {
						base.CloseDialog();
						base.SendMessage(base.ctx.getString(R.string.no_travelbugs), MessageType.Normal);
					} else {
			        	for (Object n : nodes) {
			        		TravelBug tb = new TravelBug();
		        			TagNode nod = (TagNode)n;

		        			// trackable
		        			TagNode nameNode = GetNode(nod, ".//td[2]/a");
		        			if (nameNode == null)
		        				continue;
		        			tb.Name = StringEscapeUtils.unescapeHtml(NodeValue(nod, ".//td[2]/a"));
		        			
		        			base.SendMessage(base.ctx.getString(R.string.parsedetail) + "\n" + tb.Name, MessageType.Continued);
		        			
	        				// The numeric id is everything after the first '=' in the href, so an
	        				// href of x?id=123 gives 123. A value that is not a number fails
	        				// parseInt and the row is skipped.
	        				String href = nameNode.getAttributeByName("href");
			        		try {
								String id = href.substring(href.indexOf("=") + 1);
								tb.geocachingid = Integer.parseInt(id);
							} catch (Exception e) {
								Log.e("E", "" + e.getMessage());
								continue;
							}
			        		
			        		// Starting from the stored copy keeps fields that the detail page may
			        		// not set, such as cacheid when no location link is found.
			        		TravelBug tbb = GetByGCID(base.db, tb.geocachingid);
			        		if (tbb!=null) {
			        			tb = tbb;
			        		}
		        			
		        			// ReadDetail runs synchronously on this worker, one request per row.
		        			// Its result is ignored, so a row whose detail read fails is still
		        			// saved with the values it already had.
		        			tb.ReadDetail(base);
		        			tb.Save(base.db);
		        		}
			        	base.CloseDialog();
			        	// Posted to the Handler made on the calling thread; the dialog is closed
			        	// both here and in the Runnable.
			        	mHandler.post(GetMyTrackablesFinish);
					}
				}
		    }};

		base.mProgressDialogThread.tbThread = this;
	    base.mProgressDialogThread.start();
	}

	/**
	 * Runs the site's keyword search on a worker and collects one TravelBug per result row into
	 * listtb. Only what the result table shows is read: name, spotted text, small type image and
	 * numeric id. No detail pages are fetched and nothing is saved.
	 */
	public void GetTrackablesByName(GpsData base, String name) {
		this.base = base;
		mHandler = new Handler();
		
		base.mProgressDialogThread = new SafeThread() {
		    public void run() {
				Looper.prepare();
				base.SendMessage(base.ctx.getString(R.string.connecting), MessageType.Continued);
				
				HttpData d = new HttpData(true, base);
				if (Stop) {
					base.CloseDialog();
					return;
				}
				
				if (!d.Logged) {
					base.CloseDialog();
					base.SendMessage(base.ctx.getString(R.string.badloginorpassword), MessageType.Normal);
					return; 
				}
				
				base.SendMessage(base.ctx.getString(R.string.cachedetail), MessageType.Continued);
				String html = d.doHttpGet("https://www.geocaching.com/track/search.aspx?k=" + name);
				if (Stop) {
					base.CloseDialog();
					return;
				}
				if (html == null) {
					base.CloseDialog();
			        base.SendMessage("No travelbug founded.", MessageType.Normal);
			        return;
				}
		        
				base.SendMessage(base.ctx.getString(R.string.parsedetail), MessageType.Continued);
				cleaner = new HtmlCleaner();
				serializer = new BrowserCompactXmlSerializer(cleaner.getProperties());
				TagNode node = cleaner.clean(html);
				Object[] nodes = null;
				try {
					nodes = node.evaluateXPath(".//*[@class='Table']/tbody/tr");
				} catch (XPatherException e) {
					Log.e("E", "" + e.getMessage());
				}
				if (nodes == null) {
					base.CloseDialog();
				} else {
					if (nodes.length == 0) {
						base.CloseDialog();
						base.SendMessage(base.ctx.getString(R.string.no_travelbugs), MessageType.Normal);
					} else {
						listtb = new ArrayList<TravelBug>();
			        	for (Object n : nodes) {
			        		TravelBug tb = new TravelBug();
		        			TagNode nod = (TagNode)n;

		        			// trackable
		        			TagNode nameNode = GetNode(nod, ".//td[2]/a");
		        			if (nameNode == null)
		        				continue;
		        			tb.Name = StringEscapeUtils.unescapeHtml(NodeValue(nod, ".//td[2]/a"));
		        			tb.Spotted = StringEscapeUtils.unescapeHtml(NodeValue(nod, ".//td[5]/a"));
		        			
		        			base.SendMessage(base.ctx.getString(R.string.parsedetail) + "\n" + tb.Name, MessageType.Continued);
		        			
		        			// image-small
		        			TagNode img = GetNode(nod, ".//td[2]/img");
		        			if (img != null) {
		        				// The src attribute is prefixed with the site host before it is
		        				// stored.
		        				tb.TypeImageSmall = "http://www.geocaching.com" + img.getAttributeByName("src");
		        			}
		        			
	        				String href = nameNode.getAttributeByName("href");
			        		try {
								String id = href.substring(href.indexOf("=") + 1);
								tb.geocachingid = Integer.parseInt(id);
							} catch (Exception e) {
								Log.e("E", "" + e.getMessage());
								continue;
							}
			        		
			        		// A stored copy replaces the parsed row entirely, so the listed values
			        		// come from the database and not from this page.
			        		TravelBug tbb = GetByGCID(base.db, tb.geocachingid);
			        		if (tbb!=null) {
			        			tb = tbb;
			        		}
		        			
			        		listtb.add(tb);
		        		}
			        	base.CloseDialog();
			        	mHandler.post(GetTrackablesByNameFinish);
					}
				}
		    }};

		base.mProgressDialogThread.tbThread = this;
	    base.mProgressDialogThread.start();
	}

	/**
	 * Runs on the Handler's thread. Listeners of base tell the two searches apart by the event
	 * string.
	 */
	final Runnable GetTrackablesByNameFinish = new Runnable() {
    	public void run() {
			base.CloseDialog();
			base.SendEvent("my_tb_name_finish");
        }
    };
    final Runnable GetMyTrackablesFinish = new Runnable() {
    	public void run() {
			base.CloseDialog();
			base.SendEvent("my_tb_finish");
        }
    };
    /**
     * Posted by ReadLogsMore after the next page has been appended, and also when no page could be
     * read.
     */
    final Runnable LogReaded = new Runnable() {
    	public void run() {
			base.SendEvent("OK");
        }
    };
	
    /**
     * Returns every stored trackable whose cacheid equals the given cache GUID, fully filled
     * because select * returns all columns. The list is empty when nothing matches or the query
     * fails.
     */
    public static List<TravelBug> GetForCache(CacheDbAdapter database, String cacheid) {
    	Cursor mCursor = null;
    	try {
	    	 mCursor = database.mDb.rawQuery("select * from " + DATABASE_TABLE + " where cacheid = ?", new String[] {cacheid});
		} catch (Exception ex) {
			Log.e("ERROR", ex.getMessage());
		}

	    List<TravelBug> list = new ArrayList<TravelBug>();
		if (mCursor != null) {
			while (mCursor.moveToNext()) {
				TravelBug tb = new TravelBug();
				tb.FillFromCursor(mCursor, database.dateFormat);
				list.add(tb);
			}
		}
		if (mCursor != null) {
			mCursor.close();
		}
		
		return list;
    }
    
    /**
     * Removes the row whose id equals this object's id. Errors are only logged.
     */
    public void Delete(CacheDbAdapter database) {
    	try {
    		database.mDb.delete(DATABASE_TABLE, "id = ?", new String[] {Integer.toString(id)});
		} catch (Exception ex) {
			Log.e("ERROR", ex.getMessage());
		}
    }

    public static void DeleteForCache(CacheDbAdapter database, String cacheid) {
    	try {
    		database.mDb.delete(DATABASE_TABLE, "cacheid = ?", new String[] {cacheid});
		} catch (Exception ex) {
			Log.e("ERROR", ex.getMessage());
		}
    }
    
    /**
     * The clause '1 = 1' matches every row, so the whole table is emptied.
     */
    public static void DeleteAll(CacheDbAdapter database) {
    	try {
    		database.mDb.delete(DATABASE_TABLE, "1 = 1", new String[] {});
		} catch (Exception ex) {
			Log.e("ERROR", ex.getMessage());
		}
    }
    
    /**
     * Checks existence through fetchByGUID first, so a null or empty GUID returns null without a
     * second query. Otherwise the first matching row is loaded.
     */
    public static TravelBug GetByGUID(CacheDbAdapter database, String geocachingguid) {
        int id = fetchByGUID(database, geocachingguid);
    	
        TravelBug tb = null;
        if (id>0) {
	        Cursor mCursor =
	        	database.mDb.rawQuery("select * from " + DATABASE_TABLE + " where geocachingguid = ?", new String[] {geocachingguid});
	        mCursor.moveToFirst();
	        tb = new TravelBug();
	        tb.FillFromCursor(mCursor, database.dateFormat);
	        mCursor.close();
        }
        return tb;
    }
    
    /**
     * Loads the first row with this numeric site id, or returns null. There is no try/catch around
     * the query, so an exception propagates to the caller.
     */
    public static TravelBug GetByGCID(CacheDbAdapter database, int geocachingid) {
        Cursor mCursor =
        	database.mDb.rawQuery("select * from " + DATABASE_TABLE + " where geocachingid = ?", new String[] {Integer.toString(geocachingid)});
        TravelBug tb = null;
        if (mCursor.moveToFirst()) {
	        tb = new TravelBug();
	        tb.FillFromCursor(mCursor, database.dateFormat);
        }
        mCursor.close();
        return tb;
    }
    
    /**
     * Returns the row with this local id, or null. A failed query is logged and also yields null.
     */
    public static TravelBug GetByID(CacheDbAdapter database, int id) {
        Cursor mCursor = null;
        try {
	    	mCursor = database.mDb.rawQuery("select * from " + DATABASE_TABLE + " where id = ?", new String[] {Integer.toString(id)});
		} catch (Exception ex) {
			Log.e("ERROR", ex.getMessage());
		}
        TravelBug tb = null;
        if (mCursor!=null && mCursor.getCount()>0) {
        	mCursor.moveToFirst();
	        tb = new TravelBug();
	        tb.FillFromCursor(mCursor, database.dateFormat);
        }
        if (mCursor != null) {
	        mCursor.close();
        }
        return tb;
    }
    
    /**
     * Both sides are lowercased, so 'My Bug' matches a stored 'MY BUG', and with several matches
     * the first returned row wins. A null name throws inside the try and yields null.
     */
    public static TravelBug GetByName(CacheDbAdapter database, String name) {
        Cursor mCursor = null;
        try {
        	mCursor = database.mDb.rawQuery("select * from " + DATABASE_TABLE + " where lower(name) = lower(?)", new String[] {name.toLowerCase()});
    	} catch (Exception ex) {
    		Log.e("ERROR", "" + ex.getMessage());
    	}
        TravelBug tb = null;
        if (mCursor!=null && mCursor.getCount()>0) {
        	mCursor.moveToFirst();
	        tb = new TravelBug();
	        tb.FillFromCursor(mCursor, database.dateFormat);
        }
        if (mCursor != null) {
        	mCursor.close();
        }
        return tb;
    }
    
    /**
     * Case-insensitive match on the tracking code, returning the first row or null.
     */
    public static TravelBug GetByGC(CacheDbAdapter database, String gccode) {
    	Cursor mCursor = null;
    	try {
    		mCursor = database.mDb.rawQuery("select * from " + DATABASE_TABLE + " where lower(gccode) = lower(?)", new String[] {gccode});
		} catch (Exception ex) {
			Log.e("ERROR", ex.getMessage());
		}
	    TravelBug tb = null;
	    if (mCursor!=null && mCursor.getCount()>0) {
	    	mCursor.moveToFirst();
	        tb = new TravelBug();
	        tb.FillFromCursor(mCursor, database.dateFormat);
	    }
	    if (mCursor != null) {
	    	mCursor.close();
	    }
	    return tb;
	}

    /**
     * Returns the id of the tb with the given guid
     * 
     * @return id of the tb, or 0 if not found
     */
    public static int fetchByGUID(CacheDbAdapter database, String geocachingguid) throws SQLException {
    	
    	// Null or empty GUIDs never match, so Save falls through to the name lookup.
    	if (geocachingguid==null || geocachingguid.equals("")) {
    		return 0;
    	}
    	
    	Cursor mCursor = null;
    	try {
			mCursor =
	    		database.mDb.rawQuery("select * from " + DATABASE_TABLE + " where geocachingguid = ?", new String[] {geocachingguid});
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
    	int i = 0;
    	// When several rows share the GUID, only the first row's id is returned.
    	if (mCursor!=null && mCursor.getCount()>0) {
    		mCursor.moveToFirst();
    		i = mCursor.getInt(mCursor.getColumnIndex("id"));
    	}
    	if (mCursor != null) {
    		mCursor.close();
    	}
        
        return i;
    }

    /**
     * Returns the id of the tb with the given name (case insensitive)
     * 
     * @return id of the tb, or 0 if not found
     */
    public static int fetchByName(CacheDbAdapter database, String name) throws SQLException {
    	
    	// Same contract as fetchByGUID, but matched on the lowercased name.
    	if (name==null || name.equals("")) {
    		return 0;
    	}
    	
    	Cursor mCursor = null;
    	try {
			mCursor =
	    		database.mDb.rawQuery("select * from " + DATABASE_TABLE + " where lower(name) = lower(?)", new String[] {name.toLowerCase()});
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
    	int i = 0;
    	if (mCursor!=null && mCursor.getCount()>0) {
    		mCursor.moveToFirst();
    		i = mCursor.getInt(mCursor.getColumnIndex("id"));
    	}
    	if (mCursor != null) {
    		mCursor.close();
    	}
        
        return i;
    }

    /**
     * Lists stored trackables sorted by name, using the reduced column list. Goal, About, Image
     * and Logs therefore keep their defaults in the results; load one with GetByID for the full
     * record.
     */
    public static List<TravelBug> GetTravelBugs(CacheDbAdapter database, String search, boolean my) throws SQLException {
    	Cursor mCursor = null;
    	try {
	    	// A null or whitespace-only term lists everything, still filtered by my.
	    	if (search!=null && !search.trim().equals("")) {
    			// The term is wrapped in % wildcards and bound four times, so 'bug' matches any
    			// name, code, spotted text or author containing it. Setting my prepends my=1 to
    			// the condition.
    			String s = "%" + search + "%";
    			mCursor = database.mDb.rawQuery("select " + select + " from " + DATABASE_TABLE + " where " + (my ? " my=1 and " : "") + "(name like ? or gccode like ? or spotted like ? or author like ?) order by name", new String[] {s,s,s,s});
    		} else {
    			mCursor = database.mDb.rawQuery("select " + select + " from " + DATABASE_TABLE + (my ? " where my=1" : "") + " order by name", null);
    		}
    	} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}

        List<TravelBug> list = new ArrayList<TravelBug>();
        if (mCursor != null) {
	        while (mCursor.moveToNext()) {
	        	TravelBug tb = new TravelBug();
	        	tb.FillFromCursor(mCursor, database.dateFormat);
	        	list.add(tb);
	        }
	        mCursor.close();
        }
        return list;
    }
    
    /**
     * Updates the stored tb row identified by id with the current values
     * 
     * @return number of updated rows
     */
    public int Update(CacheDbAdapter database) {
    	
    	int i = 0;
    	
        ContentValues args = new ContentValues();
        args.put("geocachingid", geocachingid);
        if (geocachingguid != null) {
        	args.put("geocachingguid", geocachingguid);
        } else {
        	args.putNull("geocachingguid");
        }
        if (cacheid != null) {
        	args.put("cacheid", cacheid);
        } else {
        	args.putNull("cacheid");
        }
        args.put("name", Name);
        args.put("gccode", GCcode);
        args.put("author", Author);
        if (HiddenDate != null) {
        	args.put("hiddendate", database.dateFormat.format(HiddenDate));
        } else {
        	args.putNull("hiddendate");
        }
        args.put("origin", Origin);
        args.put("goal", Goal);
        args.put("about", About);
        args.put("typeimage", TypeImage);
        args.put("typeimagesmall", TypeImageSmall);
        args.put("image", Image);
        args.put("spotted", Spotted);
        args.put("my", (My ? 1 : 0));
        args.put("logs", Logs);
        try {
        	// Matches on the local id only. With an id that no row has, nothing is written and 0
        	// is returned.
        	i = database.mDb.update(DATABASE_TABLE, args, "id=?", new String[] {Integer.toString(id)});
		} catch (Exception ex) {
			Log.e("ERROR", ex.getMessage());
		}
		return i;
    }

    /**
     * Reads the current row into this object, so the cursor must already be positioned. Columns
     * missing from the query leave this object's defaults in place.
     */
    private void FillFromCursor(Cursor mCursor, DateFormat dateFormat) {
        id = mCursor.getInt(mCursor.getColumnIndex("id"));
        geocachingid = mCursor.getInt(mCursor.getColumnIndex("geocachingid"));
        geocachingguid = mCursor.getString(mCursor.getColumnIndex("geocachingguid"));
        cacheid = mCursor.getString(mCursor.getColumnIndex("cacheid"));
        Name = mCursor.getString(mCursor.getColumnIndex("name"));
        GCcode = mCursor.getString(mCursor.getColumnIndex("gccode"));
        Author = mCursor.getString(mCursor.getColumnIndex("author"));
        String date = mCursor.getString(mCursor.getColumnIndex("hiddendate"));
        if (date != null) {
        	try {
        		// A stored date that fails to parse is logged and leaves HiddenDate as it was.
        		HiddenDate = dateFormat.parse(date);
			} catch (Exception ex) {
				Log.e("ERROR", ex.getMessage());
			}
        }
        Origin = mCursor.getString(mCursor.getColumnIndex("origin"));
        if (mCursor.getColumnIndex("goal")!=-1) {
	        Goal = mCursor.getString(mCursor.getColumnIndex("goal"));
        }
        if (mCursor.getColumnIndex("about")!=-1) {
        	About = mCursor.getString(mCursor.getColumnIndex("about"));
        }
        try {
        	TypeImage = mCursor.getString(mCursor.getColumnIndex("typeimage"));
        } catch (Exception ex) {
        }
        try {
        	TypeImageSmall = mCursor.getString(mCursor.getColumnIndex("typeimagesmall"));
        } catch (Exception ex) {
        }
        try {
        	if (mCursor.getColumnIndex("image")!=-1) {
	        	Image = mCursor.getString(mCursor.getColumnIndex("image"));
	        }
        } catch (Exception ex) {
        }
        try {
	        Spotted = mCursor.getString(mCursor.getColumnIndex("spotted"));
        } catch (Exception ex) {
        }
        // Stored as an integer; any value other than 1 reads as false.
        My = mCursor.getInt(mCursor.getColumnIndex("my")) == 1;
        if (mCursor.getColumnIndex("logs")!=-1) {
        	Logs = mCursor.getString(mCursor.getColumnIndex("logs"));
        }
	}
    
    /**
     * Extracts the trackables listed on a cache page. It finds the widget holding the trackable
     * history element, takes its list anchors, and builds a TravelBug per anchor with name, GUID,
     * small type image and the given cacheid. When the GUID or name is already stored, the stored
     * object is returned instead, with only its name and cacheid changed in memory.
     */
    public List<TravelBug> ReadFromHTML(CacheDbAdapter database, TagNode cachenode, String cacheid) {

    	List<TravelBug> list = new ArrayList<TravelBug>();
    	
		Object[] bugs = null;
		try {
			Object[] widgets = cachenode.evaluateXPath(".//*[@class='WidgetBody']");
			for (Object w : widgets) {
				// Only the first widget holding that element is used. If none does, bugs stays
				// null and an empty list is returned.
				if ((((TagNode)w).evaluateXPath(".//*[@id='ctl00_ContentBody_uxTravelBugList_uxTrackableItemsHistory']")).length>0) {
					bugs = ((TagNode)w).evaluateXPath("//ul/li/a");
					break;
				}
			}
		} catch (Exception e) {
			Log.e("ERROR", e.getMessage());
		}
    	if (bugs!=null) {
        	for (Object b : bugs) {
        		if (Stop) {
        			return null;
        		}
        		TagNode n = (TagNode)b;
        		TravelBug tb = new TravelBug();

    			tb.Name = StringEscapeUtils.unescapeHtml(NodeValue(n, "//span"));
    			// Anchors without span text are skipped.
    			if (tb.Name.equals("")) {
					continue;
				}
    			
				String id = n.getAttributeByName("href");
				// The GUID is the part of the href after the first '='.
				tb.geocachingguid = id.substring(id.indexOf("=") + 1);
				tb.cacheid = cacheid;
				
				TagNode typ = GetNode(n, "//img");
				if (typ!=null) {
        			// TB image
        			GetImage(typ.getAttributeByName("src"), database);
        			tb.TypeImageSmall = typ.getAttributeByName("src");
				}
				
    			TravelBug tbdb = TravelBug.GetByGUID(database, tb.geocachingguid);
    			if (tbdb==null) {
    				tbdb = TravelBug.GetByName(database, tb.Name);
    			}
    			if (tbdb!=null) {
    				tbdb.Name = tb.Name;
    				tbdb.cacheid = tb.cacheid;
    				list.add(tbdb);
    			} else {
    				list.add(tb);
    			}
        	}
    	}
        
        return list;
    }

	/**
	 * Fetches the next page of this trackable's logs on a worker thread, appends its log table to
	 * Logs, then posts LogReaded. The page number comes from how many log rows Logs already holds,
	 * counted by the 'Data BorderTop' marker, with ten rows treated as one page.
	 */
	public void ReadLogsMore(GpsData base) {
		this.base = base;
		int page = 1;
		int index = 0;
		while (index!=-1) {
			index = Logs.indexOf("Data BorderTop", index);
			if (index!=-1) {
				index += "Data BorderTop".length();
				page++;
			}
		}

		// For example, 25 markers leave page at 26, and 26 / 10 + 1 gives page 3. With no markers,
		// page is 1 / 10 + 1 = 2, so page 1 is not requested here.
		page = (page / 10) + 1;
		
		mHandler = new Handler();
		// base is registered as listener before the worker sends any progress messages.
		setMessageSenderListener(base);
		
		// The anonymous thread class needs a final local, so the parameter is copied.
		final GpsData base2 = base;
		base.mProgressDialogThread = new SafeThread() {
		    public void run() {
				Looper.prepare();
				
				// the page number is passed through the thread's Latitude field
				TagNode node = GetNodeForDetail(base2, false, (int) Latitude);
				
				// If the fetch failed nothing is appended, but LogReaded is still posted.
				if (node != null)
					Logs += ReadLogs(node);
				
				base2.CloseDialog();
				
	        	mHandler.post(LogReaded);
		    }};

		// Must be set before start(), because run reads it on the new thread.
		base.mProgressDialogThread.Latitude = page;
		base.mProgressDialogThread.tbThread = this;
	    base.mProgressDialogThread.start();
	}

	/**
	 * Serializes the first log table of the page with this.serializer, so it must follow
	 * GetNodeForDetail on this object. Returns an empty string when no table is found.
	 */
	public String ReadLogs(TagNode node) {
		return NodeValueHTML(node, ".//*[@class='TrackableItemLogTable Table']", this.serializer);
	}

	/**
	 * Returns the first match serialized as compact markup, including its own tag. No match, an IO
	 * error or an XPath error gives an empty string.
	 */
	public static String NodeValueHTML(TagNode node, String xpath, BrowserCompactXmlSerializer serializer) {
		String value = "";
		try {
			Object[] nodes = node.evaluateXPath(xpath);
			if (nodes.length>0) {
				try {
					value = serializer.getAsString(((TagNode)nodes[0]));
				} catch (IOException e) {
					Log.e("ERROR", e.getMessage());
				}
			}
		} catch (XPatherException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
    /**
     * Returns the text content of the first match, or an empty string, so callers test equals("")
     * rather than null.
     */
    public static String NodeValue(TagNode node, String xpath) {
    	String value = "";
		try {
			Object[] nodes = node.evaluateXPath(xpath);
			if (nodes.length>0) {
				value = ((TagNode)nodes[0]).getText().toString();
			}
		} catch (XPatherException e) {
			e.printStackTrace();
		}
		
		return value;
	}

	/**
	 * Returns the first match, or null when nothing matches or the XPath fails.
	 */
	private static TagNode GetNode(TagNode node, String xpath) {
		TagNode value = null;
		try {
			Object[] nodes = node.evaluateXPath(xpath);
			if (nodes.length>0) {
				value = ((TagNode)nodes[0]);
			}
		} catch (XPatherException e) {
			e.printStackTrace();
		}
	
		return value;
	}
	
	/**
	 * Reads page 1 by GUID, or by numeric id when there is no GUID.
	 */
	public boolean ReadDetail(GpsData base) {
		return this.ReadDetail(base, false);
	}
	
	/**
	 * Logs in and downloads one page of the detail view, returning the cleaned tree. It returns
	 * null on Stop, a failed login or a failed download. The key is chosen in order: tracking code
	 * when readbygccode is set, else GUID, else numeric id. It also creates the cleaner and
	 * serializer that later parsing depends on.
	 */
	private TagNode GetNodeForDetail(GpsData base, boolean readbygccode, int page) {
		
		TagNode node = null;
		
		SendMessage(base.ctx.getString(R.string.connecting));
				
		HttpData d = new HttpData(true, base);
				
		if (Stop) {
			return node;
		}
				
		if (!d.Logged) {
			SendMessage(base.ctx.getString(R.string.badloginorpassword));
			return node;
		}

		SendMessage(base.ctx.getString(R.string.cachedetail));

		String html = null;
		if (readbygccode) {
			html = d.doHttpGet("https://www.geocaching.com/track/details.aspx?tracker=" + GCcode + "&page=" + Integer.toString(page));
		} else if (geocachingguid != null) {
			html = d.doHttpGet("https://www.geocaching.com/track/details.aspx?guid=" + geocachingguid + "&page=" + Integer.toString(page));
		} else {
			html = d.doHttpGet("https://www.geocaching.com/track/details.aspx?id=" + geocachingid + "&page=" + Integer.toString(page));
		}
		if (Stop) {
			return node;
		}
		if (html == null) {
			SendMessage("No travelbug founded. Do not insert TB at start of code.");
			return node;
		}
		
		SendMessage(base.ctx.getString(R.string.parsedetail));
		
		cleaner = new HtmlCleaner();
		serializer = new BrowserCompactXmlSerializer(cleaner.getProperties());
		
		node = cleaner.clean(html);
		
		return node;
	}

	/**
	 * Fills this object from the first detail page. An empty owner field is taken as a page that
	 * could not be read: a message is sent and false is returned with the fields unchanged.
	 * Otherwise the fields below are set and true is returned.
	 */
	public boolean ReadDetail(GpsData base, boolean readbygccode) {
		
		boolean ok = false;
		
		TagNode node = GetNodeForDetail(base, readbygccode, 1);
		if (node==null) {
			return ok;
		}
		
		Author = NodeValue(node, ".//*[@id='ctl00_ContentBody_BugDetails_BugOwner']");
		if (Author.equals("")) {
			SendMessage(base.ctx.getString(R.string.problem_read_detail));
		} else {
			// The release line holds 'Released:' followed by an English weekday name, a two-digit
			// day, a month name and a four-digit year. A parse failure leaves HiddenDate as it
			// was.
			SimpleDateFormat sdf = new SimpleDateFormat("EEEEEEE, dd MMMMMMM yyyy", Locale.US);
			try {
				String date = NodeValue(node, ".//*[@id='ctl00_ContentBody_BugDetails_BugReleaseDate']").replace("Released:", "").trim();
				HiddenDate = sdf.parse(date);
			} catch (Exception e) {
				Log.e("ERROR", e.getMessage());
			}
			Name = NodeValue(node, ".//*[@id='ctl00_ContentBody_lbHeading']");
			Origin = NodeValue(node, ".//*[@id='ctl00_ContentBody_BugDetails_BugOrigin']").trim();
			// Goal and About keep their inner HTML through the HtmlCleaner overload, while Image
			// is read through the serializer.
			Goal = NodeValueHTML(node, ".//*[@id='TrackableGoal']", cleaner);
			About = NodeValueHTML(node, ".//*[@id='TrackableDetails']", cleaner);
			GCcode = NodeValue(node, ".//*[@id='ctl00_ContentBody_BugDetails_BugTBNum']/strong");
			Image = CacheSearcherGC.NodeValueHTML(node, ".//*[@id='ctl00_ContentBody_BugDetails_BugImage']", this.serializer);
			
			// The GUID is taken from the log link only when none is known yet; it is the text
			// after the first '='.
			if (this.geocachingguid==null) {
				TagNode guid = GetNode(node, ".//*[@id='ctl00_ContentBody_LogLink']");
				if (guid!=null) {
					String g = guid.getAttributeByName("href");
					if (g!=null && !g.equals("")) {
						geocachingguid = g.substring(g.indexOf("=") + 1);
					}
				}
			}
			
			TagNode typ = GetNode(node, ".//*[@id='ctl00_ContentBody_BugTypeImage']");
			if (typ!=null) {
    			// TB image
    			GetImage(typ.getAttributeByName("src"), base.db);
    			TypeImage = typ.getAttributeByName("src");
			}

			TagNode tag = GetNode(node, ".//*[@id='ctl00_ContentBody_BugDetails_BugLocation']");
			if (tag!=null) {
				Spotted = tag.getText().toString();
				String href = tag.getAttributeByName("href");
				if (href!=null && href.indexOf("cache_detail")!=-1) {
					// For a link containing cache_detail, the text after 'guid=' (5 characters) is
					// the cache GUID. A location that is not a cache clears cacheid, and with no
					// location tag cacheid is left untouched.
					cacheid = href.substring(href.indexOf("guid=") + 5);
				} else {
					cacheid = null;
				}
			}
			
			// Logs is reset to page 1's table, which drops pages added earlier by ReadLogsMore.
			Logs = ReadLogs(node);
			
			ok = true;
			// the edit link is only shown for the owner's own tbs
			My = GetNode(node, ".//*[@id='ctl00_ContentBody_EditLink']")!=null;
		}
		
		return ok;
	}

	/**
	 * Returns the cached bytes for url from the images table. On a miss it returns null at once
	 * and starts a background thread that downloads the whole response and inserts it, so a later
	 * call for the same url finds it.
	 */
	public static byte[] GetImage(final String url, final CacheDbAdapter db) {
		Cursor mCursor = null;
    	try {
    		mCursor = db.mDb.rawQuery("select * from " + IMAGE_TABLE + " where url = ?", new String[] {url});
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
    	byte[] result = null;
    	if (mCursor!=null && mCursor.getCount()>0) {
    		mCursor.moveToFirst();
    		result = mCursor.getBlob(mCursor.getColumnIndexOrThrow("image"));
    	}
    	if (mCursor != null) {
    		mCursor.close();
    	}
		
		if (result==null) {
			Thread mCurrentThread = new Thread(){
				public void run(){
					try {
						URL u = new URL(url);
						URLConnection ucon = u.openConnection();
						InputStream is = ucon.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is, 128);
						ByteArrayBuffer baf = new ByteArrayBuffer(128);
						int current = 0;
						// Reads one byte at a time through the buffered stream. The
						// ByteArrayBuffer starts at 128 bytes and grows as needed.
						while ((current = bis.read()) != -1) {
							baf.append((byte) current);
						}
						byte[] data = baf.toByteArray();
						if (data!=null) {
				        	ContentValues initialValues = new ContentValues();
				        	
				            initialValues.put("url", url);
				            initialValues.put("image", data);
				            
				            try {
				            	db.mDb.insert(IMAGE_TABLE, null, initialValues);
                            } catch (Exception ex) {
                            	Log.e("E", "" + ex.getMessage());
                            }
						}
					} catch (IOException e) {
						Log.e("ERROR", "" + e.getMessage());
					}
				}
			};
			mCurrentThread.start();
		}
		return result;
	}

	/**
	 * Synchronous variant of GetImage. It counts cached rows for url and, if there are none,
	 * downloads on the calling thread and inserts the bytes. It returns true when a row existed or
	 * a download finished, and false when the download threw.
	 */
	public static boolean UpdateImage(final String url, final CacheDbAdapter db) {
		Cursor mCursor = null;
    	try {
    		mCursor = db.mDb.rawQuery("select count(*) from " + IMAGE_TABLE + " where url = ?", new String[] {url});
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
    	int i = 0;
    	if (mCursor!=null && mCursor.getCount()>0) {
    		mCursor.moveToFirst();
    		i = mCursor.getInt(0);
    	}
    	if (mCursor != null) {
    		mCursor.close();
    	}
		
		if (i==0) {
				try {
					URL u = new URL(url);
					URLConnection ucon = u.openConnection();
					InputStream is = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is, 128);
					ByteArrayBuffer baf = new ByteArrayBuffer(128);
					int current = 0;
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					byte[] data = baf.toByteArray();
					if (data!=null) {
			        	ContentValues initialValues = new ContentValues();
			        	
			            initialValues.put("url", url);
			            initialValues.put("image", data);
			            
			            try {
			            	db.mDb.insert(IMAGE_TABLE, null, initialValues);
                        } catch (Exception ex) {
                        	Log.e("E", "" + ex.getMessage());
                        }
			            i = 1;
					}
				} catch (IOException e) {
					Log.e("ERROR", "" + e.getMessage());
				}
		}
		return (i>0);
	}
	
	/**
	 * Returns the inner HTML of the first match, without the element's own tag. This private
	 * overload is chosen by the HtmlCleaner argument.
	 */
	private static String NodeValueHTML(TagNode node, String xpath, HtmlCleaner cleaner) {
		String value = "";
		try {
			Object[] nodes = node.evaluateXPath(xpath);
			if (nodes.length>0) {
				value = cleaner.getInnerHtml(((TagNode)nodes[0]));
			}
		} catch (XPatherException e) {
			e.printStackTrace();
		}
		
		return value;
	}
}
