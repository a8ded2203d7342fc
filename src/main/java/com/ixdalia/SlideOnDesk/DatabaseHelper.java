/*
 * Creates the one table, desktop, the first time the database file is made, with one column per
 * Main column-name constant. SQLiteOpenHelper runs onCreate only for a new file, so a changed
 * column list reaches existing databases only through a higher DATABASE_VERSION and matching
 * onUpgrade code.
 */
package com.ixdalia.SlideOnDesk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the launcher database, which holds the table "desktop": one row for every desktop item
 * (shortcut, folder, widget) and every item inside a folder (screen &lt; 0).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// C_ID is declared INTEGER PRIMARY KEY, which SQLite treats as the rowid, so an insert
		// that leaves it out gets a fresh id.
		db.execSQL("CREATE TABLE desktop ("
				+ Main.C_ID + " INTEGER PRIMARY KEY,"
				+ Main.C_TITLE + " TEXT,"
				+ Main.C_INTENT + " TEXT,"
				+ Main.C_CONTAINER + " INTEGER,"
				+ Main.C_SCREEN + " INTEGER,"
				+ Main.C_CX + " INTEGER,"
				+ Main.C_CY + " INTEGER,"
				+ Main.C_SX + " INTEGER,"
				+ Main.C_SY + " INTEGER,"
				+ Main.C_TYPE + " INTEGER,"
				+ Main.C_ICON + " BLOB,"
				+ Main.C_PKG + " TEXT,"
				+ Main.C_URI + " TEXT,"
				+ Main.C_APPWIDGETID + " INTEGER"
				+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There is only one version so far.
	}
}
