package com.talvera.wpfs.custom;

import android.app.Application;

/**
 * Keeps the application reachable for code without a Context, and records uncaught exceptions as
 * crash logs before the handler that was there before takes them.
 */
public class MyApplication extends Application {
	private static MyApplication instance;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				new CrashLogDao(LogUtility.getCrashLog(MyApplication.this, ex)).write();
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}
}
