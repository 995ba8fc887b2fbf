package com.talvera.wpfs.kit;

import android.content.Context;

import com.talvera.wpfs.custom.MyApplication;

/**
 * Answers the addresses and values of the config that InitConfigTask stored.
 */
public class ConfigProvider {
	public static final String CONFIG = "config";

	/**
	 * An empty string for a key the stored config lacks.
	 */
	public static String getConfigUrl(String key) {
		return MyApplication.getInstance().getSharedPreferences(CONFIG, Context.MODE_PRIVATE)
				.getString(key, "");
	}
}
