package com.pelralio.ipcslite;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records the events that the user has processed, by transaction id, in the app's preferences.
 */
public class EventStore {

	private static final String PREFS_NAME = "eventstore";

	private final SharedPreferences prefs;

	private EventStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Each call opens the store on the given context; the preferences behind it are shared.
	 */
	public static EventStore getInstance(Context context) {
		return new EventStore(context);
	}

	public void setEventProcessed(String transactionId) {
		// commit() writes synchronously, so the flag is stored when this returns. Each transaction
		// id is its own boolean key, and writing it again changes nothing.
		prefs.edit().putBoolean(transactionId, true).commit();
	}
}
