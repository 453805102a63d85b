/*
 * Backs the system search box with suggestions drawn from the stored caches. query takes the typed
 * text from the selection arguments or the URI's last path segment, runs the cache list's name
 * filter sorted by name, and copies each match into a MatrixCursor row of id, name, GC code and
 * the id again as text, which becomes the suggestion intent's extra data. The database is opened
 * for each query and closed before the cursor is returned, and every write operation is refused.
 */
package geocaching.columbus.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import geocaching.columbus.CacheDbAdapter;
import geocaching.columbus.ListFilter;
import geocaching.columbus.http.classes.CacheInfo;

/**
 * Search suggestions over the names of the stored caches. Each row carries the cache's database
 * id as the intent's extra data, which CacheList opens.
 */
public class DictionaryProvider extends ContentProvider {

	private static final int LIMIT = 50;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Any URI outside the suggestion path gets null rather than an empty cursor.
		if (!uri.getPathSegments().contains(SearchManager.SUGGEST_URI_PATH_QUERY))
			return null;
		String text = "";
		// Text from the selection wins; a URI such as .../search_suggest_query/bri gives "bri",
		// and a bare suggestion URI leaves the text empty.
		if (selectionArgs != null && selectionArgs.length > 0)
			text = selectionArgs[0];
		else if (uri.getPathSegments().size() > 1)
			text = uri.getLastPathSegment();

		MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA });
		// The same name search as the cache list's filter.
		ListFilter filter = new ListFilter();
		filter.name = text;
		filter.Init(ListFilter.EnumSortBy.Name, true);
		CacheDbAdapter db = new CacheDbAdapter(getContext());
		try {
			for (CacheInfo ci : CacheInfo.fetchByFilter(db, LIMIT, 0, filter))
				cursor.addRow(new Object[] { ci.id, ci.Name, ci.GCcode, Integer.toString(ci.id) });
		} finally {
			db.close();
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
