/*
 * Posts the stored token to the "oauth" address and, on result 1, writes the returned token and
 * expiry back to the stored account.
 */
package com.talvera.wpfs.custom;

import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.kit.HttpMethod;
import com.talvera.wpfs.kit.HttpUtility;
import com.talvera.wpfs.kit.MyAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Swaps the stored token for a new one at the config's "oauth" and stores it. Does nothing when
 * nobody is signed in.
 */
public class OAuthTask extends MyAsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		AccountBean account = AccountDBTask.getAccountBean();
		// No account or no token means no request at all.
		if (account == null || account.getAccessToken() == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", account.getAccessToken());
		try {
			JSONObject json = new JSONObject(HttpUtility.getInstance().executeNormalTask(
					HttpMethod.Post, ConfigProvider.getConfigUrl("oauth"), map));
			// Any other result leaves the stored account as it was.
			if (json.optInt("result") == 1) {
				account.setAccessToken(json.getString("token"));
				// optString gives an empty text when expiry_date is absent, and that replaces the
				// old expiry.
				account.setExpiryDate(json.optString("expiry_date"));
				AccountDBTask.addOrUpdateAccount(account);
			}
		} catch (WpwException | JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
