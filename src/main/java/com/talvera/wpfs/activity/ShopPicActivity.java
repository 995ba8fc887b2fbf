package com.talvera.wpfs.activity;

/**
 * Like AvatorActivity, for the shop's picture at the config's "shoppicupload".
 */
public class ShopPicActivity extends AvatorActivity {

	@Override
	protected String uploadKey() {
		return "shoppicupload";
	}
}
