/*
 * On each broadcast while no account is logged in, plays a soft notification, re-arms the
 * logged-out timer through LoginView and opens LoggedOutAlert, unless it is already shown or the
 * login screen is resumed. When an account is set it only logs.
 */
package com.pelralio.ipcslite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.pelralio.ipcslite.services.IPCSService;

public class LoggedOutAlarm extends BroadcastReceiver
{
   @Override
   public void onReceive(Context context, Intent intent)
   {
      if (TextUtils.isEmpty(IPCSService.account))
      {
         AlarmHandler.instance().playSoftNotification();
         LoginView.startLoggedOutAlarmTimer(context);
         // Start a new activity to show the message to the user
         if (!LoggedOutAlert.mShown && TextUtils.isEmpty(IPCSService.account) && !LoginView.mResumed)
         {
            Intent alertIntent = new Intent(context, LoggedOutAlert.class);
            // A receiver context is not an activity, so starting an activity from it needs a new
            // task.
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(alertIntent);
         }
      }
      else
         Log.d("LogoutAlarm", "User logged in, not playing sound, stopping timer");
   }
}
