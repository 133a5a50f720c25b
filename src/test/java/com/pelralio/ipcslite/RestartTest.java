/*
 * Drives two ways the app ends its own process, a crash and a package replacement, and checks that
 * it comes back signed in. Each test runs the ending step under exits(), then relaunch() fires the
 * activity alarm left behind. The crash test also checks the crash log and its upload to the test
 * server.
 */
package com.pelralio.ipcslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.TextView;

import com.pelralio.ipcslite.services.IPCSService;
import com.pelralio.ipcslite.utils.CrashReportSender;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class RestartTest extends AppHost {

	/** The process's end is the host's part: System.exit is turned into an exception that is counted. */
	static class ExitTrap extends SecurityManager {
		int exits;

		/**
		 * Both permission checks are empty, so while the trap is installed every check except exit
		 * passes, including the setSecurityManager(null) call that removes it.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			exits++;
			// Throwing stops the code under test at the exit call, as the ended process would.
			// exits() catches it, so only the count reports the exit.
			throw new SecurityException("exit " + status);
		}
	}

	/** Runs the code and returns how often it asked the process to exit. */
	private int exits(Runnable code) {
		ExitTrap trap = new ExitTrap();
		System.setSecurityManager(trap);
		try {
			code.run();
		} catch (SecurityException e) {
			// the process ends here
		} finally {
			System.setSecurityManager(null);
		}
		return trap.exits;
	}

	/** Android fires the activity alarm that the app set before its process ended; returns what opens. */
	private LoginView relaunch() throws Exception {
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		newProcess();
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
			// Only an alarm whose PendingIntent starts an activity counts; the first such alarm is
			// fired and any others are left.
			if (shadowOf(a.operation).isActivityIntent()) {
				am.fireAlarm(a);
				return awaitActivity(LoginView.class);
			}
		}
		throw new AssertionError("no relaunch scheduled");
	}

	@Test
	public void crashIsLoggedRestartedSignedInAndUploaded() throws Exception {
		// the host installs a debug build, whose About text crashes on a long press
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		signIn();
		MenuBar.menuBar.findViewById(R.id.showAdditionalFeaturesButton).performClick();
		MenuBar.subMenuBar.getContentView().findViewById(R.id.showAboutButton).performClick();
		TextView about = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		RuntimeException crash = null;
		try {
			about.performLongClick();
		} catch (IllegalStateException e) {
			crash = e;
		}
		// crash is assigned twice, so the lambda needs this effectively final copy.
		Throwable uncaught = crash;
		assertEquals(1, exits(() -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), uncaught)));
		File dir = new File(app.getExternalCacheDir(), "ipcs_crashlog");
		// Reads the first file listed, so the folder is expected to hold just this crash's log.
		String log = new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
		assertTrue(log.contains("ipcsId : 5001") && log.contains("Controlled crash"));

		LoginView login = relaunch();
		assertTrue(login.getIntent().getBooleanExtra("restarted_after_crash", false));
		// The same Intent is used below to build the service, so the upload runs with the extras
		// the app gave it.
		Intent sender = shadowOf(app).getNextStartedService();
		assertEquals(CrashReportSender.class.getName(), sender.getComponent().getClassName());
		awaitActivity(EventView.class);
		assertEquals(USER, IPCSService.account);

		// These proxy properties send the sender's plain HTTP to the local server, whatever host
		// it names; they are cleared in finally so other tests connect directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		try {
			Robolectric.buildService(CrashReportSender.class, sender).create().startCommand(0, 1);
			waitFor(() -> !dir.exists());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertEquals(1, server.crashReports.size());
		assertEquals("5001", server.crashReports.get(0).get("ipcs_id"));
		assertEquals(log, server.crashReports.get(0).get("msg"));
	}

	@Test
	public void packageReplacedRelaunchesWithSelfRestart() throws Exception {
		signIn();
		assertEquals(1, exits(() -> {
			app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
			idle();
		}));
		LoginView login = relaunch();
		assertTrue(login.getIntent().getBooleanExtra("self_restart", false));
		awaitActivity(EventView.class);
		assertEquals(USER, IPCSService.account);
		assertFalse(IPCSService.registrationId.isEmpty());
	}
}
