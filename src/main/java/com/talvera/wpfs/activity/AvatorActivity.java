/*
 * Picks an image and uploads it for the signed-in account. onCreate starts the system picker at
 * once; onActivityResult checks the answer and hands the picked address to UploadTask on the pool
 * executor. In the background the task copies the image into the cache directory, posts the copy
 * with the stored token to the address uploadKey names, and deletes the copy. On the main thread
 * it then shows the outcome and closes the screen, so the activity never shows a layout of its
 * own.
 */
package com.talvera.wpfs.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.talvera.wpfs.custom.AccountBean;
import com.talvera.wpfs.custom.AccountDBTask;
import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.kit.MyAsyncTask;
import com.talvera.wpfs.kit.Tool;
import com.talvera.wpfs.kit.UploadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Asks the system picker for an image and uploads it with the signed-in token to the config's
 * "avatorupload", then says how it went and closes. A cancelled pick just closes.
 */
public class AvatorActivity extends Activity {
	/**
	 * The request code onActivityResult checks, so an answer for any other request is treated as a
	 * cancel.
	 */
	private static final int PICK_IMAGE = 1;

	/** The config key of the upload address. */
	protected String uploadKey() {
		return "avatorupload";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A foreign request code, a cancelled pick, or an answer without data or address all close
		// the screen without uploading.
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null
				|| data.getData() == null) {
			finish();
			return;
		}
		new UploadTask(data.getData()).executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class UploadTask extends MyAsyncTask<Void, Void, Boolean> {
		private Uri image;

		UploadTask(Uri image) {
			this.image = image;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The copy takes the last segment of the picked address as its name; an older file of
			// the same name is overwritten.
			File file = new File(getCacheDir(), image.getLastPathSegment());
			try (InputStream in = Tool.getImageStream(image.toString())) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				e.printStackTrace();
				// A failed read or copy returns false, so the failure toast is shown and nothing
				// is sent.
				return false;
			}
			AccountBean account = AccountDBTask.getAccountBean();
			boolean result = UploadUtil.getInstance().uploadLogFile(file.getPath(), "file",
					ConfigProvider.getConfigUrl(uploadKey()), "token",
					account == null ? "" : account.getAccessToken());
			// The copy is deleted whether the upload went through or not.
			file.delete();
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Toast.makeText(AvatorActivity.this, result ? "上传成功" : "上传失败",
					Toast.LENGTH_SHORT).show();
			// The screen closes after the toast in both outcomes.
			finish();
		}
	}
}
