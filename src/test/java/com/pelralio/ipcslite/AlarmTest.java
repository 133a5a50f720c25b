/*
 * Robolectric tests of the alarm path, built on AppHost's helpers. raiseAlarm signs in when
 * needed, has the test server create an alarm and pushes it. awaitPopup takes started activities
 * until it finds an AlarmPopup carrying a given flag, receipt looks up the alarm receipts the
 * server recorded, and tonePlaying reads AlarmHandler's private media player. Each test then
 * presses popup buttons, moves the clock, fires scheduled alarms or changes the call state, and
 * checks the popup, the tone, the stored alarm and the receipts.
 */
package com.pelralio.ipcslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelralio.ipcslite.services.IPCSService;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The alarm push, its popup, confirmation, snooze, call and cancel. */
public class AlarmTest extends AppHost {

	/** Signs in and delivers a new alarm push; returns its transaction id. */
	private String raiseAlarm(String text) {
		// Signs in only when no account is set, so a test that already signed in keeps its
		// session.
		if (IPCSService.account.isEmpty()) {
			signIn();
		}
		Map<String, String> alarm = server.raiseAlarm(text);
		push(alarm);
		return alarm.get("tr_id");
	}

	/** The next start of AlarmPopup with the given flag (its refreshes are skipped). */
	private Intent awaitPopup(String flag) {
		// A one-element array lets the lambda hand back what it found.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i;
			// Started activities are consumed in order. Those that don't match, AlarmPopup starts
			// without the flag among them, are dropped and can't be found by a later call; starts
			// after the match are left for it.
			while (found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(AlarmPopup.class.getName()) && i.getBooleanExtra(flag, false)) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private boolean receipt(String trId, String response) {
		// True when any receipt has this id and this response. The tests use "0" for the receipt
		// sent on arrival and "1" for a confirmation or call.
		return server.alarmReceipts.stream().anyMatch(r -> trId.equals(r.get("tr_id")) && response.equals(r.get("response")));
	}

	private boolean tonePlaying() {
		// Reads the private field by its name, so renaming it in AlarmHandler breaks this helper.
		MediaPlayer player = ReflectionHelpers.getField(AlarmHandler.instance(), "mediaPlayer");
		return player != null && player.isPlaying();
	}

	/** The phone's call state changes, as told to the app's telephony managers and those of the given screens. */
	private void callState(int state, Activity... screens) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		for (Activity a : screens) {
			shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		}
		// Runs the queued work, so the listeners have reacted before the caller asserts.
		idle();
	}

	/** Android's audio service: from Android 7, moving in or out of silent mode needs Do Not Disturb access. */
	@Implements(AudioManager.class)
	public static class DndAudioManager extends ShadowAudioManager {
		@Implementation
		@Override
		protected void setRingerMode(int mode) {
			NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			// Throws only when a change enters or leaves silent mode without access;
			// normal-to-vibrate passes.
			if ((getRingerMode() == AudioManager.RINGER_MODE_SILENT) != (mode == AudioManager.RINGER_MODE_SILENT) && !nm.isNotificationPolicyAccessGranted()) {
				throw new SecurityException("Not allowed to change Do Not Disturb state");
			}
			super.setRingerMode(mode);
		}
	}

