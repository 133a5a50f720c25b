package com.pelralio.ipcslite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.google.firebase.messaging.RemoteMessage;
import com.pelralio.ipcslite.services.IPCSService;

import ipcsserver.IPCSServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the tests: starts the server replacement, points the app's server URL
 * setting at it, builds the activities and services that the app starts, delivers broadcasts and
 * push messages, and runs the main looper. Everything else is the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	/**
	 * The sign-in that signIn() uses; the tests expect the server replacement to accept it.
	 */
	public static final String USER = "anna", PASSWORD = "anna-pass", KEY = "desk7", PIN_KEY = "ward1";

	protected IPCSServer server;
	protected Application app;
	protected ServiceController<IPCSService> service;
	protected final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

	@Before
	public void startHost() throws Exception {
		// Tests run in one JVM, so app statics left by an earlier test would otherwise carry into
		// this one.
		resetStatics();
		// Every media source reports 500 ms of playback and prepares at once, so the app can play
		// any sound it loads.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		server = startServer();
		app = RuntimeEnvironment.getApplication();
		// commit() writes before it returns, so the first screen built already reads the server
		// replacement's URL.
		app.getSharedPreferences("ipcslite", Context.MODE_PRIVATE).edit().putString("baseURL", server.url()).commit();
		// Tests start online; a test calls setNetwork(false) to go offline.
		setNetwork(true);
		// From Android 7, an app that targets 24 or higher gets no CONNECTIVITY_ACTION through its manifest
		if (app.getApplicationInfo().targetSdkVersion >= 24) {
			for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
				ReflectionHelpers.<Collection<String>>getField(w.intentFilter, "mActions").remove(ConnectivityManager.CONNECTIVITY_ACTION);
			}
		}
	}

	/** Tells the connectivity shadow whether the device has its Wi-Fi network. */
	protected void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// So getTypeName() reports WIFI, as a real Wi-Fi NetworkInfo does.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// No mobile network, so the Wi-Fi state alone decides whether the device is connected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// With no connection, Android reports no active network at all, not a disconnected one.
		shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
	}

	/**
	 * Overridden where a test needs another server, such as CertificateTest with HTTPS.
	 */
	protected IPCSServer startServer() throws Exception {
		return new IPCSServer().start();
	}

	@After
	public void stopHost() {
		endScreensAndService();
		server.stop();
		// the process ends here: its crash handler must not outlive it
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** App state lives in statics; a new process starts with them at their initial values. */
	static void resetStatics() throws Exception {
		// Only non-final statics are reset. String becomes "", not null, because the tests and the
		// app call isEmpty() on them. A static of another primitive type needs its own case here,
		// since null cannot be set on it.
		for (Field f : IPCSService.class.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
				f.setAccessible(true);
				f.set(null, f.getType() == String.class ? "" : f.getType() == boolean.class ? false
						: f.getType() == int.class ? (Object) 0 : null);
			}
		}
		setStatic(AccountHandler.class, "m_instance", null);
		setStatic(AlarmHandler.class, "m_instance", null);
		setStatic(GCMHandler.class, "m_instance", null);
		setStatic(com.pelralio.ipcslite.utils.KeyStoreManager.class, "mKeyStore", null);
		setStatic(com.pelralio.ipcslite.services.HTTPClient.class, "httpClient", null);
		setStatic(com.pelralio.ipcslite.services.IPCSBroadcastReceiver.class, "mBootCompleted", false);
		setStatic(com.pelralio.ipcslite.services.IPCSBroadcastReceiver.class, "firstRunDone", false);
		setStatic(com.pelralio.ipcslite.services.HeartbeatReceiver.class, "mLastReset", -1L);
		setStatic(MenuBar.class, "menuBar", null);
		setStatic(MenuBar.class, "parentView", null);
		setStatic(MenuBar.class, "showBadgeIcon", false);
		setStatic(LoginView.class, "mResumed", false);
		setStatic(LoginView.class, "mCertDialogShown", false);
		setStatic(LoggedOutAlert.class, "mShown", false);
		setStatic(EventCustomListView.class, "mUnconfirmedEvents", false);
		setStatic(EventCustomListView.class, "mAlertDialog", null);
		setStatic(AlarmPopup.class, "callStateListener", null);
		setStatic(AlarmPopup.class, "mReservingTaskToast", null);
		// A new process starts with the default heartbeat interval, whatever interval an earlier
		// test left.
		setStatic(com.pelralio.ipcslite.services.HeartbeatReceiver.class, "mIntervalMs",
				com.pelralio.ipcslite.services.HeartbeatReceiver.DEFAULT_HEARTBEAT_INTERVAL);
	}

	/** The app's process ends and a new one begins: screens, service and statics go; preferences, files and alarms stay. */
	protected void newProcess() throws Exception {
		endScreensAndService();
		// Drops the IPCSService entry that startService() registered, so the app sees no running
		// service.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<>());
		// Each call takes one start; the loop ends only when both queues are empty.
		while (shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedService() != null) {
			// started by the old process
		}
		resetStatics();
	}

	private void endScreensAndService() {
		close(activities);
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper, and the clock in steps, until the condition holds or 15 s pass. */
	protected void waitFor(BooleanSupplier condition) {
		// Measured in wall-clock time, because the server replacement answers over real sockets.
		// Each round sleeps 10 ms to let its replies arrive.
		long end = System.nanoTime() + 15_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("condition not reached");
			}
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected void idle() {
		// Runs only the tasks due now; the looper clock does not move.
		shadowOf(Looper.getMainLooper()).idle();
		settle();
	}

	protected void advance(long ms) {
		// Moves the looper clock and runs the tasks that come due. For example, advance(20000)
		// brings the event list's 20 s reload.
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
		settle();
	}

	/** Builds the launcher activity as the launcher does. */
	protected LoginView launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The cast holds only while the manifest's launcher activity is LoginView.
		return (LoginView) build(intent);
	}

	/**
	 * Builds an activity from an intent the app started, as Android does with the app's start
	 * flags: REORDER_TO_FRONT brings back the running screen, CLEAR_TOP closes it and the screens
	 * above it before it is built afresh, and a covered screen is stopped.
	 */
	@SuppressWarnings("unchecked")
	protected Activity build(Intent intent) {
		// Finished screens are closed first, so they count neither as running nor as the top.
		settle();
		ActivityController<? extends Activity> top = top(), running = null;
		for (ActivityController<? extends Activity> c : activities) {
			// When the class is open more than once, the copy nearest the top wins.
			running = c.get().getComponentName().equals(intent.getComponent()) ? c : running;
		}
		try {
			if (running != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				// closes the running screen and every screen above it, then falls through to build
				// a new instance. subList is a view, so this removes them from activities.
				close(activities.subList(activities.indexOf(running), activities.size()));
			} else if (running != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
				// The end of the list is the top.
				activities.remove(running);
				activities.add(running);
				// A screen already on top gets no lifecycle calls, only the looper run.
				if (running != top) {
					// Android pauses the old screen, resumes the new one, and then stops the old
					// one.
					top.pause();
					running.newIntent(intent).restart().resume();
					stop(top);
				}
				idle();
				return running.get();
			}
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// a screen that CLEAR_TOP brought to the top stays stopped
			ActivityController<? extends Activity> covered = top() == top ? top : null;
			if (covered != null) {
				covered.pause();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
			activities.add(controller);
			if (covered != null) {
				// Stopped only after the new screen has resumed, as Android orders it.
				stop(covered);
			}
			idle();
			return controller.get();
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Stops a covered screen; one without history finishes. */
	private void stop(ActivityController<? extends Activity> covered) throws PackageManager.NameNotFoundException {
		covered.stop();
		// FLAG_NO_HISTORY comes from the manifest. The finished screen is closed by the next
		// settle().
		if ((app.getPackageManager().getActivityInfo(covered.get().getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0) {
			covered.get().finish();
		}
	}

	private ActivityController<? extends Activity> top() {
		// Null only when no screen is open.
		return activities.isEmpty() ? null : activities.get(activities.size() - 1);
	}

	/** Closes the given screens, the top one first. */
	private void close(List<ActivityController<? extends Activity>> screens) {
		// Works from the end so the indices stay valid while removing. A subList passed in shrinks
		// activities as well.
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.remove(i).close();
		}
	}

	/** Closes the screens that finished; the one that comes to the top again is resumed. */
	private void settle() {
		ActivityController<? extends Activity> top = top();
		List<ActivityController<? extends Activity>> finished = new ArrayList<>();
		// add() always returns true, so every finishing screen is both removed and collected,
		// bottom to top.
		activities.removeIf(c -> c.get().isFinishing() && finished.add(c));
		close(finished);
		// The top is resumed only when the top itself finished; a finished screen lower in the
		// stack leaves the top as it is.
		if (top() != top && top() != null) {
			top().restart().resume();
		}
	}

	/** Starts the activities and services that the app asked for so far; returns the last activity. */
	protected Activity startPending() {
		Activity last = null;
		Intent intent;
		// Services are started first, so a screen built next finds IPCSService created and
		// reported running.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			last = build(intent);
		}
		return last;
	}

	/** Waits until the app starts an activity of the given class, and builds it. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T awaitActivity(Class<T> c) {
		// An array, because the lambda cannot assign a local variable.
		Activity[] found = new Activity[1];
		waitFor(() -> {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				startService(intent);
			}
			// Taking stops at the first match. Other activity starts before it are dropped
			// unbuilt; starts after it stay queued.
			while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
				if (intent.getComponent().getClassName().equals(c.getName())) {
					found[0] = build(intent);
				}
			}
			return found[0] != null;
		});
		return (T) found[0];
	}

	/** Creates IPCSService for a startService call and tells ActivityManager it runs. */
	protected void startService(Intent intent) {
		// Only IPCSService is hosted; other service intents are ignored.
		if (!intent.getComponent().getClassName().equals(IPCSService.class.getName())) {
			return;
		}
		// One instance. Later starts reach the same service through startCommand, as on a device.
		if (service == null) {
			service = Robolectric.buildService(IPCSService.class, intent).create();
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, IPCSService.class);
			ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
			List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
			running.add(info);
			// So ActivityManager's list of running services shows IPCSService to the app.
			am.setServices(running);
		}
		// Every start is delivered with flags 0 and startId 1.
		service.withIntent(intent).startCommand(0, 1);
		idle();
	}

	/** Taps a row of the list, as a user does; returns the popup it opens. */
	protected PopupWindow clickItem(EventCustomListView list, int position) {
		// getChildAt counts only the visible rows, so the first visible position is subtracted.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		idle();
		// Read from the list's private field; null if the tap opened no popup.
		return ReflectionHelpers.getField(list, "popupWindow");
	}

	/** Signs in through the login screen, as a user does; returns the event list that opens. */
	protected EventView signIn(String user, String password, String key) {
		enterLogin(launch(), user, password, key);
		return awaitActivity(EventView.class);
	}

	/** Types the sign-in fields of the login screen and presses its button, as a user does. */
	protected LoginView enterLogin(LoginView login, String user, String password, String key) {
		((EditText) login.findViewById(R.id.usernameEditText)).setText(user);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		((EditText) login.findViewById(R.id.deviceKeyEditText)).setText(key);
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	protected EventView signIn() {
		return signIn(USER, PASSWORD, KEY);
	}

	/** The requests the server got on paths that begin with the given one, in order. */
	protected List<IPCSServer.Request> requestsTo(String path) {
		List<IPCSServer.Request> found = new ArrayList<>();
		for (IPCSServer.Request r : server.requests) {
			// A prefix match: "/list" also matches "/list2".
			if (r.path.startsWith(path)) {
				found.add(r);
			}
		}
		return found;
	}

	/** The alarm the app has set whose intent names the given receiver class or action, or null. */
	protected ShadowAlarmManager.ScheduledAlarm scheduledAlarm(String classOrAction) {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			// The PendingIntent's saved intent matches either by action or by the class name of
			// its component.
			if (classOrAction.equals(i.getAction()) || (i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName()))) {
				return a;
			}
		}
		return null;
	}

	/** Whether the app started an activity of the class since the last look (the starts are taken). */
	protected boolean started(Class<? extends Activity> c) {
		Intent i;
		boolean found = false;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			// Takes every start even after a match, so the next look sees only newer ones.
			found |= i.getComponent() != null && i.getComponent().getClassName().equals(c.getName());
		}
		return found;
	}

	/** Fires the app's alarm as AlarmManager does when its time comes, and runs the main looper. */
	protected void fireAlarm(String classOrAction) {
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(scheduledAlarm(classOrAction));
		idle();
	}

	/** Touches the view as a finger does. */
	protected static void touch(View v, int action) {
		// One touch at (1, 1), with the down time and the event time both now.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	/** Delivers a push message as the push transport does. */
	protected void push(Map<String, String> data) {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, String> e : data.entrySet()) {
			bundle.putString(e.getKey(), e.getValue());
		}
		// A fresh GCMHandler for each message; each map entry becomes a string pair of the message
		// data.
		Robolectric.buildService(GCMHandler.class).create().get().onMessageReceived(new RemoteMessage(bundle));
		idle();
	}
}
