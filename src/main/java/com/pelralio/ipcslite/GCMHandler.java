package com.pelralio.ipcslite;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.newrelic.agent.android.NewRelic;
import com.pelralio.ipcslite.services.HeartbeatReceiver;
import com.pelralio.ipcslite.services.IPCSService;
import com.pelralio.ipcslite.utils.MessageDecryptTool;

import java.util.Map;

/**
 * Receives push messages from Firebase and turns each data payload into a broadcast on
 * IPCSService.SERVICE_TASK_FILTER, so the actual work happens in IPCSService. All context access
 * goes through the static IPCSService.context, which must be set before any method here runs.
 */
public class GCMHandler extends FirebaseMessagingService
{
   private static final String TAG = "GCMHandler";

   private static GCMHandler m_instance = null;

   // If there is no connection to the server when logging out, we need to retry when connection is re-established
   private boolean sendUnregisterationToIPCS = true;

   // The number of retries connecting to Google (GCM) for returning the Registration ID
   private int mGcmRegistrationRetryCount = 0;

   private final int REGISTRATION_MAX_RETRIES = 10;
   private final int REGISTRATION_INITIAL_TIMEOUT = 15000;
   private final int REGISTRATION_RETRY_TIMEOUT = 30000;


   /**
    * Lazily creates a shared handler on first call. There is no synchronization, so two threads
    * calling at once may each build their own object. The system also creates its own instance to
    * deliver onMessageReceived, which is a different object from this one.
    */
   public static GCMHandler instance()
   {
      if (m_instance == null)
         m_instance = new GCMHandler();
      return m_instance;
   }

