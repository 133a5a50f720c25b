/*
 * Alert screen that wakes the display and offers a button to LoginView. The static mShown flag
 * keeps one instance showing at a time: onCreate finishes a second instance at once, and onPause
 * clears the flag so a later alarm can show it again.
 */
package com.pelralio.ipcslite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;

public class LoggedOutAlert extends Activity
{
   public static boolean mShown = false;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      if (mShown)
         finish();
      else
      {
         mShown = true;
         PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
         PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "");
         // The timeout lets the lock release itself after 10 seconds.
         wl.acquire(10000);
         // Must come before setContentView, which Android otherwise rejects.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.logged_out_alert);
         findViewById(R.id.button_logout_alarm_login).setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               startActivity(new Intent(getApplicationContext(), LoginView.class));
               finish();
            }
         });
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();

   }

   @Override
   protected void onPause()
   {
      super.onPause();
      mShown = false;
   }
}
