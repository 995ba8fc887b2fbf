/*
 * Fetches the config JSON with a GET to the config_url resource and, when its result is 1, copies
 * every entry of its "config" object into the ConfigProvider.CONFIG preferences. Any other result,
 * a failed request or bad JSON raises AppConstants.ISFLUSH instead.
 */
package com.talvera.wpfs.custom;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvera.wpfs.R;
import com.talvera.wpfs.kit.AppConstants;
import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.kit.HttpMethod;
import com.talvera.wpfs.kit.HttpUtility;
import com.talvera.wpfs.kit.MyAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Loads the config from the address in the config_url setting and keeps it for ConfigProvider.
 * Answers {"success"}, or {null} when it could not, which also raises AppConstants.ISFLUSH.
 */
public class InitConfigTask extends MyAsyncTask<Void, Void, String[]> {
	private Context context;

	public InitConfigTask(Context context) {
		// Only the application context is kept, not the caller's.
		this.context = context.getApplicationContext();
	}

	@Override
	protected String[] doInBackground(Void... params) {
		try {
			JSONObject json = new JSONObject(HttpUtility.getInstance().executeNormalTask(
					HttpMethod.Get, context.getString(R.string.config_url),
					new HashMap<String, String>()));
			// Only result 1 counts; any other value or a missing key falls through to the failure
			// path below.
			if (json.optInt("result") == 1) {
				JSONObject config = json.getJSONObject("config");
				SharedPreferences.Editor edt = context.getSharedPreferences(
						ConfigProvider.CONFIG, Context.MODE_PRIVATE).edit();
				// Each value is stored as a string; keys kept from an earlier load that the new
				// config lacks stay as they were.
				for (Iterator<String> keys = config.keys(); keys.hasNext();) {
					String key = keys.next();
					edt.putString(key, config.getString(key));
				}
				// Written synchronously, so the values are in place before the task reports
				// success.
				edt.commit();
				return new String[] { "success" };
			}
		} catch (WpwException | JSONException e) {
			e.printStackTrace();
		}
		// Reached both on a result other than 1 and after an exception.
		AppConstants.ISFLUSH = true;
		return new String[] { null };
	}
}
