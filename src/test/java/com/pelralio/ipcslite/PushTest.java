/*
 * Robolectric tests of messages pushed from the test server: notifications with their receipts and
 * badge, echo and heartbeat pushes that arm the heartbeat alarm, a missed heartbeat, sign-out by
 * the server, and the boot receiver. receipt() looks for a server receipt with the pushed tr_id
 * and response "0". heartbeatDue() turns the heartbeat alarm's trigger time into whole seconds
 * from now. Several tests use newProcess and setNetwork to check how alarms armed earlier behave
 * in a fresh process, online or offline.
 */
package com.pelralio.ipcslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.pelralio.ipcslite.services.HeartbeatReceiver;
import com.pelralio.ipcslite.services.IPCSBroadcastReceiver;
import com.pelralio.ipcslite.services.IPCSService;
import com.pelralio.ipcslite.services.KeepAliveAlarm;

import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Notification, echo and heartbeat, server sign-out, boot. */
public class PushTest extends AppHost {
	/**
	 * The receiver's class name is the key that scheduledAlarm and fireAlarm take for the
	 * heartbeat alarm.
	 */
	private static final String HEARTBEAT = HeartbeatReceiver.class.getName();

	private boolean receipt(String trId) {
		// A receipt counts only if it has the pushed tr_id and response "0".
		return server.alarmReceipts.stream().anyMatch(r -> trId.equals(r.get("tr_id")) && "0".equals(r.get("response")));
	}

	/** Seconds until the heartbeat alarm fires. */
	private long heartbeatDue() {
		// Adding 999 ms before dividing rounds up, so 449,001 ms left reads as 450 s and the time
		// spent before the check costs no second.
		return (scheduledAlarm(HEARTBEAT).triggerAtTime - System.currentTimeMillis() + 999) / 1000;
	}

	@Test
	public void notificationPushSendsReceiptAndShowsBadge() {
		EventView view = signIn();
		// the location screen was open before: the badge shows on the event list that is back
		view.findViewById(R.id.showLocationViewButton).performClick();
		// The location screen is closed again, so the badge must appear on the event list that
		// resumes.
		awaitActivity(UserLocationView.class).onBackPressed();
		idle();
		Map<String, String> message = server.raiseMessage("Staff meeting at 14");
		push(message);
		waitFor(() -> receipt(message.get("tr_id")));
		assertTrue(MenuBar.showBadgeIcon);
		Button messages = view.findViewById(R.id.showMessageViewButton);
		// The messages button's top compound drawable switches to the badge icon.
		assertEquals(R.drawable.messages_badge_64, shadowOf(messages.getCompoundDrawables()[1]).getCreatedFromResId());

		Map<String, String> info = server.raiseMessage("Lift out of order");
		// A message with action info also gets a receipt.
		info.put("action", "info");
		push(info);
		waitFor(() -> receipt(info.get("tr_id")));
	}

	@Test
	@Config(shadows = AlarmTest.DndAudioManager.class)
	public void notificationInSilentModeWithoutDndAccessSendsReceipt() {
		signIn();
		// Silent mode without do-not-disturb access must not stop the receipt or the badge.
		AlarmTest.silentWithoutDndAccess(app);
		Map<String, String> message = server.raiseMessage("Fire drill at 10");
		push(message);
		waitFor(() -> receipt(message.get("tr_id")));
		assertTrue(MenuBar.showBadgeIcon);
	}

	@Test
	public void echoAndHeartbeatPushes() {
		signIn();
		Map<String, String> echo = server.echo();
		push(echo);
		waitFor(() -> server.echoReceipts.stream().anyMatch(r -> echo.get("tr_id").equals(r.get("tr_id"))));

		// the interval in seconds, with half of it again as grace
		push(server.heartbeat("300"));
		// 300 s plus half of it, 150 s, gives 450 s.
		assertEquals(450, heartbeatDue());
		// a heartbeat due right after a reset asks nothing and is armed again
		fireAlarm(HEARTBEAT);
		assertFalse(started(GCMFailedPopup.class));
		assertEquals(450, heartbeatDue());
		// a text that is no number gives the default of 7 min 30 s
		push(server.heartbeat("soon"));
		// 675 s is 450 plus its half, 225.
		assertEquals(675, heartbeatDue());
		push(server.heartbeat("disable_heartbeat"));
		// The value "disable_heartbeat" cancels the heartbeat alarm.
		assertNull(scheduledAlarm(HEARTBEAT));
	}

