/*
 * Static helpers that turn device facts into strings (model label, OS release, app version name,
 * active network technology and Wi-Fi state), and one that broadcasts a request for the service's
 * event list.
 */
package com.pelralio.ipcslite.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelralio.ipcslite.services.IPCSService;

public class PhoneInfoUtil {

	public static String getPhoneModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer "M" with model "M 10" gives "M 10", while model
        // "X5" gives "M X5".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

	public static String getPlatformVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getIPCSVersion(Context context) {
		String version = "";
		// An unknown package name leaves the result empty.
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return version;
	}

	public static String getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		String technology = "";
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			int type = info.getType();
			// Mobile links report their subtype name instead of the type name; with no active
			// network the result stays empty.
			if (type == ConnectivityManager.TYPE_MOBILE) {
				technology = info.getSubtypeName();
			} else {
				technology = info.getTypeName();
			}
		}
		return technology;
	}

	public static String isWifiEnabled(Context context) {
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			return Boolean.toString(wm.isWifiEnabled());
		}
		// Returned when no Wi-Fi service is available.
		return "n/a";
	}

    public static void getEventList() {
        Intent in = new Intent();
        in.setAction(IPCSService.SERVICE_TASK_FILTER);
        in.putExtra("show_eventlist", true);
        // Sends through the static context held by IPCSService, which must already be set.
        IPCSService.context.sendBroadcast(in);
    }

}
