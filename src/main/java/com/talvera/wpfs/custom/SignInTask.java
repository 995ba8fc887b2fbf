/*
 * Posts the name and password to the "userlogin" address on a background thread. On result 1 it
 * builds an AccountBean from the answer's token, expiry and "user" object, stores it, and writes
 * the user name to USER_INFO. Results are two-element arrays whose first entry, "1" or "0", tells
 * onPostExecute whether to show the second as a long toast.
 */
package com.talvera.wpfs.custom;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talvera.wpfs.kit.AppConstants;
import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.kit.HttpMethod;
import com.talvera.wpfs.kit.HttpUtility;
import com.talvera.wpfs.kit.MyAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs in at the config's "userlogin". On success the account is stored and its user name kept
 * in USER_INFO, and the answer is {"1", uri}; otherwise {"0", message}, which is shown.
 */
public class SignInTask extends MyAsyncTask<Void, Void, String[]> {
	private Activity activity;
	private String uname;
	private String pwd;
	private String uri;

	public SignInTask(Activity activity, String uname, String pwd, String uri) {
		this.activity = activity;
		this.uname = uname;
		this.pwd = pwd;
		this.uri = uri;
	}

	@Override
	protected String[] doInBackground(Void... params) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", uname);
		map.put("password", pwd);
		try {
			JSONObject json = new JSONObject(HttpUtility.getInstance().executeNormalTask(
					HttpMethod.Post, ConfigProvider.getConfigUrl("userlogin"), map));
			// Any result other than 1 gives the server's msg, or an empty text when the answer has
			// none.
			if (json.optInt("result") != 1) {
				return new String[] { "0", json.optString("msg") };
			}
			AccountBean account = new AccountBean();
			account.setAccessToken(json.getString("token"));
			account.setExpiryDate(json.optString("expiry_date"));
			// A missing "user" object throws JSONException, which ends in {"0", message} with
			// nothing stored.
			account.setUser(new Gson().fromJson(json.getJSONObject("user").toString(),
					UserBean.class));
			// The account is stored before the user name is written, so a later failure could
			// leave the account without its name in USER_INFO.
			AccountDBTask.addOrUpdateAccount(account);
			activity.getSharedPreferences(AppConstants.USER_INFO, Context.MODE_PRIVATE).edit()
					.putString("username", account.getUser().getUserName()).commit();
			// The uri given to the constructor is handed back unchanged.
			return new String[] { "1", uri };
		} catch (WpwException | JSONException e) {
			// The exception's message becomes the text that is shown.
			return new String[] { "0", e.getMessage() };
		}
	}

	@Override
	protected void onPostExecute(String[] result) {
		// Only a failure is shown; success leaves the screen to the caller.
		if (!result[0].equals("1")) {
			Toast.makeText(activity, result[1], Toast.LENGTH_LONG).show();
		}
	}
}
