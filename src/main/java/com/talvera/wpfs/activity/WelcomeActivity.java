/*
 * Splash screen that opens TabMainActivity only after both a one-second timer and the
 * config-loading task have finished, whichever finishes first. Each side sets its own flag under
 * the activity's lock, and the second one to finish starts the tab screen and closes this
 * activity. If the config result is not "success", isFinished stays false and the splash screen
 * remains.
 */
package com.talvera.wpfs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.talvera.wpfs.R;
import com.talvera.wpfs.custom.InitConfigTask;
import com.talvera.wpfs.kit.MyAsyncTask;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends Activity {

	/**
	 * Becomes true only when the config task returns "success".
	 */
	private boolean isFinished = false;
	/**
	 * Set by the timer when it expires before the config has finished, so onPostExecute knows it
	 * must do the launch itself.
	 */
	private boolean isHandlerFinished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.appstart);

		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// This check-then-set and the config's one both hold the activity's lock, so
				// whichever runs second sees the other's flag.
				synchronized (WelcomeActivity.this) {
					if (isFinished) {
						Intent intent = new Intent(WelcomeActivity.this,
								TabMainActivity.class);
						intent.putExtra("headerType", "search");
						intent.putExtra("footerType", "visiable");
						WelcomeActivity.this.startActivity(intent);
						WelcomeActivity.this.finish();
					} else {
						isHandlerFinished = true;
					}
				}
				// Ends the Timer's thread after its single run.
				timer.cancel();
			}
		};
		timer.schedule(task, 1000);

		Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The result comes to onPostExecute on this thread, which does not wait for
				// InitConfigTask.
				InitConfigTask icTask = new InitConfigTask(
						WelcomeActivity.this) {
					@Override
					protected void onPostExecute(String[] result) {
						synchronized (WelcomeActivity.this) {
							// A null first result counts as not finished; any value other than
							// "success" also leaves the flag false.
							if (result[0] == null) {
								isFinished = false;
							} else if (result[0].equals("success")) {
								isFinished = true;
								if (isHandlerFinished) {

									Intent intent = new Intent(WelcomeActivity.this,
											TabMainActivity.class);
									intent.putExtra("headerType", "search");
									intent.putExtra("footerType", "visiable");
									WelcomeActivity.this.startActivity(intent);
									WelcomeActivity.this.finish();
								}
							}
						}
					}
				};
				// The serial executor runs this task after any tasks already queued on it.
				icTask.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR);
			}
		};

		// A zero delay still defers the task until the main looper runs after onCreate returns.
		handler.postDelayed(runnable, 0);

	}

}
