/*
 * Full-screen alarm activity that wakes the device and shows an alarm message. The user can
 * confirm the alarm by holding a button for two seconds or snooze it for one minute. When a phone
 * number is given and the device has telephony, the user can also long-press a call button, which
 * sends a receipt and then dials that number. Confirmation and the call button both send an alarm
 * receipt through HTTPHandler, whose success or failure callback starts any pending call, hides
 * the spinner and asks the service for the event list. A main-thread Handler carries the delayed
 * confirm, reserve-dialog and forced-call steps, while AlarmPopupTimer schedules alarm-manager
 * broadcasts that bring the alarm back to front. A static phone-state listener watches the call
 * placed from the popup and fetches events once it ends, and a broadcast receiver closes the popup
 * when the same transaction is cancelled elsewhere.
 */
package com.pelralio.ipcslite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelralio.ipcslite.services.HTTPHandler;
import com.pelralio.ipcslite.services.IPCSService;
import com.pelralio.ipcslite.utils.UIUtils;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmPopup extends Activity implements HTTPHandler.OnAlarmReceiptListener {
	
	/**
	 * One minute; the delay of the snooze one-shot timer, after which AlarmPopupTimer brings the
	 * alarm back to front.
	 */
	static final long ALARM_PAUSE_TIME = 60 * 1000;
	
	/**
	 * These codes serve both as AlarmPopupHandler message what values and as AlarmPopupTimer type
	 * extras, so each number must stay distinct across both uses.
	 */
	public static final int ALARM_PAUSE = 2;
	public static final int CONF_BUTTON_PRESS = 1;
	public static final int POPUP_UNCONFIRMED = 5;
	public static final int RESERVE_DIALOG = 4;
	/**
	 * How long the confirm button has to be held down before the press counts as a confirmation.
	 */
	private static final long CONFIRMATION_TIME = 2000;
	private static final int VIBRATE_ON_CONF_TIME = 50;
	private static final String TAG = "AlarmPopup";

	
	/**
	 * Delay after a long press on the call button before the call is started even if no receipt
	 * response has arrived.
	 */
	private static final int START_CALL_TIMEOUT = 5000;
	private static final long RESERVE_DIALOG_TIME = 5000;
	static final int REFRESH_INTERVAL = 1000*10;
	/**
	 * Two minutes; after a successful receipt a POPUP_UNCONFIRMED timer of this length is
	 * scheduled before the popup finishes.
	 */
	static final long POPUP_TIME = 1000*60*2;
	
	private ProgressDialog progressDialog;
	
	private ImageButton snoozeBtn;
	
	private ImageButton confBtn;
	
	private String alarmMessage = "";
	private String transactionId = "";
	private String phoneNumber = "";
	
	private Timer refreshTimer;

	Dialog cancelDialog;
	
	private HTTPHandler httpHandler;
	
	private RemovalReceiver removalReceiver;
	
	private AlarmPopupHandler alarmPopupHandler;
	
	private AlarmPopupTimer alarmPopupTimer;
	
	private ImageButton callBtn;
	
	/**
	 * Static so one listener is registered per process; each new instance replaces it with its own,
	 * which outlives the instance to fetch events after a call that the instance started.
	 */
	private static CallStateListener callStateListener;
	/**
	 * Set by createCall, so the call-state listener reacts only to a call that this popup dialled.
	 */
	private boolean alarmPopupCallActivate;

	private static final long CALL_CREATION_DELAY = 2000;
	private static long mConfirmStartTime = 0;
	
	/**
	 * Non-null means a call was requested and not yet started; startCallIfRequested and the
	 * runnable itself both clear it, so the number is dialled at most once per long press.
	 */
	private Runnable mStartCallRunnable;
	
	/**
	 * Static and created once, on the application context, by the first instance that shows a
	 * call button; it is cancelled when the phone goes off hook.
	 */
	private static Toast mReservingTaskToast = null;
	private int currentCallState = TelephonyManager.CALL_STATE_IDLE;
	
	private boolean mIsDestroyed;

	public static final int CREATE_CALL = 3;

	/**
	 * Cleared when the forced call starts, so a later receipt failure shows no alert over the
	 * call; confirmed() sets it again.
	 */
	private boolean showFailDialog = true;

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.d("Airplane", "AlarmPopup.onCreate()");
		refreshTimer = new Timer();
		
		// The first run has no delay, so refresh() fires at once and then every 10 s until a
		// receipt callback, confirmed() or onDestroy cancels the timer.
		refreshTimer.schedule(new TimerTask() {
			   @Override
			   public void run() {
					refresh();
			   }
			}, 0, REFRESH_INTERVAL);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}
		// wake the screen, dismiss the keyguard and keep the screen on while the popup is shown
		this.getWindow()
				.addFlags(
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						);
		AlarmHandler.instance().disableKeyguard();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_popup);
		
		httpHandler = new HTTPHandler();
		httpHandler.setOnAlarmReceiptListener(this);
		
		if(getIntent().getStringExtra("alarm_message") != null) {
			alarmMessage = getIntent().getStringExtra("alarm_message");
		}
		
		if(getIntent().getStringExtra("transaction_id") != null) {
			transactionId = getIntent().getStringExtra("transaction_id");
		}

		if(getIntent().getStringExtra("phone_number") != null) {
			phoneNumber = getIntent().getStringExtra("phone_number");
		}
		
		// Missing and empty extras both end up here, so the text view always shows some message.
		if(alarmMessage.length() == 0) {
			alarmMessage = getString(R.string.alarm_message_empty);
		}
		
		((TextView) findViewById(R.id.alarmMessage)).setText(alarmMessage);
		
		progressDialog = UIUtils.createProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(getString(R.string.waiting_for_confirmation));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		confBtn = (ImageButton) findViewById(R.id.confBtn);
		RelativeLayout onlySnoozeLayout = (RelativeLayout) findViewById(R.id.onlySnooze);
		RelativeLayout snoozeAndCallLayout = (RelativeLayout) findViewById(R.id.snoozeAndCall);
	
		// The call layout needs both a number and telephony hardware; hasPhoneAbility reads the
		// phone type, which is PHONE_TYPE_NONE on devices without a radio.
		if (!phoneNumber.isEmpty() && hasPhoneAbility()) {
			onlySnoozeLayout.setVisibility(View.GONE);
			snoozeAndCallLayout.setVisibility(View.VISIBLE);
			
			snoozeBtn = (ImageButton) findViewById(R.id.snoozeWithCallBtn);
			callBtn = (ImageButton) findViewById(R.id.callBtn);
		} else {
			// no have phone or no have number, just show snooze button
			onlySnoozeLayout.setVisibility(View.VISIBLE);
			snoozeAndCallLayout.setVisibility(View.GONE);
			
			snoozeBtn = (ImageButton) findViewById(R.id.snoozeOnlyBtn);
			callBtn = null;
		}

		alarmPopupHandler = new AlarmPopupHandler();
		alarmPopupTimer = AlarmHandler.instance().getAlarmPopupTimer();
		alarmPopupCallActivate = false;
		
		// start snoozetimer on alarm from unconfirmed list
		if(getIntent().getBooleanExtra("from_unconfrmed_list", false)) {
			alarmPopupTimer.triggerOneShotAlarm(ALARM_PAUSE, ALARM_PAUSE_TIME);
			// dimm snoozeBtn
			snoozeBtn.setImageResource(R.drawable.snooze_dim);
		}
		
		confBtn.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// ACTION_DOWN schedules the confirmation and ACTION_UP removes it, so confirmed()
				// runs only if the press lasts 2000 ms: releasing at 1500 ms drops the message.
				// Returning false leaves the touch event unconsumed.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// pressed
					confBtn.setImageResource(R.drawable.alarm_btn_pressed);

					alarmPopupHandler.triggerAlarmPopupTimer(CONF_BUTTON_PRESS, CONFIRMATION_TIME);

					break;

				case MotionEvent.ACTION_UP:
					// not pressed
					confBtn.setImageResource(R.drawable.alarm_btn_up);

					alarmPopupHandler.stopAlarmPopupTimer(CONF_BUTTON_PRESS);

					break;

				default:
					break;
				}

				return false;
			}
		});
		
		snoozeBtn.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Schedules an AlarmPopupTimer broadcast after ALARM_PAUSE_TIME that brings the
				// alarm back to front; until then the tone is only paused, not stopped.
				alarmPopupTimer.triggerOneShotAlarm(ALARM_PAUSE, ALARM_PAUSE_TIME);
				AlarmHandler.instance().pauseAlarmTone();
				// dimm snoozeBtn
				snoozeBtn.setImageResource(R.drawable.snooze_dim);
			}
		});

		if (callBtn != null) {
			callBtn.setOnLongClickListener(new ImageButton.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// The call starts either when a receipt callback runs startCallIfRequested or
					// when this runnable fires after START_CALL_TIMEOUT, whichever comes first.
					if (!phoneNumber.isEmpty()) {
						// Reserve call does not snooze alarm!
						AlarmHandler.instance().pauseAlarmTone();
						TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						
						final int networkType = telMan.getNetworkType();

						mStartCallRunnable = null;
						
						Log.d("CallConfirm", "Send alarm receipt");
						httpHandler.sendAlarmReceipt(transactionId, "1", HTTPHandler.Events.NO_EVENTS, 0);
						// Never null here, because the toast is built further down in onCreate,
						// before any click can be delivered.
						mReservingTaskToast.show();
						mStartCallRunnable = new Runnable() {
							@Override
							public void run() {
								Log.w("CallConfirm", "Alarm confirmation timeout expired (" + START_CALL_TIMEOUT + "ms), force-starting call...");
								// The call is being forced without a receipt response, so a
								// failure arriving later must not pop an alert over the call.
								showFailDialog  = false;
								snoozeBtn.setImageResource(R.drawable.snooze_dim);
								createCall(phoneNumber);
								mStartCallRunnable = null;
							}
						};
						mConfirmStartTime = System.currentTimeMillis();
						Log.d("CallConfirm", "Starting confirm at timestamp: " + mConfirmStartTime);
						alarmPopupHandler.postDelayed(mStartCallRunnable, START_CALL_TIMEOUT);
					}
					return true;
				}
			});
			
			if (mReservingTaskToast == null) {
				mReservingTaskToast = Toast.makeText(getApplicationContext(),
						getString(R.string.reserving_task), Toast.LENGTH_LONG);
			}
			
		}

		
		if (removalReceiver == null) {
			IntentFilter filter = new IntentFilter("cancel_alarm");
			removalReceiver = new RemovalReceiver();
			// From Android 13 the export flag can be passed; RECEIVER_NOT_EXPORTED limits
			// "cancel_alarm" to broadcasts from this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(removalReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(removalReceiver, filter);
			}
		}

		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// Stops the previous instance's listener before replacing it, so only one listener per
		// process receives call-state events.
		if (callStateListener != null) {
			tManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		}
		callStateListener = new CallStateListener();
		tManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		currentCallState = tManager.getCallState();
		mIsDestroyed = false;
	}
	
	
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		 Log.d("Airplane", "AlarmPopup.onStop();");
		try {
		// The cancel is wrapped so that an IllegalArgumentException from a detached dialog window
		// cannot stop super.onStop() from running.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		}
		super.onStop();
	}
	
	public void onDestroy() {
		Log.d("Airplane", "AlarmPopup.onDestroy()");
		// Drops a pending hold-to-confirm so it cannot run confirmed() on a destroyed activity;
		// cancelling the timer stops further refresh ticks.
		alarmPopupHandler.stopAlarmPopupTimer(CONF_BUTTON_PRESS);
		refreshTimer.cancel();
		if (removalReceiver != null) {
			unregisterReceiver(removalReceiver);
		}
		
		if (cancelDialog != null) {
			cancelDialog.dismiss();
		}
		
		AlarmHandler.instance().stopAlarm();
		
		// Read by CallStateListener, which can outlive this activity, before it touches the
		// progress dialog.
		mIsDestroyed = true;
		super.onDestroy();
	}
	

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back and menu are consumed so the popup cannot be dismissed with them; all other keys
		 // take the default path.
		 if (keyCode == KeyEvent.KEYCODE_BACK){
			  return true;
		 } else if(keyCode == KeyEvent.KEYCODE_MENU){
			 return true;
		 }
		 return super.onKeyDown(keyCode, event);
		
	}

	@Override
	public void onAlarmReceiptSuccessListener() {
		Log.d("CallConfirm", "AlarmPopup.onAlarmReceiptSuccessListener()");
		refreshTimer.cancel();
		// call removeCallbacks only if alarm receipt callback is received before runnable is executed
		startCallIfRequested();
		try {
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		}

		// Events are fetched only if the phone is idle; the two-minute timer then brings the alarm
		// back to front after the popup has finished.
		getEventList();
		//popup-time = 2 min
		alarmPopupTimer.triggerOneShotAlarm(POPUP_UNCONFIRMED, POPUP_TIME);
		finish();
		
	}

	@Override
	public void onAlarmReceiptFailedListener(String error, int errorCode) {
		
		refreshTimer.cancel();
		Log.d("CallConfirm", "AlarmPopup.onAlarmReceiptFailedListener()");
		startCallIfRequested();
		
		if(errorCode == 10){ //code 10 is returned for invalid session
			error = getString(R.string.alarm_confirmation_failed_login_required);
			// The close button gives the only way out after an invalid session; it stops the alarm
			// and finishes, because back is blocked.
			AlarmHandler.instance().clearAlarmList();
			
			// update alarm text
			((TextView) findViewById(R.id.alarmMessage)).setText(alarmMessage);
			findViewById(R.id.closePopupButton).setVisibility(View.VISIBLE);
			findViewById(R.id.closePopupButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlarmHandler.instance().stopAlarm();
					finish();
					
				}
			});
			
		}
		
		try {
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		}
		try{
			// False only when the forced call has already started; otherwise the alert's OK button
			// fetches events, stops the alarm and finishes the popup.
			if (showFailDialog) {
				AlertDialog alertDialog = UIUtils.createAlertDialogBuilder(this).create();
				alertDialog.setTitle("");
				alertDialog.setMessage(error);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// close dialog
						getEventList();
						AlarmHandler.instance().stopAlarm();
						finish();
						dialog.cancel();
					}
				});
				alertDialog.show();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs whether or not the alert is shown; getEventList itself does nothing while a call is
		// active.
		getEventList();
	}

	/**
	 * Called from both receipt callbacks: if the forced-call runnable is still pending, it is
	 * removed and the call starts now instead of at the timeout.
	 */
	private void startCallIfRequested() {
		if (mStartCallRunnable != null) {
			alarmPopupHandler.removeCallbacks(mStartCallRunnable);
			mStartCallRunnable = null;
			
			Log.d("CallConfirm", "AlarmPopup.startCallIfRequested(); Calling createCall()...");
			createCall(phoneNumber);
		}
	}

	private void confirmed() {
		// Stopping the refresh ticks and the alarm first keeps the popup from re-launching or
		// ringing while the receipt is in flight; the spinner stays until a receipt callback
		// cancels it.
		refreshTimer.cancel();
		showFailDialog = true;
		AlarmHandler.instance().stopAlarm();
		
		progressDialog.show();

		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// NO_EVENTS is sent when the phone is idle, and GET_EVENTS when a call is ringing or
		// active.
		if(telMan.getCallState() == TelephonyManager.CALL_STATE_IDLE){
			Log.d("CallConfirm", "AlarmPopup.confirmed(); NO_EVENTS");
			httpHandler.sendAlarmReceipt(transactionId, "1", HTTPHandler.Events.NO_EVENTS, 0);
		} else {
			Log.d("CallConfirm", "AlarmPopup.confirmed(); GET_EVENTS -> next calling onAlarmReceipt***Listener()");
			httpHandler.sendAlarmReceipt(transactionId, "1", HTTPHandler.Events.GET_EVENTS, 0);
		}
		// Hiding both buttons prevents a second confirm or a snooze while the receipt is pending.
		confBtn.setVisibility(View.GONE);
		snoozeBtn.setVisibility(View.GONE);
		EventStore.getInstance(getApplicationContext()).setEventProcessed(transactionId);
	}
	
	private void createCall(String number) {
		String url = "tel:" + number;
		Log.d("CallConfirm", "AlarmPopup.createCall(); url: " + url);
		try {
			// Set before startActivity, so the listener sees it when the call goes off hook; it
			// stays set even if no dialler handles the intent and the exception is swallowed.
			alarmPopupCallActivate = true;
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse(url));
			startActivity(callIntent);
		} catch (ActivityNotFoundException e) {
			
		}
	}
	
	private void disconnectCall() {
	}
	
	public class RemovalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// This local shadows the field; only a broadcast whose id equals this popup's
			// transaction id has any effect, so cancels for other alarms are ignored.
			String transactionId = intent.getStringExtra("transaction_id");
			if (transactionId != null && AlarmPopup.this.transactionId != null
					&& transactionId.equals(AlarmPopup.this.transactionId)) {
				AlarmHandler.instance().stopAlarm();
				Log.d("Unconfirmed", "RemovalReceiver.onReceive(); Calling AlarmHandler.removeConfirmedAlarm(" + transactionId + ") 1; unconfirmed alarms: " + AlarmHandler.instance().getUnconfirmedAlarmsList().size());
				AlarmHandler.instance().removeConfirmedAlarm(transactionId);
				// Shows the "reserver" text in a dialog that cannot be cancelled. After
				// RESERVE_DIALOG_TIME the handler fetches events, brings the alarm to front and
				// finishes the popup.
				showDialog(intent.getStringExtra("reserver"));

				alarmPopupHandler.triggerAlarmPopupTimer(RESERVE_DIALOG, RESERVE_DIALOG_TIME);
				
			}
		}
	}
	public void showOneKeyDialog(String title, String message, int icon, String button) {
		AlertDialog.Builder reserveDialogBuilder = UIUtils.createAlertDialogBuilder(this);
		reserveDialogBuilder.setTitle(title);
		reserveDialogBuilder.setMessage(message);
		reserveDialogBuilder.setIcon(icon);
		reserveDialogBuilder.setPositiveButton(button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// GO TO SOLUTION INFO
				getEventList();
				alarmPopupHandler.stopAlarmPopupTimer(RESERVE_DIALOG);
				AlarmHandler.instance().bringAlarmToFront();
				finish();
			}
		});
		reserveDialogBuilder.show();
	}
	
	public void showDialog(String msg){
		
		// Kept in a field so onDestroy can dismiss it when the popup finishes.
		cancelDialog = new Dialog(this);
		cancelDialog.setContentView(R.layout.dialog);
		TextView text = (TextView)cancelDialog.findViewById(R.id.text);
		text.setText(msg);
		cancelDialog.setCancelable(false);
		cancelDialog.show();
	
	}
	
	/**
	 * Created in onCreate on the main thread and bound to its looper, so the delayed messages and
	 * the forced-call runnable all run on the UI thread.
	 */
	private class AlarmPopupHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == CONF_BUTTON_PRESS) {

				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(VIBRATE_ON_CONF_TIME);

				AlarmHandler.instance().pauseAlarmTone();

				// Cancels any pending snooze or unconfirmed one-shot timer, so it cannot bring the
				// alarm back after confirmation.
				alarmPopupTimer.cancelAlarmTimer();

				confirmed();

			} else if (msg.what == RESERVE_DIALOG) {
				
				getEventList();
				Log.d("Unconfirmed", "AlarmPopupHandler.handleMessage(); Calling AlarmHandler.brigAlarmToFront()");
				AlarmHandler.instance().bringAlarmToFront();
				finish();

			}
		}

		public void triggerAlarmPopupTimer(int type, long duration) {

			// Removing first keeps at most one pending message per type, so each trigger restarts
			// the delay: triggering at 0 ms and again at 1800 ms with 2000 ms fires once, at 3800
			// ms.
			removeMessages(type);
			sendMessageDelayed(obtainMessage(type), duration);
		}

		public void stopAlarmPopupTimer(int type) {
			removeMessages(type);
		}
	}
	
	private void getEventList() {
		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The event list is requested only when no call is ringing or active; the broadcast goes
		// through the service context, so it still works after the activity is gone.
		if (telMan.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			Intent serviceIntent = new Intent();
			serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
			serviceIntent.putExtra("show_eventlist", true);
			IPCSService.context.sendBroadcast(serviceIntent);
		} else {
			Log.d("Airplane", "AlarmPopup.getEventList(); Call ongoing, not showing event list");
		}
	}
	
	
	private class CallStateListener extends PhoneStateListener {
		
		private int prevCallState;
		
		public void onCallStateChanged(int state, String incomingNumber) {
			
			// prevCallState starts at 0, which equals CALL_STATE_IDLE, so the first IDLE event
			// cannot look like the end of a call.
			currentCallState = state;
			switch (state) {
			
				case TelephonyManager.CALL_STATE_IDLE:
					if (alarmPopupCallActivate) {
						// Only IDLE directly after OFFHOOK counts as the end of the popup's call;
						// IDLE after ringing alone is ignored.
						if (prevCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
								// Without a network, the listener shows the spinner if the
								// activity is still alive. It then registers a one-time
								// connectivity receiver on the service context, which outlives the
								// activity.
								if (!IPCSService.connectedToNetwork(IPCSService.context)) {
									// lets wait until network is available
									if (!mIsDestroyed) {
										progressDialog.show();
									} else {
										Log.w("CallConfirm", "Activity has been destroyed, NOT showing progress dialog!");
									}
									
									Log.d("CallConfirm", "AlarmPopup$CallStateListener.onReceive(); Register connectivity change receiver");
									IPCSService.context.registerReceiver(
											new ConnectivityListener2G(),
											new IntentFilter(
													ConnectivityManager.CONNECTIVITY_ACTION));
								} else {
									Log.d("CallConfirm", "AlarmPopup$CallStateListener.onCallStateChanged(); Calling getEventList()...");
									getEventList();
								}
						}
					}
					
					break;
					
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// The reserving toast is dismissed as soon as the call goes off hook.
					if (mReservingTaskToast != null) {
						mReservingTaskToast.cancel();
					}

					break;

			}

			// Updated after the switch, so the IDLE case above compares against the state before
			// this event.
			prevCallState = state;

		}
		
		
		private class ConnectivityListener2G extends BroadcastReceiver {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				Log.d("CallConfirm", "ConnectivityListener2G.onReceive(); Unregister receiver, get event list");
				
				// unregister after the first connectivity change
				try {
					// Unregisters on the first CONNECTIVITY_ACTION broadcast, whatever state it
					// reports; an IllegalArgumentException is caught if the receiver is already
					// gone.
					IPCSService.context.unregisterReceiver(this);
				} catch (IllegalArgumentException e) {
					Log.w("CallConfirm", "Error while unregistering 2G connectivity change receiver after phone call", e);
				}

				getEventList();
			}
		}
		
		private void sendAlarmAck() {
			// send alarm receipt
			showFailDialog = true;
			httpHandler.sendAlarmReceipt(transactionId, "1", HTTPHandler.Events.GET_EVENTS, 0);
			alarmPopupCallActivate = false;
			
			if (callStateListener != null) {
				TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				tManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);	
			}
		}
	}

    private boolean hasPhoneAbility() {
        TelephonyManager telephonyManager = (TelephonyManager) IPCSService.context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
	
	/**
	 * Posted by refresh(); it passes the popup's original intent extras, plus "refresh" and true,
	 * to IPCSService.launchAlarmPopup every REFRESH_INTERVAL.
	 */
	private Runnable Tick = new Runnable() {
		@Override
		public void run() {

				IPCSService.launchAlarmPopup(
						getIntent().getStringExtra("transaction_id"),
						getIntent().getStringExtra("alarm_message"),
						getIntent().getStringExtra("phone_number"),
						"refresh", true);
		}
	};
	
	/**
	 * Runs on the Timer's background thread, hence runOnUiThread.
	 */
	private void refresh(){
		this.runOnUiThread(Tick);
	}
	
}
