/*
 * Sends a status indication request to IPCSService on a repeating five-minute wake-up alarm.
 * setAlarm schedules this receiver, each onReceive broadcasts a send_status_ind task under a short
 * wake lock, and cancelAlarm removes the schedule. Both build a PendingIntent with request code 0
 * for this class, so the cancel matches what was set.
 */
package com.pelralio.ipcslite.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class KeepAliveAlarm extends BroadcastReceiver {
	private final static String TAG = "KeepAliveAlarm";
	/**
	 * 1000 ms × 60 × 5 = 300 000 ms.
	 */
	private final static long KEEP_ALIVE_INTERVAL = 1000 * 60 * 5;

	@SuppressLint("Wakelock")
	@Override
	public void onReceive(final Context c, final Intent i) {
		PowerManager.WakeLock wl = null;
		try {
			final PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ipcsapp");
			wl.setReferenceCounted(false);
			// Same 10 s cap as IPCSBroadcastReceiver. If getting the lock fails, the error is
			// ignored and wl stays null, so the release below is skipped.
			wl.acquire(IPCSBroadcastReceiver.WAKE_LOCK_TIMEOUT);
		} catch (final Exception e) {
		}
		
		final Intent statusIntent = new Intent();
		statusIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
		statusIntent.putExtra("send_status_ind", true);
		statusIntent.putExtra("transactiodId", "120");
		// Dropped silently while the service has not yet stored its context.
		if (IPCSService.context != null) {
			IPCSService.context.sendBroadcast(statusIntent);
		}

		if (wl != null) {
			wl.release();
		}
	}

	public void setAlarm(final Context c) {
		final AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		final Intent i = new Intent(IPCSService.context, KeepAliveAlarm.class);
		final PendingIntent pi = PendingIntent.getBroadcast(c, 0, i, 0);
		// The first alarm fires at once (current time), then every 300 000 ms; RTC_WAKEUP wakes
		// the device for each one.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), KEEP_ALIVE_INTERVAL, pi);
	}

	public void cancelAlarm(final Context c) {
		final Intent intent = new Intent(c, KeepAliveAlarm.class);
		final PendingIntent sender = PendingIntent.getBroadcast(c, 0, intent, 0);
		final AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
}
