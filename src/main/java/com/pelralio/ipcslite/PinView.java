/*
 * Lets the user enter a four-character PIN to sign in or switch user, and shows the progress of
 * that switch as reported by IPCSService. A login either starts the service or, if it is already
 * running, broadcasts "initiate_switch_user" to it, then shows a spinner. The service answers on
 * PINVIEW_FILTER, and PinProgressReceiver turns each answer into a confirm or failure dialog. A
 * confirm dialog arms a DialogHandler timer; when it fires, or when the user cancels the dialog
 * early, the active PIN is stored through AccountHandler, this screen finishes and EventView
 * opens. The activity shares its state with the service through the static fields IPCSService.pin,
 * useLoginInput and context. The extras of the launching intent can select the same dialogs or an
 * automatic login directly.
 */
package com.pelralio.ipcslite;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.pelralio.ipcslite.services.IPCSService;
import com.pelralio.ipcslite.utils.UIUtils;

public class PinView extends Activity {

	/**
	 * The dialog most recently built by showDialog. The handler's timer or onDestroy dismisses it.
	 */
	private Dialog switchUserDialog;

	/**
	 * These four flags come from the launching intent's extras in onCreate and decide which
	 * dialog, button or automatic login the screen starts with.
	 */
	private boolean checkSwitchUser = false;
	private boolean switchUserWithPin = false;
	private boolean switchUserWithPinFailed = false;
	private boolean automaticPinLogin = false;

	private ProgressDialog progressDialog;
	private PinProgressReceiver pinProgressReceiver;

	/**
	 * Used both as showDialog status codes and as the "what" of the handler messages, so the two
	 * values must stay distinct.
	 */
	private static final int SWITCH_OK = 1;
	private static final int SWITCH_FAILED = SWITCH_OK + 1;
	/**
	 * Delay in milliseconds before a shown dialog acts on its own.
	 */
	private static final long DIALOG_TIMEOUT = 7000;

	/**
	 * Created anew by each showDialog call and cleared in onDestroy after its pending messages are
	 * removed.
	 */
	private DialogHandler dialogHandler;

	public static final String TAG = "IPCS";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Later code uses this static context to start the service, send broadcasts and open
		// activities, so it is filled here if nothing has set it yet.
		if (IPCSService.context == null) {
			IPCSService.context = getApplicationContext();
		}

		// Menu bar included in this view
		MenuBar.subMenuIndex = 0;

