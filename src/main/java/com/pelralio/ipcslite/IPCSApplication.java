/*
 * Keeps process-wide references to the application and its context, set in onCreate, and installs
 * the default uncaught exception handler. The previous default handler is saved before anything
 * replaces it, so it stays reachable through getOriginalUncaughtExceptionHandler. When tracking is
 * off the CrashHandler is installed directly; when on, an ExceptionReporter built on the lazily
 * created tracker is installed with the CrashHandler passed to it.
 */
package com.pelralio.ipcslite;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pelralio.ipcslite.utils.CrashHandler;

public class IPCSApplication extends Application
{
   private static IPCSApplication mApplication;
   private static Context mContext = null;
   /**
    * Nothing in this class assigns it, so googleAnalyticsTrackingEnabled returns false and
    * onCreate takes the CrashHandler branch.
    */
   private static boolean GA_TRACKING_ENABLED = false;

   private Tracker mTracker;
   private CrashHandler mCrashHandler;

   public static IPCSApplication getApplication()
   {
      // Null until onCreate has run; the same holds for getAppContext.
      return mApplication;
   }

   private static Thread.UncaughtExceptionHandler mOriginalUncaughtExceptionHandler;

   /**
    * If Google Analytics tracking is enabled we will report all exceptions using an ExceptionReporter instance. If tracking is disabled
    * exceptions will be reported using the CrashHandler.
    */
   public synchronized Tracker getTracker() {
      // Synchronized so concurrent first calls still create only one tracker.
      if (mTracker == null) {
         Log.d("CrashReport", "IPCSApplication.getTracker(); Creating a new Tracker instance");
         mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.tracker);
      }
      return mTracker;
   }

   public static Thread.UncaughtExceptionHandler getOriginalUncaughtExceptionHandler() {
      return mOriginalUncaughtExceptionHandler;
   }

   @Override
   public void onCreate() {
      mApplication = this;
      super.onCreate();

      mContext = getApplicationContext();

      // Must be read before either setDefaultUncaughtExceptionHandler call below, otherwise it
      // would capture this class's own handler.
      mOriginalUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
      mCrashHandler = new CrashHandler();

      if (googleAnalyticsTrackingEnabled())
      {
         Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new ExceptionReporter(getTracker(), mCrashHandler, this);
         Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
      }
      else
      {
         Thread.setDefaultUncaughtExceptionHandler(mCrashHandler);
      }
   }

   public static Context getAppContext() {
      return mContext;
   }

   public static boolean googleAnalyticsTrackingEnabled() {
      return GA_TRACKING_ENABLED;
   }
}
