/*
 * Handles uncaught exceptions in four steps: it writes a crash report to a timestamped file in
 * CRASHLOG_DIR under the external cache directory, schedules LoginView to relaunch one second
 * later with RESTARTED_AFTER_CRASH set, sends the stack trace to Google Analytics as a fatal
 * exception when tracking is enabled, and exits the process. The report holds IPCSService's static
 * session fields, with login key, token and temporary password shown only as "****" or "null". It
 * also holds build data, the app version and the stack trace. CrashReportSender later reads the
 * same directory to upload these files.
 */
package com.pelralio.ipcslite.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelralio.ipcslite.IPCSApplication;
import com.pelralio.ipcslite.LoginView;
import com.pelralio.ipcslite.services.IPCSService;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * Extra key on the relaunch intent that lets LoginView tell it was started after a crash.
     */
    public static final String RESTARTED_AFTER_CRASH = "restarted_after_crash";
    private static final String TAG = "CrashHandler";
    /**
     * Shared with CrashReportSender, which looks for reports in the same subdirectory.
     */
    static final String CRASHLOG_DIR = "ipcs_crashlog/";
    static final boolean USE_SDCARD = true;

    @SuppressLint("SimpleDateFormat")
	@Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
	    Log.d("CrashReport", "CrashHandler.uncaughtException()");

	    // Write the crash log file to the external cache directory
	    try {			
		    File outFile;

		    if (USE_SDCARD) {
			    // getExternalCacheDir() may return null without external storage; the exception
			    // then lands in the outer catch and the trace goes to stderr instead.
			    final File extCacheDir = IPCSApplication.getAppContext().getExternalCacheDir();
			    final File appDir = new File(extCacheDir.getAbsolutePath() + "/" + CRASHLOG_DIR);

			    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",Locale.US);

			    // mkdir's result is not checked; an existing directory just returns false and
			    // writing goes on.
			    appDir.mkdir();

			    // The name uses dashes and an underscore only, so it is valid as a file name; two
			    // crashes in the same second write to the same file.
			    outFile = new File(appDir + "/com.pelralio.ipcslite-" + sdf.format(new Date()) + ".txt");
		    }

		    final PrintStream ps = new PrintStream(outFile);

		    // The colon format appears only inside the file text.
		    final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		    ps.append("Time: " + sdf2.format(new Date()) + "\n");
		    ps.append("            account : ").append(IPCSService.account).append("\n");
		    ps.append("           personId : ").append(IPCSService.personId).append("\n");
		    ps.append("               name : ").append(IPCSService.name).append("\n");
		    ps.append("    quickUserSwitch : ").append(IPCSService.quickUserSwitch).append("\n");
		    // For secrets only whether they are set is recorded.
		    ps.append("           loginKey : ").append(IPCSService.loginKey != null ? "****" : "null").append("\n");
		    ps.append("          deviceKey : ").append(IPCSService.deviceKey).append("\n");
		    ps.append("           deviceId : ").append(IPCSService.deviceId).append("\n");
		    ps.append("              token : ").append(IPCSService.token != null ? "****" : "null").append("\n");
		    ps.append("         deviceName : ").append(IPCSService.deviceName).append("\n");
		    ps.append("  deviceDescription : ").append(IPCSService.deviceDescription).append("\n");
		    ps.append("        tempAccount : ").append(IPCSService.tempAccount).append("\n");
		    ps.append("       tempPassword : ").append(IPCSService.tempPassword != null ? "****" : "null").append("\n"); 
		    ps.append("     registrationId : ").append(IPCSService.registrationId).append("\n");
		    ps.append("        gcmSenderId : ").append(IPCSService.gcmSenderId).append("\n");
		    ps.append("             ipcsId : ").append(IPCSService.ipcsId).append("\n");
		    ps.append("bluetoothMacAddress : ").append(IPCSService.bluetoothMacAddress).append("\n");
		    
		    ps.append("              BRAND : ").append(Build.BRAND).append("\n");
		    ps.append("       MANUFACTURER : ").append(Build.MANUFACTURER).append("\n");
		    ps.append("              MODEL : ").append(Build.MODEL).append("\n");
		    ps.append("            PRODUCT : ").append(Build.PRODUCT).append("\n");
		    ps.append("    VERSION.SDK_INT : ").append("" + Build.VERSION.SDK_INT).append("\n");


		    // A failed version lookup is logged and skipped, so the stack trace is still written.
		    try {
				    final PackageManager pacMan = IPCSApplication.getAppContext().getPackageManager();
				    final PackageInfo  packInfo = pacMan.getPackageInfo(IPCSApplication.getAppContext().getPackageName(), 0);

				    ps.append("        versionCode : ").append(packInfo.versionCode + "\n");
				    ps.append("        versionName : ").append(packInfo.versionName + "\n");
		    } catch (final Exception e) {
		    	Log.w(TAG, "Error while getting version info", e);
		    }

		    ps.append("\nStack trace:\n");
		    ex.printStackTrace(ps);
		    ps.flush();
		    ps.close();

	    } catch (final Exception e) {
		    // Any failure while writing leaves at most a partial file and prints the trace to
		    // stderr.
		    Log.e("CrashReport", "Error writing crash log", e);
		    ex.printStackTrace();
	    }
	    
	    final AlarmManager mgr = (AlarmManager) IPCSApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        final Intent myIntent = new Intent(IPCSApplication.getAppContext(), LoginView.class);
        myIntent.putExtra(RESTARTED_AFTER_CRASH, true);
        // FLAG_CANCEL_CURRENT replaces any earlier pending relaunch and FLAG_ONE_SHOT lets this
        // one fire once.
        final PendingIntent pendingIntent = PendingIntent.getActivity(IPCSApplication.getAppContext(), 0, myIntent,PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_CANCEL_CURRENT);
        // Scheduled 1000 ms ahead so it fires after this process has exited.
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
        if (IPCSApplication.googleAnalyticsTrackingEnabled()) {
                final StringWriter result = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(result);
                ex.printStackTrace(printWriter);
                final String stacktrace = result.toString();
                final Tracker t = IPCSApplication.getApplication().getTracker();
                t.send(new HitBuilders.ExceptionBuilder().setDescription(stacktrace).setFatal(true).build());
        }
        // Ends the process; the alarm above starts LoginView again in a new process.
        System.exit(0);
        Log.d("CrashReport", "CrashHandler.uncaughtException(); rethrowing exception using the original handler");
        IPCSApplication.getOriginalUncaughtExceptionHandler().uncaughtException(thread, ex);
    }
}
