/*
 * Acts as a watchdog on server heartbeats: resetTimeout records the time and re-arms a wake-up
 * alarm mIntervalMs ahead. If no reset comes first, the alarm reaches onReceive, which may open
 * GCMFailedPopup and then re-arms itself. The interval and last reset time are static, so all
 * calls share one timer.
 */
package com.pelralio.ipcslite.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.pelralio.ipcslite.GCMFailedPopup;

public class HeartbeatReceiver extends BroadcastReceiver {

	public static final int DEFAULT_HEARTBEAT_INTERVAL = 450000;
	private static final long DEFAULT_USER_PROMPT_TIMEOUT = 900000L;
	private static final double GRACE_FACTOR = 1.5;

	private static int mIntervalMs = DEFAULT_HEARTBEAT_INTERVAL;
	/**
	 * -1 means never reset, which makes the first firing eligible for the popup.
	 */
	private static long mLastReset = -1;
	
	public HeartbeatReceiver() {}

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.w("Heartbeat", "HeartbeatReceiver.onReceive(); No heartbeat received from server in " + (mIntervalMs / 1000) + "s, re-registering to GCM...");

		// The popup is shown only if the last reset is older than the user prompt timeout
		if(mLastReset + DEFAULT_USER_PROMPT_TIMEOUT <= System.currentTimeMillis()) {
			ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();
			if(netInfo != null && netInfo.isConnected()) {
				// User prompt in case we have networking but heartbeat is still missing
				Intent gcmFailedPopup = new Intent(context, GCMFailedPopup.class);
				gcmFailedPopup.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(gcmFailedPopup);
			}
		}

		// Armed again without moving the last reset, so a heartbeat that stays missing reaches
		// the user prompt timeout
		cancelAlarm(context);
		setAlarm(context);
	}

	public static void resetTimeout(Context context){
		mLastReset = System.currentTimeMillis();
		cancelAlarm(context);
		setAlarm(context);
	}
	
	public static void setInterval(int intervalSec)
	{
		// 300 s gives 300*1000*1.5 = 450000 ms; intervalSec*1000 is int arithmetic, so inputs
		// above 2147483 overflow before the multiply. The new value takes effect at the next
		// arming.
		mIntervalMs = (int) (intervalSec * 1000 * GRACE_FACTOR);
	}
	
	private static void setAlarm(Context context)
	{
		Intent intent = new Intent(context, HeartbeatReceiver.class);
		// cancelAlarm builds the same component intent with request code 0, which yields a
		// matching PendingIntent, so cancel removes this alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mIntervalMs, pendingIntent);
		} else {
			mgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mIntervalMs, pendingIntent);
		}
	}
	
	public static void cancelAlarm(Context context)
	{
		Intent intent = new Intent(context, HeartbeatReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(pendingIntent);
	}
	
	public static long getLastResetTime(){
		return mLastReset;
	}

}
