/*
 * Declares three methods: one reports whether a reload is pending, one gives the time the reload
 * was posted in milliseconds, and one requests an event reload after a debounce delay.
 */
package com.pelralio.ipcslite;

interface ReloadListener {

    boolean reloadPending();

    long reloadPostedMs();

    void onReloadEvents(long debounceMs);
}
