/*
 * Runs as a foreground service that keeps the session's state in public statics and acts on
 * broadcasts sent to SERVICE_TASK_FILTER. onCreate stores the application context, loads the saved
 * settings, token and pin through AccountHandler, registers the task receiver (and, from Android
 * 7, a connectivity receiver) and puts up an ongoing notification. ServiceTaskReceiver checks one
 * boolean extra after another and hands the work to HTTPHandler, AlarmHandler, GCMHandler or a
 * screen start. A login begins in onStartCommand when useLoginInput is set, or on an
 * "initiate_login" broadcast, and ends at "login_done" or "show_login", which both clear the
 * in-progress flag.
 */
package com.pelralio.ipcslite.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

import com.pelralio.ipcslite.AccountHandler;
import com.pelralio.ipcslite.AlarmHandler;
import com.pelralio.ipcslite.AlarmPopup;
import com.pelralio.ipcslite.Constants;
import com.pelralio.ipcslite.EventView;
import com.pelralio.ipcslite.GCMHandler;
import com.pelralio.ipcslite.LoginView;
import com.pelralio.ipcslite.MenuBar;
import com.pelralio.ipcslite.MessageView;
import com.pelralio.ipcslite.OfflineAlarmPopup;
import com.pelralio.ipcslite.PinView;
import com.pelralio.ipcslite.R;
import com.pelralio.ipcslite.RebootQueryPopup;
import com.pelralio.ipcslite.model.Alarm;

import java.util.List;

/**
 * Background service that holds the session state in statics and carries out the work that the
 * screens, receivers and HTTPHandler send as broadcasts on SERVICE_TASK_FILTER.
 */
public class IPCSService extends Service {
	private static final String TAG = "IPCSService";

	/**
	 * Action strings for broadcasts inside the app. This service registers only for
	 * SERVICE_TASK_FILTER and sends to LOGINVIEW_FILTER and PINVIEW_FILTER through notifyScreen;
	 * MessageView and OfflineAlarmPopup register for MESSAGEVIEW_FILTER and
	 * CONNECTION_STATUS_FILTER.
	 */
	public static final String SERVICE_TASK_FILTER = "com.pelralio.ipcslite.SERVICE_TASK";
	public static final String LOGINVIEW_FILTER = "com.pelralio.ipcslite.LOGINVIEW";
	public static final String PINVIEW_FILTER = "com.pelralio.ipcslite.PINVIEW";
	public static final String MESSAGEVIEW_FILTER = "com.pelralio.ipcslite.MESSAGEVIEW";
	public static final String SERVER_CONNECTION_FILTER = "com.pelralio.ipcslite.SERVER_CONNECTION";
	public static final String CONNECTION_STATUS_FILTER = "com.pelralio.ipcslite.CONNECTION_STATUS";

	/**
	 * The server encrypts push texts, which GCMHandler decrypts.
	 */
	public static final boolean USE_GCM_ENCRYPTION = true;
	/**
	 * True on API level 11 and later, since GINGERBREAD_MR1 is level 10.
	 */
	public static final boolean newerThanGingerbread = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;

	/**
	 * Set in onCreate to the application context, or by GCMFailedPopup when it is still null; the
	 * static helpers below, such as launchAlarmPopup and showEventList, start activities and send
	 * broadcasts through it, so it has to be set before they are called.
	 */
	public static Context context;

	/**
	 * Session values shared with the rest of the app. An empty string means unset: offlineAlarm
	 * and the "show_login" branch treat an empty account as signed out.
	 */
	public static String account = "";
	public static String password = "";
	public static String tempAccount = "";
	public static String tempPassword = "";
	public static String registrationId = "";
	public static String gcmSenderId = "";
	public static String loginKey = "";
	public static String deviceId = "";
	public static String deviceKey = "";
	public static String deviceName = "";
	public static String deviceDescription = "";
	public static String quickUserSwitch = "";
	public static String pin = "";
	public static String personId = "";
	public static String name = "";
	public static String ipcsId = "";
	public static String bluetoothMacAddress = "";
	public static String token = "";
	public static String baseURL = "";
	public static String newUrl = "";
	public static String newKey = "";
	public static String protocol = "";

	/**
	 * useLoginInput makes the next onStartCommand start a login, and initiateLogin clears it.
	 * waitingForNetwork is set when that login found no network. failedMessagesCount goes out with
	 * each status indication.
	 */
	public static boolean useLoginInput = false;
	public static boolean waitingForNetwork = false;
	public static boolean networkResetMade = false;
	public static int failedMessagesCount = 0;

