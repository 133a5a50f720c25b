/*
 * Shows a full-screen popup that raises an alarm with transaction id "reboot_alarm_popup" as soon
 * as it is created, and keeps the screen on until it is dismissed. Pressing the accept button, or
 * any broadcast on SERVER_CONNECTION_FILTER, removes that alarm, stops the alarm and finishes the
 * popup. Either path sets alarmConfirmed, so that onStop also removes every unconfirmed alarm with
 * that id.
 */
package com.pelralio.ipcslite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.pelralio.ipcslite.model.Alarm;
import com.pelralio.ipcslite.services.IPCSService;

import java.util.List;

public class RebootQueryPopup extends Activity {

	@SuppressWarnings("unused")
	private static final String TAG = "RebootQueryPopup";

	private StatusRecoverReceiver statusRecoverReceiver;

	/**
	 * Set only by the two dismissal paths, and read in onStop to decide whether to clear the
	 * matching unconfirmed alarms.
	 */
	private boolean alarmConfirmed = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setting this on API levels that support it keeps a touch outside the window from closing
		// the popup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reboot_query_popup);

		// Turns the screen on and keeps it on while this popup is shown
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		Button ok = (Button) findViewById(R.id.acceptButton);
		if (ok != null) {
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The accept handler removes the alarm by the same transaction id that
					// onCreate gives the alarm it raises.
					AlarmHandler.instance().removeConfirmedAlarm("reboot_alarm_popup");
					AlarmHandler.instance().stopAlarm();
					alarmConfirmed = true;
					RebootQueryPopup.this.finish();
				}
			});
		}

		// Raises the reboot alarm
		Alarm alarm = new Alarm();
		// This id is the key shared by activateAlarm, removeConfirmedAlarm and the cleanup in
		// onStop.
		alarm.transactionId = "reboot_alarm_popup";
		alarm.message = "";
		AlarmHandler.instance().activateAlarm(alarm);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// StatusRecover: registered on the first resume only, since only onDestroy undoes it
		if (statusRecoverReceiver == null) {
			statusRecoverReceiver = new StatusRecoverReceiver();
			registerReceiver(statusRecoverReceiver, new IntentFilter(
					IPCSService.SERVER_CONNECTION_FILTER));
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// If user confirmed the alarm, the confirmed alarm is removed from the
		// unconfirmed alarm list.
		if (alarmConfirmed) {
			List<Alarm> unconfirmedAlarmsList = AlarmHandler.instance()
					.getUnconfirmedAlarmsList();
			// For example, a list holding that id at indexes 1 and 3 has index 3 removed first, so
			// index 1 still points at the right element.
			if (unconfirmedAlarmsList.size() > 0) {
				// Walks backwards, so a removal shifts no element that is still to be checked.
				for (int i = unconfirmedAlarmsList.size() - 1; i >= 0; i--) {
					Alarm a = unconfirmedAlarmsList.get(i);
					if ("reboot_alarm_popup".equals(a.transactionId)) {
						unconfirmedAlarmsList.remove(i);
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// StatusRecover
		try {
			if (statusRecoverReceiver != null) {
				unregisterReceiver(statusRecoverReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming Back and Menu keeps the popup open until the alarm is confirmed.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_MENU)) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles any broadcast on the server connection filter as confirmation and does the same work
	 * as the accept button.
	 */
	public class StatusRecoverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			AlarmHandler.instance().removeConfirmedAlarm(
					"reboot_alarm_popup");
			AlarmHandler.instance().stopAlarm();
			alarmConfirmed = true;
			RebootQueryPopup.this.finish();
		}
	}
}
