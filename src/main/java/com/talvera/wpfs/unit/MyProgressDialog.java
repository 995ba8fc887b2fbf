/*
 * Builds the dialog only through createDialog, which makes it cancelable so the user can dismiss
 * it.
 */
package com.talvera.wpfs.unit;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner shown while a page loads.
 */
public class MyProgressDialog extends ProgressDialog {

	private MyProgressDialog(Context context) {
		super(context);
	}

	public static MyProgressDialog createDialog(Context context) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setCancelable(true);
		return dialog;
	}
}
