package com.talvera.wpfs.custom;

import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.kit.MyAsyncTask;

/**
 * Sends the upgrade log to "applogrelegation".
 */
public class RelegationLogTask extends MyAsyncTask<Void, Void, Boolean> {
	private RelegationLogBean relegationLogBean;

	public RelegationLogTask(RelegationLogBean relegationLogBean) {
		this.relegationLogBean = relegationLogBean;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// On a first install the config may not be loaded yet.
		if (ConfigProvider.getConfigUrl("applogrelegation").equals("")) {
			new InitConfigTask(MyApplication.getInstance()).doInBackground();
		}
		return LogUtility.send("applogrelegation", relegationLogBean.toMap());
	}
}
