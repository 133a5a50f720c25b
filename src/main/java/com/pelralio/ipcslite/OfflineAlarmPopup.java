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

/**
 * Full-screen alert that raises the "offline_alarm_popup" alarm while the device is offline. It
 * closes when the user accepts or when the network comes back.
 */
public class OfflineAlarmPopup extends Activity {

	@SuppressWarnings("unused")
	private static final String TAG = "OfflineAlarmPopup";

	private ConnectionStatusReceiver connectionStatusReceiver;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Touching outside no longer closes the popup. The call exists only from Honeycomb on.
			setFinishOnTouchOutside(false);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offline_alarm_popup);

		// Turns the screen on and keeps it on while this popup is shown
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		Button ok = (Button) findViewById(R.id.acceptButton);
		if (ok != null) {
			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					closeAlarm();
				}
			});
		}

		// Raises the offline alarm
		Alarm alarm = new Alarm();
		// A fixed id, so closeAlarm removes this same alarm. Each new popup raises it again under
		// that id.
		alarm.transactionId = "offline_alarm_popup";
		alarm.message = "";
		alarm.offlineAlarmPopup = true;
		AlarmHandler.instance().activateAlarm(alarm);

		connectionStatusReceiver = new ConnectionStatusReceiver();
		// Any broadcast on this filter closes the popup, whatever its extras say.
		registerReceiver(connectionStatusReceiver, new IntentFilter(
				IPCSService.CONNECTION_STATUS_FILTER));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			if (connectionStatusReceiver != null) {
				unregisterReceiver(connectionStatusReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu are consumed, so the popup can be closed only by accepting or by the
		// network coming back.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_MENU)) {
			// Returning true consumes the key, so the default handling never sees it.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void closeAlarm() {
		// The alarm is removed from the list and its tone stopped before the screen closes.
		AlarmHandler.instance().removeConfirmedAlarm("offline_alarm_popup");
		AlarmHandler.instance().stopAlarm();
		OfflineAlarmPopup.this.finish();
	}

	/**
	 * The network coming back takes the same steps as the accept button.
	 */
	public class ConnectionStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent is not read: receiving the broadcast is enough to close.
			closeAlarm();
		}
	}
}