	/** The user puts the phone in silent mode; the app has no Do Not Disturb access. */
	static void silentWithoutDndAccess(Context app) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Access is granted just for the switch, so the check above lets it through, and then
		// taken away again.
		shadowOf(nm).setNotificationPolicyAccessGranted(true);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		shadowOf(nm).setNotificationPolicyAccessGranted(false);
	}

	@Test
	public void alarmPushShowsPopupAndHoldingConfirmSendsReceipt() {
		String trId = raiseAlarm("Fire in room 12");
		AlarmPopup popup = (AlarmPopup) build(awaitPopup("new_alarm"));
		assertEquals("Fire in room 12", ((TextView) popup.findViewById(R.id.alarmMessage)).getText().toString());
		assertTrue(tonePlaying());
		assertTrue(AlarmHandler.instance().checkExistingAlarm(trId));
		waitFor(() -> receipt(trId, "0"));

		// released before 2 s: not confirmed
		View conf = popup.findViewById(R.id.confBtn);
		// Held 1 s, released, then 2 s more: the button stays and no confirmation receipt goes
		// out.
		touch(conf, MotionEvent.ACTION_DOWN);
		advance(1000);
		touch(conf, MotionEvent.ACTION_UP);
		advance(2000);
		assertEquals(View.VISIBLE, conf.getVisibility());
		assertFalse(receipt(trId, "1"));

		touch(conf, MotionEvent.ACTION_DOWN);
		// Held for the full 2 s, the press confirms, closes the popup, clears the alarm on the
		// server and stops the tone.
		advance(2000);
		waitFor(popup::isFinishing);
		assertTrue(receipt(trId, "1"));
		assertFalse(server.event(trId).optString("cleared_by").isEmpty());
		assertFalse(AlarmHandler.instance().checkExistingAlarm(trId));
		assertFalse(tonePlaying());
	}

	@Test
	public void snoozedAndUnconfirmedAlarmsComeBack() {
		String first = raiseAlarm("Fall in room 3");
		AlarmPopup popup = (AlarmPopup) build(awaitPopup("new_alarm"));
		String second = raiseAlarm("Fall in room 4");

		// snooze: the tone stops and the alarm is raised again after 60 s
		popup.findViewById(R.id.snoozeWithCallBtn).performClick();
		assertFalse(tonePlaying());
		// The snooze is due within 60 s. The lower bound of 55 s leaves room for time that passed
		// after it was scheduled.
		long due = scheduledAlarm(AlarmPopupTimer.ALARM_POPUP_TIMER_ACTION).triggerAtTime - System.currentTimeMillis();
		assertTrue(due > 55_000 && due <= 60_000);
		fireAlarm(AlarmPopupTimer.ALARM_POPUP_TIMER_ACTION);
		assertTrue(tonePlaying());
		// After the snooze the first alarm comes back, flagged "bring_to_front".
		assertEquals(first, awaitPopup("bring_to_front").getStringExtra("transaction_id"));

		// the first is confirmed; 2 min after the receipt the second, still unconfirmed, comes back
		touch(popup.findViewById(R.id.confBtn), MotionEvent.ACTION_DOWN);
		advance(2000);
		waitFor(popup::isFinishing);
		// Confirming the first alarm schedules the next return two minutes on, for the second
		// alarm, still unconfirmed.
		due = scheduledAlarm(AlarmPopupTimer.ALARM_POPUP_TIMER_ACTION).triggerAtTime - System.currentTimeMillis();
		assertTrue(due > 115_000 && due <= 120_000);
		fireAlarm(AlarmPopupTimer.ALARM_POPUP_TIMER_ACTION);
		assertEquals(second, awaitPopup("bring_to_front").getStringExtra("transaction_id"));

		// opening the app brings it back too, already snoozed
		launch();
		// The flag that the service's "check_unconfirmed_alarms" branch sets, carrying the last
		// unconfirmed alarm.
		Intent again = awaitPopup("from_unconfrmed_list");
		assertEquals(second, again.getStringExtra("transaction_id"));
		build(again);
		Intent snooze = shadowOf(scheduledAlarm(AlarmPopupTimer.ALARM_POPUP_TIMER_ACTION).operation).getSavedIntent();
		// The popup opened from the list schedules its timer with type ALARM_PAUSE, that is, it
		// starts snoozed.
		assertEquals(AlarmPopup.ALARM_PAUSE, snooze.getIntExtra("type", -1));
	}

	@Test
	public void longPressOnCallSendsReceiptAndCalls() {
		// The call needs a GSM phone type here.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		String trId = raiseAlarm("Assault, main entrance");
		AlarmPopup popup = (AlarmPopup) build(awaitPopup("new_alarm"));
		assertTrue(popup.findViewById(R.id.callBtn).performLongClick());
		assertEquals(popup.getString(R.string.reserving_task), ShadowToast.getTextOfLatestToast());
		Intent[] call = new Intent[1];
		// Waits for an ACTION_CALL start, skipping any other started activities.
		waitFor(() -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null && Intent.ACTION_CALL.equals(i.getAction())) {
				call[0] = i;
			}
			return call[0] != null;
		});
		// The number comes from the test server's data for this alarm.
		assertEquals("tel:+46700000003", call[0].getDataString());
		assertTrue(receipt(trId, "1"));
		assertTrue(popup.isFinishing());
	}

	@Test
	public void cancelPushShowsWhoReservedIt() {
		String trId = raiseAlarm("Door alarm, ward 2");
		AlarmPopup popup = (AlarmPopup) build(awaitPopup("new_alarm"));
		push(server.cancel(trId, "Bert Lind"));
		// The dialog names who reserved the cancelled alarm; the popup closes 5 s later.
		assertEquals("Bert Lind", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
		assertFalse(AlarmHandler.instance().checkExistingAlarm(trId));
		assertFalse(tonePlaying());
		advance(5000);
		assertTrue(popup.isFinishing());
	}

	@Test
	@Config(shadows = DndAudioManager.class)
	public void alarmSoundsInSilentModeWithoutDndAccess() {
		// Signing in first means raiseAlarm won't sign in again after the phone is made silent.
		signIn();
		silentWithoutDndAccess(app);
		String trId = raiseAlarm("Water leak, basement");
		build(awaitPopup("new_alarm"));
		assertTrue(tonePlaying());
		waitFor(() -> receipt(trId, "0"));
	}

	@Test
	public void answeredCallPausesToneUntilItEnds() {
		raiseAlarm("Fall in room 8");
		AlarmPopup popup = (AlarmPopup) build(awaitPopup("new_alarm"));
		// An answered call pauses the tone, and the end of the call resumes it.
		callState(TelephonyManager.CALL_STATE_OFFHOOK, popup);
		assertFalse(tonePlaying());
		callState(TelephonyManager.CALL_STATE_IDLE, popup);
		assertTrue(tonePlaying());

		// a snoozed alarm stays silent after a call
		popup.findViewById(R.id.snoozeWithCallBtn).performClick();
		// After a snooze, the end of a call leaves the tone off.
		callState(TelephonyManager.CALL_STATE_OFFHOOK, popup);
		callState(TelephonyManager.CALL_STATE_IDLE, popup);
		assertFalse(tonePlaying());
	}

	@Test
	public void callFromALaterPopupShowsEventsWhenItEnds() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		raiseAlarm("Fall in room 5");
		AlarmPopup first = (AlarmPopup) build(awaitPopup("new_alarm"));
		touch(first.findViewById(R.id.confBtn), MotionEvent.ACTION_DOWN);
		advance(2000);
		waitFor(first::isFinishing);

		String trId = raiseAlarm("Fall in room 6");
		AlarmPopup second = (AlarmPopup) build(awaitPopup("new_alarm"));
		second.findViewById(R.id.callBtn).performLongClick();
		waitFor(() -> receipt(trId, "1") && second.isFinishing());
		// The result is ignored here. The assertion after the call ends is the check that counts.
		started(EventView.class);
		callState(TelephonyManager.CALL_STATE_OFFHOOK, first, second);
		callState(TelephonyManager.CALL_STATE_IDLE, first, second);
		assertTrue(started(EventView.class));
	}

	@Test
	public void repeatingTimerBringsTheAlarmBack() {
		String trId = raiseAlarm("Door alarm, ward 4");
		// Starts the repeating timer directly with the pause type and time, then fires it to bring
		// the alarm back.
		AlarmHandler.instance().getAlarmPopupTimer().triggerRepeatingAlarm(AlarmPopup.ALARM_PAUSE, AlarmPopup.ALARM_PAUSE_TIME);
		fireAlarm(AlarmPopupTimer.ALARM_POPUP_TIMER_ACTION);
		assertEquals(trId, awaitPopup("bring_to_front").getStringExtra("transaction_id"));
	}
}
