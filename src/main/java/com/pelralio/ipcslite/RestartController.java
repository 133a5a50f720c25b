/*
 * Restarts the application when any broadcast reaches this receiver. It builds the package's
 * launch intent, marked with a "self_restart" extra, and schedules it with AlarmManager about 100
 * ms ahead. It then ends the process, so the alarm starts the app fresh. If the context, package
 * manager or launch intent is null, it logs an error and does nothing else.
 */
package com.pelralio.ipcslite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class RestartController extends BroadcastReceiver {

	private static final String TAG = "RestartController";
	/**
	 * Fixed request code, so each restart reuses the same PendingIntent slot.
	 */
	private static final int pIntentId = 340886;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (context != null) {
				PackageManager pm = context.getPackageManager();
				if (pm != null) {
					Intent mStartActivity = pm.getLaunchIntentForPackage(context
							.getPackageName());
					if (mStartActivity != null) {
						mStartActivity.putExtra("self_restart", true);
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// FLAG_CANCEL_CURRENT drops any earlier restart PendingIntent with this
						// request code before the new one is created.
						PendingIntent mPendingIntent = PendingIntent
								.getActivity(context, pIntentId, mStartActivity,
										PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager mgr = (AlarmManager) context
								.getSystemService(Context.ALARM_SERVICE);
						// RTC time does not wake a sleeping device, so the launch may wait until
						// the device is awake.
						mgr.set(AlarmManager.RTC,
								System.currentTimeMillis() + 100,
								mPendingIntent);
						// The process exits right after the alarm is scheduled; the alarm, not
						// this process, brings the app back.
						System.exit(0);
					} else {
						Log.e(TAG,
								"Was not able to restart application, mStartActivity null");
					}
				} else {
					Log.e(TAG,
							"Was not able to restart application, PM null");
				}
			} else {
				Log.e(TAG,
						"Was not able to restart application, Context null");
			}
		} catch (Exception e) {
			Log.e(TAG,
					"Was not able to restart application");
		}
	}

}
