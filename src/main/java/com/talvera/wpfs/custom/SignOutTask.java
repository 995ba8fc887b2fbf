package com.talvera.wpfs.custom;

import android.app.Activity;
import android.content.Context;

import com.talvera.wpfs.kit.AppConstants;
import com.talvera.wpfs.kit.MyAsyncTask;

/**
 * Forgets the signed-in account on this device: its row and the stored user name.
 */
public class SignOutTask extends MyAsyncTask<Void, Void, Void> {
	private Activity activity;

	public SignOutTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		AccountDBTask.deleteAccount(AccountDBTask.getAccountBean());
		activity.getSharedPreferences(AppConstants.USER_INFO, Context.MODE_PRIVATE).edit().remove("username").commit();
		return null;
	}
}
