/*
 * Stores the app's SQLite data, in a columbus/data folder on external storage when that is mounted
 * and in the app's private database folder otherwise. The constructor opens the file. When opening
 * fails it builds the schema through createTables, and when the stored version differs from
 * DATABASE_VERSION it runs onUpgrade. It then closes the file, so callers reopen it through
 * getReadableDatabase or getWritableDatabase, which share and overwrite one database field. On
 * first creation, caches and login settings from an older internal database are read through
 * fetchAll, FillCacheInfo and getLoginSetting and copied over.
 */
package geocaching.columbus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import geocaching.columbus.http.classes.CacheInfo;
import geocaching.columbus.http.classes.CacheInfoGC;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBProviderSDCard {
	public final static String DATABASE_NAME = "columbus";

	/**
	 * Resolved once when the class loads, so it uses the external storage root as it was at that
	 * moment.
	 */
	public final static File DATABASE_FILE_PATH = new File(
			Environment.getExternalStorageDirectory(), "columbus/data");

	// Base create string.
	private final static String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS cache ("
			+ "id integer primary key autoincrement, cacheid text,parentid integer,originalid integer,"
			+ "state integer not null,"
			+ "gccode text,waypointid text,name text not null,author text not null,hiddendate text,listing text not null,hint text not null,latitude1 integer not null,longitude1 integer not null,latitude2 REAL not null,longitude2 REAL not null,"
			+ "latitude REAL not null,longitude REAL not null,type INTEGER not null,size INTEGER not null,difficulty REAL not null,terain REAL not null,"
			+ "createdate text not null,editdate text not null,founded numeric not null,lastfound text,country text not null default '',spoilers text not null default '',logs text not null default '',"
			+ "groupid integer,tb integer not null default 0,note text,"
			+ "cos_lat REAL not null default 0,sin_lat REAL not null default 0,cos_lon REAL not null default 0,sin_lon REAL not null default 0,"
			+ "gctype INTEGER not null default " + Integer.toString(CacheInfoGC.gctypevalue) + ","
			+ "attributes text not null,gcvote REAL not null default 0,gcvotes INTEGER not null default 0,favorites INTEGER not null default 0,"
			+ "offlinelog text)";

	private final static String TAG = "DatabaseHelper";

	/**
	 * Schema version stamped into the file; any stored value different from this makes the
	 * constructor run onUpgrade starting from the stored value.
	 */
	private final static int DATABASE_VERSION = 14;

	/**
	 * Each ALTER below adds one column that DATABASE_CREATE or TB_CREATE already contains, so only
	 * onUpgrade uses them, to bring older files to the current cache and travelbug layout.
	 */
	private static final String CACHE_LOGS = "alter table cache add logs text not null default ''";
	private static final String CACHE_ALTER = "alter table cache add groupid integer";
	private static final String CACHE_ALTER2 = "alter table cache add tb integer not null default 0";
	private static final String CACHE_ALTER3 = "alter table cache add note text";
	private static final String CACHE_ALTER4 = "alter table cache add cos_lat REAL not null default 0;";
	private static final String CACHE_ALTER5 = "alter table cache add sin_lat REAL not null default 0;";
	private static final String CACHE_ALTER6 = "alter table cache add cos_lon REAL not null default 0;";
	private static final String CACHE_ALTER7 = "alter table cache add sin_lon REAL not null default 0;";
	private static final String CACHE_ALTER8 = "alter table cache add gctype INTEGER not null default "
			+ Integer.toString(CacheInfoGC.gctypevalue) + ";";
	private static final String CACHE_ALTER9 = "alter table cache add parentid INTEGER;";
	private static final String CACHE_ALTER10 = "alter table cache add originalid INTEGER;";
	private static final String CACHE_ALTER11 = "alter table travelbug add my integer not null default 0;";
	private static final String CACHE_ALTER12 = "alter table travelbug add logs text not null default '';";
	private static final String CACHE_ALTER13 = "alter table cache add attributes text not null default '';";
	private static final String CACHE_ALTER14 = "alter table cache add favorites INTEGER not null default 0;";
	private static final String CACHE_ALTER15 = "alter table cache add gcvote REAL not null default 0;";
	private static final String CACHE_ALTER16 = "alter table cache add gcvotes INTEGER not null default 0;";
	private static final String CACHE_ALTER17 = "alter table cache add offlinelog text;";
	private final static String DATABASE_CREATE2 = "CREATE TABLE IF NOT EXISTS settings (name text not null,value text not null);";
	private final static String LOG_NOTES_CREATE = "CREATE TABLE IF NOT EXISTS log_notes (_id integer primary key autoincrement, name text not null);";
	/**
	 * Seed rows written when log_notes and settings are first made, either by createTables or by
	 * the version-4 upgrade step.
	 */
	private final static String FILL_LOG_NOTE = "insert into log_notes('name') values('Thanks for the cache');";
	private final static String FILL_DEFAULT_LOGFOOTER = "insert into settings values('logfooter','1,----------------------------------------------\nLogged from my android phone using columbus');";
	private final static String TB_CREATE = "CREATE TABLE IF NOT EXISTS travelbug (id integer primary key autoincrement, geocachingid integer,geocachingguid text,cacheid integer,name text not null,"
			+ "author text not null,gccode text not null,hiddendate text,origin text not null,goal text not null,about text not null,"
			+ "typeimagesmall text,typeimage text,image text,spotted text not null,my integer not null default 0,logs text not null default '');";
	private final static String IMAGE_CREATE = "CREATE TABLE IF NOT EXISTS images (url text,image blob);";
	private final static String GROUPS_CREATE = "CREATE TABLE IF NOT EXISTS groups (_id integer primary key autoincrement,name text not null,description text not null);";

	private Context mCtx;
	/**
	 * Reassigned by every open call and closed by close, so it holds whichever connection was
	 * opened last.
	 */
	private SQLiteDatabase database;

	public DBProviderSDCard(Context ctx) {
		mCtx = ctx;

		try {
			// The folder is only created when external storage is mounted, and a failed mkdirs is
			// only logged.
			if (isSdPresent())
				if (!DATABASE_FILE_PATH.exists()) {
					if (!DATABASE_FILE_PATH.mkdirs()) {
						Log.e("ERROR", "Dir creation failed");
					}
				}
			// Opened without CREATE_IF_NECESSARY, so a missing file throws SQLiteException and the
			// outer catch builds the schema instead.
			database = SQLiteDatabase.openDatabase(DatabasePath(ctx), null, SQLiteDatabase.OPEN_READWRITE);
			if (database == null) {
				try {
					createTables();
					database.setVersion(DATABASE_VERSION);
				} catch (Exception e) {
					Log.e("ERROR", e.getMessage());
				}
			} else if (database.getVersion() != DATABASE_VERSION) {
				// A failed upgrade keeps the old version; it must not reach the open failure below.
				try {
					onUpgrade(database, database.getVersion(), DATABASE_VERSION);
					database.setVersion(DATABASE_VERSION);
				} catch (SQLiteException ex) {
					Log.e(TAG, "upgrade -- " + ex.getMessage(), ex);
				}
			}
		} catch (SQLiteException ex) {
			Log.e(TAG, "error -- " + ex.getMessage(), ex);

			// createTables reopens the file with creation allowed and writes the full current
			// schema and version.
			try {
				createTables();
				database.setVersion(DATABASE_VERSION);
			} catch (Exception e) {
				Log.e("ERROR", "" + e.getMessage());
			}

		} finally {
			// Runs on every path, so work after construction goes through getReadableDatabase or
			// getWritableDatabase.
			DBUtil.safeCloseDataBase(database);
		}
	}

	/**
	 * True only for MEDIA_MOUNTED; a read-only mount reports a different state and counts as
	 * absent.
	 */
	public static boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * With storage mounted the result is the external root plus columbus/data/columbus, otherwise
	 * the context's database path for columbus. The choice is made on each call, so a change in
	 * mount state switches files.
	 */
	public static String DatabasePath(Context mCtx) {
		String res;
		if (isSdPresent()) {
			File file = new File(DATABASE_FILE_PATH, DATABASE_NAME);
			res = file.getAbsolutePath();
		} else
			res = mCtx.getDatabasePath(DATABASE_NAME).getAbsolutePath();
		return res;
	}

	private void createTables() {
		String filename = DatabasePath(mCtx);
		try {
			// If this open fails the method logs and returns, and no tables are created.
			database = SQLiteDatabase.openDatabase(filename, null, SQLiteDatabase.OPEN_READWRITE
					| SQLiteDatabase.CREATE_IF_NECESSARY);

		} catch (Exception e) {
			Log.e("DATABASE", e.getMessage());
			return;
		}
		database.execSQL(DATABASE_CREATE);
		database.execSQL(DATABASE_CREATE2);

		database.execSQL(LOG_NOTES_CREATE);
		database.execSQL(FILL_LOG_NOTE);
		database.execSQL(FILL_DEFAULT_LOGFOOTER);
		database.execSQL(TB_CREATE);
		database.execSQL(IMAGE_CREATE);
		database.execSQL(GROUPS_CREATE);
		database.setVersion(DATABASE_VERSION);
		// Migrate data from the old internal database, if it exists
		SQLiteDatabase dbOld = null;
		// The old database is only looked for when external storage is mounted; a missing file
		// makes the open throw, which is logged and leaves dbOld null so nothing is migrated.
		try {
			if (isSdPresent()) {
				File f = mCtx.getDatabasePath("geocacherdata");
				dbOld = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
			}
		} catch (Exception e) {
			Log.e("ERROR", e.getMessage());
		}
		if (dbOld != null) {
			// Each old cache row is saved through a CacheDbAdapter, and the login pair is copied
			// with it.
			CacheDbAdapter db = new CacheDbAdapter(mCtx);
			List<CacheInfo> ci = fetchAll(dbOld);
			for (int i = 0; i < ci.size(); i++)
				ci.get(i).Save(db);
			String[] set = getLoginSetting(dbOld);
			// getLoginSetting always returns two entries, with empty strings where a setting is
			// missing, so this check passes whenever it is reached.
			if (set != null && set.length == 2) {

				db.setLoginPassword(set[0], set[1]);

			}
			db.close();

			dbOld.close();
			// The old file is removed only after its data has been read and both handles closed.
			mCtx.deleteDatabase("geocacherdata");
		}
	}

	/**
	 * Blocks are cumulative, not exclusive: a file at version 11 runs the steps for 12, 13 and 14,
	 * adding attributes, favorites, gcvote, gcvotes and offlinelog. Statements run on the database
	 * field rather than the db argument, and the constructor passes the same object. An exception
	 * from any ALTER skips all later steps.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (oldVersion < 4) {
			database.execSQL(LOG_NOTES_CREATE);
			database.execSQL(FILL_LOG_NOTE);
			database.execSQL(FILL_DEFAULT_LOGFOOTER);
			database.execSQL(CACHE_LOGS);

		}
		if (oldVersion < 5) {
			database.execSQL(TB_CREATE);
			database.execSQL(IMAGE_CREATE);
		}
		if (oldVersion < 6) {
			database.execSQL(GROUPS_CREATE);
			database.execSQL(CACHE_ALTER);
			database.execSQL(CACHE_ALTER2);
			database.execSQL(CACHE_ALTER3);
		}
		if (oldVersion < 7) {
			database.execSQL(CACHE_ALTER4);
			database.execSQL(CACHE_ALTER5);
			database.execSQL(CACHE_ALTER6);
			database.execSQL(CACHE_ALTER7);
			// Fills the new trig columns for existing rows, converting degrees to radians:
			// latitude 60 gives 60/180·π = π/3, so cos_lat is 0.5 and sin_lat about 0.866. A row
			// that fails is logged and skipped.
			try {
				Cursor mCursor = database.rawQuery("select id,latitude,longitude from cache", new String[] {});

				if (mCursor != null) {
					while (mCursor.moveToNext()) {
						int id = mCursor.getInt(mCursor.getColumnIndex("id"));
						double latitude = mCursor.getDouble(mCursor.getColumnIndex("latitude"));
						double longitude = mCursor.getDouble(mCursor.getColumnIndex("longitude"));
						try {
							ContentValues initialValues = new ContentValues();
							initialValues.put("cos_lat", Math.cos(latitude / 180.0 * Math.PI));
							initialValues.put("sin_lat", Math.sin(latitude / 180.0 * Math.PI));

							initialValues.put("cos_lon", Math.cos(longitude / 180.0 * Math.PI));
							initialValues.put("sin_lon", Math.sin(longitude / 180.0 * Math.PI));
							database.update("cache", initialValues, "id = ?", new String[] {
								Integer.toString(id)
							});
						} catch (Exception e) {
							Log.e("ERROR", e.getMessage());
						}

					}
					mCursor.close();
				}
			} catch (Exception e) {
				Log.e("ERROR", e.getMessage());
			}

		}
		// No step exists for version 8, so a file at 7 or 8 goes straight to this one.
		if (oldVersion < 9) {
			database.execSQL(CACHE_ALTER8);
		}
		if (oldVersion < 10) {
			database.execSQL(CACHE_ALTER9);
			database.execSQL(CACHE_ALTER10);
		}
		if (oldVersion < 11) {
			database.execSQL(CACHE_ALTER11);
			database.execSQL(CACHE_ALTER12);
		}
		if (oldVersion < 12) {
			database.execSQL(CACHE_ALTER13);
		}
		if (oldVersion < 13) {
			database.execSQL(CACHE_ALTER14);
			database.execSQL(CACHE_ALTER15);
			database.execSQL(CACHE_ALTER16);

		}
		if (oldVersion < 14) {
			database.execSQL(CACHE_ALTER17);
		}

	}

	public void close() {
		DBUtil.safeCloseDataBase(database);
	}

	public SQLiteDatabase getReadableDatabase() {
		// Unlike getWritableDatabase, a failed open here throws to the caller.
		database = SQLiteDatabase.openDatabase(DatabasePath(mCtx), null, SQLiteDatabase.OPEN_READONLY);
		return database;
	}

	public SQLiteDatabase getWritableDatabase() {
		String s = DatabasePath(mCtx);
		try {
			// On failure the error is logged and the field's previous value is returned, which may
			// be null or already closed.
			database = SQLiteDatabase.openDatabase(s, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
			Log.e("DATABASE", e.getMessage());
		}
		return database;
	}

	public List<CacheInfo> fetchAll(SQLiteDatabase db) throws SQLException {
		// Every cache row, waypoint rows included, becomes one CacheInfoGC whose waypoint list is
		// left unfilled.
		List<CacheInfo> list = new ArrayList<CacheInfo>();
		Cursor mCursor = db.rawQuery("select * from cache",

		new String[] {});
		if (mCursor != null) {
			while (mCursor.moveToNext()) {
				CacheInfo ci = FillCacheInfo(mCursor, false, db);
				list.add(ci);
			}

		}
		mCursor.close();
		return list;

	}

	public String[] getLoginSetting(SQLiteDatabase mDb) {
		Cursor cLogin = fetchSetting("login", mDb);
		Cursor cPassword = fetchSetting("password", mDb);
		String[] data = {
				"", ""
		};
		// Each value is read from the cursor's first row, where fetchSetting has already moved it;
		// a missing or failed lookup leaves an empty string.
		if (cLogin != null && cLogin.getCount() > 0)
			data[0] = cLogin.getString(0);
		if (cPassword != null && cPassword.getCount() > 0)
			data[1] = cPassword.getString(0);
		if (cLogin != null)
			cLogin.close();
		if (cPassword != null)
			cPassword.close();
		return data;
	}

	public Cursor fetchSetting(String name, SQLiteDatabase mDb) throws SQLException {
		Cursor mCursor = null;
		try {
			// Distinct query for the value column where name matches; a query error is logged and
			// null is returned, and any cursor returned must be closed by the caller.
			mCursor = mDb.query(true, "settings",

			new String[] {
				"value"
			},

			"name = ?",

			new String[] {
				name
			}, null, null, null, null);
		} catch (Exception e) {
			Log.e("ERROR", e.getMessage());
		}
		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	public CacheInfo FillCacheInfo(Cursor mCursor, boolean fillWaypoints, SQLiteDatabase db) {
		CacheInfo ci = new CacheInfoGC();
		ci.id = mCursor.getInt(mCursor.getColumnIndex("id"));
		ci.cacheid = mCursor.getString(mCursor.getColumnIndex("cacheid"));
		ci.waypointid = mCursor.getString(mCursor.getColumnIndex("waypointid"));
		ci.Latitude = mCursor.getFloat(mCursor.getColumnIndex("latitude"));
		ci.Latitude1 = mCursor.getInt(mCursor.getColumnIndex("latitude1"));
		ci.Latitude2 = mCursor.getFloat(mCursor.getColumnIndex("latitude2"));
		ci.Longitude = mCursor.getFloat(mCursor.getColumnIndex("longitude"));
		ci.Longitude1 = mCursor.getInt(mCursor.getColumnIndex("longitude1"));
		ci.Longitude2 = mCursor.getFloat(mCursor.getColumnIndex("longitude2"));
		ci.Name = mCursor.getString(mCursor.getColumnIndex("name"));
		ci.Listing = mCursor.getString(mCursor.getColumnIndex("listing"));
		// type, size and state hold enum ordinals, so stored type 2 maps to
		// EnumCacheType.values()[2], and an integer outside an enum's range throws
		// ArrayIndexOutOfBoundsException.
		ci.type = CacheInfo.EnumCacheType.values()[mCursor.getInt(mCursor.getColumnIndex("type"))];
		ci.size = CacheInfo.EnumCacheSize.values()[mCursor.getInt(mCursor.getColumnIndex("size"))];
		ci.difficulty = mCursor.getFloat(mCursor.getColumnIndex("difficulty"));
		ci.terain = mCursor.getFloat(mCursor.getColumnIndex("terain"));
		ci.Hint = mCursor.getString(mCursor.getColumnIndex("hint"));
		ci.Country = mCursor.getString(mCursor.getColumnIndex("country"));
		ci.GCcode = mCursor.getString(mCursor.getColumnIndex("gccode"));
		ci.author = mCursor.getString(mCursor.getColumnIndex("author"));
		ci.State = CacheInfo.EnumCacheState.values()[mCursor.getInt(mCursor.getColumnIndex("state"))];
		ci.Spoilers = mCursor.getString(mCursor.getColumnIndex("spoilers"));
		ci.Founded = mCursor.getInt(mCursor.getColumnIndex("founded"));
		// Waypoints are the rows sharing this cacheid that have a waypointid set; each gets only
		// position, name, listing and type.
		if (fillWaypoints && ci.cacheid != null) {
			Cursor mCursorw = db.rawQuery(
					"select * from cache where waypointid not null AND cacheid = ?",

					new String[] {
						ci.cacheid
					});
			while (mCursorw.moveToNext()) {
				CacheInfo w = new CacheInfoGC();
				w.id = mCursorw.getInt(mCursorw.getColumnIndex("id"));
				w.cacheid = mCursorw.getString(mCursorw.getColumnIndex("cacheid"));
				w.waypointid = mCursorw.getString(mCursorw.getColumnIndex("waypointid"));
				w.Latitude = mCursorw.getFloat(mCursorw.getColumnIndex("latitude"));
				w.Latitude1 = mCursorw.getInt(mCursorw.getColumnIndex("latitude1"));
				w.Latitude2 = mCursorw.getFloat(mCursorw.getColumnIndex("latitude2"));
				w.Longitude = mCursorw.getFloat(mCursorw.getColumnIndex("longitude"));
				w.Longitude1 = mCursorw.getInt(mCursorw.getColumnIndex("longitude1"));
				w.Longitude2 = mCursorw.getFloat(mCursorw.getColumnIndex("longitude2"));
				w.Name = mCursorw.getString(mCursorw.getColumnIndex("name"));
				w.Listing = mCursorw.getString(mCursorw.getColumnIndex("listing"));
				w.type = CacheInfo.EnumCacheType.values()[mCursorw.getInt(mCursorw.getColumnIndex("type"))];
				ci.waypoints.add(w);
			}
			mCursorw.close();
		}
		return ci;
	}

}
