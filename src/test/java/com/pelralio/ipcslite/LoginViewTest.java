/*
 * Robolectric tests of the sign-in screen: its first state, local validation and server errors,
 * restoring an account from a stored login key, the logged-out reminder alarm with its sound, and
 * keyboard submits. DeviceSoundPool shadows SoundPool and remembers the pool on which the app set
 * a load listener. A test can then mark the reminder sound loaded and check that it played.
 * Helpers read the next scheduled alarm's target receiver, drain started activities looking for
 * the logged-out alert, and read edit texts and the latest alert dialog's message.
 */
package com.pelralio.ipcslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.pelralio.ipcslite.utils.CrashHandler;

import ipcsserver.IPCSServer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

public class LoginViewTest extends AppHost {

	/** The device's sound pool; keeps the last pool the app waits on, so the test can report its sound loaded. */
	@Implements(SoundPool.class)
	public static class DeviceSoundPool extends ShadowSoundPool {
		/**
		 * This is the last pool that registered a load listener; a test sets it to null to see
		 * whether any later pool registers one.
		 */
		static DeviceSoundPool last;

		@Implementation
		protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
			// The super call keeps the stored listener, which notifyResourceLoaded later calls.
			super.setOnLoadCompleteListener(listener);
			last = this;
		}
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private String scheduledTarget() {
		// Peeks the earliest scheduled alarm and returns the class name of the component in its
		// saved intent; with no alarm scheduled the peek gives null and this throws.
		return shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName();
	}

	private boolean alertStarted() {
		Intent i;
		// Consumes started-activity intents until the queue is empty or a LoggedOutAlert turns up,
		// so later calls see only newer starts.
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			if (i.getComponent().getClassName().equals(LoggedOutAlert.class.getName())) {
				return true;
			}
		}
		return false;
	}

	private String text(LoginView login, int id) {
		return ((EditText) login.findViewById(id)).getText().toString();
	}

	private String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no alert dialog was shown, so the equals checks that poll it simply fail
		// until one appears.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	@Test
	public void startShowsLoginScreenWithCrashHandlerAndReminder() {
		LoginView login = launch();
		assertEquals(View.VISIBLE, login.findViewById(R.id.text_not_logged_in).getVisibility());
		assertEquals(app.getString(R.string.login), ((Button) login.findViewById(R.id.loginButton)).getText().toString());
		assertTrue(login.findViewById(R.id.usernameEditText).isShown());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		// Launching the app has already armed the logged-out reminder alarm.
		assertEquals(LoggedOutAlarm.class.getName(), scheduledTarget());
	}

	@Test
	public void signInErrorsGiveToastsAndAlerts() {
		LoginView login = launch();
		enterLogin(login, "", "", "");
		assertEquals(app.getString(R.string.check_username), ShadowToast.getTextOfLatestToast());
		enterLogin(login, USER, "", "");
		assertEquals(app.getString(R.string.check_password), ShadowToast.getTextOfLatestToast());
		enterLogin(login, USER, PASSWORD, "");
		assertEquals(app.getString(R.string.check_devicekey), ShadowToast.getTextOfLatestToast());
		// None of the three local validation failures sends a request to the server.
		assertTrue(server.requests.isEmpty());

		enterLogin(login, USER, "wrong", KEY);
		waitFor(() -> {
			startPending();
			// The unauthorized alert appears only after the server replies, so the check is
			// polled.
			return app.getString(R.string.login_unauthorized).equals(alert());
		});
		// A valid account with an unknown device key gets the general login-failed alert, not the
		// unauthorized one.
		enterLogin(login, USER, PASSWORD, "nokey");
		waitFor(() -> app.getString(R.string.login_failed).equals(alert()));
	}

	@Test
	public void storedLoginKeyFillsAccountAfterRestart() throws Exception {
		signIn();
		newProcess();
		LoginView login = launch();
		((EditText) login.findViewById(R.id.usernameEditText)).setText("");
		((EditText) login.findViewById(R.id.passwordEditText)).setText("");
		((EditText) login.findViewById(R.id.loginKeyEditText)).setText("7001");
		// Typing 7001 into the login-key field must refill the cleared username and password from
		// what the earlier sign-in stored.
		assertEquals(USER, text(login, R.id.usernameEditText));
		assertEquals(PASSWORD, text(login, R.id.passwordEditText));
	}

	@Test
	@Config(shadows = DeviceSoundPool.class)
	public void loggedOutReminderSoundsAndLeadsToLogin() {
		launch();
		// Pausing and stopping the login screen puts the app in the background, where the reminder
		// is to sound.
		activities.get(0).pause().stop();
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		idle();
		// The sound is marked loaded here, and only then is it expected to have played.
		DeviceSoundPool.last.notifyResourceLoaded(R.raw.logged_out_alarm, true);
		assertTrue(DeviceSoundPool.last.wasResourcePlayed(R.raw.logged_out_alarm));
		// After firing, the reminder is armed again.
		assertEquals(LoggedOutAlarm.class.getName(), scheduledTarget());

		awaitActivity(LoggedOutAlert.class).findViewById(R.id.button_logout_alarm_login).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginView.class.getName(), next.getComponent().getClassName());
	}

	@Test
	@Config(shadows = DeviceSoundPool.class)
	public void reminderAlertsOnlyAwayFromLoginAndStopsWhenSignedIn() {
		launch();
		// Fired while the login screen is in front, the reminder starts no alert but stays armed.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		idle();
		assertFalse(alertStarted());
		assertEquals(LoggedOutAlarm.class.getName(), scheduledTarget());

		signIn();
		// Cleared so that any pool registered by the firings below would show up as non-null.
		DeviceSoundPool.last = null;
		// Fires every logged-out reminder still scheduled after sign-in; none may sound or alert,
		// and afterwards none may remain scheduled.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(LoggedOutAlarm.class.getName())) {
				alarms().fireAlarm(a);
			}
		}
		idle();
		assertNull(DeviceSoundPool.last);
		assertFalse(alertStarted());
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
			assertNotEquals(LoggedOutAlarm.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
		}
	}

	@Test
	public void keyboardActionsSignInOnceAndOthersDoNothing() {
		LoginView login = launch();
		// IME_ACTION_NEXT on these fields, with nothing entered yet, must start no sign-in.
		for (int id : new int[] { R.id.passwordEditText, R.id.deviceKeyEditText, R.id.loginKeyEditText }) {
			((EditText) login.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
		}
		((EditText) login.findViewById(R.id.usernameEditText)).setText(USER);
		EditText password = login.findViewById(R.id.passwordEditText);
		password.setText(PASSWORD);
		((EditText) login.findViewById(R.id.deviceKeyEditText)).setText(KEY);
		// A full Enter press, key down then key up, on the password field submits the sign-in.
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		awaitActivity(EventView.class);
		// The count must be two, so the Enter key pair and the NEXT actions above add no extra
		// registration request.
		assertEquals(2, requestsTo(IPCSServer.REGISTRATION_PATH).size());
	}
}
