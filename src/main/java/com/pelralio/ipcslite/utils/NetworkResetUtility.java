/*
 * Forces a mobile network reconnect. It turns airplane mode on and then off through system
 * settings, broadcasting ACTION_AIRPLANE_MODE_CHANGED for each change, and records the attempt as
 * a New Relic interaction. On Android 4.2 (JELLY_BEAN_MR1) and later it leaves the setting alone,
 * marks IPCSService.networkResetMade and returns false. While a call is ringing or active it does
 * nothing and returns false.
 */
package com.pelralio.ipcslite.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.newrelic.agent.android.NewRelic;
import com.pelralio.ipcslite.services.IPCSService;

public class NetworkResetUtility {

        private static final String TAG = "NetworkResetUtility";

        /**
         * Values of Settings.System.AIRPLANE_MODE_ON; 0 also serves as the default when the
         * setting is missing.
         */
        private static final int AIRPLANE_MODE_ON = 1;
        private static final int AIRPLANE_MODE_OFF = 0;

        /**
         * Resets mobile network by setting airplane mode on and off
         * 
         * @param c
         * @return true if the airplane mode was toggled
         */
        public static boolean resetByAirplaneMode(Context c) {
                boolean ret = false;
                NewRelic.startInteraction(c, "ForcedNetworkReset");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // Android 4.2+
                        Log.e(TAG, "4.2+ Android won't allow switching to airplane mode!");
                        IPCSService.networkResetMade = true;
                        ret = false;
                } else if (!isCallActive(c)) {
                        int mAirplaneMode = Settings.System.getInt(c.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, AIRPLANE_MODE_OFF);
                        // If airplane mode is already on, the "on" step is skipped and only the
                        // switch back off happens.
                        if (mAirplaneMode == AIRPLANE_MODE_OFF) {
                                Settings.System.putInt(c.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, AIRPLANE_MODE_ON);
                                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                                intent.putExtra("state", AIRPLANE_MODE_ON);
                                c.sendBroadcast(intent);
                        }
                        Settings.System.putInt(c.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, AIRPLANE_MODE_OFF);                            
                        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                        intent.putExtra("state", AIRPLANE_MODE_OFF);
                        c.sendBroadcast(intent);
                        // Set here and in the 4.2+ branch, but not when a call blocks the reset.
                        IPCSService.networkResetMade = true;
                        ret = true;
                }
                return ret;
        }

        /**
         * Any state other than CALL_STATE_IDLE, that is ringing or off-hook, counts as active.
         */
        private static boolean isCallActive(Context context) {
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                int state = manager.getCallState();
                return state != TelephonyManager.CALL_STATE_IDLE;
        }
}
