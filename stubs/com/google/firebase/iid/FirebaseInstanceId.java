// Stand-in for Firebase's FirebaseInstanceId: makes this app's push token once and keeps it in the app's preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";
    private final FirebaseApp mApp;

    private FirebaseInstanceId(FirebaseApp app) {
        mApp = app;
    }

    /** Throws IllegalStateException until FirebaseApp.initializeApp has run. */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance());
    }

    /** The token is stable for the app's data: made on first use, which needs the network, then read back. */
    public Task<InstanceIdResult> getInstanceId() {
        try {
            SharedPreferences prefs = mApp.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            NetworkInfo network = ((ConnectivityManager) mApp.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (token == null && (network == null || !network.isConnected())) {
                return new Task<InstanceIdResult>(null, new IOException("SERVICE_NOT_AVAILABLE"));
            }
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).apply();
            }
            // The library's task completes later; this one is already finished.
            return new Task<InstanceIdResult>(new InstanceIdResult(token), null);
        } catch (RuntimeException e) {
            return new Task<InstanceIdResult>(null, e);
        }
    }
}
