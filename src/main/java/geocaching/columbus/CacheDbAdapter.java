/*
 * Wraps the app's SQLite database for two tables: name/value settings and a list of log notes. The
 * constructor opens the database at once through DBProviderSDCard, so mDb can be used right after
 * construction until close releases the helper. Settings reads go through fetchSetting, which
 * returns a cursor already on its first row. getSetting and getLoginSetting read column 0 from
 * that cursor and close it. setSetting and setLoginPassword use it only to choose between insert
 * and update. The log note methods address rows by their _id column.
 */
package geocaching.columbus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class CacheDbAdapter {
	
	private static final String TABLE_SETTINGS = "settings"; 	
	private static final String TABLE_LOG_NOTE = "log_notes";
		
	public static final String KEY_ROWID = "cacheid";
		
	private Context mCtx = null;
	DBProviderSDCard mDbHelper;
	
	public SQLiteDatabase mDb = null; 
	
	public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
	
	public CacheDbAdapter(Context ctx) {
		this.mCtx = ctx;
		open();
	}
	
	public CacheDbAdapter open() throws SQLException {
		
		mDbHelper = new DBProviderSDCard(mCtx);
		mDb = mDbHelper.getWritableDatabase();     
		
		if (mDb == null) {
			}
				
		return this;
		
	}
	
	public void DropDB(){
		mDbHelper.close();	
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Queries distinct values for the name. If the query throws, the error is logged and null is
	 * returned, which is why every caller checks for null. Calling moveToFirst here lets callers
	 * read column 0 at once.
	 */
	public Cursor fetchSetting(String name) throws SQLException {
		Cursor mCursor = null;
		try
		{
			mCursor = mDb.query(true, TABLE_SETTINGS, 
				new String[] {"value"}, 
				"name = ?", 
				new String[] {name}, null, null, null, null);
		} catch (Exception ex)
		{
			Log.e("ERROR", ex.getMessage() + " Setting:" + name);
		}
        if (mCursor != null) {
        	mCursor.moveToFirst();
        }
        return mCursor;

	}
	
	
	public String[] getLoginSetting() {
		Cursor cLogin = fetchSetting("login");
		Cursor cPassword = fetchSetting("password");
		// A key with no row leaves an empty string, so index 0 is always the login and index 1 the
		// password.
		String[] data = new String[] {"",""};
		if (cLogin != null && cLogin.getCount() > 0) data[0] = cLogin.getString(0);
		if (cPassword != null && cPassword.getCount() > 0) data[1] = cPassword.getString(0);
		if (cLogin != null) cLogin.close();
		if (cPassword != null) cPassword.close();
		return data;
	}

	public String getSetting(String name) 
	{
		return getSetting(name, "");
	}
	
	/**
	 * A missing row yields defaultValue; an existing row whose value is empty yields the empty
	 * string, not the default.
	 */
	public String getSetting(String name, String defaultValue) 
	{
		String data = defaultValue;
		Cursor cSetting = fetchSetting(name);
		if (cSetting != null && cSetting.getCount() > 0) data = cSetting.getString(0);
		if (cSetting != null) cSetting.close();
		return data;
	}
	
	/**
	 * Returns the new row id after an insert or the number of rows changed after an update. It
	 * stays 0 when either call throws, which is only logged.
	 */
	public long setSetting(String name, String value) {	
		
		Cursor cSetting = fetchSetting(name);
		ContentValues valSetting = new ContentValues();
		valSetting.put("value", value);	
		long iSetting = 0;
		if  (cSetting == null || cSetting.getCount() == 0)
		{
			valSetting.put("name", name);
			try
			{
				iSetting = mDb.insert(TABLE_SETTINGS, null, valSetting);
			} catch (Exception ex2)
			{
				Log.e("ERROR", ex2.getMessage() + "");
			}
		} else
		{
			try
			{
				iSetting = mDb.update(TABLE_SETTINGS, valSetting, "name = ?", new String[] {name} );
			} catch (Exception ex)
			{
				Log.e("E", ex.getMessage()+ "");
			}
		}
		if (cSetting != null) cSetting.close();
		
		return iSetting;
	}
	
	//log notes
	public Cursor fetchLogNotes() throws SQLException {
	
		// The caller owns the returned cursor and must close it; rows come back sorted by name.
		Cursor mCursor = mDb.rawQuery("select * from log_notes order by name", null);		
		
		return mCursor;
	
	}
	
	public Long InsertLogNote(String name)
	{
		ContentValues valSetting = new ContentValues();
		valSetting.put("name", name);
		
		// Returns the new _id, which is the key UpdateLogNote, DeleteLogNote and FetchLogNote
		// take.
		return  mDb.insert(TABLE_LOG_NOTE, null, valSetting);
	}
	
	public int UpdateLogNote(long id, String name)
	{
		ContentValues valSetting = new ContentValues();
		valSetting.put("name", name);
		return mDb.update(TABLE_LOG_NOTE, valSetting, "_id = ?", new String[] {Long.toString(id)} );
	}
	
	public int DeleteLogNote(long id)
	{
		return  mDb.delete(TABLE_LOG_NOTE, "_id = ?", new String[] {Long.toString(id)} );		
	}
	
	public Cursor FetchLogNote(long id){
		Cursor c = mDb.query(TABLE_LOG_NOTE, new String[] {"_id", "name"}, "_id = ?", new String[] {Long.toString(id)}, null, null, null );
		if (c != null) c.moveToFirst();
		return c;
	}
		
	public boolean setLoginPassword(String login, String password) {
		Cursor cLogin = fetchSetting("login");
		Cursor cPassword = fetchSetting("password");
		
		ContentValues valLogin = new ContentValues();
		valLogin.put("value", login);
		
		ContentValues valPassword = new ContentValues();
		valPassword.put("value", password);	
		
		long iLogin = 0;
		if  (cLogin == null || cLogin.getCount() == 0)
		{
			valLogin.put("name", "login");
			iLogin = mDb.insert(TABLE_SETTINGS, null, valLogin);
		} else
			iLogin = mDb.update(TABLE_SETTINGS, valLogin, "name = 'login'", null );
		
		long iPassword = 0;
		if  (cPassword == null || cPassword.getCount() == 0)
		{
			valPassword.put("name", "password");
			iPassword = mDb.insert(TABLE_SETTINGS, null, valPassword);
		}
		else
			iPassword = mDb.update(TABLE_SETTINGS, valPassword, "name = 'password'", null);
		
		if (cLogin != null) cLogin.close();
		if (cPassword != null) cPassword.close();
		
		// Insert returns a row id and update returns a row count. When both keys already exist and
		// each update changes one row, the sum is 1 + 1 = 2 and the result is true.
		return iLogin + iPassword > 1;
	}

}
