// Stand-in for Google Play services' Task: an outcome whose listeners are called later on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T mResult;
    private final Exception mException;

    /** A finished task: exactly one of result and exception is given by the stand-in that makes it. */
    public Task(T result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public T getResult() {
        if (mException != null) {
            // The library throws RuntimeExecutionException here, not IllegalStateException.
            throw new IllegalStateException(mException);
        }
        return mResult;
    }

    public Exception getException() {
        return mException;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
