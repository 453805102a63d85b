package geocaching.columbus;

import android.database.sqlite.SQLiteDatabase;

public class DBUtil {

	/** Closes the database if there is one and it is still open. */
	public static void safeCloseDataBase(SQLiteDatabase db) {
		if (db != null && db.isOpen())
			db.close();
	}
}