   /**
    * Initializes Firebase and requests the instance ID token. On success the
    * token is passed on to handleRegistration(), on failure handleRegistrationFailed() runs.
    */
   public void register()
   {
      try
      {
         FirebaseApp.initializeApp(IPCSService.context);
         // Firebase must be initialized first, as the line above does. The token arrives
         // asynchronously in the listener, so register() returns before handleRegistration() runs.
         FirebaseInstanceId.getInstance().getInstanceId()
                 .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                       // On failure the session is cleared and the login screen tells the user
                       // that registering failed; nothing retries.
                       if (!task.isSuccessful()) {
                          Log.w(TAG, "getInstanceId failed", task.getException());
                          handleRegistrationFailed();
                          return;
                       }

                       // Get new Instance ID token
                       String token = task.getResult().getToken();
                       Log.d(TAG, "New token " + token);
                       handleRegistration(token);

                    }

                 });
      }
      catch (Exception e)
      {
         Log.e(TAG, "Exception " + e.getMessage());
         e.printStackTrace();
      }
   }

   /**
    * Stores the token, resets the retry counter and asks IPCSService to send the registration data
    * to the server.
    */
   public void handleRegistration(String regId)
   {
         Log.d("GcmReg", "GCMHandler.handleRegistration(); Successfully registered to GCM. Sending \"send_registration_data\" broadcast.");
         IPCSService.registrationId = regId;
         mGcmRegistrationRetryCount = 0;
         Intent serviceIntent = new Intent();
         serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
         serviceIntent.putExtra("message", IPCSService.context.getString(R.string.registrating_done));
         serviceIntent.putExtra("send_registration_data", true);
         IPCSService.context.sendBroadcast(serviceIntent);
         // Allow unregistration if server wasn't reached
         sendUnregisterationToIPCS = true;

   }

   /**
    * Handles a data message converted to an Intent by onMessageReceived. Every action needs both
    * "action" and "tr_id"; if either is null the message is ignored after the interaction is
    * started.
    */
   public void handleMessage(Intent intent)
   {

      /*
       * Handle specific actions and return.
       */
      Log.d(TAG, "handle gcm message");

      // Start interaction
      NewRelic.startInteraction(IPCSService.context,"PushMessageReceived");

      String action = intent.getStringExtra("action");
      String transactiodId = intent.getStringExtra("tr_id");
      String message = intent.getStringExtra("msg");
      String encrypted = intent.getStringExtra("msg_encrypted");
      // Decryption only happens when "msg_encrypted" is exactly "true". If decryption throws, the
      // message is used as received, still encrypted.
      if (message != null && encrypted != null && encrypted.equals("true"))
      {
         try
         {
            message = MessageDecryptTool.decrypt(message);
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }


      if (action != null && transactiodId != null)
      {
         if (action.equals("heartbeat") && message != null)
         {
            // Any message containing "disable", such as "disable_heartbeat", stops the heartbeat
            // alarm. Any other text is read as a number.
            if (message.contains("disable"))
            {
               HeartbeatReceiver.cancelAlarm(IPCSService.context);
            }
            else
            {
               try
               {
                  int seconds = Integer.parseInt(message);
                  HeartbeatReceiver.setInterval(seconds);
               }
               catch (NumberFormatException e)
               {
                  // Default is 7 min 30 sec
                  HeartbeatReceiver.setInterval(450);
               }
               HeartbeatReceiver.resetTimeout(IPCSService.context);
            }
         }

         // The heartbeat check above is a separate if, so this chain is still evaluated after a
         // heartbeat; no branch here matches "heartbeat".
         if (action.equals("echo"))
         {
            /*
             * Echoed handling. Send a broadcast back so we can actually write in
             * the log file.
             */
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
            serviceIntent.putExtra("send_echo_receipt", true);
            serviceIntent.putExtra("transaction_id", transactiodId);
            // Broadcast intent to service
            IPCSService.context.sendBroadcast(serviceIntent);
         }
         else if (action.equals("alarm"))
         {
            /*
             * It is not possible to handle any actions from the server if we are
             * not logged in. (Better security if no actions can be taken if the
             * application has been closed). And we need to be logged in to be
             * able to send an alarm reply.
             */
            if (TextUtils.isEmpty(IPCSService.account))
            {
               Log.d(TAG, "Alarm received but user not logged in, ignoring.");
            }
            else
            {
               String phoneNumber = intent.getStringExtra("ph_nbr");
               // An alarm without a message is dropped silently, and no receipt is sent.
               if (message != null)
               {
                  Intent serviceIntent = new Intent();
                  serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
                  serviceIntent.putExtra("send_alarm_receipt_and_show_popup", true);
                  serviceIntent.putExtra("timestamp", System.currentTimeMillis());
                  serviceIntent.putExtra("alarm_message", message);
                  serviceIntent.putExtra("transaction_id", transactiodId);
                  serviceIntent.putExtra("phone_number", phoneNumber);
                  /* Broadcast intent to service */
                  IPCSService.context.sendBroadcast(serviceIntent);
               }
            }
         }
         else if (action.equals("cancel"))
         {
            String phoneNumber = intent.getStringExtra("ph_nbr");

            /*
             * Send to broadcast to IPCSService thread to act on.
             */
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
            // Set value so IPCSService knows what the intent is.
            serviceIntent.putExtra("cancel_alarm", true);
            // The cancelling reserver is sent as is, and may be null when "msg" is absent.
            serviceIntent.putExtra("reserver", message);
            serviceIntent.putExtra("transaction_id", transactiodId);
            serviceIntent.putExtra("phone_number", phoneNumber);
            serviceIntent.putExtra("timestamp", System.currentTimeMillis());
            IPCSService.context.sendBroadcast(serviceIntent);
            Log.d(TAG, "GCMHandler:handleMessage action=" + action + " tr_id=" + transactiodId + " reserver="
                    + message);
            Log.d(TAG, "GCMHandler:handleMessage(), cancel_alarm, msg=" + message);
         }
         // Send notification acknowledgment to server and fit all notification
         // accounts to icon.
         else if (action.equals("notification") || action.equals("info"))
         {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
            // Set value so IPCSService knows what the intent is
            serviceIntent.putExtra("send_notification_receipt_and_update_icon", true);
            serviceIntent.putExtra("transaction_id", transactiodId);
            IPCSService.context.sendBroadcast(serviceIntent);
         }
         else if (action.equals("logout"))
         {
            // Not implemented in the application yet
         }
         // Forced logout from server if user i logged
         // in to several devices in different platforms
         else if (action.equals("logged_out"))
         {
            /*
             * This means that someone else has logged in on another device.
             * All user data is reset to "".
             */
            Log.d("PinLogin", "GCMHandler.handleMessage(); logged_out");
            // Cleared so a later logout does not try to unregister a session the server has
            // already ended; handleRegistration sets it back to true.
            sendUnregisterationToIPCS = false;
            IPCSService.account = "";
            IPCSService.password = "";
            IPCSService.tempAccount = "";
            IPCSService.tempPassword = "";
            IPCSService.registrationId = "";
            IPCSService.gcmSenderId = "";
            IPCSService.loginKey = "";
            IPCSService.deviceId = "";
            IPCSService.deviceKey = "";
            IPCSService.deviceName = "";
            IPCSService.quickUserSwitch = "";
            IPCSService.deviceDescription = "";
            IPCSService.pin = "";

            // Called after pin is cleared, so the empty PIN is what gets stored.
            AccountHandler.instance().storeActivePin();

            // Update GUI
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
            serviceIntent.putExtra("notification_message", IPCSService.context.getString(R.string.logout_by_server));
            // Show a message window (Android AlertDialog)
            serviceIntent.putExtra("alert_message", IPCSService.context.getString(R.string.logout_by_server));
            serviceIntent.putExtra("show_login", true);
            serviceIntent.putExtra("play_logout_sound", true);

            IPCSService.context.sendBroadcast(serviceIntent);
            }
         // This is a separate if, not part of the else-if chain. It only matches "pin_logged_out",
         // so it cannot run together with a branch above. Unlike logged_out, it keeps the account
         // and only forces PIN re-entry.
         if (action.equals("pin_logged_out"))
         {
            Log.d("PinLogin", "GCMHandler.handleMessage(); pin_logged_out");

            IPCSService.pin = "0";
            IPCSService.quickUserSwitch = "1";

            // Update GUI
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
            serviceIntent.putExtra("notification_message", IPCSService.context.getString(R.string.logout_by_server));
            // Show a message window (Android AlertDialog)
            serviceIntent.putExtra("alert_message", IPCSService.context.getString(R.string.logout_by_server));
            serviceIntent.putExtra("show_login", true);
            serviceIntent.putExtra("play_logout_sound", true);

            IPCSService.context.sendBroadcast(serviceIntent);
         }
      }
   }

   /**
    * Handled the situation that the device failed to register to the GCM service
    */

   private void handleRegistrationFailed()
   {
      // Clears the session but, unlike logged_out, keeps tempAccount, tempPassword, deviceId and
      // pin.
      Log.d("AutoLogin", "GCMHandler.handleRegistrationFailed()");
      /*
       * This scenario can happen in two situations. 1. If the server credential
       * is invalid or 2, if there is no connection to the server (no network
       * connection or the server is down between login and the HTTPS response
       * from the server with GCM sender ID).
       */
      IPCSService.account = "";
      IPCSService.password = "";
      IPCSService.registrationId = "";
      IPCSService.gcmSenderId = "";
      IPCSService.loginKey = "";
      IPCSService.deviceKey = "";
      IPCSService.deviceName = "";
      IPCSService.quickUserSwitch = "";
      IPCSService.deviceDescription = "";

      Intent serviceIntent = new Intent();
      serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
      serviceIntent.putExtra("notification_message", IPCSService.context.getString(R.string.please_login));
      // Show a message window (Android AlertDialog)
      serviceIntent.putExtra("alert_message", IPCSService.context.getString(R.string.registration_failed));
      // Show the login login window.
      serviceIntent.putExtra("show_login", true);
      // Show the alert
      serviceIntent.putExtra("show_alert", true);
      // Broadcast intent to service
      IPCSService.context.sendBroadcast(serviceIntent);

   }

   @Override
   public void onMessageReceived(RemoteMessage remoteMessage) {
      Log.d(TAG, "From: " + remoteMessage.getFrom());

      // Check if message contains a data payload.
      if (remoteMessage.getData().size() > 0) {
         Log.d(TAG, "Message data payload: " + remoteMessage.getData());
         Map<String, String> messageData = remoteMessage.getData();

         Intent intent = new Intent();
         intent.setAction(IPCSService.SERVICE_TASK_FILTER);
         intent.putExtra("action", messageData.get("action"));
         intent.putExtra("tr_id", messageData.get("tr_id"));
         intent.putExtra("ph_nbr", messageData.get("ph_nbr"));
         intent.putExtra("msg", messageData.get("msg"));
         intent.putExtra("msg_encrypted", messageData.get("msg_encrypted"));

         // Runs synchronously on the messaging service thread.
         handleMessage(intent);
      }

      // Check if message contains a notification payload.
      if (remoteMessage.getNotification() != null) {
         Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
      }

   }

}
