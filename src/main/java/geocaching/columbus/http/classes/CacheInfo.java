/*
 * Models a geocache or one of its waypoints as a mutable record and maps it to rows of one SQLite
 * table, with helpers for coordinate text, type and size parsing, icon choice and rot13 hints.
 * FillCacheInfo turns a row into an object: it picks the concrete subclass from the stored gctype
 * through CacheInfoFactory and, on request, loads child waypoints and travel bugs. Save first
 * looks up an existing row id by waypointid, by name plus parent, by GC code or by cacheid, then
 * hands off to createCache, which inserts or updates and then saves the children. A row whose
 * waypointid is set is a waypoint, tied to its cache through parentid or a shared cacheid. Type,
 * size and state are stored as enum ordinals, so the enum order is part of the stored format.
 */
package geocaching.columbus.http.classes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import geocaching.columbus.CacheDbAdapter;
import geocaching.columbus.GpsData;
import geocaching.columbus.ListFilter;
import geocaching.columbus.R;
import geocaching.columbus.http.TravelBug;
import geocaching.columbus.http.factory.CacheInfoFactory;
import geocaching.columbus.search.DictionaryProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class CacheInfo {

	/**
	 * Converts between signed decimal degrees and the hemisphere, whole-degree and decimal-minute
	 * form. Latitude1/Longitude1 hold unsigned whole degrees and Latitude2/Longitude2 hold the
	 * minutes, while Latitude/Longitude keep the sign.
	 */
	public static class CoordsTransformer {

		public float Latitude = 0;
		public float Longitude = 0;
		public int Latitude1 = 0;
		public int Longitude1 = 0;
		public float Latitude2 = 0;
		public float Longitude2 = 0;

		/**
		 * (int) truncates toward zero before abs, so the split works the same for both
		 * hemispheres: -49.5 gives Latitude1 49 and Latitude2 (49.5 - 49) * 60 = 30.0, and
		 * Latitude stays -49.5.
		 */
		public CoordsTransformer(float latitude, float longitude) {
			Latitude = latitude;
			Longitude = longitude;
			Latitude1 = Math.abs((int) latitude);
			Longitude1 = Math.abs((int) longitude);
			Latitude2 = (Math.abs(latitude) - Latitude1) * 60f;
			Longitude2 = (Math.abs(longitude) - Longitude1) * 60f;
		}

		/**
		 * Expects six space-separated tokens such as "N 49° 30.000 E 016° 12.500": hemisphere,
		 * degrees with an optional degree sign, then minutes, once for each axis. With fewer
		 * tokens it returns early and every field stays 0. A token that does not parse throws
		 * NumberFormatException to the caller.
		 */
		public CoordsTransformer(String coords) {
			String coordsarray[] = coords.split(" ");
			if (coordsarray.length < 6)
				return;
			// 49 + 30.000 / 60 = 49.5. Only "S" (and "W" for longitude) makes the value negative;
			// any other letter leaves it positive.
			Latitude = Integer.parseInt(coordsarray[1].replace("°", "")) + Float.parseFloat(coordsarray[2]) / 60;
			Latitude1 = Integer.parseInt(coordsarray[1].replace("°", ""));
			Latitude2 = Float.parseFloat(coordsarray[2]);
			if (coordsarray[0].equals("S")) Latitude = -Latitude;
			Longitude = Integer.parseInt(coordsarray[4].replace("°", "")) + Float.parseFloat(coordsarray[5]) / 60;
			Longitude1 = Integer.parseInt(coordsarray[4].replace("°", ""));
			Longitude2 = Float.parseFloat(coordsarray[5]);
			if (coordsarray[3].equals("W")) Longitude = -Longitude;
		}

		/**
		 * Parses a single axis such as "W 16° 30.000'" after removing apostrophes: 16 + 30 / 60 =
		 * 16.5, negated to -16.5 for "S" or "W". Returns null when fewer than three tokens remain.
		 */
		public static Float GetFloat(String coords) {
			coords = coords.replace("'", "");
			String coordsarray[] = coords.split(" ");
			if (coordsarray.length < 3) return null;
			float result = Integer.parseInt(coordsarray[1].replace("°", "")) + Float.parseFloat(coordsarray[2]) / 60;
			if (coordsarray[0].equals("S") || coordsarray[0].equals("W")) result = -result;
			return result;
		}

		/**
		 * Rebuilds hemisphere, degrees and minutes from Latitude alone and ignores
		 * Latitude1/Latitude2. For 49.123456: deg 49, min 0.123456 * 60 = 7.40736, rounded to
		 * 7.407, giving "N 49 7.407". A latitude of exactly 0 gets "S", because the test is
		 * strictly greater than zero.
		 */
		public String LatitudeString() {
			String result = "";
			int deg; double min;
			deg = (int) Math.floor(Math.abs(Latitude));
			min = Math.abs(Latitude) - deg;
			min = min * 60;
			// Rounds the minutes to three decimals by scaling by 1000, rounding to a long and
			// dividing back.
			min = Math.round(min * 1000) / 1000.0;
			
			result = String.format("%s %s %s", new Object[] {(Latitude > 0) ? "N" : "S", deg , min });
			return result;
		}

		/**
		 * Same steps as LatitudeString, using E/W and Longitude.
		 */
		public String LongitudeString() {
			String result = "";
			int deg; double min;
			deg = (int) Math.floor(Math.abs(Longitude));
			min = Math.abs(Longitude) - deg;
			min = min * 60;		
			min = Math.round(min * 1000) / 1000.0;
			
			result = String.format("%s %s %s", new Object[] {(Longitude > 0) ? "E" : "W", deg , min });
			return result;
		}
	}

	/**
	 * Stored in the database by ordinal() and read back through values()[n]. New constants must go
	 * at the end, or rows already saved will map to the wrong type.
	 */
	public enum EnumCacheType {
		Traditional, Multi, Mystery, Project, Letterbox, Wherigo, Event, MegaEvent, TrashEvent, EarthCache, GPSAdventures, Virtual, Webcam, Locationless, Undefined, ParkingArea, QuestionToAnswer, FinalLocation, ReferencePoint, StageOfMulticache, Trailhead, TenYears, Quiz, Moving, Other, DriveIn, Math, GuestBook, MP3, USB
	}

	/**
	 * Persisted by ordinal like EnumCacheType, so the order must not change.
	 */
	public enum EnumCacheSize {
		Micro, Small, Regular, Large, Other, NotListed, VeryLarge, NoContainer, Nano
	}

	/**
	 * Persisted by ordinal in the "state" column.
	 */
	public enum EnumCacheState {
		Enabled, Disabled, Archived
	}

	/**
	 * Set by Stop(), together with the same flag on the TravelBug held in tb.
	 */
	public boolean Stop = false;
	public String Name = "";
	public String GCcode = "";
	public String Hint = "";
	public String author = "";
	public Date hiddendate = null;
	public Date editdate = null;
	public EnumCacheType type = EnumCacheType.Undefined;
	public EnumCacheSize size = EnumCacheSize.NotListed;
	public float difficulty = 0;
	public float terain = 0;
	/**
	 * 0 means the object has no row yet. createCache inserts when id is 0 or less and updates the
	 * row "id = id" otherwise.
	 */
	public int id = 0;
	/**
	 * -1 means no parent. createCache writes parentid only when it is not -1, and FillCacheInfo
	 * leaves -1 when the column is NULL.
	 */
	public int parentid = -1;
	public int originalid = -1;
	public String cacheid = null;
	/**
	 * A null waypointid marks a main cache row; the queries below tell caches from waypoints with
	 * "waypointid is null".
	 */
	public String waypointid = null;
	public String Listing = "";
	public String Logs = "";
	public float Latitude = 0;
	public float Longitude = 0;
	public float Latitude1 = 0;
	public float Longitude1 = 0;
	public float Latitude2 = 0;
	public float Longitude2 = 0;
	public String Distance;
	public String Country = "";
	public String Spoilers = "";
	public EnumCacheState State = EnumCacheState.Enabled;
	public String Note = null;
	public List<CacheInfo> waypoints = new ArrayList<CacheInfo>();
	public List<TravelBug> travelbugs = new ArrayList<TravelBug>();
	/**
	 * ResourceTypeSmall shows 1 and 2 with their own icons, ahead of state and type.
	 */
	public int Founded = 0;
	DictionaryProvider d = new DictionaryProvider();
	/**
	 * Saved to the "tb" column. FillCacheInfo replaces it with the size of the loaded travelbugs
	 * list when it loads them.
	 */
	public int TravelBugs = 0;
	/**
	 * -1 means no group. It is stored as NULL, and list queries turn NULL back into -1 with
	 * ifnull.
	 */
	public int GroupID = -1;
	TravelBug tb = null;
	public int gctype = 0;
	public boolean selected = false;
	public boolean reverseLog = false;

	public String mapIndex = "";
	public int mapP1 = 0;
	public int mapP2 = 0;

	public String Attributes = "";
	public int favorites = 0;
	public float gcvote = 0;
	public int gcvotes = 0;
	public String offlinelog = "";

	/**
	 * Concrete subclasses, created through CacheInfoFactory.GetCache from gctype, supply these.
	 */
	public abstract void OpenWebDetail(GpsData data);
	public abstract boolean EnableLog();
	public abstract boolean EnablePassword();
	public abstract String GetBaseUrl();
	
	public abstract boolean Refresh(GpsData data, String html);
	public abstract boolean Refresh(GpsData data);
	public abstract String FormatLogVisitString(String log);
	public abstract void LogVisit(GpsData data, int logtype, String message, GregorianCalendar date, String password,
			List<TravelBug> tbs);

	/**
	 * Every query in this class reads or writes this single table, for caches and waypoints alike.
	 */
	private static String DATABASE_TABLE = "cache";

	/**
	 * Returns null when no row has this id or the query throws; the error is logged. It loads
	 * waypoints and, for a main cache, its travel bugs.
	 */
	public static CacheInfo getCacheById(CacheDbAdapter ctx, int id) {
		CacheInfo ci = null;
		Cursor mCursor = null;
		try {
			mCursor = ctx.mDb.rawQuery("select * from " + DATABASE_TABLE + " where id = ?",
					new String[] { Integer.toString(id) });
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			ci = FillCacheInfo(ctx, mCursor, true);
		}

		if (mCursor != null) {
			mCursor.close();
		}
		return ci;
	}
	
	/**
	 * Writes every persisted field to one row and returns the new row id on insert, or the number
	 * of rows changed on update. It returns 0 when the call throws. Callers set id beforehand (see
	 * Save) to pick between insert and update.
	 */
	private long createCache(CacheDbAdapter ctx, boolean createWaypoints) {

		boolean create = true;
		if (id > 0)
			create = false;
		// A null GCcode, cacheid, waypointid, hiddendate, Note or offlinelog is stored as NULL
		// rather than being left out, so an update clears the old value.
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", Name);
		    initialValues.put("author", author);
		if (parentid != -1)
			initialValues.put("parentid", parentid);
		if (originalid != -1)
			initialValues.put("originalid", originalid);
		if (cacheid != null)
			initialValues.put("cacheid", cacheid);
		else
			initialValues.putNull("cacheid");

		initialValues.put("gctype", gctype);

		if (GCcode != null)
			initialValues.put("gccode", GCcode);
		else
			initialValues.putNull("gccode");

		if (waypointid != null)
			initialValues.put("waypointid", waypointid);
		else
			initialValues.putNull("waypointid");

		if (hiddendate != null)
			initialValues.put("hiddendate", CacheInfo.dateFormat.format(hiddendate));
		else
			initialValues.putNull("hiddendate");

		if (GroupID != -1)
			initialValues.put("groupid", GroupID);
		else
			initialValues.putNull("groupid");

		if (Note != null)
			initialValues.put("note", Note);
		else
			initialValues.putNull("note");

		if (offlinelog != null)
			initialValues.put("offlinelog", offlinelog);
		else
			initialValues.putNull("offlinelog");
		
		initialValues.put("listing", Listing);
		initialValues.put("logs", Logs);

		initialValues.put("hint", Hint);
		initialValues.put("spoilers", Spoilers);
		initialValues.put("founded", Founded);
		initialValues.put("state", State.ordinal());
		initialValues.put("latitude", Latitude);
		initialValues.put("longitude", Longitude);
		initialValues.put("latitude1", Latitude1);
		initialValues.put("longitude1", Longitude1);
		initialValues.put("latitude2", Latitude2);
		initialValues.put("longitude2", Longitude2);
		// The sines and cosines of the coordinates, in radians, are stored next to them. For
		// example, Latitude 60 gives cos_lat 0.5 and sin_lat about 0.866.
		initialValues.put("cos_lat", Math.cos((Latitude / 180.0f) * Math.PI));
		initialValues.put("sin_lat", Math.sin((Latitude / 180.0f) * Math.PI));
		initialValues.put("cos_lon", Math.cos((Longitude / 180.0f) * Math.PI));
		initialValues.put("sin_lon", Math.sin((Longitude / 180.0f) * Math.PI));
		initialValues.put("type", type.ordinal());
		initialValues.put("size", size.ordinal());
		initialValues.put("difficulty", difficulty);
		initialValues.put("terain", terain);
		initialValues.put("country", Country);
		initialValues.put("attributes", Attributes);
		initialValues.put("favorites", favorites);
		initialValues.put("gcvote", gcvote);
		initialValues.put("gcvotes", gcvotes);

		// createdate and lastfound are written only on insert, so an update keeps them; editdate
		// is stamped on each save.
		Date date = new Date();
		if (create)
			initialValues.put("createdate", dateFormat.format(date));
		if (create)
			initialValues.putNull("lastfound");
		initialValues.put("editdate", dateFormat.format(date));

		initialValues.put("tb", TravelBugs);
		long i = 0;
		try {
			if (create) {
				// On success insert returns the new rowid, which becomes this object's id, so the
				// children saved below get a valid parentid.
				i = ctx.mDb.insert(DATABASE_TABLE, null, initialValues);
				if (i > 0) this.id = (int) i;
			} else
				i = ctx.mDb.update(DATABASE_TABLE, initialValues, "id =" + this.id, null);
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}

		// Each waypoint is pointed at this id and saved with createwaypoints false, so nesting
		// goes only one level deep. This block runs even when the write above returned 0.
		if (createWaypoints) {
			if (waypoints.size() > 0) {
				for (int ii = 0; ii < waypoints.size(); ii++) {
					CacheInfo ciw = waypoints.get(ii);
					ciw.parentid = id;
					ciw.Save(ctx, false);
				}
			}
			for (TravelBug tb : travelbugs){
				tb.Save(ctx);
			}
		}

		return i;

	}

	/**
	 * Saves this object and its waypoints and travel bugs.
	 */
	public boolean Save(CacheDbAdapter ctx) {
		return Save(ctx, true);
	}

	/**
	 * Tries up to four lookups in turn to find an existing row, so that a re-imported cache
	 * updates its row instead of adding a duplicate. Each step runs only while id is still 0.
	 * Returns true when createCache reports a positive row id or update count.
	 */
	public boolean Save(CacheDbAdapter ctx, boolean createwaypoints) {
		// Waypoint match by waypointid alone, when both cacheid and a waypointid other than "" or
		// "0" are present.
		if (id == 0 && cacheid != null && waypointid != null && !waypointid.equals("") && !waypointid.equals("0")) {
			id = fetchByWaypointID(ctx, waypointid);
		}
		if (id == 0 && parentid > -1) {
			CacheInfo cii = GetByNameAndParent(ctx, Name, parentid, false);
			if (cii != null) {
				// A row with the same name under the same parent is reused when this object has no
				// waypointid, or when both waypointids are equal.
				if (waypointid == null || (cii.waypointid != null && waypointid != null && cii.waypointid.equals(waypointid)))
					id = cii.id;
			}
		}
		// GetByGC compares GC codes without regard to case.
		if (id == 0 && GCcode != null && !GCcode.equals("")) {
			CacheInfo cii = GetByGC(ctx, GCcode, false);
			if (cii != null) id = cii.id;
		}
		// Last lookup, for main caches only: the row with this cacheid and no waypointid.
		if (id == 0 && cacheid != null && waypointid == null)
			id = fetchByCacheID(ctx, cacheid);
		long i = createCache(ctx, createwaypoints);
		return (i > 0) ? true : false;
	}

	/**
	 * Rewrites only the name, coordinates, their trig columns, group and editdate of the row with
	 * the current id. It returns false when no row matched. Exceptions from update are not caught
	 * here.
	 */
	public boolean updateCacheCoordAndName(CacheDbAdapter ctx) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("name", Name);
		initialValues.put("latitude", Latitude);
		initialValues.put("longitude", Longitude);
		initialValues.put("latitude1", Latitude1);
		initialValues.put("longitude1", Longitude1);
		initialValues.put("latitude2", Latitude2);
		initialValues.put("longitude2", Longitude2);
		initialValues.put("cos_lat", Math.cos((Latitude / 180.0f) * Math.PI));
		initialValues.put("sin_lat", Math.sin((Latitude / 180.0f) * Math.PI));
		initialValues.put("cos_lon", Math.cos((Longitude / 180.0f) * Math.PI));
		initialValues.put("sin_lon", Math.sin((Longitude / 180.0f) * Math.PI));
		if (GroupID != -1)
			initialValues.put("groupid", GroupID);
		else
			initialValues.putNull("groupid");

		Date date = new Date();
		initialValues.put("editdate", dateFormat.format(date));

		return ctx.mDb.update(DATABASE_TABLE, initialValues, "id =" + id, null) > 0;
	}

	/**
	 * Returns the id of the first row with this waypointid, or 0 when there is none or the query
	 * failed.
	 */
	private int fetchByWaypointID(CacheDbAdapter ctx, String waypointid) throws SQLException {
		Cursor mCursor = null;
		try {
			mCursor = ctx.mDb.rawQuery("select * from " + DATABASE_TABLE + " where waypointid = ?",
					new String[] { waypointid });
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		int id = 0;
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			id = mCursor.getInt(mCursor.getColumnIndex("id"));
		}
		if (mCursor != null) mCursor.close();
		return id;
	}

	/**
	 * Finds the main cache row for cacheid, skipping its waypoints, and loads its waypoints and
	 * travel bugs. Returns null when there is no match.
	 */
	public static CacheInfo GetByCacheID(CacheDbAdapter ctx, String cacheid) {
		CacheInfo ci = null;
		Cursor mCursor = null;
		try {
			mCursor = ctx.mDb.rawQuery("select * from " + DATABASE_TABLE
							+ " where cacheid = ? and waypointid is null",
					new String[] { cacheid });
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			ci = FillCacheInfo(ctx, mCursor, true);
		}
		if (mCursor != null) mCursor.close();
		return ci;
	}

	/**
	 * Same lookup as GetByCacheID, but returns only the id, or 0.
	 */
	public static int fetchByCacheID(CacheDbAdapter ctx, String cacheid) {
		Cursor mCursor = null;
		try {
			mCursor = ctx.mDb.rawQuery("select * from " + DATABASE_TABLE
							+ " where cacheid = ? and waypointid is null",
					new String[] { cacheid });
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		int id = 0;
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			id = mCursor.getInt(mCursor.getColumnIndex("id"));
		}
		if (mCursor != null) mCursor.close();
		return id;
	}

	/**
	 * The "1 = 1" condition removes every row of the table. Returns true only when at least one
	 * row was removed.
	 */
	public static boolean deleteAllCaches(CacheDbAdapter ctx) {
		int i = 0;
		try {
			i = ctx.mDb.delete(DATABASE_TABLE, "1 = 1", null);
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		return i > 0;
	}

	/**
	 * Removes every row in the given group. Ungrouped rows are NULL and never match the equality
	 * test.
	 */
	public static boolean deleteForGroup(CacheDbAdapter ctx, int groupid) {
		int i = 0;
		try {
			i = ctx.mDb.delete(DATABASE_TABLE, "groupid = ?", new String[] { Integer.toString(groupid) });
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		return i > 0;
	}

	/**
	 * Moves every row of oldgroupid to newgroupid; -1 as the new group stores NULL. Rows already
	 * stored as NULL never match the "groupid = ?" test.
	 */
	public static boolean moveForGroup(CacheDbAdapter ctx, int oldgroupid, int newgroupid) {

		ContentValues initialValues = new ContentValues();
		if (newgroupid != -1)
			initialValues.put("groupid", newgroupid);
		else
			initialValues.putNull("groupid");

		int i = 0;
		try {
			i = ctx.mDb.update(DATABASE_TABLE, initialValues, "groupid = ?", new String[] { Integer.toString(oldgroupid) });
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		return i > 0;
	}
	
	/**
	 * Waypoints and travel bugs are removed along with the row only for a main cache: cacheid set,
	 * no waypointid, and a type other than Undefined. The row itself is then deleted by id.
	 */
	public boolean deleteCache(CacheDbAdapter ctx) {		
		if (cacheid != null && !cacheid.equals("") && (waypointid == null || waypointid.equals("")) && this.type != EnumCacheType.Undefined) {
			this.deleteWaypoints(ctx);
			TravelBug.DeleteForCache(ctx, cacheid);
		}
		int i = 0;
		try {
			i = ctx.mDb.delete(DATABASE_TABLE, "id = ?", new String[] { Integer.toString(id) });
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		return i > 0;
	}

	/**
	 * Deletes every waypoint row that shares this cacheid. A null cacheid returns true without
	 * touching the table. Otherwise it returns true only when at least one row was removed.
	 */
	public boolean deleteWaypoints(CacheDbAdapter ctx) {
		if (cacheid == null) return true;
		return ctx.mDb.delete(DATABASE_TABLE, "waypointid not null AND cacheid = ?", new String[] { cacheid }) > 0;
	}

	/**
	 * Looks only at waypoint rows, by exact GC code, and does not load children. An empty code
	 * returns null before any query.
	 */
	public static CacheInfo fetchWaypointByGCCode(CacheDbAdapter ctx, String code) {
		if (code.equals("")) return null;
		Cursor mCursor = null;
		try {
			mCursor = ctx.mDb.rawQuery("select * from " + DATABASE_TABLE + " where gccode = ? and waypointid is not null",
					new String[] { code });
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		CacheInfo ci = null;
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			ci = FillCacheInfo(ctx, mCursor, false);
		}
		if (mCursor != null) mCursor.close();
		return ci;
	}

	/**
	 * The cursor is used only to test whether a main row exists for cacheid. When neither that row
	 * nor an id exists, the cache and its children are inserted first. lastfound is then set to
	 * the current time on the row with this.id.
	 */
	public boolean updateLastFoundCache(CacheDbAdapter ctx) {
		Cursor mCursor = fetchCache(ctx, this.cacheid);
		if (this.id == 0 && (mCursor == null || mCursor.getCount() == 0))
			this.id = (int) this.createCache(ctx, true);
		ContentValues initialValues = new ContentValues();

		initialValues.put("lastfound", CacheInfo.dateFormat.format(new Date()));
		int i = 0;
		try {
			i = ctx.mDb.update(DATABASE_TABLE, initialValues, "id = ?", new String[] { Integer.toString(this.id) });
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		if (mCursor != null)
			mCursor.close();
		return i > 0;
	}

	/**
	 * Returns the cursor already on its first row, or null when the query threw; the caller must
	 * close it. String.valueOf sends a null cacheid as the text "null".
	 */
	public static Cursor fetchCache(CacheDbAdapter ctx, String cacheid) throws SQLException {

		Cursor mCursor = null;
		try {
			mCursor = ctx.mDb.rawQuery("select * from " + DATABASE_TABLE
							+ " where cacheid = ? AND waypointid IS NULL", new String[] { String.valueOf(cacheid) });
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		if (mCursor != null) mCursor.moveToFirst();
		return mCursor;

	}

	/**
	 * lower() on both sides makes the match case-insensitive, so "gc1abc" finds "GC1ABC". Only the
	 * first match is returned.
	 */
	public static CacheInfo GetByGC(CacheDbAdapter ctx, String gc, boolean loadwaypoints) {

		Cursor mCursor = null;
		try {
			mCursor = ctx.mDb.rawQuery("select * from " + DATABASE_TABLE + " where lower(gccode) = ?",
					new String[] { gc.toLowerCase() });
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		CacheInfo ci = null;
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			ci = FillCacheInfo(ctx, mCursor, loadwaypoints);
		}
		if (mCursor != null) mCursor.close();
		return ci;
	}
	
	/**
	 * A parentid of -1 or below means there is no parent, so it returns null without a query.
	 */
	public static CacheInfo GetByNameAndParent(CacheDbAdapter ctx, String name, int parentid, boolean loadwaypoints) {
		if(parentid<=-1) return null;
		Cursor mCursor = null;
		try {
			mCursor = ctx.mDb.rawQuery("select * from " + DATABASE_TABLE + " where name = ? and parentid = ?",
					new String[] { name, Integer.toString(parentid) });
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		
		CacheInfo ci = null;
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			ci = FillCacheInfo(ctx, mCursor, loadwaypoints);
		}
		if (mCursor != null) mCursor.close();
		return ci;
	}

	/**
	 * The id is passed as text and compared against the originalid column; the first match is
	 * returned.
	 */
	public static CacheInfo GetByOriginalID(CacheDbAdapter ctx, String originalid, boolean loadwaypoints) {

		Cursor mCursor = null;
		try {
			mCursor = ctx.mDb.rawQuery("select * from " + DATABASE_TABLE + " where originalid = ?",
					new String[] { originalid });
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		CacheInfo ci = null;
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			ci = FillCacheInfo(ctx, mCursor, loadwaypoints);
		}
		if (mCursor != null) mCursor.close();
		return ci;
	}

	/**
	 * Same case-insensitive match as GetByGC, but returns the open cursor on its first row (or
	 * null) for the caller to read and close.
	 */
	public static Cursor findbyGC(CacheDbAdapter ctx, String gc) {

		Cursor mCursor = null;
		try {
			mCursor = ctx.mDb.rawQuery("select * from " + DATABASE_TABLE + " where lower(gccode) = ?",
					new String[] { gc.toLowerCase() });
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		if (mCursor != null) mCursor.moveToFirst();
		return mCursor;
	}

	/**
	 * Projection for list screens. It must contain every column that FillCacheInfo reads without a
	 * getColumnIndex guard (gctype, id, cacheid, waypointid, name, type, size, difficulty, terain,
	 * gccode, author, state, founded, country). ifnull maps a missing group to -1.
	 */
	private static String listcolumns = "c.id, c.parentid, c.originalid, c.gctype, c.cacheid, c.note, c.state, c.gccode, c.waypointid,"
			+ "c.name, c.author, c.hiddendate, c.type, c.size, c.difficulty, c.terain, c.country, c.founded, c.latitude, c.longitude, "
			+ "ifnull(c.groupid,-1) as groupid, tb";

	/**
	 * Projection for the map. It must match the columns that FillCacheInfoMap reads.
	 */
	private static String listcolumnsmap = "c.id, c.parentid, c.originalid, c.gctype, c.name, c.gccode, c.state, c.type, c.founded, c.latitude, c.longitude";
	
	/**
	 * The filter supplies the clause that follows the table alias "c" and all bound parameters,
	 * including the values for limit and offset. A failed query is logged and yields an empty
	 * list.
	 */
	public static List<CacheInfo> fetchByFilter(CacheDbAdapter ctx, int count, int from, ListFilter filter) throws SQLException {

		List<CacheInfo> list = new ArrayList<CacheInfo>();
		String filterQuery = filter.GetQuery();
		String query = "select " + listcolumns + " from " + DATABASE_TABLE + " c " + filterQuery + " limit ? offset ?";
		Cursor mCursor = null;
		try {
			mCursor = ctx.mDb.rawQuery(query, filter.GetQueryParams(count, from));
		} catch (Exception e) {
			Log.e("ERROR", e.getMessage());
		}
		if (mCursor != null) {
			while (mCursor.moveToNext()) {
				// FillCacheInfo on the next line builds a fresh object and replaces the one
				// created here.
				CacheInfo ci = CacheInfoFactory.GetCache(mCursor.getInt(mCursor.getColumnIndex("gctype")));
				ci = FillCacheInfo(ctx, mCursor, false);
				list.add(ci);
			}
		}
		if (mCursor != null) mCursor.close();
		return list;
	}

	/**
	 * Uses FillCacheInfoMap, so each row costs no extra queries, unlike FillCacheInfo, which can
	 * look up a parent name per waypoint.
	 */
	public static List<CacheInfo> fetchByFilterMap(CacheDbAdapter ctx, int count, int from, ListFilter filter) {
		List<CacheInfo> list = new ArrayList<CacheInfo>();
		String query = "select " + listcolumnsmap + " from " + DATABASE_TABLE + " c " + filter.GetQuery()
				+ " limit ? offset ?";
		Cursor mCursor = null;
		try {
			mCursor = ctx.mDb.rawQuery(query, filter.GetQueryParams(count, from));
		} catch (Exception ex) {
			Log.e("ERROR", "" + ex.getMessage());
		}
		if (mCursor != null) {
			while (mCursor.moveToNext()) {
				CacheInfo ci = FillCacheInfoMap(mCursor);
				list.add(ci);
			}
		}
		if (mCursor != null) mCursor.close();
		return list;
	}

	/**
	 * Returns one page of rows sorted by name, count rows after skipping from. Exceptions from the
	 * query are not caught.
	 */
	public static List<CacheInfo> fetchAll(CacheDbAdapter ctx, int count, int from) throws SQLException {

		List<CacheInfo> list = new ArrayList<CacheInfo>();

		Cursor mCursor = ctx.mDb.rawQuery("select " + listcolumns + " from " + DATABASE_TABLE + " c " + " order by name"
				+ " limit ? offset ?", new String[] { Integer.toString(count), Integer.toString(from) });
		if (mCursor != null) {
			while (mCursor.moveToNext()) {
				CacheInfo ci = FillCacheInfo(ctx, mCursor, false);
				list.add(ci);
			}
		}
		if (mCursor != null) mCursor.close();
		return list;
	}

	/**
	 * Counts the rows selected by the filter's clause. The filter is given -1 for both paging
	 * arguments.
	 */
	public static int GetCountCachesFilter(CacheDbAdapter ctx, ListFilter filter) throws SQLException {
		int pocet = 0;
		Cursor mCursor = ctx.mDb.rawQuery("select COUNT(*) from " + DATABASE_TABLE + filter.GetQuery(),
				filter.GetQueryParams(-1, -1));
		
		if (mCursor != null) {
			mCursor.moveToNext();
			pocet = mCursor.getInt(0);
		}
		mCursor.close();
		return pocet;
	}

	/**
	 * Returns 0 when the adapter has no open database.
	 */
	public static int GetCountCaches(CacheDbAdapter ctx) throws SQLException {
		int pocet = 0;
		if (ctx.mDb != null) {
			Cursor mCursor = ctx.mDb.rawQuery("select COUNT(*) from " + DATABASE_TABLE, null);
			if (mCursor != null) {
				mCursor.moveToNext();
				pocet = mCursor.getInt(0);
			}
			if (mCursor != null)
				mCursor.close();
		}

		return pocet;
	}

	/**
	 * Builds an object of the subclass chosen by gctype. Columns absent from a narrow projection
	 * are skipped through getColumnIndex checks and keep their defaults. type, size and state
	 * index straight into values(), so an ordinal out of range throws. With fillWaypoints set it
	 * also runs the child queries below.
	 */
	public static CacheInfo FillCacheInfo(CacheDbAdapter ctx, Cursor mCursor, boolean fillWaypoints) {
		CacheInfo ci = CacheInfoFactory.GetCache(mCursor.getInt(mCursor.getColumnIndex("gctype")));
		ci.id = mCursor.getInt(mCursor.getColumnIndex("id"));
		ci.cacheid = mCursor.getString(mCursor.getColumnIndex("cacheid"));
		ci.waypointid = mCursor.getString(mCursor.getColumnIndex("waypointid"));
		ci.gctype = mCursor.getInt(mCursor.getColumnIndex("gctype"));
		// Both the presence test and the NULL test are needed: the column may be missing from the
		// projection, or it may be present and NULL, which keeps -1.
		if (mCursor.getColumnIndex("parentid") != -1 && !mCursor.isNull(mCursor.getColumnIndex("parentid")))
			ci.parentid = mCursor.getInt(mCursor.getColumnIndex("parentid"));
		if (mCursor.getColumnIndex("originalid") != -1 && !mCursor.isNull(mCursor.getColumnIndex("originalid")))
			ci.originalid = mCursor.getInt(mCursor.getColumnIndex("originalid"));
		if (mCursor.getColumnIndex("latitude") != -1) ci.Latitude = mCursor.getFloat(mCursor.getColumnIndex("latitude"));
		if (mCursor.getColumnIndex("latitude1") != -1) ci.Latitude1 = mCursor.getInt(mCursor.getColumnIndex("latitude1"));
		if (mCursor.getColumnIndex("latitude2") != -1) ci.Latitude2 = mCursor.getFloat(mCursor.getColumnIndex("latitude2"));
		if (mCursor.getColumnIndex("longitude") != -1) ci.Longitude = mCursor.getFloat(mCursor.getColumnIndex("longitude"));
		if (mCursor.getColumnIndex("note") != -1) ci.Note = mCursor.getString(mCursor.getColumnIndex("note"));
		if (mCursor.getColumnIndex("offlinelog") != -1) ci.offlinelog = mCursor.getString(mCursor.getColumnIndex("offlinelog"));
		// Dates are parsed with the shared dateFormat. Text that does not match is logged and
		// leaves the field null.
		if (mCursor.getColumnIndex("hiddendate") != -1) {			
			String hiddendate = mCursor.getString(mCursor.getColumnIndex("hiddendate"));			
			if( hiddendate!= null && !hiddendate.equals("")) {
				try {
					ci.hiddendate = dateFormat.parse(hiddendate);
				} catch (Exception e) {					
Log.e("E",""+e.toString());					
				};
			};
		}
		if (mCursor.getColumnIndex("editdate") != -1) {			
			String date = mCursor.getString(mCursor.getColumnIndex("editdate"));			
			if( date!= null && !date.equals("")) {
				try {
					ci.editdate = dateFormat.parse(date);
				} catch (Exception e) {					
Log.e("E",""+e.toString());					
				};
			};
		}
		
		if (mCursor.getColumnIndex("longitude1") != -1) ci.Longitude1 = mCursor.getInt(mCursor.getColumnIndex("longitude1"));
		if (mCursor.getColumnIndex("longitude2") != -1) ci.Longitude2 = mCursor.getFloat(mCursor.getColumnIndex("longitude2"));
		ci.Name = mCursor.getString(mCursor.getColumnIndex("name"));
		if (mCursor.getColumnIndex("listing") != -1) ci.Listing = mCursor.getString(mCursor.getColumnIndex("listing"));
		if (mCursor.getColumnIndex("groupid") != -1) ci.GroupID = mCursor.getInt(mCursor.getColumnIndex("groupid"));
		if (mCursor.getColumnIndex("logs") != -1) ci.Logs = mCursor.getString(mCursor.getColumnIndex("logs"));
		ci.type = EnumCacheType.values()[mCursor.getInt(mCursor.getColumnIndex("type"))];
		ci.size = EnumCacheSize.values()[mCursor.getInt(mCursor.getColumnIndex("size"))];
		ci.difficulty = mCursor.getFloat(mCursor.getColumnIndex("difficulty"));
		ci.terain = mCursor.getFloat(mCursor.getColumnIndex("terain"));
		if (mCursor.getColumnIndex("hint") != -1) ci.Hint = mCursor.getString(mCursor.getColumnIndex("hint"));
		if (mCursor.getColumnIndex("attributes") != -1) ci.Attributes = mCursor.getString(mCursor.getColumnIndex("attributes"));
		// for waypoints, Country holds the name of the parent cache
		if (ci.waypointid != null && ci.cacheid != null) {
			// Waypoint row: the name of the main cache that shares its cacheid.
			Cursor mCursorc;			
			mCursorc = ctx.mDb.rawQuery("select * from " + DATABASE_TABLE
							+ " where waypointid is null and cacheid = ?",
					new String[] { ci.cacheid });
			if (mCursorc.getCount() > 0) {
				mCursorc.moveToFirst();
				ci.Country = (mCursorc.getString(mCursorc.getColumnIndex("name")));
			}
			mCursorc.close();
		} else if (ci.parentid > -1) {
			// Row with a parent but no cacheid link: the name of the parent row.
			Cursor mCursorc;
			mCursorc = ctx.mDb.rawQuery("select * from " + DATABASE_TABLE
							+ " where waypointid is null and id = ?",
					new String[] { Integer.toString(ci.parentid) });
			if (mCursorc.getCount() > 0) {
				mCursorc.moveToFirst();
				ci.Country = (mCursorc.getString(mCursorc.getColumnIndex("name")));
			}
			mCursorc.close();
		} else
			ci.Country = (mCursor.getString(mCursor.getColumnIndex("country")));
		ci.GCcode = (mCursor.getString(mCursor.getColumnIndex("gccode")));
		ci.author = (mCursor.getString(mCursor.getColumnIndex("author")));
		ci.State = EnumCacheState.values()[mCursor.getInt(mCursor.getColumnIndex("state"))];
		if (mCursor.getColumnIndex("spoilers") != -1) ci.Spoilers = mCursor.getString(mCursor.getColumnIndex("spoilers"));
		ci.Founded = mCursor.getInt(mCursor.getColumnIndex("founded"));
		if (mCursor.getColumnIndex("tb") != -1) ci.TravelBugs = mCursor.getInt(mCursor.getColumnIndex("tb"));
		if (mCursor.getColumnIndex("favorites") != -1) ci.favorites = mCursor.getInt(mCursor.getColumnIndex("favorites"));
		if (mCursor.getColumnIndex("gcvote") != -1) ci.gcvote = mCursor.getFloat(mCursor.getColumnIndex("gcvote"));
		if (mCursor.getColumnIndex("gcvotes") != -1) ci.gcvotes = mCursor.getInt(mCursor.getColumnIndex("gcvotes"));
		// Children come from two sources: waypoints whose parentid is this row, and waypoints tied
		// only by cacheid with no parent set. Both queries use "select *", which
		// AddWaypointFromCursor needs.
		if (fillWaypoints) {
			Cursor mCursorw = ctx.mDb.rawQuery("select * from " + DATABASE_TABLE
					+ " where waypointid not null AND parentid = ?",
					new String[] { Integer.toString(ci.id) });
			AddWaypointFromCursor(ci, mCursorw);
			if (ci.cacheid != null) {
				mCursorw = ctx.mDb.rawQuery("select * from " + DATABASE_TABLE
								+ " where waypointid not null AND cacheid = ? and parentid is null",
						new String[] { ci.cacheid });
				AddWaypointFromCursor(ci, mCursorw);
				// Only a main cache loads travel bugs, and TravelBugs then becomes the size of
				// that list.
				if (ci.waypointid == null) {
					ci.travelbugs = TravelBug.GetForCache(ctx, ci.cacheid);
					ci.TravelBugs = ci.travelbugs.size();
				}
			}
		}
		return ci;
	}
	
	/**
	 * Appends one lightweight waypoint to ci.waypoints for each remaining row and closes the
	 * cursor. Most columns are read without a presence check, so the cursor must carry the full
	 * row.
	 */
	private static void AddWaypointFromCursor(CacheInfo ci, Cursor mCursorw){
		while (mCursorw.moveToNext()) {
			CacheInfo w = CacheInfoFactory
					.GetCache(mCursorw.getInt(mCursorw.getColumnIndex("gctype")));
			w.id = mCursorw.getInt(mCursorw.getColumnIndex("id"));
			if (mCursorw.getColumnIndex("parentid") != -1
					&& !mCursorw.isNull(mCursorw.getColumnIndex("parentid")))
				w.parentid = mCursorw.getInt(mCursorw
						.getColumnIndex("parentid"));
			// Read so that saving the parent, which saves its waypoints too, keeps their group.
			if (!mCursorw.isNull(mCursorw.getColumnIndex("groupid")))
				w.GroupID = mCursorw.getInt(mCursorw.getColumnIndex("groupid"));
			if (mCursorw.getColumnIndex("originalid") != -1
					&& !mCursorw.isNull(mCursorw.getColumnIndex("originalid")))
				w.originalid = mCursorw
						.getInt(mCursorw.getColumnIndex("originalid"));
			w.cacheid = mCursorw.getString(mCursorw.getColumnIndex("cacheid"));
			w.Note = mCursorw.getString(mCursorw.getColumnIndex("note"));
			w.waypointid = mCursorw.getString(mCursorw
					.getColumnIndex("waypointid"));
			w.Latitude = mCursorw.getFloat(mCursorw.getColumnIndex("latitude"));
			w.Latitude1 = mCursorw.getInt(mCursorw.getColumnIndex("latitude1"));
			w.Latitude2 = mCursorw.getFloat(mCursorw
					.getColumnIndex("latitude2"));
			w.Longitude = mCursorw.getFloat(mCursorw
					.getColumnIndex("longitude"));
			w.Longitude1 = mCursorw
					.getInt(mCursorw.getColumnIndex("longitude1"));
			w.Longitude2 = mCursorw.getFloat(mCursorw
					.getColumnIndex("longitude2"));
			w.Name = mCursorw.getString(mCursorw.getColumnIndex("name"));
			w.Listing = mCursorw
					.getString(mCursorw.getColumnIndex("listing"));
			w.type = EnumCacheType.values()[mCursorw.getInt(mCursorw
					.getColumnIndex("type"))];
			// A waypoint's Country holds its parent's name, as it does in FillCacheInfo.
			w.Country = ci.Name;
			ci.waypoints.add(w);
		}
		if (mCursorw != null)
			mCursorw.close();		
	}

	/**
	 * Fills only the fields the map needs and makes no further queries, so the cursor must hold
	 * every column in listcolumnsmap.
	 */
	public static CacheInfo FillCacheInfoMap(Cursor mCursor) {
		CacheInfo ci = CacheInfoFactory.GetCache(mCursor.getInt(mCursor.getColumnIndex("gctype")));
		ci.id = mCursor.getInt(mCursor.getColumnIndex("id"));
		ci.gctype = mCursor.getInt(mCursor.getColumnIndex("gctype"));
		if (mCursor.getColumnIndex("parentid") != -1 && !mCursor.isNull(mCursor.getColumnIndex("parentid")))
			ci.parentid = mCursor.getInt(mCursor.getColumnIndex("parentid"));
		if (mCursor.getColumnIndex("originalid") != -1 && !mCursor.isNull(mCursor.getColumnIndex("originalid")))
			ci.originalid = mCursor.getInt(mCursor.getColumnIndex("originalid"));
		ci.Latitude = mCursor.getFloat(mCursor.getColumnIndex("latitude"));
		ci.Longitude = mCursor.getFloat(mCursor.getColumnIndex("longitude"));
		ci.State = EnumCacheState.values()[mCursor.getInt(mCursor.getColumnIndex("state"))];
		ci.type = EnumCacheType.values()[mCursor.getInt(mCursor.getColumnIndex("type"))];
		ci.Name = mCursor.getString(mCursor.getColumnIndex("name"));
		ci.GCcode = (mCursor.getString(mCursor.getColumnIndex("gccode")));
		ci.Founded = mCursor.getInt(mCursor.getColumnIndex("founded"));
		return ci;
	}

	/**
	 * Returns false for exactly eight types: Undefined, ParkingArea, QuestionToAnswer,
	 * FinalLocation, ReferencePoint, StageOfMulticache, Trailhead and TenYears. Every other type
	 * returns true.
	 */
	public Boolean IsCache() {
		if (type == EnumCacheType.Traditional || type == EnumCacheType.Multi || type == EnumCacheType.Mystery
				|| type == EnumCacheType.Project || type == EnumCacheType.Letterbox || type == EnumCacheType.Wherigo
				|| type == EnumCacheType.Event || type == EnumCacheType.MegaEvent
				|| type == EnumCacheType.TrashEvent || type == EnumCacheType.EarthCache
				|| type == EnumCacheType.GPSAdventures || type == EnumCacheType.Virtual || type == EnumCacheType.Webcam
				|| type == EnumCacheType.Locationless
				|| type == EnumCacheType.Quiz
				|| type == EnumCacheType.Moving
				|| type == EnumCacheType.Other
				|| type == EnumCacheType.DriveIn
				|| type == EnumCacheType.Math
				|| type == EnumCacheType.GuestBook
				|| type == EnumCacheType.MP3
				|| type == EnumCacheType.USB				
				)

			return true;
		else
			return false;
	}

	/**
	 * Every instance gets its own TravelBug, which Stop() uses.
	 */
	public CacheInfo() {
		tb = new TravelBug();
	}

	/**
	 * Raises the Stop flag on this object and on tb.
	 */
	public void Stop() {
		tb.Stop = true;
		this.Stop = true;
	};

	/**
	 * Matches substrings of the lowercased text, so the order of the tests decides the result.
	 * Longer phrases come before the words they contain: "Mega-Event Cache" hits "mega-event"
	 * before the plain "event" test can turn it into Event. Likewise "virtual stage" comes before
	 * "virtual" and "stages of a multicache" before "multi". Text that matches nothing gives
	 * Undefined.
	 */
	public void SetType(String ctype) {
		ctype = ctype.toLowerCase();
		if (ctype.contains("traditional") || ctype.contains("tradycyjna") || ctype.contains("traditionell") || ctype.contains("tradiční"))
			type = EnumCacheType.Traditional;
		else if (ctype.contains("stages of a multicache") || ctype.contains("physical stage"))
			type = EnumCacheType.StageOfMulticache;
		else if (ctype.contains("multi"))
			type = EnumCacheType.Multi;
		else if (ctype.contains("unknown") || ctype.contains("mystery") || ctype.contains("zagadkowa"))
			type = EnumCacheType.Mystery;
		else if (ctype.contains("earthcache") || ctype.contains("earth keš"))
			type = EnumCacheType.EarthCache;
		else if (ctype.contains("project"))
			type = EnumCacheType.Project;
		else if (ctype.contains("letterbox") || ctype.contains("lettres"))
			type = EnumCacheType.Letterbox;
		else if (ctype.contains("wherigo"))
			type = EnumCacheType.Wherigo;
		else if (ctype.contains("lost and found"))
			type = EnumCacheType.TenYears;
		else if (ctype.contains("mega-event"))
			type = EnumCacheType.MegaEvent;
		else if (ctype.contains("cache in trash"))
			type = EnumCacheType.TrashEvent;
		else if (ctype.contains("event cache") || ctype.contains("event") || ctype.contains("wydarzenie"))
			type = EnumCacheType.Event;
		else if (ctype.contains("gps adventures"))
			type = EnumCacheType.GPSAdventures;
		else if (ctype.contains("virtual stage") || ctype.contains("question to answer") || ctype.contains("odpowiedź na pytanie") || ctype.contains("odpověď na otázku") || ctype.contains("frage zur beantwortung") || ctype.contains("répondre") || ctype.contains("beantwoord vraag"))
			type = EnumCacheType.QuestionToAnswer;
		else if (ctype.contains("virtual") || ctype.contains("wirtualna") || ctype.contains("virtuell"))
			type = EnumCacheType.Virtual;
		else if (ctype.contains("webcam"))
			type = EnumCacheType.Webcam;
		else if (ctype.contains("locationless"))
			type = EnumCacheType.Locationless;
		else if (ctype.contains("parking area") || ctype.contains("parc de stationnement") || ctype.contains("parkplatz") || ctype.contains("parkoviště") || ctype.contains("parkeerplaats"))
			type = EnumCacheType.ParkingArea;
		else if (ctype.contains("final location"))
			type = EnumCacheType.FinalLocation;
		else if (ctype.contains("reference point"))
			type = EnumCacheType.ReferencePoint;
		else if (ctype.contains("trailhead"))
			type = EnumCacheType.Trailhead;
		else if (ctype.contains("moving") || ctype.contains("mobilna") || ctype.contains("rörlig"))
			type = EnumCacheType.Moving;
		else if (ctype.contains("quiz") || ctype.contains("kvíz"))
			type = EnumCacheType.Quiz;
		else if (ctype.contains("other") || ctype.contains("okänd"))
			type = EnumCacheType.Other;
		else if (ctype.contains("drive"))
			type = EnumCacheType.DriveIn;
		else if (ctype.contains("guest book") || ctype.contains("gästbokscache"))
			type = EnumCacheType.GuestBook;
		else if (ctype.contains("mp3"))
			type = EnumCacheType.MP3;
		else if (ctype.contains("usb"))
			type = EnumCacheType.USB;
		else
			type = EnumCacheType.Undefined;
	}

	/**
	 * Display name for types whose enum name is not readable as is; every other type falls back to
	 * its enum name.
	 */
	public String GetType() {
		switch (type) {
		case ParkingArea:
			return "Parking area";
		case ReferencePoint:
			return "Reference point";
		case StageOfMulticache:
			return "Stages of multicache";
		case FinalLocation:
			return "Final location";
		case GPSAdventures:
			return "GPS Adventures";
		case TrashEvent:
			return "Trash event";
		case TenYears:
			return "Ten years of geocaching";
		case MegaEvent:
			return "Mega event";
		case Trailhead:
			return "Trailhead";
		case DriveIn:
			return "Drive In";
		case QuestionToAnswer:
			return "Question to answer";
		case GuestBook:
			return "Guestbook";
		case EarthCache:
			return "Earth cache";
		default:
			return type.toString();
		}
	}

	/**
	 * Maps the listed numeric codes to types; any other code gives Undefined.
	 */
	public void SetType(int ctype) {		
		if (ctype == 2)
			type = EnumCacheType.Traditional;
		else if (ctype == 3)
			type = EnumCacheType.Multi;		
		else if (ctype == 8)
			type = EnumCacheType.Mystery;
		else if (ctype == 137)
			type = EnumCacheType.EarthCache;
		else if (ctype == 32)
			type = EnumCacheType.Project;
		else if (ctype == 5)
			type = EnumCacheType.Letterbox;
		else if (ctype == 1858)
			type = EnumCacheType.Wherigo;
		else if (ctype == 6)
			type = EnumCacheType.Event;
		else if (ctype == 13)
			type = EnumCacheType.TrashEvent;
		else if (ctype == 1304)
			type = EnumCacheType.GPSAdventures;
		else if (ctype == 4)
			type = EnumCacheType.Virtual;
		else if (ctype == 11)
			type = EnumCacheType.Webcam;
		else if (ctype == 12)
			type = EnumCacheType.Locationless;
		else if (ctype == 80)
			type = EnumCacheType.TenYears;		
		else
			type = EnumCacheType.Undefined;
	}

	/**
	 * Substring matching in a fixed order, as in SetType: "xlarge" is tested before "large" so
	 * that "XLarge" becomes VeryLarge, not Large. No match gives NotListed.
	 */
	public void SetSize(String csize) {
		csize = csize.toLowerCase();
		if (csize.contains("micro") || csize.contains("mikro"))
			size = EnumCacheSize.Micro;
		else if (csize.contains("small") || csize.contains("malá"))
			size = EnumCacheSize.Small;
		else if (csize.contains("regular") || csize.contains("normální"))
			size = EnumCacheSize.Regular;
		else if (csize.contains("xlarge"))
			size = EnumCacheSize.VeryLarge;
		else if (csize.contains("large") || csize.contains("velká"))
			size = EnumCacheSize.Large;
		else if (csize.contains("other"))
			size = EnumCacheSize.Other;
		else if (csize.contains("virtual") || csize.contains("bez schránky"))
			size = EnumCacheSize.NoContainer;
		else if (csize.contains("nano"))
			size = EnumCacheSize.Nano;
		else
			size = EnumCacheSize.NotListed;
	}

	/**
	 * Readable text for the three sizes whose enum names run words together; other sizes use the
	 * enum name.
	 */
	public String GetSize() {
		switch (size) {
		case NoContainer:
			return "No container";
		case VeryLarge:
			return "Very large";
		case NotListed:
			return "Not listed";
		default:
			return size.toString();
		}
	}

	/**
	 * Applies rot13 to the lowercased, trimmed hint, swapping each letter a–m with the letter 13
	 * places later and back. Text from "[" through "]" is copied unchanged. Example: "Uryy [abc]
	 * jbeyq" gives "hell [abc] world" with "jbeyq" turned into "world". Characters outside a–z are
	 * copied as they are.
	 */
	public String TranslateHint() {
		String hint = CacheInfo.this.Hint;
		hint = hint.toLowerCase().trim();
		String s1 = "abcdefghijklm";
		String s2 = "nopqrstuvwxyz";
		String res = "";
		// Cleared at "[" and set again at "]". Both brackets are copied because neither is a
		// letter.
		boolean neprekladej = true;
		for (int i = 0; i < hint.length(); i++) {
			if (hint.substring(i, i + 1).equals("[")) {
				neprekladej = false;
			} else if (hint.substring(i, i + 1).equals("]")) {
				neprekladej = true;
			}
			if (s1.indexOf(hint.substring(i, i + 1)) != -1 && neprekladej) {
				int c = s1.indexOf(hint.substring(i, i + 1));
				res = res + s2.substring(c, c + 1);
			} else if (s2.indexOf(hint.substring(i, i + 1)) != -1 && neprekladej) {
				int c = s2.indexOf(hint.substring(i, i + 1));
				res = res + s1.substring(c, c + 1);
			} else {
				res = res + hint.substring(i, i + 1);
			}
		}
		return res;

	}

	/**
	 * Same rot13 as TranslateHint, which is its own inverse: "hello" gives "uryyb". Unlike
	 * TranslateHint, it does not trim the text.
	 */
	public String EncodeHint(String hint) {
		hint = hint.toLowerCase();
		String s1 = "abcdefghijklm";
		String s2 = "nopqrstuvwxyz";
		String res = "";
		boolean neprekladej = true;
		for (int i = 0; i < hint.length(); i++) {
			if (hint.substring(i, i + 1).equals("[")) {
				neprekladej = false;
			} else if (hint.substring(i, i + 1).equals("]")) {
				neprekladej = true;
			}
			if (s2.indexOf(hint.substring(i, i + 1)) != -1 && neprekladej) {
				int c = s2.indexOf(hint.substring(i, i + 1));
				res = res + s1.substring(c, c + 1);
			} else if (s1.indexOf(hint.substring(i, i + 1)) != -1 && neprekladej) {
				int c = s1.indexOf(hint.substring(i, i + 1));
				res = res + s2.substring(c, c + 1);
			} else {
				res = res + hint.substring(i, i + 1);
			}
		}
		return res;

	}

	/**
	 * Falls through a fixed chain of types; Other, Quiz and Math share the mystery icon. Undefined
	 * is the only type that reaches the waypoint icon. DriveIn, GuestBook, MP3 and USB are
	 * excluded from that last branch and keep the traditional default.
	 */
	public int ResourceType() {
		int ic = R.drawable.icon_traditional;
		if (this.type == CacheInfo.EnumCacheType.Traditional)
			ic = R.drawable.icon_traditional;
		else if (this.type == CacheInfo.EnumCacheType.Multi)
			ic = R.drawable.icon_multi;
		else if (this.type == CacheInfo.EnumCacheType.EarthCache)
			ic = R.drawable.icon_earthcache;
		else if (this.type == CacheInfo.EnumCacheType.Event)
			ic = R.drawable.icon_event;
		else if (this.type == CacheInfo.EnumCacheType.GPSAdventures)
			ic = R.drawable.icon_gpsadventures;
		else if (this.type == CacheInfo.EnumCacheType.Letterbox)
			ic = R.drawable.icon_letterbox;
		else if (this.type == CacheInfo.EnumCacheType.Locationless)
			ic = R.drawable.icon_locationless;
		else if (this.type == CacheInfo.EnumCacheType.MegaEvent)
			ic = R.drawable.icon_megaevent;
		else if (this.type == CacheInfo.EnumCacheType.Mystery)
			ic = R.drawable.icon_mystery;
		else if (this.type == CacheInfo.EnumCacheType.Project)
			ic = R.drawable.icon_ape;
		else if (this.type == CacheInfo.EnumCacheType.TrashEvent)
			ic = R.drawable.icon_eventtrash;
		else if (this.type == CacheInfo.EnumCacheType.Virtual)
			ic = R.drawable.icon_virtual;
		else if (this.type == CacheInfo.EnumCacheType.Webcam)
			ic = R.drawable.icon_webcam;
		else if (this.type == CacheInfo.EnumCacheType.Wherigo)
			ic = R.drawable.icon_whereigo;
		else if (this.type == CacheInfo.EnumCacheType.FinalLocation)
			ic = R.drawable.icon_final;
		else if (this.type == CacheInfo.EnumCacheType.ParkingArea)
			ic = R.drawable.icon_parking;
		else if (this.type == CacheInfo.EnumCacheType.QuestionToAnswer)
			ic = R.drawable.icon_question;
		else if (this.type == CacheInfo.EnumCacheType.ReferencePoint)
			ic = R.drawable.icon_reference;
		else if (this.type == CacheInfo.EnumCacheType.StageOfMulticache)
			ic = R.drawable.icon_stageofmulticache;
		else if (this.type == CacheInfo.EnumCacheType.Trailhead)
			ic = R.drawable.icon_trailhead;
		else if (this.type == CacheInfo.EnumCacheType.TenYears)
			ic = R.drawable.icon_tenyears;
		else if (this.type == CacheInfo.EnumCacheType.Other)
			ic = R.drawable.icon_mystery;
		else if (this.type == CacheInfo.EnumCacheType.Quiz)
			ic = R.drawable.icon_mystery;
		else if (this.type == CacheInfo.EnumCacheType.Math)
			ic = R.drawable.icon_mystery;
		else if (this.type == CacheInfo.EnumCacheType.Moving)
			ic = R.drawable.icon_moving;
		else if (this.type != CacheInfo.EnumCacheType.DriveIn
				&& this.type != CacheInfo.EnumCacheType.GuestBook
				&& this.type != CacheInfo.EnumCacheType.MP3
				&& this.type != CacheInfo.EnumCacheType.USB)
			ic = R.drawable.icon_waypoint;
		return ic;
	}

	/**
	 * Only three types get their own extra-small icon; every other type gets the neutral one.
	 */
	public int ResourceTypeExtraSmall() {
		if (this.type == CacheInfo.EnumCacheType.Traditional)
			return R.drawable.iconss_traditional;
		else if (this.type == CacheInfo.EnumCacheType.Multi)
			return R.drawable.iconss_multi;
		else if (this.type == CacheInfo.EnumCacheType.Mystery)
			return R.drawable.iconss_mystery;
		else
			return R.drawable.iconss_neutral;
	}

	/**
	 * Found markers and the Disabled state take precedence over type, so a found Multi shows the
	 * smile icon. As in ResourceType, DriveIn, GuestBook, MP3 and USB keep the default traditional
	 * icon and Undefined gets the waypoint icon.
	 */
	public int ResourceTypeSmall() {
		int ic = R.drawable.icons_traditional;
		if (this.Founded == 1)
			ic = R.drawable.icon_smile;
		else if (this.Founded == 2)
			ic = R.drawable.icon_star;
		else if (this.State == CacheInfo.EnumCacheState.Disabled)
			ic = R.drawable.icon_disabled;
		else if (this.type == CacheInfo.EnumCacheType.Traditional)
			ic = R.drawable.icons_traditional;
		else if (this.type == CacheInfo.EnumCacheType.Multi)
			ic = R.drawable.icons_multi;
		else if (this.type == CacheInfo.EnumCacheType.EarthCache)
			ic = R.drawable.icons_earthcache;
		else if (this.type == CacheInfo.EnumCacheType.Event)
			ic = R.drawable.icons_event;
		else if (this.type == CacheInfo.EnumCacheType.GPSAdventures)
			ic = R.drawable.icons_gpsadventures;
		else if (this.type == CacheInfo.EnumCacheType.Letterbox)
			ic = R.drawable.icons_letterbox;
		else if (this.type == CacheInfo.EnumCacheType.Locationless)
			ic = R.drawable.icons_locationless;
		else if (this.type == CacheInfo.EnumCacheType.MegaEvent)
			ic = R.drawable.icons_megaevent;
		else if (this.type == CacheInfo.EnumCacheType.Mystery)
			ic = R.drawable.icons_mystery;
		else if (this.type == CacheInfo.EnumCacheType.Project)
			ic = R.drawable.icons_ape;
		else if (this.type == CacheInfo.EnumCacheType.TrashEvent)
			ic = R.drawable.icons_eventtrash;
		else if (this.type == CacheInfo.EnumCacheType.Virtual)
			ic = R.drawable.icons_virtual;
		else if (this.type == CacheInfo.EnumCacheType.Webcam)
			ic = R.drawable.icons_webcam;
		else if (this.type == CacheInfo.EnumCacheType.Wherigo)
			ic = R.drawable.icons_whereigo;
		else if (this.type == CacheInfo.EnumCacheType.FinalLocation)
			ic = R.drawable.icons_final;
		else if (this.type == CacheInfo.EnumCacheType.ParkingArea)
			ic = R.drawable.icons_parking;
		else if (this.type == CacheInfo.EnumCacheType.QuestionToAnswer)
			ic = R.drawable.icons_question;
		else if (this.type == CacheInfo.EnumCacheType.ReferencePoint)
			ic = R.drawable.icons_reference;
		else if (this.type == CacheInfo.EnumCacheType.StageOfMulticache)
			ic = R.drawable.icons_stageofmulticache;
		else if (this.type == CacheInfo.EnumCacheType.Trailhead)
			ic = R.drawable.icons_trailhead;
		else if (this.type == CacheInfo.EnumCacheType.TenYears)
			ic = R.drawable.icons_tenyears;
		else if (this.type == CacheInfo.EnumCacheType.Other)
			ic = R.drawable.icons_mystery;
		else if (this.type == CacheInfo.EnumCacheType.Math)
			ic = R.drawable.icons_mystery;
		else if (this.type == CacheInfo.EnumCacheType.Quiz)
			ic = R.drawable.icons_mystery;
		else if (this.type == CacheInfo.EnumCacheType.Moving)
			ic = R.drawable.icons_moving;
		else if (this.type != CacheInfo.EnumCacheType.DriveIn
				&& this.type != CacheInfo.EnumCacheType.GuestBook
				&& this.type != CacheInfo.EnumCacheType.MP3
				&& this.type != CacheInfo.EnumCacheType.USB)
			ic = R.drawable.icons_waypoint;
		return ic;
	}

	/**
	 * One shared formatter writes and parses every stored date, so saved text such as "2000-01-31
	 * 13:05:00" must keep this pattern. SimpleDateFormat keeps mutable state, so use from several
	 * threads at once needs outside coordination.
	 */
	static public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Unlike CoordsTransformer.LatitudeString, this prints the stored Latitude1/Latitude2 parts
	 * and takes only the hemisphere from the sign, for example "N 49° 30.000'". A value of exactly
	 * 0 prints "S".
	 */
	public String LatitudeString() {		
		return String.format("%s %.0f° %.3f'", new Object[] { (this.Latitude > 0) ? "N" : "S" , this.Latitude1, this.Latitude2 });
	}

	/**
	 * Same format as LatitudeString, with E/W taken from the sign of Longitude.
	 */
	public String LongitudeString() {
		return String.format("%s %.0f° %.3f'", new Object[] { (this.Longitude > 0) ? "E" : "W" , this.Longitude1, this.Longitude2 });
	}

}
