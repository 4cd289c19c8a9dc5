package com.belvarex.ui.calllog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The system call log (content://call_log/calls), which Robolectric lacks. */
public class FakeCallLogProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, which lives only as long as this provider
		// instance.
		db = SQLiteDatabase.create(null);
		// The column names are those of CallLog.Calls, so both the test's inserts and the app's
		// projections match them.
		db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, numberlabel TEXT,"
				+ " numbertype INTEGER, duration INTEGER, date INTEGER, new INTEGER, number TEXT, type INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the URI, so the notifyChange calls in insert and delete mark it as
		// changed.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, db.insert("calls", null, values));
		getContext().getContentResolver().notifyChange(uri, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// With a null selection every row is deleted; the test uses this to empty the log.
		int n = db.delete("calls", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
