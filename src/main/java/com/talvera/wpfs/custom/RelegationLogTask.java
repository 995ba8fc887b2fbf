package com.talvera.wpfs.custom;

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
		return LogUtility.send("applogrelegation", relegationLogBean.toMap());
	}
}
