// Stand-in for Firebase's FirebaseApp: remembers the application context the other Firebase stand-ins use.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;
    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Each call takes the given context, so a new Application (as under a test host) is the one used. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // The library would return an existing default app.
        sDefault = new FirebaseApp(context);
        return sDefault;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized; call initializeApp(Context) first");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
