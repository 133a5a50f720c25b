package com.pelralio.ipcslite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.pelralio.ipcslite.services.IPCSService;

/**
 * Receives the AlarmManager broadcasts for snooze and for unconfirmed popups, and brings the alarm
 * back to the front.
 */
public class AlarmPopupTimer extends BroadcastReceiver {
	
    public static final String ALARM_POPUP_TIMER_ACTION = "com.pelralio.ipcslite.AlarmPopupTimer";
    
    private static final int ONE_SHOT_ID = 1;
    private static final int REPEATING_ID = 2;
	
	AlarmPopupTimer() {
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		PowerManager.WakeLock mWakeLock = null;
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "");
		// The timeout of 10000 ms releases the lock on its own even though nothing releases it
		// explicitly.
		mWakeLock.acquire(10000);

		// -1 when the extra is missing, so the broadcast is ignored.
		int type = intent.getIntExtra("type", -1);
		
		if(type == AlarmPopup.ALARM_PAUSE){ // ALARM_PAUSE (REPEAT ALARM)
			AlarmHandler.instance().bringAlarmToFront();
		}
		else if(type == AlarmPopup.POPUP_UNCONFIRMED){
			AlarmHandler.instance().bringAlarmToFront();
		}

	}
	
	void triggerOneShotAlarm(int type, long duration) {
		AlarmManager am = (AlarmManager) IPCSService.context
				.getSystemService(Context.ALARM_SERVICE);
		Intent itnt = new Intent();
		itnt.setAction(ALARM_POPUP_TIMER_ACTION);
		itnt.putExtra("type", type);
		// Request code ONE_SHOT_ID is shared, so a new snooze or unconfirmed timer replaces the
		// pending one.
		PendingIntent pitnt = PendingIntent.getBroadcast(IPCSService.context,
				ONE_SHOT_ID, itnt, PendingIntent.FLAG_ONE_SHOT);
		// Before API 18, set() was exact; from 18 on it may be batched, so setExact is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ duration, pitnt);
		} else {
			am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ duration, pitnt);
		}
	}
	
	public void triggerRepeatingAlarm(int type, long duration) {
		AlarmManager am = (AlarmManager) IPCSService.context.getSystemService(Context.ALARM_SERVICE);
		Intent itnt = new Intent();
		itnt.setAction(ALARM_POPUP_TIMER_ACTION);
		itnt.putExtra("type", type);
		PendingIntent pitnt = PendingIntent.getBroadcast(IPCSService.context, REPEATING_ID, itnt, PendingIntent.FLAG_UPDATE_CURRENT);
		// First fires 100 ms from now, then every duration ms.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, duration, pitnt);
	}
	
	public void cancelAlarmTimer() {
		
		// cancel snooze timer
		Intent intent = new Intent(ALARM_POPUP_TIMER_ACTION);
		// Matches the one-shot PendingIntent by action, request code and the one-shot flag (extras
		// do not count in the match), so it cancels either pending type. The PendingIntent is
		// cancelled too, so the next timer gets a new one with its own type.
		PendingIntent pitnt = PendingIntent.getBroadcast(IPCSService.context, ONE_SHOT_ID, intent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmManager = (AlarmManager) IPCSService.context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pitnt);
		pitnt.cancel();
		
	}
	
}
