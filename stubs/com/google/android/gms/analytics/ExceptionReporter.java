// Stand-in for Google Analytics' ExceptionReporter: sends the exception to the tracker, then hands it on.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker mTracker;
    private final Thread.UncaughtExceptionHandler mNext;

    /**
     * Unlike the library's, the context goes unused.
     */
    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler next, Context context) {
        mTracker = tracker;
        mNext = next;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(thread.getName() + ": " + ex).setFatal(true).build());
        if (mNext != null) {
            mNext.uncaughtException(thread, ex);
        }
    }
}
