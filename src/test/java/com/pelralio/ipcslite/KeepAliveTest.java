/*
 * Robolectric tests, run on the AppHost harness and its test server, that fire the keep-alive
 * alarm and connectivity broadcasts and check what the app sends and which popups and alarm
 * entries it raises. The first test checks the status indication's fields. It then stops the
 * server and expects a network reset after one failed tick and a reboot query after the next. Two
 * tests take Wi-Fi away and check that the offline popup follows only a longer outage and closes
 * on reconnection. The last checks that a late answer is not sent again.
 */
package com.pelralio.ipcslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.pelralio.ipcslite.services.IPCSService;
import com.pelralio.ipcslite.services.KeepAliveAlarm;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The keep-alive status indication with its failure path, and the offline alarm. */
public class KeepAliveTest extends AppHost {
	/**
	 * The receiver's class name is the key that scheduledAlarm and fireAlarm take to pick the
	 * keep-alive alarm.
	 */
	private static final String KEEP_ALIVE = KeepAliveAlarm.class.getName();

	/** The phone's Wi-Fi goes down or comes back, its mobile network unconnected, and Android says so. */
	private void network(boolean up) {
		setNetwork(up);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			// Only Wi-Fi is ever marked connected, and only when up is true; mobile is always
			// disconnected, so no other network is left when Wi-Fi drops.
			boolean connected = up && type == ConnectivityManager.TYPE_WIFI;
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true,
					connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
		// The connectivity broadcast makes the app react to the new state; idle lets that handling
		// run before the caller asserts.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void keepAliveSendsStatusAndAsksForRebootWhenServerStaysAway() {
		// The sticky battery broadcast reports charging at level 20 of scale 50; the status
		// indication must send btr_chg 1 and btr_lvl 40, since 20 / 50 = 40 percent.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 50));
		signIn();
		// Signing in arms the keep-alive alarm to repeat every 5 minutes, 300,000 ms.
		assertEquals(5 * 60 * 1000, scheduledAlarm(KEEP_ALIVE).interval);
		fireAlarm(KEEP_ALIVE);
		waitFor(() -> !server.statusInds.isEmpty());
		Map<String, String> status = server.statusInds.get(0);
		assertEquals("120", status.get("tr_id"));
		assertEquals("1", status.get("btr_chg"));
		assertEquals("40", status.get("btr_lvl"));

		// the server goes away: after the retry the network is reset
		server.stop();
		fireAlarm(KEEP_ALIVE);
		waitFor(() -> {
			// Each poll moves the clock 1 s so the retry's delay can run out, until the service
			// flags a network reset.
			advance(1000);
			return IPCSService.networkResetMade;
		});
		// One failed tick only resets the network; it asks for no reboot yet.
		assertFalse(started(RebootQueryPopup.class));
		// still failing at the next tick: a reboot is asked for
		fireAlarm(KEEP_ALIVE);
		awaitActivity(RebootQueryPopup.class);
		assertTrue(AlarmHandler.instance().checkExistingAlarm("reboot_alarm_popup"));
	}

	@Test
	public void offlineAlarmAfterNetworkLossClosesWhenBack() {
		signIn();
		// back within the offline delay: no alarm
		network(false);
		assertEquals(app.getString(R.string.network_disconnected), ShadowToast.getTextOfLatestToast());
		// The network comes back after 1 minute, and 5 more minutes pass with no offline popup,
		// because the outage ended before the offline delay.
		advance(60_000);
		network(true);
		advance(5 * 60_000);
		assertFalse(started(OfflineAlarmPopup.class));

		network(false);
		// A second outage lasting 3 minutes does raise the popup.
		advance(3 * 60_000);
		OfflineAlarmPopup popup = awaitActivity(OfflineAlarmPopup.class);
		assertTrue(AlarmHandler.instance().checkExistingAlarm("offline_alarm_popup"));
		network(true);
		assertTrue(popup.isFinishing());
		assertFalse(AlarmHandler.instance().checkExistingAlarm("offline_alarm_popup"));
	}

	@Test
	public void offlineAlarmOnPhoneWithoutMobileRadio() {
		signIn();
		// This uses setNetwork alone, without the per-type network infos that network() adds, so
		// there is no mobile entry, yet the toast and popup must still follow.
		setNetwork(false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(app.getString(R.string.network_disconnected), ShadowToast.getTextOfLatestToast());
		advance(3 * 60_000);
		awaitActivity(OfflineAlarmPopup.class);
	}

	@Test
	public void statusIndicationAnsweredLateIsNotSentAgain() throws Exception {
		signIn();
		// the server handles it but answers after the app's 10 s read timeout
		server.answerDelay = 11_000;
		fireAlarm(KEEP_ALIVE);
		waitFor(() -> !server.statusInds.isEmpty());
		// A 12 s wait lets the delayed answer arrive and any resend reach the server before the
		// count is checked.
		Thread.sleep(12_000);
		assertEquals(1, server.statusInds.size());
	}
}
