/*
 * Stores the signed-in account in a SQLite user table keyed by username, with the user object kept
 * as Gson JSON. The current username is read from SharedPreferences, so getAccountBean returns
 * null until a non-empty "username" is saved there. Each call opens its own database through a new
 * MySQLiteHelper at version 1 and closes it before returning.
 */
package com.talvera.wpfs.custom;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.talvera.wpfs.kit.AppConstants;
import com.talvera.wpfs.kit.MySQLiteHelper;

public class AccountDBTask {

	/**
	 * Private constructor because the class only exposes static methods.
	 */
	private AccountDBTask() {
	}

	/**
	 * Opens a fresh writable handle on every call; the caller must close it.
	 */
	private static SQLiteDatabase getWsd() {
		MySQLiteHelper mySQLiteHelper = new MySQLiteHelper(
				MyApplication.getInstance(), AppConstants.SQLITE_DB_NAME, null,
				1);
		return mySQLiteHelper.getWritableDatabase();
	}

	private static SQLiteDatabase getRsd() {
		MySQLiteHelper mySQLiteHelper = new MySQLiteHelper(
				MyApplication.getInstance(), AppConstants.SQLITE_DB_NAME, null,
				1);
		return mySQLiteHelper.getReadableDatabase();
	}

	// 添加或更新账户信息
	public static WpwWebView.DBResult addOrUpdateAccount(AccountBean account) {
		// Updates the row when one matches the username and inserts one otherwise; the returned
		// value names the branch taken and is not derived from the results of update or insert.
		ContentValues cv = new ContentValues();
		cv.put("username", account.getUser().getUserName());
		cv.put("access_token", account.getAccessToken());
		cv.put("expiry_date", account.getExpiryDate());

		// The whole user object is stored as JSON, while username also gets its own column so the
		// lookups can match on it.
		String json = new Gson().toJson(account.getUser());
		cv.put("json", json);

		String username = account.getUser().getUserName();

		SQLiteDatabase db = AccountDBTask.getWsd();
		Cursor c = db.query(AppConstants.DB_TABLE_USER, null,
				"username=?",
				new String[] { username }, null, null, null);
		WpwWebView.DBResult dbResult;
		// The cursor is closed before the write and the database right after it, so nothing stays
		// open on return.
		if (c != null && c.getCount() > 0) {
			c.close();
			db.update(AppConstants.DB_TABLE_USER, cv,
					"username=?",
					new String[] { username });
			db.close();
			dbResult = WpwWebView.DBResult.update_successfully;
		} else {
			if (c != null)
				c.close();
			// "username" is passed as the null-column hack for this insert.
			db.insert(AppConstants.DB_TABLE_USER,
					"username", cv);
			db.close();
			dbResult = WpwWebView.DBResult.add_successfuly;
		}
		return dbResult;
	}

	/**
	 * Returns null when no username is saved; otherwise returns a bean that stays empty if no row
	 * matches.
	 */
	public static AccountBean getAccountBean() {
		SharedPreferences sp = MyApplication.getInstance()
				.getSharedPreferences(AppConstants.USER_INFO,
						Context.MODE_PRIVATE);
		String username = sp.getString("username", "");
		if (!username.equals("")) {
			AccountBean accountBean = new AccountBean();

			MySQLiteHelper helper = new MySQLiteHelper(
					MyApplication.getInstance(), AppConstants.SQLITE_DB_NAME,
					null, 1);
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = db.query(AppConstants.DB_TABLE_USER, new String[] {
					"id",
					"access_token",
					"expiry_date",
					"json" },
					"username=?",
					new String[] { username }, null, null, null);
			// Every matching row overwrites the bean, so if there are duplicates the last row
			// returned wins.
			while (cursor.moveToNext()) {
				int tokenIndex = cursor
						.getColumnIndex("access_token");
				String accessToken = cursor.getString(tokenIndex);
				int expiryIndex = cursor
						.getColumnIndex("expiry_date");
				String expiryDate = cursor.getString(expiryIndex);
				int jsonIndex = cursor.getColumnIndex("json");
				String json = cursor.getString(jsonIndex);
				// Rebuilds the user from the JSON column, not from the separate username column.
				UserBean userBean = new Gson().fromJson(json, UserBean.class);
				accountBean.setAccessToken(accessToken);
				accountBean.setExpiryDate(expiryDate);
				accountBean.setUser(userBean);
			}
			cursor.close();
			db.close();
			return accountBean;
		} else {
			return null;
		}
	}

	/**
	 * Does nothing for null; otherwise removes every row with the bean's username, but leaves the
	 * SharedPreferences entry, so later reads return an empty bean instead of null.
	 */
	public static void deleteAccount(AccountBean accountBean) {
		if (accountBean != null) {
			UserBean userBean = accountBean.getUser();
			String selection = "username=?";
			String[] selectionArgs = { String.valueOf(userBean.getUserName()) };
			SQLiteDatabase db = AccountDBTask.getWsd();
			db.delete(AppConstants.DB_TABLE_USER, selection, selectionArgs);
			db.close();
		}
	}

}
