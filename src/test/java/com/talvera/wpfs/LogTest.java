/*
 * Checks what the app records and sends to the stub server: location in cookies, version reports
 * on upgrade, device and crash logs, and the daily log service. Sent logs are read back from the
 * files under DIR that the server was given. Logs that could not be sent stay under OTHER_LOG_DIR
 * until a later send removes them.
 */
package com.talvera.wpfs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.talvera.wpfs.activity.IntroduceActivity;
import com.talvera.wpfs.activity.MainActivity;
import com.talvera.wpfs.custom.AppLogService;
import com.talvera.wpfs.custom.CoordinatesSPTask;
import com.talvera.wpfs.custom.CrashLogBean;
import com.talvera.wpfs.custom.CrashLogDao;
import com.talvera.wpfs.custom.CrashLogTask;
import com.talvera.wpfs.custom.LogUtility;
import com.talvera.wpfs.kit.AppConstants;
import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.kit.MyAsyncTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.BooleanSupplier;

public class LogTest extends AppTest {
	private static final File OTHER = new File(AppConstants.OTHER_LOG_DIR);

	private static String read(String name) throws Exception {
		return Files.readString(new File(DIR, name).toPath());
	}

	/**
	 * Polls in real time, up to 200 × 25 ms (about 5 s), without running the main looper, and
	 * answers the final check for the caller to assert.
	 */
	private static boolean await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		return done.getAsBoolean();
	}

	/** config() waits for the tasks that the launch queued before it. */
	private void launch() throws Exception {
		Robolectric.buildActivity(IntroduceActivity.class).setup();
		config();
		// settle lets the results posted to the main looper run before the test looks.
		settle();
	}

	private void runService(Intent intent) throws Exception {
		// The service is created and started with start id 1; the check waits until it stops
		// itself.
		AppLogService service = Robolectric.buildService(AppLogService.class, intent).create().startCommand(0, 1).get();
		assertTrue(await(() -> shadowOf(service).isStoppedBySelf()));
	}

	/**
	 * Opening a cart screen makes the app set its cookies before they are read for the stub host.
	 */
	private String cookies() throws Exception {
		open(MainActivity.class, new Intent(app, MainActivity.class)
				.putExtra("url", ConfigProvider.getConfigUrl("goodscart")));
		return CookieManager.getInstance().getCookie("127.0.0.1");
	}

	@Test
	public void locationFixIsStoredAndGoesIntoTheCookies() throws Exception {
		config();
		String cookies = cookies();
		// Without a fix, the coordinates read 0.0|0.0 and all three address parts are empty.
		assertTrue(cookies, cookies.contains("coordinates=0.0|0.0") && cookies.contains("address=||"));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(30.5);
		fix.setLongitude(114.25);
		fix.setExtras(new Bundle());
		fix.getExtras().putString("province", "湖北");
		fix.getExtras().putString("city", "武汉");
		fix.getExtras().putString("district", "洪山");
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(fix.getProvider(), fix);
		// Resuming and pausing an activity twice must not store the fix, so its time stays 0.
		Robolectric.buildActivity(IntroduceActivity.class).create().start().resume().pause().resume().pause();
		settle();
		assertEquals(0, CoordinatesSPTask.getCoordinatesBean().getTime());
		long before = System.currentTimeMillis();
		// Only a full launch stores the fix, sets isAuto and stamps a time no earlier than before.
		launch();
		assertTrue(app.getSharedPreferences(AppConstants.COORDINATES, 0).getBoolean("isAuto", false)
				&& CoordinatesSPTask.getCoordinatesBean().getTime() >= before);
		cookies = cookies();
		assertTrue(cookies, cookies.contains("coordinates=30.5|114.25") && cookies.contains("address=湖北|武汉|洪山"));
	}

	@Test
	public void upgradeSendsTheVersionsOnce() throws Exception {
		// The installed versionCode becomes 6, so the first launch reports fromversion=1 and
		// toversion=6.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 6;
		launch();
		assertTrue(read("relegation.log").matches("[^\n]*&fromversion=1&.*&model=.*&toversion=6\n"));
		// A stored versionCode of 2 brings a second report, this one from version 2.
		app.getSharedPreferences(AppConstants.APP_INFO, 0).edit().putBoolean("started", true)
				.putInt("versionCode", 2).commit();
		launch();
		String log = read("relegation.log");
		assertTrue(log, log.matches("(?s).*&fromversion=2&.*&model=.*&toversion=6\n"));
		app.getSharedPreferences(AppConstants.APP_INFO, 0).edit().putInt("versionCode", 6).commit();
		// Once the stored code equals the installed 6, a launch sends nothing and the log stays
		// unchanged.
		launch();
		assertEquals(log, read("relegation.log"));
	}

	@Test
	public void firstLaunchSendsTheDeviceLogOrKeepsIt() throws Exception {
		launch();
		assertTrue(read("mobile.log").contains("apptype=1&appversion=1.0&"));
		server.stop();
		launch();
		// With the server stopped, the device log is kept as a file whose name contains
		// LOG_NAME_MOBILE.
		assertTrue(OTHER.list()[0].contains(AppConstants.LOG_NAME_MOBILE));
	}

	@Test
	public void logServiceRunsDailyAndSendsWhatWasKept() throws Exception {
		config();
		File common = new File(AppConstants.COMMON_LOG_DIR, "app.log");
		common.getParentFile().mkdirs();
		Files.writeString(common.toPath(), "line");
		server.stop();
		// Run with the server down, the service leaves the common log in place.
		runService(null);
		assertTrue(common.exists());
		launch();
		new CrashLogTask(LogUtility.getCrashLog(app, new Exception("boom")))
				.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR).get();
		// Two files are now kept, and the launch has scheduled the service to repeat every
		// 86400000 ms, one day.
		assertEquals(2, OTHER.list().length);
		ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		assertEquals(86400000L, alarm.interval);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AppLogService.ACTION, intent.getAction());
		server.start();
		runService(intent);
		// With the server back, the alarm's intent sends the common, device and crash logs and
		// removes every local copy.
		assertTrue(await(() -> !common.exists() && OTHER.list().length == 0));
		assertEquals("line", read("log/app.log"));
		assertTrue(read("mobile.log").contains("apptype=1"));
		assertTrue(read("exception.log").contains("boom"));
	}

	@Test
	public void uncaughtExceptionIsWrittenSentAndHandedOn() throws Exception {
		config();
		Throwable[] seen = new Throwable[1];
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before app.onCreate, this recording handler is the one the app's handler must
		// pass the exception on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
		app.onCreate();
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		thread.start();
		thread.join();
		// The original handler is restored before any assertion, so a failure cannot leave it
		// replaced for later tests.
		Thread.setDefaultUncaughtExceptionHandler(old);
		assertEquals("boom", seen[0].getMessage());
		String name = OTHER.list()[0];
		// The crash is saved under a name like crash-123.log.
		assertTrue(name, name.matches("crash-\\d+\\.log"));
		CrashLogBean bean = CrashLogBean.load(name);
		assertTrue(bean.isSaved());
		assertTrue(new CrashLogDao(bean).send());
		assertTrue(read("exception.log").matches(
				"(?s)apptype=1&errortext=java.lang.IllegalStateException: boom.*&iccid=.*&imei=.*&mac=.*"));
		bean.delete();
		assertEquals(0, OTHER.list().length);
	}

	@Test
	public void crashLogLoadsOnlyItsOwnClassAndSendsOnlyOnResultOne() throws Exception {
		OTHER.mkdirs();
		Files.writeString(new File(OTHER, "text.log").toPath(), "text");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(OTHER, "date.log")));
		out.writeObject(new Date());
		out.close();
		for (String name : new String[] { "none.log", "text.log", "date.log" }) {
			// A missing file, plain text and a serialized object of another class all load as a
			// bean with no error text.
			assertNull(CrashLogBean.load(name).getErrorText());
		}
		config();
		// Neither the /login nor the /home answer counts as a sent crash log.
		for (String answer : new String[] { "/login", "/home" }) {
			app.getSharedPreferences(ConfigProvider.CONFIG, 0).edit()
					.putString("applogexceptionlog", server.base() + answer).commit();
			assertFalse(answer, new CrashLogDao(new CrashLogBean()).send());
		}
	}
}
