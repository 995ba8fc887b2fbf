package com.talvera.wpfs.custom;

import com.talvera.wpfs.kit.MyAsyncTask;

/**
 * Sends a crash log. A saved one that goes through is deleted; a new one that fails is written.
 */
public class CrashLogTask extends MyAsyncTask<Void, Void, Boolean> {
	private CrashLogBean crashLogBean;

	public CrashLogTask(CrashLogBean crashLogBean) {
		this.crashLogBean = crashLogBean;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		CrashLogDao crashLogDao = new CrashLogDao(crashLogBean);
		boolean sent;
		try {
			sent = crashLogDao.send();
		} catch (WpwException e) {
			sent = false;
		}
		if (sent && crashLogBean.isSaved()) {
			crashLogBean.delete();
		} else if (!sent && !crashLogBean.isSaved()) {
			crashLogDao.write();
		}
		return sent;
	}
}
