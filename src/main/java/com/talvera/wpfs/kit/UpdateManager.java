package com.talvera.wpfs.kit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Compares the installed version with the one the config announces.
 */
public class UpdateManager {
	private Context context;

	public UpdateManager(Context context) {
		this.context = context;
	}

	public String currentVersion() {
		return AppConstants.getPackInfo(context).versionName;
	}

	/**
	 * True when the config's "versioncode" is above the installed versionCode; false when it is
	 * missing or not a number.
	 */
	public boolean hasNewVersion() {
		try {
			return Integer.parseInt(ConfigProvider.getConfigUrl("versioncode").trim())
					> AppConstants.getPackInfo(context).versionCode;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Null when nothing newer exists; otherwise the dialog that offers the update, already shown.
	 * Its button opens the config's "apkurl".
	 */
	public AlertDialog checkVersion() {
		if (!hasNewVersion()) {
			return null;
		}
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("发现新版本 " + ConfigProvider.getConfigUrl("versionname"))
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(ConfigProvider.getConfigUrl("apkurl"))));
					}
				})
				.setNegativeButton("以后再说", null)
				.create();
		dialog.show();
		return dialog;
	}
}
