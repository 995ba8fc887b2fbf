package com.talvera.wpfs.custom;

import com.talvera.wpfs.kit.AppConstants;
import com.talvera.wpfs.kit.MyAsyncTask;

/**
 * Sends the device log to "applogmobile". A new log that fails is saved for the log service; a
 * saved one that goes through is deleted.
 */
public class MobileLogTask extends MyAsyncTask<Void, Void, Boolean> {
	private MobileLogBean mobileLogBean;

	public MobileLogTask(MobileLogBean mobileLogBean) {
		this.mobileLogBean = mobileLogBean;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean sent = LogUtility.send("applogmobile", mobileLogBean.toMap());
		if (sent && mobileLogBean.isSaved()) {
			mobileLogBean.delete();
		} else if (!sent && !mobileLogBean.isSaved()) {
			mobileLogBean.setSaved(true);
			mobileLogBean.save(AppConstants.LOG_NAME_MOBILE + "-" + System.currentTimeMillis()
					+ ".log");
		}
		return sent;
	}
}
