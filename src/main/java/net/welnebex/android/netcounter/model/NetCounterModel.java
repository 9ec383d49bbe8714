/*
 * Schedules and cancels a daily broadcast to SubmitNetUsageAlram through AlarmManager. Both
 * methods build the PendingIntent the same way, with request code 0 and the same target, so the
 * intent given to cancel matches the one that was set and removes that alarm.
 */
package net.welnebex.android.netcounter.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import net.welnebex.android.netcounter.service.SubmitNetUsageAlram;

/**
 * The repeating alarm that makes SubmitNetUsageAlram send the member's network usage.
 */
public class NetCounterModel {

	private static PendingIntent alarmIntent(Context context) {
		return PendingIntent.getBroadcast(context, 0, new Intent(context, SubmitNetUsageAlram.class),
				PendingIntent.FLAG_IMMUTABLE);
	}

	public static void setNetUsageAlram(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first trigger is now, counted in time since boot, and it wakes the device; the
		// system may shift later triggers to batch them with other alarms.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
				AlarmManager.INTERVAL_DAY, alarmIntent(context));
	}

	public static void cancleNetUsageAlram(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmIntent(context));
	}
}
