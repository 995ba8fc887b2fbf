package com.talvera.wpfs.kit;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares a page through the system share sheet.
 */
public class SocialShare {
	private Activity activity;
	private String title;
	private String content;
	private String url;

	/**
	 * The image is not sent: the share sheet carries text only.
	 */
	public SocialShare(Activity activity, String title, String content, String image, String url) {
		this.activity = activity;
		this.title = title;
		this.content = content;
		this.url = url;
	}

	public void show() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content == null ? url : url == null ? content : content + " " + url);
		activity.startActivity(Intent.createChooser(intent, title));
	}
}