	@Test
	public void missingHeartbeatOpensGcmFailedPopupWhoseOkRegistersAgain() throws Exception {
		signIn();
		// a missed heartbeat leaves the time of the last one, which the status indication reports
		new KeepAliveAlarm().onReceive(app, new Intent());
		waitFor(() -> server.statusInds.size() == 1);
		// Sleeping 5 ms moves the clock, so a freshly taken last_hb would differ from the first
		// one.
		Thread.sleep(5);
		fireAlarm(HEARTBEAT);
		new KeepAliveAlarm().onReceive(app, new Intent());
		waitFor(() -> server.statusInds.size() == 2);
		// Equal last_hb values show that the fired heartbeat alarm, with no heartbeat push behind
		// it, did not update the time.
		assertEquals(server.statusInds.get(0).get("last_hb"), server.statusInds.get(1).get("last_hb"));

		// the heartbeat alarm armed at sign-in comes in a later process: offline, nothing is asked
		newProcess();
		setNetwork(false);
		fireAlarm(HEARTBEAT);
		assertFalse(started(GCMFailedPopup.class));

		newProcess();
		setNetwork(true);
		fireAlarm(HEARTBEAT);
		GCMFailedPopup popup = awaitActivity(GCMFailedPopup.class);
		// The positive button registers again, and the registration id must become the token in
		// the firebase_instance_id preferences.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(popup.isFinishing());
		String token = app.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE).getString("token", null);
		assertEquals(token, IPCSService.registrationId);
	}

	@Test
	public void loggedOutPushClearsSessionAndShowsLogin() {
		signIn();
		push(server.loggedOut(USER));
		// Sign-out by the server clears the account and registration id and cancels both the
		// keep-alive and heartbeat alarms.
		assertEquals("", IPCSService.account);
		assertEquals("", IPCSService.registrationId);
		assertNull(scheduledAlarm(KeepAliveAlarm.class.getName()));
		assertNull(scheduledAlarm(HEARTBEAT));
		LoginView login = awaitActivity(LoginView.class);
		String alert = login.getString(R.string.logout_by_server);
		// LoginView receives the message as an extra and shows it in an alert.
		assertEquals(alert, login.getIntent().getStringExtra("message"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(alert, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void pinLoggedOutAsksPinAgain() {
		enterLogin(launch(), USER, PASSWORD, PIN_KEY);
		PinView pinView = awaitActivity(PinView.class);
		((EditText) pinView.findViewById(R.id.pinEditText)).setText("1234");
		pinView.findViewById(R.id.loginButton).performClick();
		waitFor(() -> "Carl Ek".equals(IPCSService.name));
		advance(7000);
		awaitActivity(EventView.class);

		push(server.pinLoggedOut(PIN_KEY));
		// A PIN sign-out resets the PIN to "0" but keeps the account, then opens the login screen
		// and PinView in switch mode.
		assertEquals("0", IPCSService.pin);
		assertEquals(USER, IPCSService.account);
		awaitActivity(LoginView.class);
		PinView again = awaitActivity(PinView.class);
		assertTrue(again.getIntent().getBooleanExtra("switch_user_with_pin", false));
		assertEquals(again.getString(R.string.logout_by_server), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void bootStartsService() {
		new IPCSBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(IPCSService.class.getName(), started.getComponent().getClassName());
		// The receiver marks the boot as completed.
		assertTrue(IPCSBroadcastReceiver.bootCompleted());
		// The test starts the service from the intent that the receiver asked for.
		startService(started);
		// a start by boot signs nobody in; it loads the settings and waits
		assertEquals(server.url(), IPCSService.baseURL);
		assertTrue(server.requests.isEmpty());
	}
}
