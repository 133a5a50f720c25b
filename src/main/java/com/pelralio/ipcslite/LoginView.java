/*
 * Shows the sign-in and sign-out screen and hands the real login work to the background
 * IPCSService, either by starting it or by broadcasting a task to it. onCreate reads intent extras
 * and stored values to decide whether to jump straight to the event list or PIN screen, press the
 * login button automatically, or just show the form. Every keyboard action and the button lead
 * into doLogin or doLogout, which validate the fields, copy them into IPCSService's static fields
 * and show a spinner. Results come back through LoginProgressReceiver, and certificate prompts
 * come through mCertHandler by way of a Messenger passed when the service is started. A wake-up
 * alarm for LoggedOutAlarm is armed while no account is signed in and cancelled once one is.
 */
package com.pelralio.ipcslite;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelralio.ipcslite.services.IPCSBroadcastReceiver;
import com.pelralio.ipcslite.services.IPCSService;
import com.pelralio.ipcslite.utils.CrashHandler;
import com.pelralio.ipcslite.utils.CrashReportSender;
import com.pelralio.ipcslite.utils.KeyStoreManager;
import com.pelralio.ipcslite.utils.PhoneInfoUtil;
import com.pelralio.ipcslite.utils.UIUtils;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.List;

public class LoginView extends Activity {

	public static final String TAG = "IPCS";
	/**
	 * Held in a field because SharedPreferences keeps its change listeners only by weak reference,
	 * so a listener held only locally could be garbage collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	/**
	 * One spinner is reused for signing in and out; onResume may replace it with a non-cancelable
	 * one while the device has just booted.
	 */
	private ProgressDialog progressDialog;
	/**
	 * True when started with the "logout" extra. It turns the button into a logout button and
	 * makes validateInputFields skip the device key but require the typed username to equal the
	 * signed-in account. LoginProgressReceiver sets it back to false after a logout alert.
	 */
	private boolean logout = false;
	private boolean switchUser = false;
	private boolean switchUserWithPin = false;
	private LoginProgressReceiver loginProgressReceiver;
	/**
	 * Static, so it is shared by every LoginView instance: while one certificate dialog is open,
	 * further certificate messages are dropped. Accept, Reject and dismiss each reset it.
	 */
	private static boolean mCertDialogShown = false;
	/**
	 * At most one alert is kept here; showAlert dismisses the previous one first, and onResume
	 * will not cover a showing alert with the spinner.
	 */
	private AlertDialog mAlertDialog;
	// Delay before the logged-out alarm fires
	private static final int LOGGED_OUT_ALARM_INTERVAL = 120 * 1000;

