package com.talvera.wpfs.kit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

/**
 * Names and flags shared across the app.
 */
public class AppConstants {
	public static final String APP_INFO = "app_info";
	public static final String USER_INFO = "user_info";
	public static final String COORDINATES = "coordinates";

	public static final String SQLITE_DB_NAME = "wpfs.db";
	public static final String DB_TABLE_USER = "user";

	// Both end with a separator: callers build file paths by concatenation.
	public static final String COMMON_LOG_DIR = Environment.getExternalStorageDirectory()
			+ File.separator + "wpfs" + File.separator + "log" + File.separator;
	public static final String OTHER_LOG_DIR = Environment.getExternalStorageDirectory()
			+ File.separator + "wpfs" + File.separator + "other" + File.separator;
	public static final String LOG_NAME_MOBILE = "mobile";
	public static final String LOG_NAME_CRASH = "crash";

	/** Raised when the config could not be loaded; MainActivity.onResume tries again. */
	public static boolean ISFLUSH = false;
	/** The footer tab that is selected. */
	public static String th_TabMainStr = "home";

	public static PackageInfo getPackInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
