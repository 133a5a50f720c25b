/*
 * Uploads crash logs written by CrashHandler on the IntentService worker thread. Each file in the
 * crash directory is read whole. The value on its first ipcsId line becomes a URL path segment,
 * and the text is sent with HTTP PUT as JSON {"msg": ...}. A file is deleted only after an HTTP
 * 200 reply, and the first failed upload stops the loop, so the rest stay for a later run. Finally
 * the directory is deleted, which succeeds only once it is empty.
 */
package com.pelralio.ipcslite.utils;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.pelralio.ipcslite.IPCSApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class CrashReportSender extends IntentService {
	private static final String CRASH_REPORT_URL = "http://crash-collector.example/raw_message_receiver/";

	public CrashReportSender() {
		super("CrashReportSender");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(final Intent intent) {
        File crashLogDir;

        final File extCacheDir = IPCSApplication.getAppContext().getExternalCacheDir();
        // Without external storage there is no crash directory to read.
        if (extCacheDir == null) {
                return;
        }
        crashLogDir = new File(extCacheDir.getAbsolutePath() + "/" + CrashHandler.CRASHLOG_DIR);

        if (!crashLogDir.exists()) {
                Log.d("CrashReport","CrashReportSender.onHandleIntent(); Crash report directory doesn't exist, i.e. no crash reports.");
        } else {
                try {
                        // listFiles() returns null when the path is not a readable directory; the
                        // resulting exception is logged by the catch below.
                        for (final File f : crashLogDir.listFiles()) {
                                final StringBuilder StrBuilderCrashLog = new StringBuilder();
                                String line;
                                // Stays "unknown", with no trailing slash, when no ipcsId line
                                // exists, so the URL then ends in "unknown".
                                String ipcsId = "unknown";
                                final BufferedReader br = new BufferedReader(new FileReader(f));
                                while (null != (line = br.readLine())) {
                                    StrBuilderCrashLog.append(line).append("\n");
                                    if (ipcsId.equals("unknown")) {
                                        // Only the first match is used, e.g. "             ipcsId
                                        // : 42" gives the path "42/".
                                        final int idx = line.indexOf("ipcsId : ");
                                        if (idx != -1) {
                                            // "ipcsId : ".length() == 9, copy string after it
                                            ipcsId = line.substring(idx + "ipcsId : ".length()) + "/";
                                        }
                                    }
                                }
                                br.close();
                                final String crashLog = StrBuilderCrashLog.toString();

                                // Deleting only on success keeps unsent reports, and the break
                                // leaves all later files untouched as well.
                                if (sendCrashReport(crashLog, ipcsId)) {
                                        // Report sent OK; delete the crash report.
                                        f.delete();
                                } else {
                                        Log.w("CrashReport","CrashReportSender.onHandleIntent(); Error sending crash reports");
                                        break;
                                }
                        }
                } catch (final Exception e) {
                        Log.e("CrashReport","", e);
                }
        }

        // Delete the crash log directory.
        if (!crashLogDir.delete()) {
                // delete() fails while any file remains, so this warning also appears when reports
                // were kept after a send error.
                Log.w("CrashReport","CrashReportSender.onHandleIntent(); Error deleting crash log directory!");
        } else {
                Log.d("CrashReport","CrashReportSender.onHandleIntent(); All crash reports sent successfully.");
        }
	}

	/**
	 * Returns true only for HTTP 200; any other code or any exception yields false. path is
	 * appended directly to CRASH_REPORT_URL.
	 */
	private boolean sendCrashReport(final String crashLog, final String path) {
		boolean reportSentSuccessfully = false;
		Log.w("CrashReport", "crashLog: " + crashLog);

		try {
			final HttpRequest request = new HttpRequest(CRASH_REPORT_URL + path)
			.addHeader("Content-Type", "application/json");

			final JSONObject crashLogJson = new JSONObject().put("msg", crashLog);

			final int httpCode = request.put(crashLogJson.toString());
			if (HttpURLConnection.HTTP_OK == httpCode) {
				// The response is fetched and discarded; only the status code decides success.
				request.getJSONObjectResponse();
				reportSentSuccessfully = true;
			} else {
				Log.e("CrashReport","CrashReportSender.onHandleIntent() " + httpCode);
				reportSentSuccessfully = false;
			}
			request.close();
		} catch (final Exception e) {
			Log.e("CrashReport", "CrashReportSender.onHandleIntent()", e);
			reportSentSuccessfully = false;
		}
		return reportSentSuccessfully;
	}
}