	/**
	 * Set when the configuration request is sent and cleared by "login_done" or "show_login";
	 * other classes read it through loginInProgress().
	 */
	private static boolean mLoginInProgress = false;

	/**
	 * One id for the foreground notification and for updateNotification, so each new text replaces
	 * the shown one instead of adding a second notification.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "ipcs_status";
	// Time offline before the offline alarm is raised
	private static final long OFFLINE_ALARM_DELAY = 3 * 60 * 1000;

	private final HTTPHandler httpHandler = new HTTPHandler();
	private final Handler handler = new Handler();
	private ServiceTaskReceiver serviceTaskReceiver;
	private IPCSBroadcastReceiver networkReceiver;
	/**
	 * Taken from a start intent that carries EXTRA_CERT_MESSENGER. It is kept across later starts
	 * that lack that extra, and it is handed to each configuration request.
	 */
	private Messenger certMessenger;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored first, so any static helper called from here on already has a context.
		context = getApplicationContext();
		AccountHandler.instance().loadSettings();
		token = AccountHandler.instance().loadToken();
		AccountHandler.instance().loadActivePin();

		serviceTaskReceiver = new ServiceTaskReceiver();
		// From here on, broadcasts to SERVICE_TASK_FILTER reach ServiceTaskReceiver on the main
		// thread.
		registerReceiver(serviceTaskReceiver, new IntentFilter(SERVICE_TASK_FILTER));
		// From Android 7, CONNECTIVITY_ACTION reaches only receivers registered at run time
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			networkReceiver = new IPCSBroadcastReceiver();
			registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		// From Android 8 a notification needs an existing channel. IMPORTANCE_LOW shows the status
		// without a sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// The service is in the foreground from its creation on, showing the signed-out text until
		// updateNotification replaces it.
		startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.not_signed_in)));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent. The check keeps the messenger from an earlier
		// start in that case.
		if (intent != null && intent.hasExtra(Constants.EXTRA_CERT_MESSENGER)) {
			certMessenger = intent.getParcelableExtra(Constants.EXTRA_CERT_MESSENGER);
		}
		if (useLoginInput) {
			initiateLogin();
		}
		// Asks the system to restart the service if it is killed; that restart is the null-intent
		// case handled above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Both receivers are unregistered and every callback posted on handler is dropped,
		// offlineAlarm included, so no offline popup opens after the service stops.
		unregisterReceiver(serviceTaskReceiver);
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * useLoginInput is cleared before anything else, so a repeated start does not begin a second
	 * login. Without a network the method only sets waitingForNetwork and shows that state,
	 * without sending anything; with a network it marks the login as in progress and sends the
	 * configuration request.
	 */
	private void initiateLogin() {
		useLoginInput = false;
		if (!connectedToNetwork(this)) {
			waitingForNetwork = true;
			updateNotification(getString(R.string.waiting_for_network));
			return;
		}
		mLoginInProgress = true;
		updateNotification(getString(R.string.waiting_for_configuration));
		httpHandler.sendConfigurationRequest(certMessenger);
	}

	private Notification buildNotification(String text) {
		// The channel constructor exists only from Android 8; older versions use the plain
		// builder.
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		return builder.setSmallIcon(R.drawable.notification)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true)
				.build();
	}

	private void updateNotification(String text) {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification(text));
	}

	/**
	 * Runs OFFLINE_ALARM_DELAY after the last "start_offline_timer". It checks the network and the
	 * account again at that moment, so a network that came back, or a signed-out session, opens no
	 * popup. NEW_TASK is needed because a service context starts the activity.
	 */
	private final Runnable offlineAlarm = new Runnable() {
		public void run() {
			if (!connectedToNetwork(context) && !account.isEmpty()) {
				Intent popup = new Intent(context, OfflineAlarmPopup.class);
				popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(popup);
			}
		}
	};

	/**
	 * Opens RebootQueryPopup first when networkResetMade is set, and then sends the indication
	 * anyway, with the battery state read from the sticky battery broadcast.
	 */
	private void sendStatusIndication(String transactionId) {
		// The last indication failed and the network reset did not bring the server back
		if (networkResetMade) {
			Intent popup = new Intent(context, RebootQueryPopup.class);
			popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(popup);
		}
		// Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
		// without subscribing to later ones; when the intent is null, both values stay "0".
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		String charging = "0";
		String level = "0";
		if (battery != null) {
			int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// A full battery counts as charging too: "1".
			if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
				charging = "1";
			}
			int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Converts to a percentage: level 45 with scale 50 gives 45 * 100 / 50 = 90, so "90".
			// A scale of zero or less falls back to 100, which keeps the division defined.
			level = Integer.toString(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / (scale > 0 ? scale : 100));
		}
		httpHandler.sendStatusInd(transactionId, charging, level, failedMessagesCount);
	}

	/**
	 * Sends the intent to an open screen by broadcast, and starts the screen with the same extras
	 * so that one that is not open gets them; an open one is only brought to the front.
	 */
	private void notifyScreen(String filter, Class<?> screen, Intent extras) {
		Intent local = new Intent(filter);
		local.putExtras(extras);
		context.sendBroadcast(local);
		Intent start = new Intent(context, screen);
		start.putExtras(extras);
		// NEW_TASK is required from a service context. REORDER_TO_FRONT brings an existing
		// instance of the screen forward instead of stacking a new one.
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(start);
	}

	private void showScreen(Class<?> screen, int flags) {
		Intent i = new Intent(context, screen);
		// The same flags as notifyScreen, plus the caller's own, such as CLEAR_TOP.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | flags);
		context.startActivity(i);
	}

	private class ServiceTaskReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			// Either key becomes the notification text. "message" wins when both are present.
			String message = intent.getStringExtra("message");
			if (message == null) {
				message = intent.getStringExtra("notification_message");
			}
			if (message != null) {
				updateNotification(message);
			}
			String transactionId = intent.getStringExtra("transaction_id");

			// The flags are checked in this order and only the first true one acts, so a broadcast
			// that carries two flags runs only the earlier branch.
			if (intent.getBooleanExtra("initiate_login", false)) {
				initiateLogin();
			} else if (intent.getBooleanExtra("register_to_gcm", false)) {
				GCMHandler.instance().register();
			} else if (intent.getBooleanExtra("send_registration_data", false)) {
				httpHandler.sendRegistrationData();
			} else if (intent.getBooleanExtra("login_done", false)) {
				mLoginInProgress = false;
				// A finished login schedules the keep-alive and the heartbeat timeout. It then
				// tells LoginView, adding "ask_pin" and opening PinView when quick user switch is
				// "1" and no pin is set ("" or "0").
				new KeepAliveAlarm().setAlarm(context);
				HeartbeatReceiver.resetTimeout(context);
				Intent local = new Intent(LOGINVIEW_FILTER);
				if (quickUserSwitch.equals("1") && (pin.equals("") || pin.equals("0"))) {
					Intent pinView = new Intent(context, PinView.class);
					pinView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					pinView.putExtra("switch_user_with_pin", true);
					context.startActivity(pinView);
					local.putExtra("ask_pin", true);
				}
				context.sendBroadcast(local);
			} else if (intent.getBooleanExtra("initiate_logout", false)) {
				httpHandler.sendLogoutEcho();
			} else if (intent.getBooleanExtra("send_logout_to_ipcs", false)) {
				httpHandler.sendLogout();
			} else if (intent.getBooleanExtra("initiate_switch_user", false)) {
				httpHandler.sendPinData();
			} else if (intent.getBooleanExtra("check_switch_user", false)) {
				Intent extras = new Intent();
				extras.putExtra("check_switch_user", true);
				extras.putExtra("new_user", intent.getStringExtra("new_user"));
				notifyScreen(PINVIEW_FILTER, PinView.class, extras);
			} else if (intent.getBooleanExtra("show_login", false)) {
				mLoginInProgress = false;
				// The keep-alive and the heartbeat are cancelled only when no account is left, so
				// a failed login while an account is stored keeps them running.
				if (account.isEmpty()) {
					new KeepAliveAlarm().cancelAlarm(context);
					HeartbeatReceiver.cancelAlarm(context);
				}
				if (intent.getBooleanExtra("play_logout_sound", false)) {
					AlarmHandler.instance().playSoftNotification();
				}
				Intent extras = new Intent();
				extras.putExtra("show_alert", true);
				extras.putExtra("message", intent.getStringExtra("alert_message"));
				notifyScreen(LOGINVIEW_FILTER, LoginView.class, extras);
			} else if (intent.getBooleanExtra("show_eventlist", false)) {
				// As the menu bar's tab does: the screens above the list close and it is built afresh
				showScreen(EventView.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else if (intent.getBooleanExtra("show_messagelist", false)) {
				// Unlike the event list, no CLEAR_TOP: the screens above an open message list
				// stay.
				showScreen(MessageView.class, 0);
			} else if (intent.getBooleanExtra("check_unconfirmed_alarms", false)) {
				List<Alarm> alarms = AlarmHandler.instance().getUnconfirmedAlarmsList();
				if (alarms.size() > 0) {
					// Shows only the last alarm in the list. With three unconfirmed alarms, the
					// one at index 2 is shown, flagged "from_unconfrmed_list".
					Alarm alarm = alarms.get(alarms.size() - 1);
					launchAlarmPopup(alarm.transactionId, alarm.message, alarm.phoneNumber, "from_unconfrmed_list", true);
				}
			} else if (intent.getBooleanExtra("send_echo_receipt", false)) {
				httpHandler.sendEchoReceipt(transactionId, "0");
			} else if (intent.getBooleanExtra("send_alarm_receipt_and_show_popup", false)) {
				// The alarm is activated before its popup starts and before receipt "0" is sent.
				// The push timestamp goes with the receipt, or 0 when the extra is absent.
				Alarm alarm = new Alarm();
				alarm.transactionId = transactionId;
				alarm.message = intent.getStringExtra("alarm_message");
				alarm.phoneNumber = intent.getStringExtra("phone_number");
				AlarmHandler.instance().activateAlarm(alarm);
				launchAlarmPopup(alarm.transactionId, alarm.message, alarm.phoneNumber, "new_alarm", true);
				httpHandler.sendAlarmReceipt(transactionId, "0", HTTPHandler.Events.NO_EVENTS, intent.getLongExtra("timestamp", 0));
			} else if (intent.getBooleanExtra("cancel_alarm", false)) {
				// Removes the alarm, then broadcasts "cancel_alarm" only inside this package, with
				// the transaction id and who reserved it.
				AlarmHandler.instance().removeConfirmedAlarm(transactionId);
				Intent cancel = new Intent("cancel_alarm");
				cancel.setPackage(context.getPackageName());
				cancel.putExtra("transaction_id", transactionId);
				cancel.putExtra("reserver", intent.getStringExtra("reserver"));
				context.sendBroadcast(cancel);
			} else if (intent.getBooleanExtra("send_notification_receipt_and_update_icon", false)) {
				httpHandler.sendNotificationReceipt(transactionId, HTTPHandler.Events.NO_EVENTS);
				MenuBar.showBadgeIcon = true;
				// The flag is always set. The icon is redrawn only when a menu bar exists;
				// otherwise the flag waits for the next one.
				if (MenuBar.menuBar != null) {
					MenuBar.updateMessageIcon();
				}
				AlarmHandler.instance().playNotificationOnce();
			} else if (intent.getBooleanExtra("start_offline_timer", false)) {
				// Removing first makes a repeated start restart the wait instead of queueing a
				// second popup.
				handler.removeCallbacks(offlineAlarm);
				handler.postDelayed(offlineAlarm, OFFLINE_ALARM_DELAY);
			} else if (intent.getBooleanExtra("stop_offline_timer", false)) {
				handler.removeCallbacks(offlineAlarm);
			} else if (intent.getBooleanExtra("send_status_ind", false)) {
				sendStatusIndication(intent.getStringExtra("transactiodId"));
			}
		}
	}

	public static boolean loginInProgress() {
		return mLoginInProgress;
	}

	/**
	 * The settings popup puts "http://" or "https://" in front of the typed URL; a scheme that was
	 * typed as well wins, and a trailing "/" is dropped because the paths begin with one.
	 */
	public static String checkHttps(String url) {
		String rest = url.substring(url.indexOf("://") + 3);
		if (rest.toLowerCase().startsWith("http://") || rest.toLowerCase().startsWith("https://")) {
			url = rest;
		}
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * The caller picks the extra that tells AlarmPopup why it opened, for example "new_alarm" or
	 * "from_unconfrmed_list", set to extraValue.
	 */
	public static void launchAlarmPopup(String transactionId, String message, String phoneNumber, String extraName, boolean extraValue) {
		Intent popup = new Intent(context, AlarmPopup.class);
		popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		popup.putExtra("transaction_id", transactionId);
		popup.putExtra("alarm_message", message);
		popup.putExtra("phone_number", phoneNumber);
		popup.putExtra(extraName, extraValue);
		context.startActivity(popup);
	}

	public static boolean connectedToNetwork(Context c) {
		ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// False when there is no active network, or when the active one is not connected.
		return info != null && info.isConnected();
	}

	/**
	 * Goes through this service's own receiver. With the service not running, no receiver is
	 * registered and the broadcast does nothing.
	 */
	public static void showEventList() {
		Intent local = new Intent(SERVICE_TASK_FILTER);
		local.putExtra("show_eventlist", true);
		context.sendBroadcast(local);
	}
}
