/*
 * Manages a SQLite file named harass.db with one table, harass_phone, whose rows hold a marker id
 * and name, a phone number, a count and create and update times. The nested helper creates the
 * table and handles version upgrades. The outer class opens and closes the database through it and
 * records whether it was opened.
 */
package com.belvarex.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvarex.utils.Log;

public class DBAdapter_harass {
	private final Context context;

	private DatabaseHelper databaseHelper;
	/**
	 * Set by open and cleared by close, so it reflects only those calls, not the helper's real
	 * state.
	 */
	private boolean opened = false;

	private static final String THIS_FILE = "SIP ACC_DB";

	public DBAdapter_harass(Context aContext) {
		this.context = aContext;
		databaseHelper = new DatabaseHelper(this.context);
	}

	// ---opens the database---
	public DBAdapter_harass open() throws SQLException {
		// The first call creates the file or runs onCreate or onUpgrade; the returned database is
		// not kept here.
		databaseHelper.getWritableDatabase();
		opened = true;
		return this;
	}

	// ---closes the database---
	public void close() {
		databaseHelper.close();
		opened = false;
	}

	public boolean isOpen() {
		return opened;
	}

	/**
	 * Parts are joined unquoted, e.g. ("harass_phone","note","TEXT") runs "ALTER TABLE
	 * harass_phone ADD note TEXT".
	 */
	private static void addColumn(SQLiteDatabase db, String tableName, String fieldName, String type) {
		StringBuilder query = new StringBuilder();
		query.append("ALTER TABLE ").append(tableName);
		query.append(" ADD ").append(fieldName).append(" ").append(type);
		db.execSQL(query.toString());
	}

	public static class DatabaseHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 48;

		/**
		 * IF NOT EXISTS lets onUpgrade run this again without error.
		 */
		private final String CREATE_TABLE_HARASS_PHONE = "CREATE TABLE IF NOT EXISTS harass_phone(" + "markerid INTEGER,"
					+ "phonenumber TEXT," + "marker_name TEXT," + "count INTEGER,"
					+ "createdate LONG," + "updatedate LONG" + ");";



		DatabaseHelper(Context context) {
			super(context,"harass.db", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_HARASS_PHONE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(THIS_FILE, "Upgrading database from version " + oldVersion + " to " + newVersion);

			// A SQLiteException here is logged and swallowed, so onCreate below still runs.
			if (oldVersion < 48) {
				try {
					up_48(db, oldVersion);
				} catch (SQLiteException e) {
					Log.e(THIS_FILE, "Upgrade fail... maybe a crappy rom...", e);
				}
			}

			// Create any tables that are still missing
			onCreate(db);

		}

		private void up_48(SQLiteDatabase db, int oldVersion){
		}

	}


}
