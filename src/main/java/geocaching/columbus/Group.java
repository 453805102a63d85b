/*
 * Maps one row of the groups table (_id, name, description) to a mutable object and persists it
 * through the SQLite handle held by CacheDbAdapter. Instance methods insert, update or delete the
 * row keyed by ID. Static methods read rows, ordered by name, into new objects through
 * FillFromCursor. Write methods catch and log database errors and then return 0 instead of
 * throwing.
 */
package geocaching.columbus;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Group {

	private static final String DATABASE_TABLE = "groups";

	/**
	 * Zero means the group has no stored row yet; Save inserts whenever ID is not positive.
	 */
	public int ID = 0;
	public String Name = "";
	public String Description = "";

	public Group()
	{
	}

	public long Insert(CacheDbAdapter db)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", this.Name);
		initialValues.put("description", this.Description);
		try
		{
			// Returns the new row id, which Save stores as ID.
			return db.mDb.insert(DATABASE_TABLE, null, initialValues);
		}
		catch (Exception e)
		{
			Log.e("ERROR", e.getMessage());
		}
		// Reached only when insert throws.
		return 0;
	}

	public int Update(CacheDbAdapter db)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", this.Name);
		initialValues.put("description", this.Description);
		try
		{
			// Returns the number of rows changed, so 0 means no row had this ID.
			return db.mDb.update(DATABASE_TABLE, initialValues, "_id=?", new String[] { Integer.toString(this.ID) });
		}
		catch (Exception e)
		{
			Log.e("ERROR", e.getMessage());
		}
		return 0;
	}

	public long Save(CacheDbAdapter db)
	{
		long i = 0;
	    if (this.ID > 0)
		{
	    	Update(db);
		} else {
		    // Keeping the new row id makes a second Save on the same object update that row rather
		    // than insert a duplicate.
		    this.ID = (int)Insert(db);
		}
	    return i;
	}

	public static List<Group> GetAll(CacheDbAdapter db) throws SQLException {
        Cursor mCursor = null;
        try
        {
			mCursor = db.mDb.rawQuery("select * from " + DATABASE_TABLE + " order by name", null);
		} catch (Exception e){
			Log.e("ERROR", e.getMessage());
		}
        List<Group> list = new ArrayList<Group>();
		while (mCursor.moveToNext()) {
			Group g = new Group();
			g.FillFromCursor(mCursor);
			list.add(g);
		  }
		mCursor.close();
        return list;
    }

	public static List<Group> GetAllExceptOne(CacheDbAdapter db, int id) throws SQLException {
        Cursor mCursor = null;
        try
        {
			// Leaves out the group with the given id, so a group being deleted never appears among
			// its own move targets.
			mCursor = db.mDb.rawQuery("select * from " + DATABASE_TABLE + " where _id <> ? order by name", new String[] {Integer.toString(id)});
		} catch (Exception e){
			Log.e("ERROR", e.getMessage());
		}
        List<Group> list = new ArrayList<Group>();
		while (mCursor.moveToNext()) {
			Group g = new Group();
			g.FillFromCursor(mCursor);
			list.add(g);
		  }
		mCursor.close();
        return list;
    }

	public static Group fetchByID(CacheDbAdapter db, Integer id) throws SQLException {
		// Zero is the unsaved or placeholder ID, so no query is run and null is returned.
		if (id == 0) {
			return null;
		}
		Cursor mCursor = null;
		try
		{
			mCursor = db.mDb.rawQuery("select * from " + DATABASE_TABLE + " where _id = ?", new String[] { Integer.toString(id) });
		} catch (Exception e){
			Log.e("ERROR", e.getMessage());
		}
		Group g = null;
		// A missing row yields null rather than an empty Group.
		if ((mCursor != null) && (mCursor.getCount() > 0))
		{
			mCursor.moveToFirst();
			g = new Group();
			g.FillFromCursor(mCursor);
		}
		if (mCursor != null) {
			mCursor.close();
		}
        return g;
	}

	public void Delete(CacheDbAdapter db)
	{
	    try {
			db.mDb.delete(DATABASE_TABLE, "_id = ?", new String[] { Integer.toString(this.ID) });
		} catch (Exception e) {
			Log.e("ERROR", e.getMessage());
		}
	}

	/**
	 * Columns are found by name, so the row's column order does not matter.
	 */
	private void FillFromCursor(Cursor cursor)
	{
	    this.ID = cursor.getInt(cursor.getColumnIndex("_id"));
	    this.Name = cursor.getString(cursor.getColumnIndex("name"));
	    this.Description = cursor.getString(cursor.getColumnIndex("description"));
	}
}
