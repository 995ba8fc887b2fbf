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
import java.util.concurrent.ExecutionException;

/**
 * Splash screen. It moves to TabMainActivity only after both the 1000 ms timer has fired and
 * config init has returned "success". Whichever finishes last starts the activity.
 */
public class WelcomeActivity extends Activity {

	private boolean isFinished = false;
	private boolean isHandlerFinished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.appstart);

		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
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
				// The task runs once, and cancel() then ends the timer thread.
				timer.cancel();
			}
		};
		timer.schedule(task, 1000);

		Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				InitConfigTask icTask = new InitConfigTask(
						WelcomeActivity.this);
				try {
					// get() blocks the thread that runs this runnable until InitConfigTask
					// returns.
					String[] result = icTask.executeOnExecutor(
							MyAsyncTask.SERIAL_EXECUTOR).get();
					// A null result leaves isFinished false, so the timer path does not leave the
					// splash.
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
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		};

		handler.postDelayed(runnable, 0);

	}

}
