package com.talvera.wpfs.custom;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AppLogAlarm {

	/**
	 * Starts the service with the action now and then every intervalSeconds; a later call
	 * replaces the schedule.
	 */
	public static void startRepeatLogService(Context context, int intervalSeconds, Class<?> cls,
			String action) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
				intervalSeconds * 1000L, pendingIntent);
	}
}
