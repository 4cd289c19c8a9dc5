/*
 * Robolectric tests for DBAdapter_harass. open() creates or upgrades harass.db to version 48 with
 * a harass_phone table. The tests check the result by opening the same file directly.
 */
package com.belvarex.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapter_harassTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Opens the same harass.db path that the adapter uses, creating the file if it is missing.
	 */
	private SQLiteDatabase file() {
		return SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("harass.db"), null);
	}

	private static int count(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT count(*) FROM harass_phone", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void openCreatesTheHarassTable() {
		new DBAdapter_harass(context).open().close();
		SQLiteDatabase db = file();
		// Inserting all six columns proves that the created table has each of them.
		db.execSQL("INSERT INTO harass_phone(markerid,phonenumber,marker_name,count,createdate,updatedate)"
				+ " VALUES(?,?,?,?,?,?)", new Object[] { 3, "10086", "骚扰", 5, 1L, 2L });
		assertEquals(1, count(db));
		assertEquals(48, db.getVersion());
		db.close();
	}

	@Test
	public void upgradeKeepsRowsAndAddsAMissingTable() {
		SQLiteDatabase db = file();
		// This is a version 47 file whose table has only two columns and one row. After the
		// upgrade the row is still there and the version is 48.
		db.execSQL("CREATE TABLE harass_phone(markerid INTEGER, phonenumber TEXT)");
		db.execSQL("INSERT INTO harass_phone VALUES(1, '95555')");
		db.setVersion(47);
		db.close();
		new DBAdapter_harass(context).open().close();
		db = file();
		assertEquals(1, count(db));
		assertEquals(48, db.getVersion());
		db.close();

		// A version 47 file without the table takes the upgrade path and ends with an empty
		// harass_phone table.
		context.deleteDatabase("harass.db");
		db = file();
		db.setVersion(47);
		db.close();
		new DBAdapter_harass(context).open().close();
		db = file();
		assertEquals(0, count(db));
		db.close();
	}
}