		checkSwitchUser = getIntent().getBooleanExtra(
				"check_switch_user", false);
		switchUserWithPin = getIntent().getBooleanExtra(
				"switch_user_with_pin", false);
		automaticPinLogin = getIntent().getBooleanExtra(
				"automatic_pin_login", false);
		switchUserWithPinFailed = getIntent().getBooleanExtra(
				"switch_user_with_pin_failed", false);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pin_view);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		if (getIntent().getBooleanExtra("show_alert", false)) {
			String message = getIntent().getStringExtra(
					"message");
			showAlert(message);
		}

		// The cancel button appears only when pin holds a real PIN, that is neither empty nor "0",
		// which is the value this class writes for "No user". A null pin throws here and is caught
		// below, so neither the button nor the menu bar is added.
		if (switchUserWithPin) {
			try {
				if (IPCSService.pin.length() == 0 || IPCSService.pin.equals("0")) {
					// no active PIN yet, do not show "cancel" button
				} else {
					enableCancelButton();
				}

				View menuBar = MenuBar
						.getMenuBar(4);
				LinearLayout layout = (LinearLayout) findViewById(R.id.loginView);
				if (layout != null) {
					layout.addView(menuBar);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (checkSwitchUser) {
			String newUsername = getIntent().getStringExtra(
					"new_user");
			String s = getString(R.string.confirm_switch_user) + " "
					+ newUsername;
			Log.d("PinLogin",
					"PinView.onCreate(), showing \"signing in\" dialog (1)");
			// The dialog closes by itself after DIALOG_TIMEOUT. It then stores the active pin and
			// opens the event list.
			showDialog(SWITCH_OK, s);
		} else if (switchUserWithPinFailed) {
			showDialog(SWITCH_FAILED, getString(R.string.switch_user_failed));
		}

		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				doPinLogin(true);

			}
		});

		EditText pinEditText = (EditText) findViewById(R.id.pinEditText);
		pinEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// Both the soft keyboard's Done action and a hardware Enter key-down run a
				// validated login. Returning false leaves the event to the editor's default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					doPinLogin(true);
				}

				return false;
			}
		});

		// The dialog is built before any doPinLogin call, because doPinLogin shows it, including
		// the automatic login at the end of onCreate.
		progressDialog = UIUtils.createProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Loads stored settings/credentials
		AccountHandler.instance().loadSettings();

		// Starts listening PIN login progress from the service
		try {
			// Registered at most once per instance and unregistered in onDestroy.
			if (pinProgressReceiver == null) {
				pinProgressReceiver = new PinProgressReceiver();
				registerReceiver(pinProgressReceiver, new IntentFilter(
						IPCSService.PINVIEW_FILTER));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An automatic login skips validation, so it uses whatever IPCSService.pin already holds
		// instead of the text field.
		if (automaticPinLogin) {
			Log.d("PinLogin",
					"PinView.onCreate(); this.automaticPinLogin == true");
			Log.d(TAG, "Do login automatically..");
			doPinLogin(false);
		} else {
			Log.d("PinLogin",
					"PinView.onCreate(); this.automaticPinLogin == false");
		}
	}

	/**
	 * Shows the cancel button and wires it to hide the keyboard, ask the service through a
	 * "show_eventlist" broadcast to show the event list, and close this screen.
	 */
	private void enableCancelButton() {
		Button cancelBtn = (Button) findViewById(R.id.cancelButton);
		if (cancelBtn != null) {
			cancelBtn.setVisibility(View.VISIBLE);

			OnClickListener cancelBtnClickListener = new OnClickListener() {
				public void onClick(View v) {
					// hide the onscreen keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					EditText edit = (EditText) findViewById(R.id.pinEditText);
					if (edit != null) {
						imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					}

					// show event list
					Intent serviceIntent = new Intent();
					serviceIntent
							.setAction(IPCSService.SERVICE_TASK_FILTER);
					serviceIntent.putExtra(
							"show_eventlist", true);
					IPCSService.context.sendBroadcast(serviceIntent);

					// finish PinView
					finish();
				}
			};
			cancelBtn.setOnClickListener(cancelBtnClickListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Points the shared MenuBar at this window's root view, so the menu bar acts on whichever
		// screen was resumed last.
		if (this.getWindow().getDecorView().getRootView() != null) {
			MenuBar.parentView = this.getWindow().getDecorView().getRootView();
		}
	}

	/**
	 * Override onStop to make sure that progress dialog disappears
	 */
	@Override
	public void onStop() {
		// IllegalArgumentException from cancelling is caught so that super.onStop still runs.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (switchUserDialog != null) {
			switchUserDialog.dismiss();
		}

		// Delayed messages already posted are removed, so none is delivered after destroy.
		if (dialogHandler != null) {
			dialogHandler.removeCallbacksAndMessages(null);
			dialogHandler = null;
		}

		try {
			if (pinProgressReceiver != null) {
				unregisterReceiver(pinProgressReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the service, or asks the running service to switch user with the
	 * current PIN. The entered PIN is validated first if requested.
	 */
	private void doPinLogin(boolean validateInput) {
		// The condition reduces to !validateInput || validateInputFields(). A successful
		// validation also copies the typed PIN into IPCSService.pin as a side effect.
		if (!validateInput || (validateInput && validateInputFields())) {
			Log.d(TAG, "PIN login requested");

			// Hide the keyboard while signing in
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			Intent serviceIntent = null;
			// Both branches set useLoginInput before the service is started or notified. The
			// spinner shown afterwards stays until PinProgressReceiver or onStop cancels it.
			if (!isMyServiceRunning()) {
				Log.d("PinLogin",
						"PinView.doPinLogin(); IPCSService NOT running, starting...");
				serviceIntent = new Intent(IPCSService.context, IPCSService.class);
				IPCSService.useLoginInput = true;
				IPCSService.context.startService(serviceIntent);

			} else {
				Log.d("PinLogin",
						"PinView.doPinLogin(); Sending initiate_switch_user broadcast");
				IPCSService.useLoginInput = true;
				serviceIntent = new Intent();
				serviceIntent
						.setAction(IPCSService.SERVICE_TASK_FILTER);
				serviceIntent.putExtra(
						"initiate_switch_user", true);
				IPCSService.context.sendBroadcast(serviceIntent);
			}

			progressDialog.setMessage(getString(R.string.signing_in));
			progressDialog.show();
		}
	}

	/**
	 * Works like doPinLogin but without validation. When the service is running, it sets pin to
	 * "0" before the broadcast and stores that value as the active PIN.
	 */
	private void doPinLogOut() {
		Intent serviceIntent = null;
		if (!isMyServiceRunning()) {
			serviceIntent = new Intent(IPCSService.context, IPCSService.class);
			IPCSService.useLoginInput = true;
			IPCSService.context.startService(serviceIntent);

		} else {
			// Set pin zero. Stores user to 'No user'
			IPCSService.pin = "0";

			IPCSService.useLoginInput = true;
			serviceIntent = new Intent();
			serviceIntent
					.setAction(IPCSService.SERVICE_TASK_FILTER);
			serviceIntent.putExtra(
					"initiate_switch_user", true);
			IPCSService.context.sendBroadcast(serviceIntent);

			// Saves activated 'No user' to database
			AccountHandler.instance().storeActivePin();
		}

		progressDialog.setMessage(getString(R.string.signing_in));
		progressDialog.show();
	}

	/**
	 * Accepts any text of exactly four characters. For example, "123" shows a toast and returns
	 * false, while "1234" is stored in IPCSService.pin and returns true.
	 */
	private boolean validateInputFields() {

		String pin = ((EditText) findViewById(R.id.pinEditText)).getText()
				.toString();
		if (pin.length() != 4) {
			Toast.makeText(this, R.string.check_pin, Toast.LENGTH_LONG).show();
			return false;

		} else {
			Log.d("PinLogin",
					"PinView.validateInputFields(); " + "Setting IPCSService.pin");
			IPCSService.pin = pin;
		}
		return true;
	}

	/**
	 * Asks the ActivityManager for every running service and compares each class name with the
	 * service's full name.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.pelralio.ipcslite.services.IPCSService"
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Receives the service's progress broadcasts. A "check_switch_user" extra opens the confirm
	 * dialog; otherwise a failure extra resets pin to "0", stores it and opens the failure dialog.
	 * The spinner is cancelled on every broadcast, whichever branch ran.
	 */
	public class PinProgressReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("PinLogin",
					"PinView$PinProgressReceiver.onReceive()");
			try {
				boolean checkSwitchUser = intent.getBooleanExtra(
						"check_switch_user", false);
				boolean switchUserWithPin = intent.getBooleanExtra(
						"switch_user_with_pin", false);
				boolean switchUserWithpinFailed = intent.getBooleanExtra(
						"switch_user_with_pin_failed", false);

				if (checkSwitchUser) {
					String newUsername = intent
							.getStringExtra("new_user");

					Log.d("PinLogin",
							"PinView$PinProgressReceiver.onReceive(), showing \"signing in\" dialog (2)");
					String s = getString(R.string.confirm_switch_user) + " "
							+ newUsername;
					showDialog(SWITCH_OK, s);

				} else if (switchUserWithpinFailed) {
					Log.d("PinLogin",
							"PinView$PinProgressReceiver.onReceive(), "
									+ "user change failed (?), Setting IPCSService.pin = 0");
					IPCSService.pin = "0";

					// Stores this "No user" to database and saves this "No
					// user" as active user
					AccountHandler.instance().storeActivePin();
					showDialog(SWITCH_FAILED,
							getString(R.string.switch_user_failed));
				}

				// Just to make sure that progress dialog does disappear.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The positive button sends "show_eventlist" and finishes this screen. The negative button
	 * opens PinView again with "switch_user_with_pin", reordering an existing instance to the
	 * front rather than creating a new one.
	 */
	public void showButtonDialog(String titleStr, String messageStr, int icon) {
		AlertDialog.Builder reserveDialogBuilder = UIUtils
				.createAlertDialogBuilder(PinView.this);

		reserveDialogBuilder.setTitle(titleStr);
		reserveDialogBuilder.setMessage(messageStr);
		reserveDialogBuilder.setIcon(icon);
		reserveDialogBuilder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent serviceIntent = new Intent();
						serviceIntent
								.setAction(IPCSService.SERVICE_TASK_FILTER);
						serviceIntent.putExtra(
								"show_eventlist", true);
						IPCSService.context.sendBroadcast(serviceIntent);

						PinView.this.finish();
					}
				});

		reserveDialogBuilder.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent pinView = new Intent(IPCSService.context,
								PinView.class);
						pinView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						pinView.putExtra("switch_user_with_pin",
								true);
						IPCSService.context.startActivity(pinView);
					}
				});

		reserveDialogBuilder.show();
	}

	/**
	 * Shows a cancellable text dialog and arms a timer for the given status. For SWITCH_OK, the
	 * timer stores the active PIN, finishes the screen and opens the event list after
	 * DIALOG_TIMEOUT; for SWITCH_FAILED, it only dismisses the dialog.
	 */
	public void showDialog(int status, String msg) {
		switchUserDialog = new Dialog(this);
		switchUserDialog.setContentView(R.layout.dialog);
		TextView text = (TextView) switchUserDialog.findViewById(R.id.text);
		text.setText(msg);
		switchUserDialog.setCancelable(true);
		switchUserDialog.show();

		switchUserDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// A pending SWITCH_OK message means the timer has not fired yet, so
						// cancelling does the timer's work at once. Cancelling a failure dialog,
						// or any dialog after its timer has fired, does nothing.
						if (dialogHandler.hasMessages(SWITCH_OK)) {
							// Saves new active pin into database, as the timer would
							AccountHandler.instance().storeActivePin();
							PinView.this.finish();

							// Show event list
							showEventList();
						}
					}
				});

		dialogHandler = new DialogHandler();
		dialogHandler.triggerTimer(status, DIALOG_TIMEOUT);
	}

	private void showEventList() {
		Intent eventlistViewIntent = new Intent(IPCSService.context,
				EventView.class);
		eventlistViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		IPCSService.context.startActivity(eventlistViewIntent);
	}

	/**
	 * Created on the UI thread, so its messages are handled on the main looper, where dialogs and
	 * finish() may be called.
	 */
	private class DialogHandler extends Handler {

		public void handleMessage(Message msg) {

			if (msg.what == SWITCH_OK) {

				// Saves new active pin into database
				AccountHandler.instance().storeActivePin();

				if (switchUserDialog != null) {
					switchUserDialog.dismiss();
				}
				PinView.this.finish();

				// Show event list
				showEventList();

			} else if (msg.what == SWITCH_FAILED) {
				if (switchUserDialog != null) {
					switchUserDialog.dismiss();
				}
			}
		}

		public void triggerTimer(int messageType, long delayMs) {
			// Removing earlier messages of the same type first means re-arming restarts the
			// countdown instead of queuing a second delivery.
			removeMessages(messageType);
			sendMessageDelayed(obtainMessage(messageType), delayMs);
		}
	}

	/**
	 * Leaving this method empty makes Back do nothing, so the screen closes only through a login,
	 * the cancel button or a dialog.
	 */
	@Override
	public void onBackPressed() {
		// Back button is disabled in this view
	}

	/**
	 * Shows a one-button alert with the given message. An exception while building or showing it
	 * is caught and printed.
	 */
	private void showAlert(String message) {
		try {
			AlertDialog alertDialog = UIUtils.createAlertDialogBuilder(this)
					.create();
			alertDialog.setTitle("");
			alertDialog.setMessage(message);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
