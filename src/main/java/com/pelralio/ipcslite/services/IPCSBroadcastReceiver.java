/*
 * Receives system and GCM broadcasts and turns them into work for IPCSService. On boot it starts
 * the service and records that boot completed. For any other action it first takes a short partial
 * wake lock, then does one of three things: logs GCM registration results, hands GCM messages to
 * GCMHandler, or reacts to connectivity changes. Connectivity changes reach a running service as
 * broadcasts on IPCSService.SERVICE_TASK_FILTER, where a boolean extra selects the task. State is
 * shared through IPCSService's static fields (context, account, waitingForNetwork) and the two
 * static flags here, which last only as long as the process.
 */
package com.pelralio.ipcslite.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelralio.ipcslite.GCMHandler;
import com.pelralio.ipcslite.R;

public class IPCSBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * WAKE_LOCK_TIMEOUT is the timeout for the wake lock in milliseconds.
	 */
	static final long WAKE_LOCK_TIMEOUT = 10000;

	/**
	 * Set once ACTION_BOOT_COMPLETED is seen in this process and read through bootCompleted().
	 */
	private static boolean mBootCompleted = false;
	
	/**
	 * Becomes true the first time a network comes up while the service is waiting for one, so
	 * initiate_login is broadcast at most once per process. It also gates restarting the service
	 * when it is not running.
	 */
	private static boolean firstRunDone = false;
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Stores the application context rather than the receiver's short-lived one, so the
		// service and later broadcasts can use it; an existing value is kept.
		if (IPCSService.context == null) {
			IPCSService.context = context.getApplicationContext();
        }
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Start background service
			final Intent serviceIntent = new Intent(IPCSService.context, IPCSService.class);
			IPCSService.context.startService(serviceIntent);

			mBootCompleted = true;
		// If not a boot up message
		} else {
			// Acquire wake lock to make sure that phone doesn't go sleep
			// during processing
			acquirePartialWakeLock();

			// Handle intent events received from GCM
			if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
				// This branch only logs. The extras are checked in the order registration id,
				// error, unregistered, and only the first non-empty one is logged.
				final String registrationId = intent.getStringExtra("registration_id"); 
				final String error = intent.getStringExtra("error");
				final String unregistered = intent.getStringExtra("unregistered");
				Log.w("GcmReg", "GCM message received: com.google.android.c2dm.intent.REGISTRATION; not doing anything here.");

				if (!TextUtils.isEmpty(registrationId)) {
					Log.w("GcmReg","registrationId: " + registrationId);
				} else if (!TextUtils.isEmpty(error)) {
					Log.w("GcmReg","error: " + error);
				} else if (!TextUtils.isEmpty(unregistered)) {
					Log.w("GcmReg","unregistered: " + unregistered);
				}
			} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
				GCMHandler.instance().handleMessage(intent);
			} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Connectivity changes are forwarded only while the service runs; otherwise the
				// else branch below may start it again.
				if (isBackgroundServiceRunning()) {
					final ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					final NetworkInfo wifiInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					final NetworkInfo mobileInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

					// Offline means neither Wi-Fi nor mobile is connected; a null NetworkInfo, for
					// a radio the device lacks, counts as not connected.
					if ((wifiInfo == null || !wifiInfo.isConnected()) && (mobileInfo == null || !mobileInfo.isConnected())) {

						// The offline timer and toast are skipped while IPCSService.account is
						// empty; account must be non-null here or isEmpty() throws.
						if (!(IPCSService.account.isEmpty())) {
							final Intent intentSetOfflineTimerService = new Intent();
							intentSetOfflineTimerService.setAction(IPCSService.SERVICE_TASK_FILTER);
							intentSetOfflineTimerService.putExtra("start_offline_timer", true);
							IPCSService.context.sendBroadcast(intentSetOfflineTimerService);
							Toast.makeText(IPCSService.context, R.string.network_disconnected, Toast.LENGTH_LONG).show();
						}
					} else if ((wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected())) {

						// Login is triggered only when the service flagged that it waits for a
						// network and no first run has happened yet; both flags are flipped so
						// later reconnects skip this.
						if (IPCSService.waitingForNetwork && !firstRunDone) {
							final Intent initiateLoginService = new Intent();
							initiateLoginService.setAction(IPCSService.SERVICE_TASK_FILTER);
							initiateLoginService.putExtra("initiate_login", true);
							IPCSService.context.sendBroadcast(initiateLoginService);
							IPCSService.waitingForNetwork = false;
							firstRunDone = true;
						}
						// On every reconnect the offline timer is stopped, and a
						// CONNECTION_STATUS_FILTER broadcast with no extras tells listeners the
						// connection is back.
						final Intent intentStopOfflineTimerService = new Intent();
						intentStopOfflineTimerService.setAction(IPCSService.SERVICE_TASK_FILTER);
						intentStopOfflineTimerService.putExtra("stop_offline_timer", true);
						IPCSService.context.sendBroadcast(intentStopOfflineTimerService);

						// Notify that network is back and stop offline service alarm on UI
						final Intent intentStopOfflineAlarmPopup = new Intent();
						intentStopOfflineAlarmPopup.setAction(IPCSService.CONNECTION_STATUS_FILTER);
						IPCSService.context.sendBroadcast(intentStopOfflineAlarmPopup);
					}
				} else {
					// Service has been removed by system and a message that network is back is received, re-activate service
					if (firstRunDone) {
						// Only done once firstRunDone is set, that is, after a login was triggered
						// in this process; before that the service is not started from here.
						final Intent serviceIntent = new Intent(IPCSService.context, IPCSService.class);
						IPCSService.context.startService(serviceIntent);
					}
				}
			}
		}
	}

	/**
	 * Scans all running services (Integer.MAX_VALUE means no limit) for IPCSService's fully
	 * qualified name. The name is a literal, so moving or renaming the class needs this string
	 * changed too.
	 */
	private boolean isBackgroundServiceRunning() 
	{
		final ActivityManager manager = (ActivityManager) IPCSService.context.getSystemService(Context.ACTIVITY_SERVICE);
		for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.pelralio.ipcslite.services.IPCSService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// Helper method to acquire partial wake lock to make sure process 
	// doesn't stop while we are receiving broadcast
	private void acquirePartialWakeLock() 
	{
		try {
			final PowerManager pm = (PowerManager) IPCSService.context.getSystemService(Context.POWER_SERVICE);
			// Not reference counted and not stored anywhere; it simply expires after
			// WAKE_LOCK_TIMEOUT, 10 000 ms, keeping the CPU awake while the broadcast is handled.
			final PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ipcsapp");
			wakelock.setReferenceCounted(false);
			wakelock.acquire(WAKE_LOCK_TIMEOUT);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * False after any process start that did not come from a boot broadcast.
	 */
	public static boolean bootCompleted()
	{
		return mBootCompleted;
	}
}
