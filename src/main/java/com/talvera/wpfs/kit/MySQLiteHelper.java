/*
 * On the database's first open, creates the user table with an autoincrement id and text columns
 * for username, access token, expiry date and json. onUpgrade does nothing, so raising the version
 * keeps the old table as it is.
 */
package com.talvera.wpfs.kit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the user table that AccountDBTask reads and writes.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	public MySQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + AppConstants.DB_TABLE_USER
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, access_token TEXT,"
				+ " expiry_date TEXT, json TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
