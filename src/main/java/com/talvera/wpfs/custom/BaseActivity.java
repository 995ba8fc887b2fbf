package com.talvera.wpfs.custom;

import android.app.Activity;

import com.talvera.wpfs.unit.Header;

/**
 * An activity with a Header and string arguments in its intent.
 */
public class BaseActivity extends Activity {
	public Header header;

	/**
	 * The string extra of that name, or the default when there is none.
	 */
	public String args(String name, String defaultValue) {
		String value = getIntent().getStringExtra(name);
		return value == null ? defaultValue : value;
	}
}