	/**
	 * Handler for handling messages from the service related to certificate 
	 *
	 */
	private Handler mCertHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// The message's obj must be an X509Certificate. Messages arrive through the Messenger
			// that doLogin hands to the service, and they are handled on the thread that created
			// this Handler.
			final X509Certificate peerCert = (X509Certificate)msg.obj;
			final KeyStoreManager keyStoreManager = new KeyStoreManager();
			// A message that arrives while the screen is paused is only logged and is not kept for
			// later.
			if (!mResumed) {
				Log.w("CertTest", "mLoginView.mCertHandler.handleMessage(); this: " + this.hashCode() + ", mResumed == false, not showing cert dialog");
			}
			if (!mCertDialogShown && mResumed) {
				// The signing-in spinner is cancelled so the certificate dialog is not left behind
				// it.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				String subjectDN = peerCert.getSubjectDN().getName();
				AlertDialog dialog = new AlertDialog.Builder(LoginView.this).setTitle("New certificate")
						.setMessage(subjectDN)
						.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Accepting stores the certificate in the key store under the
									// service's base URL as its alias. A key store failure is only
									// logged, and the flag is reset either way.
									keyStoreManager.addCertificate(IPCSService.baseURL, peerCert, IPCSService.context);
									Log.d(LoginView.TAG, "Certificate with alias \"" + IPCSService.baseURL + "\" added.");
								} catch (KeyStoreException e) {
									Log.e(LoginView.TAG, "Error adding certificate to keystore", e);
								}
								mCertDialogShown = false;
							}
						})
						.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								mCertDialogShown = false;
							}
						})
						.create();
				// Covers closing the dialog without pressing a button, for example with the back
				// key, so later certificate messages are not blocked forever.
				dialog.setOnDismissListener(new OnDismissListener() {
					
					public void onDismiss(DialogInterface dialog) {
						mCertDialogShown = false;
					}
				});
				dialog.show();
				mCertDialogShown = true;		
			}
		}
	};

    /**
     * Static and shared across instances; set in onResume and cleared in onPause, and read by
     * mCertHandler to decide whether a dialog can be shown.
     */
    static boolean mResumed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Later code starts activities and services through this context, and verifyPlayServices
        // reads it, so it must be set before either runs.
        if (IPCSService.context == null) {
            IPCSService.context = this.getApplicationContext();
        }
		verifyPlayServices();
		MenuBar.subMenuIndex = 0;
		// The listener null-checks the view, so a change that arrives before setContentView is
		// simply ignored.
		initPrefsListener();
		logout = getIntent().getBooleanExtra("logout", false);
		switchUser = getIntent().getBooleanExtra("switch_user", false);
		switchUserWithPin = getIntent().getBooleanExtra("switch_user_with_pin", false);
		// Shortcut for a session that is already signed in: it applies only when none of the three
		// mode extras is set and the account, sender id and registration id are all non-empty.
		// onCreate still continues past this block.
		if (!this.logout && !this.switchUser && !this.switchUserWithPin && IPCSService.account.length() > 0
				&& IPCSService.gcmSenderId.length() > 0 && IPCSService.registrationId.length() > 0) {
			// Quick user switch with a pin of "0" or "" opens PinView, passing on any show_alert
			// message.
			if (IPCSService.quickUserSwitch.equals("1") && (IPCSService.pin.equals("0") || IPCSService.pin.equals(""))) {
				//  quick user switch requires pin. Let's ask for the pin.
				Intent pinView = new Intent(IPCSService.context, PinView.class);
				// NEW_TASK is needed because the start goes through the application context, not
				// an activity.
				pinView.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				pinView.putExtra("switch_user_with_pin", true);
				if (getIntent().getBooleanExtra("show_alert", false)) {
					String message = getIntent().getStringExtra("message");
					pinView.putExtra("show_alert", true);
					pinView.putExtra("message", message);
				}				
				IPCSService.context.startActivity(pinView);
			} else {
				// Show event list.
				Log.d("IPCS", "LoginView:PIN set: " + (IPCSService.pin.length() > 0));
                Log.d("PinLogin", "LoginView.onCreate(); Already logged in, showing event list");
				showEventList();
			}
			// Already signed in, so a pending logged-out alarm is cancelled.
			stopLoggedOutAlarmTimer(this.getApplicationContext());
		}

		boolean autologin_logout = false;
		boolean autologin_switch_user = false;
		
		// Must come before setContentView; Android rejects window features requested after content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_view);

		Bundle extras = getIntent().getExtras();
		// Any extras take this branch unless "self_restart" is present. A plain launch with no
		// extras takes the else branch and may auto-login from stored credentials.
		if (extras != null && !extras.containsKey("self_restart")) {
			
			autologin_logout = extras.getBoolean("logout", false);
			autologin_switch_user = extras.getBoolean("switch_user", false);
			
			if (autologin_logout || autologin_switch_user) {
				findViewById(R.id.text_not_logged_in).setVisibility(View.GONE);
			}
			
			// After a crash restart, crash reports are sent, the stored password is filled in and
			// a click is posted. Posting defers the click until onCreate has finished, so the
			// button's click listener, attached further down, is already in place.
			if (extras.getBoolean(CrashHandler.RESTARTED_AFTER_CRASH, false)) {
				Log.d("CrashReport", "LoginView.onCreate(); Restarting after crash, starting CrashReportSender");
				findViewById(R.id.text_not_logged_in).setVisibility(View.GONE);
				startService(new Intent(this, CrashReportSender.class));
				String password = storedPassword();
				EditText passwordEditText = (EditText)findViewById(R.id.passwordEditText);
				passwordEditText.setText(password);
				final Button loginButton = (Button)findViewById(R.id.loginButton);
				loginButton.post(new Runnable() {
					public void run() {
						logout = false;
						loginButton.performClick();
					}
				});
			}			
		} else {
			// This activity's own preference file, which LoginProgressReceiver writes after each
			// login result.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			final String username = prefs.getString("username", "");
			String password = storedPassword();
			EditText passwordEditText = (EditText)findViewById(R.id.passwordEditText);
			passwordEditText.setText(password);
			
			AccountHandler.instance().loadActivePin();
			// A running service with an account and a PIN goes straight to the event list. Stored
			// credentials with no running service trigger an automatic login click instead.
			if (isMyServiceRunning() && !TextUtils.isEmpty(IPCSService.account) && IPCSService.pin.length() > 0) {
				showEventList();
			} else if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !isMyServiceRunning()) {
				findViewById(R.id.text_not_logged_in).setVisibility(View.GONE);
				final Button loginButton = (Button)findViewById(R.id.loginButton);
				loginButton.post(new Runnable() {
					public void run() {
						logout = false;
						loginButton.performClick();
					}
				});
			}			
		}
		
		// Fill username if logout or currently active account
		if (logout) {
			// The first entry of the active account is its username. The screen then switches to
			// logout mode with a small logo, a logout label and no login-key row.
			List<String> accountData = AccountHandler.instance().getActiveAccount();
			if (accountData != null && accountData.size() > 0) {
				EditText usernameEditText = (EditText)findViewById(R.id.usernameEditText);
				usernameEditText.setText(accountData.get(0));				
			}
			findViewById(R.id.logoImageView).setBackgroundResource(R.drawable.logo_small);
			((Button)findViewById(R.id.loginButton)).setText(R.string.logout);
			findViewById(R.id.loginKeyLayout).setVisibility(View.GONE);
		}

		// Index 4 selects the menu bar; it is appended to loginView, and LoginProgressReceiver
		// later removes it as child 1.
		if (switchUser || logout) {
 			try {
				View menuBar = MenuBar.getMenuBar(4);
				((LinearLayout)findViewById(R.id.loginView)).addView(menuBar);
			} catch (Exception e) {
				e.printStackTrace();
			}						
		}

		ImageView logoImageView = (ImageView)findViewById(R.id.logoImageView);
		// Returning true consumes the long press, so no ordinary click follows it.
		logoImageView.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				try {
					MenuBar.showSettingsPopup();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		
		EditText usernameEditText = (EditText)findViewById(R.id.usernameEditText);
		usernameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
			}
		});
		
		EditText passwordEditText = (EditText)findViewById(R.id.passwordEditText);
		passwordEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
			}
		});

		EditText loginKeyEditText = (EditText)findViewById(R.id.loginKeyEditText);
		// Each edit with non-empty text looks the key up. A match fills username (entry 0) and
		// password (entry 1); with no match, the fields are left unchanged.
		loginKeyEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				List<String> accountData = null;
				if (s.length() > 0) {
					accountData = AccountHandler.instance().matchLoginKey(s.toString());
				}
				if (accountData != null) {
					try {
						((EditText)findViewById(R.id.usernameEditText)).setText(accountData.get(0));
						((EditText)findViewById(R.id.passwordEditText)).setText(accountData.get(1));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		// Reacts to the Done action or to Enter on key down only, so one key press does not fire
		// twice on down and up. Returning false keeps the keyboard's default handling.
		passwordEditText.setOnEditorActionListener(new OnEditorActionListener() {
		
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN 
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (logout) {
						doLogout();
					} else {
                        Log.d("PinLogin", "LoginView: passwordEditText OnEditorActionlistener, calling doLogin()");
						doLogin();
					}
				}
				return false;
			}
		});
		
		loginKeyEditText = (EditText)findViewById(R.id.loginKeyEditText);
		loginKeyEditText.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN 
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (logout) {
						doLogout();
					} else {
                        Log.d("PinLogin", "LoginView: loginKeyEditText OnEditorActionlistener, calling doLogin()");
						doLogin();
					}
				}
				return false;
			}
		});
		
		EditText deviceKeyEditText = (EditText)findViewById(R.id.deviceKeyEditText);
		deviceKeyEditText.setOnEditorActionListener(new OnEditorActionListener() {
		
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN 
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (logout) {
						doLogout();
					} else {
                        Log.d("PinLogin", "LoginView: deviceKeyEditText OnEditorActionlistener, calling doLogin()");
						doLogin();
					}
				}
				return false;
			}
		});

		// Checks the network first. With no network info, it toasts and restores the stored
		// username, password and device key instead of logging in.
		Button loginButton = (Button)findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				String networkInfo = PhoneInfoUtil.getNetworkInfo(LoginView.this);
				if (TextUtils.isEmpty(networkInfo)) {
					SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
					Toast.makeText(LoginView.this, getResources().getString(R.string.network_disconnected), Toast.LENGTH_SHORT).show();
					TextView textUsername = (TextView)findViewById(R.id.usernameEditText);
					textUsername.setText(prefs.getString("username", ""));
					TextView textPassword = (TextView)findViewById(R.id.passwordEditText);
					textPassword.setText(storedPassword());
					TextView textKey = (TextView)findViewById(R.id.deviceKeyEditText);
					// The device key is restored only while its field is editable; the field is
					// disabled once IPCSService.deviceKey is known.
					if (textKey.isEnabled())
						textKey.setText(prefs.getString("deviceKey", ""));
				} else {
					if (logout) {
						doLogout();
					} else {
						doLogin();
					}
				}
			}
		});
		// Created cancelable here; doLogin and doLogout only change its message and show it.
		progressDialog = UIUtils.createProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		AccountHandler.instance().loadSettings();

		if (getIntent().getBooleanExtra("show_alert", false)) {
			String message = getIntent().getStringExtra("message");
			showAlert(message);
		}

		// Runs after the logout prefill above, so a stored username replaces the one taken from
		// the active account.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            EditText usernameET = (EditText) findViewById(R.id.usernameEditText);
            usernameET.setText(prefs.getString("username", ""));
            EditText deviceKeyET = (EditText) findViewById(R.id.deviceKeyEditText);
            deviceKeyET.setText(IPCSService.deviceKey);
        }
        // Once the service holds a device key, the field is locked so the key can no longer be
        // edited.
        if (!IPCSService.deviceKey.isEmpty()) {
            findViewById(R.id.deviceKeyEditText).setEnabled(false);
        }

		AlarmHandler.instance().checkUnconfirmedAlarms();
		
		try {
			// Registered at most once per instance and unregistered in onDestroy.
			if (loginProgressReceiver == null) {
				loginProgressReceiver = new LoginProgressReceiver();
				this.registerReceiver(loginProgressReceiver, new IntentFilter(IPCSService.LOGINVIEW_FILTER));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


    @Override
    protected void onResume() {
        super.onResume();
        this.mResumed = true;
        Log.d("CertTest", ">>>>>>>>>>> LoginView.onResume(); this: " + this.hashCode() + ", mResumed: " + Boolean.toString(mResumed));
        // MenuBar builds its popups on this root view, so it has to point at whichever screen is
        // currently resumed.
        if (this.getWindow().getDecorView().getRootView() != null) {
        	MenuBar.parentView = this.getWindow().getDecorView().getRootView();
        }
        // 3*60*1000 = 180000 ms of uptime since boot. For example, at 90000 ms with a login in
        // progress and no alert showing, a non-cancelable "signing in" spinner replaces the
        // cancelable one.
        if ((mAlertDialog == null || !mAlertDialog.isShowing()) && SystemClock.uptimeMillis() < 3*60*1000 && 
                (!IPCSBroadcastReceiver.bootCompleted() || IPCSService.loginInProgress())) {
            if (progressDialog != null && progressDialog.isShowing()) {
            	progressDialog.cancel();
            }
            progressDialog = UIUtils.createProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (IPCSService.loginInProgress()) {
            	progressDialog.setMessage(getString(R.string.signing_in));
            } else {
    			progressDialog.setMessage(getString(R.string.wait));		
            }
            progressDialog.show();
        }
	}

	@Override
	protected void onPause() {
		this.mResumed = false;
        Log.d("CertTest", "<<<<<<<<<<< onPause(); this: " + this.hashCode() + ", mResumed: " + Boolean.toString(mResumed));
		super.onPause();
	}


	@Override
	protected void onStart() {
		super.onStart();

		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(result, this, 0);
		}

		// Sends one screen view per start, named with the full class name, and only when tracking
		// is enabled.
		if (IPCSApplication.googleAnalyticsTrackingEnabled())
		{
			// Get tracker.
			Tracker t = ((IPCSApplication)getApplication()).getTracker();

			// Set screen name.
			t.setScreenName(getComponentName().getClassName());

			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
		}
		
		// Arms the logged-out alarm only when no account is set and no login is running.
		if (TextUtils.isEmpty(IPCSService.account) && !IPCSService.loginInProgress()) {
			startLoggedOutAlarmTimer(this.getApplicationContext());
		}
	}

	@Override
	public void onStop() { 
		// Dismissing a dialog whose window is already detached throws IllegalArgumentException;
		// that case is caught so onStop still reaches super.onStop.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			if (mAlertDialog != null && mAlertDialog.isShowing()) {
				Log.i(TAG, "LoginViewonStop(): AlertDialog DISMISS");
				mAlertDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// A signed-in account means the logged-out reminder is no longer wanted.
		if (!TextUtils.isEmpty(IPCSService.account))
			stopLoggedOutAlarmTimer(getApplicationContext());
		super.onStop();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
       
        try {
        	if (loginProgressReceiver != null) {
        		this.unregisterReceiver(loginProgressReceiver);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }        
    }

	/**
	 * Uses the same explicit intent and request code 0 as stopLoggedOutAlarmTimer, so both refer
	 * to one matching PendingIntent and a new call replaces the earlier alarm. From KitKat, set
	 * may be deferred by the system, so setExact is used to fire at now plus 120000 ms, waking the
	 * device.
	 */
	static void startLoggedOutAlarmTimer(Context context) {
	    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent(context, LoggedOutAlarm.class);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + LOGGED_OUT_ALARM_INTERVAL, pendingIntent);
	    } else {
		    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + LOGGED_OUT_ALARM_INTERVAL, pendingIntent);
	    }
    }    

    /**
     * Builds a PendingIntent equal to the one in startLoggedOutAlarmTimer so that cancel finds and
     * removes that alarm.
     */
    static void stopLoggedOutAlarmTimer(Context context) {
	    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent(context, LoggedOutAlarm.class);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
	    am.cancel(pendingIntent);
    }
    

	/**
	 * useLoginInput is set before the service is started or signalled, so the service picks up the
	 * typed credentials. The certificate Messenger is passed only when this call starts the
	 * service. If the service is already running, it is told to log in by broadcast instead.
	 */
	private void doLogin() {
        Log.d("PinLogin", "LoginView.doLogin()");
		if (validateInputFields()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			if (!isMyServiceRunning()) {
				Intent serviceIntent = new Intent(IPCSService.context, IPCSService.class);
				IPCSService.useLoginInput = true;
				serviceIntent.putExtra(Constants.EXTRA_CERT_MESSENGER, new Messenger(mCertHandler));
				IPCSService.context.startService(serviceIntent);
			} else {
				IPCSService.useLoginInput = true;
				Intent serviceIntent = new Intent();
				serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
				serviceIntent.putExtra("initiate_login", true);
				IPCSService.context.sendBroadcast(serviceIntent);
			}
			
			progressDialog.setMessage(getString(R.string.signing_in));
			progressDialog.show();
		}
	}

	/**
	 * Listens to the "ipcslite" preference file, not this activity's own file, and mirrors any new
	 * deviceKey into the field.
	 */
	private void initPrefsListener() {
		SharedPreferences prefs = getSharedPreferences("ipcslite", Context.MODE_PRIVATE);
		listener = new OnSharedPreferenceChangeListener() {
			
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				
				if (key.equals("deviceKey")) {
					EditText deviceKeyView = (EditText)findViewById(R.id.deviceKeyEditText);
					if (deviceKeyView != null) {
						deviceKeyView.setText(prefs.getString("deviceKey", ""));
					}
				}
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Logout is always requested by broadcast, because validation in logout mode already requires
	 * that the service holds the matching account.
	 */
	private void doLogout() {
		if (validateInputFields()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			Intent serviceIntent = new Intent();
			serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
			serviceIntent.putExtra("initiate_logout", true);
			IPCSService.context.sendBroadcast(serviceIntent);

			progressDialog.setMessage(getString(R.string.signing_out));
			progressDialog.show();
		}
	}

	/**
	 * Checks run in order, and only the first failure is toasted. For example, in logout mode with
	 * username "a" while the account is "b", the not-logged-in-user toast shows and false is
	 * returned. On success the values go into the service's temporary fields, and the device key
	 * is copied only when logging in.
	 */
	private boolean validateInputFields() {
		boolean result = false;
		String username = ((EditText)findViewById(R.id.usernameEditText)).getText().toString();
		String password = ((EditText)findViewById(R.id.passwordEditText)).getText().toString();
		String deviceKey = ((EditText)findViewById(R.id.deviceKeyEditText)).getText().toString();

		if (username.length() == 0) {
			Toast.makeText(this, R.string.check_username, Toast.LENGTH_LONG).show();
		} else if (password.length() == 0) {
			Toast.makeText(this, R.string.check_password, Toast.LENGTH_LONG).show();
		} else if (deviceKey.length() == 0 && !logout) {
			Toast.makeText(this, R.string.check_devicekey, Toast.LENGTH_LONG).show();
		} else if (!username.equals(IPCSService.account) && logout) {
			Toast.makeText(this, R.string.not_logged_in_user, Toast.LENGTH_LONG).show();
		} else {
			IPCSService.tempAccount = username;
			IPCSService.tempPassword = password;
			if (!logout) {
				IPCSService.deviceKey = deviceKey;
			}
			result = true;
		}
		
		return result;
	}

	/** The password of the account signed in last, from the encrypted account store; "" if none. */
	private String storedPassword() {
		AccountHandler.instance().loadSettings();
		List<String> accountData = AccountHandler.instance().getActiveAccount();
		return accountData != null && accountData.size() > 1 ? accountData.get(1) : "";
	}

	/**
	 * Matches the service by its fully qualified class name among the running services.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.pelralio.ipcslite.services.IPCSService".equals(service.service.getClassName())) {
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
	 * The activity finishes first, then EventView is started through the application context with
	 * NEW_TASK.
	 */
	private void showEventList() {
		finish();
		Intent eventlistViewIntent = new Intent(IPCSService.context, EventView.class);
		eventlistViewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
		IPCSService.context.startActivity(eventlistViewIntent);
	}
	
	/**
	 * The spinner is cancelled first so the alert is not hidden behind it. Any earlier alert is
	 * dismissed and dropped before the new one is built.
	 */
	private void showAlert(String message) {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
				mAlertDialog = null;
			}
	        mAlertDialog = UIUtils.createAlertDialogBuilder(this).create();
			mAlertDialog.setTitle("");
	        mAlertDialog.setMessage(message);
	        mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            }
	        });
	        mAlertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	    
	/**
	 * Receives login results sent on IPCSService.LOGINVIEW_FILTER. The spinner is cancelled for
	 * any result. A logout extra takes priority over show_alert and is only logged.
	 */
	public class LoginProgressReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "LoginView:LoginProgressReceiver::onReceive()");
			try {
				String message = intent.getStringExtra("message");
				boolean showAlert = intent.getBooleanExtra("show_alert", false);
				boolean logout = intent.getBooleanExtra("logout", false);
				boolean askPin = intent.getBooleanExtra("ask_pin", false);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				if (logout) {
					Log.d(TAG, "LoginProgressReceiver, logout");
				} else  if (showAlert) {
					// The logout alert returns the screen to login mode: clears the password,
					// shows the login-key row, relabels the button, clears the logout flag and
					// removes the menu bar at child index 1.
					if (message.equalsIgnoreCase(getString(R.string.logout_alert))) {
						EditText passwordEditText = (EditText)findViewById(R.id.passwordEditText);
						passwordEditText.setText("");
						findViewById(R.id.loginKeyLayout).setVisibility(View.VISIBLE);
						((Button)findViewById(R.id.loginButton)).setText(R.string.login);
						LoginView.this.logout = false;
						if (((LinearLayout)findViewById(R.id.loginView)).getChildCount() > 1) {
							((LinearLayout)findViewById(R.id.loginView)).removeViewAt(1);
						}
					}
					showAlert(message);
				} else {
					// A complete session goes to the event list unless a PIN is still to be asked.
					// Otherwise the service is asked by broadcast to show the please-login
					// message.
					if (IPCSService.account.length() > 0 && IPCSService.gcmSenderId.length() > 0
							&& IPCSService.registrationId.length() > 0) {
						if (!askPin) {
							showEventList();
						}
					} else {
						Log.d("AutoLogin", "LoginProgressReceiver.onReceive()");
						Intent serviceIntent = new Intent();
						serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
						serviceIntent.putExtra("message", IPCSService.context.getString(R.string.please_login));
						IPCSService.context.sendBroadcast(serviceIntent);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Saving username and device key; the password is kept only encrypted, with the account
	    	String username = ((EditText)findViewById(R.id.usernameEditText)).getText().toString();
	    	// These fields are saved after every result, success or failure, because this runs
	    	// after the try block.
	    	String deviceKey = ((EditText)findViewById(R.id.deviceKeyEditText)).getText().toString();
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("username", username);
			editor.putString("deviceKey", deviceKey);
			// Any plain password entry in this file is deleted; apply writes the changes
			// asynchronously.
			editor.remove("password");
			editor.apply();
		}	    
	}
	
	private void verifyPlayServices() {
		// Check Google Play services availability.
		// A user can resolve the services on the device and try again
		int deviceSupported = GooglePlayServicesUtil.isGooglePlayServicesAvailable(IPCSService.context);
		if (deviceSupported != ConnectionResult.SUCCESS) {
			Dialog dlg = GooglePlayServicesUtil.getErrorDialog(deviceSupported, this, 0);
			if (dlg != null) {
				dlg.show();
			}
		}
	}
	

}
