/*
 * Builds form-encoded requests for the monitoring server and turns each result into changes to
 * IPCSService's static fields and into broadcasts. Each send method fills a list of name/value
 * pairs, picks a RetryParams and hands both to dispatchMessage, which starts a new HTTPClient with
 * this object as its listener. HTTPClient reports back through onRequestComplete, onRequestTimeout
 * or onRequestFailed. Those route by which Path the URL contains and by the request's own first or
 * "type" pair, so the pair order chosen by the send methods matters. They retry while the
 * RetryParams allow and otherwise notify one of three optional listeners or broadcast to the
 * service and screens. Login runs in steps: the configuration reply sets the push sender id in
 * parseConfigurationData, and a later registration or PIN reply is checked for a complete session
 * in parseRegistrationData.
 */
package com.pelralio.ipcslite.services;

import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.pelralio.ipcslite.AccountHandler;
import com.pelralio.ipcslite.AlarmHandler;
import com.pelralio.ipcslite.PinView;
import com.pelralio.ipcslite.R;
import com.pelralio.ipcslite.utils.NetworkResetUtility;
import com.pelralio.ipcslite.utils.PhoneInfoUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds at most one listener of each kind. The setters at the end replace any earlier
 * listener, and a null listener leaves the matching outcome unreported.
 */
public class HTTPHandler implements RequestListener {
	@SuppressWarnings("unused")
	private static final String TAG = "HttpHandler";
	
	/**
	 * URL suffixes appended to IPCSService.baseURL. Replies are routed with String.contains
	 * against these, so none may be a substring of another; the two event paths differ after
	 * "/mobile/events/".
	 */
	public static class Path {
		public static final String REGISTRATION = "/mobile/registration_request/";
		public static final String MESSAGE = "/mobile/message_request/";
		public static final String EVENT_LOG = "/mobile/events/list/0/";
		public static final String EVENT_RECEIPT = "/mobile/events/receipt/";
	}
	
	/**
	 * Values sent as "action" on REGISTRATION requests or as "type" on MESSAGE requests. Matching
	 * uses contains, so in the give-up paths of onRequestTimeout and onRequestFailed an
	 * "echo_resp" request falls into the ECHO branch.
	 */
	public static class Type {
		public static final String LOGIN = "login";
		public static final String LOGOUT = "logout";
		public static final String SWITCH_USER = "switch_user";
		public static final String CONFIGURATION = "configuration";
		public static final String ECHO = "echo";
		public static final String STATUS_IND = "status_ind";
		public static final String ALARM_RECEIPT = "alarm_resp";
		public static final String ECHO_RECEIPT = "echo_resp";
	}
	
	/**
	 * Markers for the "get_events" pair of an alarm receipt. onRequestComplete looks for
	 * GET_EVENTS in it and uses NO_EVENTS when the pair is absent.
	 */
	public static class Events {
		public static final String GET_EVENTS = "get_events";
		public static final String NO_EVENTS = "no_events";
	}
	
	
	/**
	 * Told the outcome of ALARM_RECEIPT requests from both sendAlarmReceipt and
	 * sendNotificationReceipt. The failure code is -1 after a timeout, and otherwise the server's
	 * "error_code" when the body had one, else -1.
	 */
	public static interface OnAlarmReceiptListener {
		void onAlarmReceiptSuccessListener();
		void onAlarmReceiptFailedListener(String errorMessage, int code);
	}
	
	/**
	 * While this is null, a successful alarm receipt only logs and leaves the alarm in
	 * AlarmHandler's unconfirmed list.
	 */
	private OnAlarmReceiptListener onAlarmReceiptListener = null;

	/**
	 * Sends the configuration action to the registration path after making sure a token exists.
	 * The messenger is kept in mCertMessenger and handed to this and every later HTTPClient, so
	 * this call must come before other requests that need it.
	 */
	public void sendConfigurationRequest(Messenger certMessenger) {
		mCertMessenger = certMessenger;
		
		// Count 1 with interval 0 means one immediate resend after the first failure, so there are
		// at most two attempts inside the 60 s default window. Most senders below use the same
		// setting.
		HTTPHandler.RetryParams retryParams = new HTTPHandler.RetryParams(1, RetryParams.RETRY_IMMEDIATELY);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("action", Type.CONFIGURATION));
		nameValuePairs.add(new BasicNameValuePair("bt_mac", IPCSService.bluetoothMacAddress));
		// The server gets the device key with a "key-" prefix, and every request that sends
		// device_key builds it the same way.
		nameValuePairs.add(new BasicNameValuePair("device_key", "key-"+IPCSService.deviceKey));
		nameValuePairs.add(new BasicNameValuePair("phone_number",""));
		
		// A token is made only when none is held, then persisted through AccountHandler, so later
		// calls reuse it.
		if (IPCSService.token.isEmpty()) {
			
			String androidID = Settings.Secure.getString(IPCSService.context.getContentResolver(), Settings.Secure.ANDROID_ID);
			
			// ANDROID_ID is preferred. It can come back null or empty, and TextUtils.isEmpty
			// covers both cases.
			if (!TextUtils.isEmpty(androidID)) {
				IPCSService.token = androidID;
			}else {
			    SecureRandom random = new SecureRandom();
			    // Fallback token: a random non-negative integer below 2^100, written in base 32
			    // (digits 0-9 and a-v). Because 32^20 = 2^100, this gives at most 20 digits after
			    // the leading underscore.
			    IPCSService.token = "_" + new BigInteger(100, random).toString(32); 
			}
			
			AccountHandler.instance().storeToken(IPCSService.token);
			
			Log.d("GenerateToken", "New token generated!");
		}else {
			Log.d("GenerateToken", "Using existing token.");
		}

		Log.d("GenerateToken", "token: " + IPCSService.token);
		
		nameValuePairs.add(new BasicNameValuePair("token", IPCSService.token));
		nameValuePairs.add(new BasicNameValuePair("protocol", IPCSService.protocol));
		dispatchMessage(HTTPClient.Request.POST, IPCSService.baseURL+HTTPHandler.Path.REGISTRATION, nameValuePairs, retryParams);
		Log.d("CertTest", "HTTPHandler.sendConfigurationRequest(); Request sent");
	}
	
	/**
	 * Sends the push registration id with device details. It has no "action" pair, so its first
	 * pair is the registration id, and onRequestComplete recognises the reply by its list size of
	 * 10 pairs and passes it to parseRegistrationData.
	 */
	public void sendRegistrationData() {
		HTTPHandler.RetryParams retryParams = new HTTPHandler.RetryParams(1, RetryParams.RETRY_IMMEDIATELY);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("registration_id", IPCSService.registrationId));
		nameValuePairs.add(new BasicNameValuePair("bt_mac", IPCSService.bluetoothMacAddress));
		nameValuePairs.add(new BasicNameValuePair("phone_number", ""));
		nameValuePairs.add(new BasicNameValuePair("protocol", IPCSService.protocol));
		nameValuePairs.add(new BasicNameValuePair("device_key", "key-"+IPCSService.deviceKey));
		
		nameValuePairs.add(new BasicNameValuePair("token", IPCSService.token));
		
		String ipcsAppVersion = PhoneInfoUtil.getIPCSVersion(IPCSService.context);
		String phoneModel = PhoneInfoUtil.getPhoneModel();
		String androidVersion = PhoneInfoUtil.getPlatformVersion();
		
		nameValuePairs.add(new BasicNameValuePair("model", phoneModel));
		nameValuePairs.add(new BasicNameValuePair("platform", androidVersion));
		nameValuePairs.add(new BasicNameValuePair("ipcs_version", ipcsAppVersion));
		
		// gcm_encryption is always sent, as "1" or "0" depending on
		// IPCSService.USE_GCM_ENCRYPTION.
		if (IPCSService.USE_GCM_ENCRYPTION) {
			nameValuePairs.add(new BasicNameValuePair("gcm_encryption", "1"));
		}
		else {
			nameValuePairs.add(new BasicNameValuePair("gcm_encryption", "0"));
		}
		
		
		dispatchMessage(HTTPClient.Request.POST, IPCSService.baseURL+HTTPHandler.Path.REGISTRATION, nameValuePairs, retryParams);
	}

	
	/**
	 * Sends a switch_user action with the user's PIN and person id. onRequestComplete reads index
	 * 0 as the action and index 6 as the PIN, so the order of the pairs below must stay as it is.
	 */
	public void sendPinData() {
		Log.d("PinLogin", "HTTPHandler.sendPinData()");
		
		HTTPHandler.RetryParams retryParams = new HTTPHandler.RetryParams(1, RetryParams.RETRY_IMMEDIATELY);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("action", Type.SWITCH_USER));
		nameValuePairs.add(new BasicNameValuePair("registration_id", IPCSService.registrationId));
		nameValuePairs.add(new BasicNameValuePair("bt_mac", IPCSService.bluetoothMacAddress));
		nameValuePairs.add(new BasicNameValuePair("phone_number", ""));
		nameValuePairs.add(new BasicNameValuePair("protocol", IPCSService.protocol));
		nameValuePairs.add(new BasicNameValuePair("device_key", "key-"+IPCSService.deviceKey));
		// Index 6 of this list. A PIN of "0" makes onRequestComplete skip parsing the reply.
		nameValuePairs.add(new BasicNameValuePair("pin", IPCSService.pin));
		nameValuePairs.add(new BasicNameValuePair("person_id", IPCSService.personId));
		nameValuePairs.add(new BasicNameValuePair("token", IPCSService.token));
		dispatchMessage(HTTPClient.Request.POST, IPCSService.baseURL+HTTPHandler.Path.REGISTRATION, nameValuePairs, retryParams);
	}
	
	/**
	 * Logs out on the server. On success, onRequestComplete clears the session and applies any
	 * pending newKey or newUrl. On final failure, onRequestFailed still clears the account fields.
	 */
	public void sendLogout() {
		HTTPHandler.RetryParams retryParams = new HTTPHandler.RetryParams(1, RetryParams.RETRY_IMMEDIATELY);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("action", Type.LOGOUT));
		nameValuePairs.add(new BasicNameValuePair("bt_mac", IPCSService.bluetoothMacAddress));
		// registration_id is sent empty here, unlike on the other registration-path requests.
		nameValuePairs.add(new BasicNameValuePair("registration_id", ""));
		nameValuePairs.add(new BasicNameValuePair("ipcs_id", IPCSService.ipcsId));
		nameValuePairs.add(new BasicNameValuePair("protocol", IPCSService.protocol));
		nameValuePairs.add(new BasicNameValuePair("device_key", "key-"+IPCSService.deviceKey));
		
		nameValuePairs.add(new BasicNameValuePair("token", IPCSService.token));
		dispatchMessage(HTTPClient.Request.POST, IPCSService.baseURL+HTTPHandler.Path.REGISTRATION, nameValuePairs, retryParams);
	}

	/**
	 * Sends an echo action on the registration path. A successful reply broadcasts
	 * send_logout_to_ipcs, and a final failure shows the login screen with logout set to true.
	 */
	public void sendLogoutEcho() {
		HTTPHandler.RetryParams retryParams = new HTTPHandler.RetryParams(1, RetryParams.RETRY_IMMEDIATELY);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("action", Type.ECHO));
		nameValuePairs.add(new BasicNameValuePair("bt_mac", IPCSService.bluetoothMacAddress));
		nameValuePairs.add(new BasicNameValuePair("token", IPCSService.token));
		dispatchMessage(HTTPClient.Request.POST, IPCSService.baseURL+HTTPHandler.Path.REGISTRATION, nameValuePairs, retryParams);
	}

	
	/**
	 * Answers a server echo on the message path. Neither a successful reply nor a final failure
	 * triggers any further action.
	 */
	public void sendEchoReceipt(String transactionId, String code) {
		HTTPHandler.RetryParams retryParams = new HTTPHandler.RetryParams(1, RetryParams.RETRY_IMMEDIATELY);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("type", Type.ECHO_RECEIPT));
		nameValuePairs.add(new BasicNameValuePair("tr_id", transactionId));
		nameValuePairs.add(new BasicNameValuePair("ipcs_id", IPCSService.ipcsId));
		nameValuePairs.add(new BasicNameValuePair("response", code));
		
		dispatchMessage(HTTPClient.Request.POST, IPCSService.baseURL+HTTPHandler.Path.MESSAGE, nameValuePairs, retryParams);
	}
	
	/**
	 * Told the result of sendEventReceipt. Success receives the raw response body; failure
	 * receives a localized text that onRequestFailed chooses from the event's priority and the
	 * error code.
	 */
	public interface OnEventReceiptListener {
		void onEventReceiptSuccessListener(String response);
		void onEventReceiptFailedListener(String errorMessage);
	}
	
	private OnEventReceiptListener onEventReceiptListener = null;
	
	/**
	 * Reports device status with one retry after 5 s. Success clears networkResetMade and
	 * announces that the server is reachable; a final failure or timeout goes to
	 * handleStatusIndFailure.
	 */
	public void sendStatusInd(String transactionId, String charging, String batteryLevel, int unsentMessages) {

		HTTPHandler.RetryParams retryParams = new HTTPHandler.RetryParams(1, 5000);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	  
		nameValuePairs.add(new BasicNameValuePair("type", Type.STATUS_IND));
		nameValuePairs.add(new BasicNameValuePair("tr_id", transactionId));
		nameValuePairs.add(new BasicNameValuePair("ipcs_id", IPCSService.ipcsId));
		nameValuePairs.add(new BasicNameValuePair("btr_chg", charging));
		nameValuePairs.add(new BasicNameValuePair("btr_lvl", batteryLevel));
		nameValuePairs.add(new BasicNameValuePair("unsent_msgs", Integer.toString(unsentMessages)));
		
		// last_hb is HeartbeatReceiver's last reset time written as a decimal long.
		nameValuePairs.add(new BasicNameValuePair("last_hb", Long.toString(HeartbeatReceiver.getLastResetTime())));
		// The network fields are added only when a context exists, so the list has 7 or 9 pairs.
		if(IPCSService.context != null) {
			String network_info = PhoneInfoUtil.getNetworkInfo(IPCSService.context);
			String wifi_info = PhoneInfoUtil.isWifiEnabled(IPCSService.context);
			nameValuePairs.add(new BasicNameValuePair("net", network_info));
			nameValuePairs.add(new BasicNameValuePair("wifi_enabled", wifi_info));
		}
	  
		dispatchMessage(HTTPClient.Request.POST, IPCSService.baseURL+HTTPHandler.Path.MESSAGE, nameValuePairs, retryParams);
	}

	
	/**
	 * Null until sendConfigurationRequest sets it. Each HTTPClient, including each retry, gets the
	 * value current at dispatch time.
	 */
	private Messenger mCertMessenger;
	
	/**
	 * Each call, retries included, starts a fresh HTTPClient with the same list and the same
	 * RetryParams, so all attempts share one counter and one start time.
	 */
	private void dispatchMessage(int requestType, String url, List<NameValuePair> nameValuePairs, RetryParams retryParams) {
		new HTTPClient(requestType, url, nameValuePairs, retryParams, this, mCertMessenger).start();
	}
	
	
	/**
	 * Confirms an alarm with the user's response, allowing up to 30 retries 2 s apart. The 60 s
	 * window bounds this as well: 30 retries times 2 s already fill it, so slow attempts leave
	 * fewer retries.
	 */
	public void sendAlarmReceipt(String transactionId, String response, String alarmActionsResponse, long sendTime) {
		
		Log.d("SendReceipt", "HTTPHandler.sendAlarmReceipt(); transactionId: "+transactionId+", response: "+response+", get_events: "+alarmActionsResponse);
		
		HTTPHandler.RetryParams retryParams = new HTTPHandler.RetryParams(30, 2000);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// The first five pairs must keep this order, because onRequestComplete reads index 1 as
		// the transaction id and index 4 as get_events.
		nameValuePairs.add(new BasicNameValuePair("type", Type.ALARM_RECEIPT));
		nameValuePairs.add(new BasicNameValuePair("tr_id", transactionId));
		nameValuePairs.add(new BasicNameValuePair("ipcs_id", IPCSService.ipcsId));
		nameValuePairs.add(new BasicNameValuePair("response", response));
		nameValuePairs.add(new BasicNameValuePair("get_events", alarmActionsResponse));
		
		// A sendTime of 0 means no timestamp pair is sent.
		if (sendTime != 0) {
			nameValuePairs.add(new BasicNameValuePair("timestamp", Long.toString(sendTime)));
		}

		dispatchMessage(HTTPClient.Request.POST, IPCSService.baseURL+HTTPHandler.Path.MESSAGE, nameValuePairs, retryParams);
	}
	
	/**
	 * Confirms a notification as an ALARM_RECEIPT with the fixed response "0". Its reply therefore
	 * takes the same alarm branch as sendAlarmReceipt, including the AlarmHandler removal keyed by
	 * index 1.
	 */
	public void sendNotificationReceipt(String transactionId, String alarmActionsResponse) {
		HTTPHandler.RetryParams retryParams = new HTTPHandler.RetryParams(1, RetryParams.RETRY_IMMEDIATELY);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("type", Type.ALARM_RECEIPT));
		nameValuePairs.add(new BasicNameValuePair("tr_id", transactionId));
		nameValuePairs.add(new BasicNameValuePair("ipcs_id", IPCSService.ipcsId));
		nameValuePairs.add(new BasicNameValuePair("response", "0"));
		nameValuePairs.add(new BasicNameValuePair("get_events", alarmActionsResponse));

		
		Log.d("HttpHandler", "HTTPHandler:sendNotificationReceipt() type=Type.ALARM_RECEIPT tr_id="
				+transactionId+" URL="+IPCSService.baseURL+HTTPHandler.Path.MESSAGE);
		
		
		dispatchMessage(HTTPClient.Request.POST, IPCSService.baseURL+HTTPHandler.Path.MESSAGE, nameValuePairs, retryParams);
	}

	
	/**
	 * Told the result of getEvents. paging is true when the request carried to_timestamp.
	 */
	public interface OnEventLogListener {
		void onEventLogSuccessListener(String body, boolean paging);
		void onEventLogFailedListener(String errorMessage);
	}
	
	private OnEventLogListener onEventLogListener = null;
	
	/**
	 * Confirms one event with a comment. The event id goes into the URL path and also into a pair,
	 * which onRequestComplete reads back to remove the alarm; tr_id is the fixed value "1".
	 */
	public void sendEventReceipt(String eventId, String comment) {
		HTTPHandler.RetryParams retryParams = new HTTPHandler.RetryParams(1, RetryParams.RETRY_IMMEDIATELY);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("tr_id", "1"));
		nameValuePairs.add(new BasicNameValuePair("ipcs_id", IPCSService.ipcsId));
		nameValuePairs.add(new BasicNameValuePair("device_id", IPCSService.deviceId));
		nameValuePairs.add(new BasicNameValuePair("comment", comment));
		nameValuePairs.add(new BasicNameValuePair("event_id", eventId));
		nameValuePairs.add(new BasicNameValuePair("person_id", IPCSService.personId));

		// For example, eventId "42" gives baseURL + "/mobile/events/receipt/42/".
		String path = IPCSService.baseURL+HTTPHandler.Path.EVENT_RECEIPT+eventId+"/";
		
		dispatchMessage(HTTPClient.Request.POST, path, nameValuePairs, retryParams);
	}
	
	/**
	 * Asks for up to 20 events of one priority. category and before are optional: with both null
	 * the list has 5 pairs, with one given it has 6, and with both given it has 7.
	 */
	public void getEvents(String priority, String category, String before) {
		HTTPHandler.RetryParams retryParams = new HTTPHandler.RetryParams(1, RetryParams.RETRY_IMMEDIATELY);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("device_id", IPCSService.deviceId));
		nameValuePairs.add(new BasicNameValuePair("ipcs_id", IPCSService.ipcsId));
		nameValuePairs.add(new BasicNameValuePair("priority", priority));
		nameValuePairs.add(new BasicNameValuePair("limit", "20"));
		if (category != null) {
			// category is placed inside a JSON string by concatenation; for example, "open" gives
			// {"cleared_reserved_by":"open"}.
			nameValuePairs.add(new BasicNameValuePair("searchdata", "{\"cleared_reserved_by\":\""+category+"\"}"));
		}
		if (before != null) {
			// Supplying before is what makes onRequestComplete report paging as true.
			nameValuePairs.add(new BasicNameValuePair("to_timestamp", before));
		}
		nameValuePairs.add(new BasicNameValuePair("person_id", IPCSService.personId));

		String path = IPCSService.baseURL+HTTPHandler.Path.EVENT_LOG;
		
		dispatchMessage(HTTPClient.Request.POST, path, nameValuePairs, retryParams);
	}

	
	/**
	 * Nothing is done when a request starts.
	 */
	@Override
	public void onRequestStarted(int requestType, String URL, List<NameValuePair> parameters) {
	}
	
	/**
	 * Routes a successful reply by the first Path the URL contains, tested in the order MESSAGE,
	 * REGISTRATION, EVENT_LOG, EVENT_RECEIPT. The request's own pairs, not the response, decide
	 * what kind of reply it is.
	 */
	@Override
	public void onRequestComplete(int requestType, String URL, int responseCode, String responseBody, List<NameValuePair> parameters) {
		Log.i("9Lives", "HTTPHandler:onRequestComplete URL="+URL+" response="+responseBody);
		
		// type comes from the "type" pair, which every MESSAGE request built here carries;
		// getValueByName returns null when the pair is missing.
		if (URL.contains(Path.MESSAGE)) {
		   Log.d("Unconfirmed", "HTTPHandler.onRequestComplete(); MESSAGE");
			// MESSAGE RESPONSE
			String type = getValueByName(parameters, "type");

			for (int i = 0; i < parameters.size(); i++) {
				Log.d("HttpHandler", "HTTPHandler:onRequestComplete() param "+parameters.get(i).getName()+" "+parameters.get(i).getValue());
			}
			
			if (type.contains(Type.ALARM_RECEIPT)) {
				Log.i("HttpHandler", "HTTPHandler:onRequestComplete() MESSAGE path, type=ALARM_RECEIPT");
				
				String events = Events.NO_EVENTS;
				
				// Index 4 is get_events for both alarm-receipt senders. A shorter list keeps the
				// NO_EVENTS default.
				if (parameters.size() >= 5) {
					// check events
					events = parameters.get(4).getValue();
				}

				if (onAlarmReceiptListener != null) {
					// When the user asked for events, the alarm is removed first so that the
					// emptiness check sees it gone. If no unconfirmed alarms remain, the event
					// list is opened; the removal below then runs again for the same id.
					if (events.contains(Events.GET_EVENTS)) {
						
					  String transactionId = parameters.get(1).getValue();
					  
					  Log.d("Unconfirmed", "HTTPHandler.onRequestComplete(); Calling AlarmHandler.removeConfirmedAlarm("+transactionId+") 2.1");
	          AlarmHandler.instance().removeConfirmedAlarm(transactionId);
	          
	          // Once no unconfirmed alarms remain, show the event list screen
	          if(AlarmHandler.instance().getUnconfirmedAlarmsList().size() == 0) {
	            Log.d("Unconfirmed", "HTTPHandler.onRequestComplete(); SENDING BROADCAST: show_eventlist");
	            Intent local = new Intent();
	            local.setAction(IPCSService.SERVICE_TASK_FILTER);
	            // Show the event list screen
	            local.putExtra("show_eventlist", true);
	            IPCSService.context.sendBroadcast(local);
	          }

					  
					}
				  
					// Index 1 is tr_id. The alarm is removed before the listener runs, so the
					// listener sees the updated list.
					String transactionId = parameters.get(1).getValue();
          Log.d("Unconfirmed", "HTTPHandler.onRequestComplete(); Calling AlarmHandler.removeConfirmedAlarm("+transactionId+") 2.2");
					AlarmHandler.instance().removeConfirmedAlarm(transactionId);          					  
					  
					Log.d("CallConfirm", "Calling onAlarmReceiptSuccessListener()");
					onAlarmReceiptListener.onAlarmReceiptSuccessListener();
					
				}								
				else {
				  Log.d("Unconfirmed", "HTTPHandler.onRequestComplete(); onAlarmReceiptListener == null, unconfirmed alarms: "+AlarmHandler.instance().getUnconfirmedAlarmsList().size());
				  Log.d("CallConfirm", "HTTPHandler.onRequestComplete(); NOT Calling onAlarmReceiptSuccessListener(); onAlarmReceiptListener: "+onAlarmReceiptListener+", getEvents: "+events);
				}
			}
			else if (type.contains(Type.ECHO_RECEIPT)) {
			}
			else if (type.contains(Type.STATUS_IND)) {
				// Reset the network reset flag
			  IPCSService.networkResetMade = false;
				
				// Report that the server connection is available
				Intent local = new Intent();
				// A successful status report announces on SERVER_CONNECTION_FILTER with
				// connection=true.
				local.setAction(IPCSService.SERVER_CONNECTION_FILTER);
				local.putExtra("connection", true);
				IPCSService.context.sendBroadcast(local);
			}
		}
		else if (URL.contains(Path.REGISTRATION)) {
			// Index 0 holds the action value for configuration, switch_user, logout and echo
			// requests, but holds the registration id for sendRegistrationData. That request is
			// therefore matched by the size checks at the end of this chain.
			String type = parameters.get(0).getValue();

			for (int i = 0; i < parameters.size(); i++) {
				Log.d("HttpHandler", "HTTPHandler:onRequestComplete() param "+parameters.get(i).getName()+" "+parameters.get(i).getValue());
			}

			// A logout reply empties every session field in memory, including pin, but leaves
			// ipcsId, personId and token as they are.
			if (type.contains(Type.LOGOUT)) {
				// LOGOUT RESPONSE
				Log.d("PinLogin", "HTTPHandler.onRequestComplete(); LOGOUT");
				
				// Clear the user account and registration ID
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
				
				// After a logout, remove the active PIN
				AccountHandler.instance().storeActivePin();
				
				// Update the device_key for the next session
				if(!IPCSService.newKey.isEmpty()) {
				  // A pending device key or base URL is saved only after the server accepts the
				  // logout, then emptied so it is applied once. On a failed logout these values
				  // are kept, and the "settings changed" text is chosen instead.
				  AccountHandler.instance().saveDeviceKey(IPCSService.newKey);          
				  IPCSService.newKey = "";
				}
				if(!IPCSService.newUrl.isEmpty()) {
				  AccountHandler.instance().saveBaseURL(IPCSService.newUrl);          
				  IPCSService.newUrl = "";
				}				
				
				// clear remains of saved session
				AccountHandler.instance().clearActiveState();
				
				Intent local = new Intent();
				local.setAction(IPCSService.SERVICE_TASK_FILTER);
				local.putExtra("notification_message", IPCSService.context.getString(R.string.logout_alert));
				local.putExtra("alert_message", IPCSService.context.getString(R.string.logout_alert));
				local.putExtra("show_login", true);
				
				local.putExtra("play_logout_sound", true);
				
				IPCSService.context.sendBroadcast(local);
				
			} else if (type.contains(Type.ECHO)) {
				// LOGOUT ECHO RESPONSE
			  
			  Log.i("HttpHandler", "HTTPHandler:onRequestComplete() REGISTRATION path, type=ECHO");
			  
			  // An accepted echo only broadcasts send_logout_to_ipcs to the service task filter;
			  // no session field is changed here.
			  Log.d("HttpHandler", "HTTPHandler.onRequestComplete(); URL: REGISTRATION, Type.ECHO; sending \"unregister_gcm\" broadcast");
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);          
        serviceIntent.putExtra("send_logout_to_ipcs", true);          
        IPCSService.context.sendBroadcast(serviceIntent);      
				
				
			} else if (type.contains(Type.SWITCH_USER)) {
				// For switch_user, index 0 is always "switch_user" and index 6 is the PIN. A PIN
				// of "0" skips parsing, and any other PIN, including an empty one, goes to
				// parseRegistrationData.
				String status = parameters.get(0).getValue();
				
				if (status.equals(Type.SWITCH_USER) && parameters.get(6).getValue().equals("0")) {
				}
				else {
					parseRegistrationData(responseBody, parameters);					
				}
				
			} else if (type.contains(Type.CONFIGURATION)) {
				// A configuration reply supplies the push sender id and the device fields.
				parseConfigurationData(responseBody);
			} else if (parameters.size() == 5) {
				// Fallback for requests with no matching action, such as the 10 pairs of
				// sendRegistrationData. Together these two tests accept any list of 5 or more
				// pairs; shorter lists are ignored.
				parseRegistrationData(responseBody, parameters);
			} else if (parameters.size() >= 6) {
				parseRegistrationData(responseBody, parameters);
			}
		}
		else if (URL.contains(Path.EVENT_LOG)) {
			// EVENT LOG LOAD RESPONSE
			
			if (onEventLogListener != null) {
				
				// paging needs at least 6 pairs plus a to_timestamp pair, and getEvents adds
				// to_timestamp only when before is given.
				boolean paging = false;
				
				if (parameters.size() >= 6) {
					
					// Paging detected
					for (NameValuePair nvp : parameters) {
						if (nvp.getName().equals("to_timestamp")) {
							paging = true;
							break;
						}
					}
				}
				
				String priority = getValueByName(parameters, "priority");
				
				// A priority of "1" also asks the message view to refresh its badge before the
				// listener is called.
				if (priority.equals("1")) {
					
					Intent local = new Intent();
					local.setAction(IPCSService.MESSAGEVIEW_FILTER);
					local.putExtra("update_badge", true);
					IPCSService.context.sendBroadcast(local);	
					
				}
				
				if (onEventLogListener != null) {					
					onEventLogListener.onEventLogSuccessListener(responseBody, paging);
				}
				
			}
		}
		else if (URL.contains(Path.EVENT_RECEIPT)) {
			// EVENT RECEIPT RESPONSE
		   Log.d("Unconfirmed", "HTTPHandler.onRequestComplete(), EVENT_RECEIPT");
			// The listener is told first. parseEventPriority then opens the message list for
			// priority "1" or the event list otherwise, and sends nothing when the body has no
			// event_priority or is not JSON.
			if (onEventReceiptListener != null) {
			   onEventReceiptListener.onEventReceiptSuccessListener(responseBody);
			}
			parseEventPriority(responseBody, true);
			
		  // The event_id pair comes from sendEventReceipt, and the confirmed event is removed from
		  // AlarmHandler's unconfirmed alarms by that id.
		  String eventId = getValueByName(parameters, "event_id");
		  Log.d("Unconfirmed", "HTTPHandler.onRequestComplete(); Calling AlarmHandler.removeConfirmedAlarm("+eventId+") 3");
      AlarmHandler.instance().removeConfirmedAlarm(eventId);
      
		}
	}
	
	
	/**
	 * Returns the value of the first pair whose name matches exactly, or null when none does.
	 * Callers that call methods on the result rely on the pair being present.
	 */
	private String getValueByName(List<NameValuePair> nameValuePairs, String name) {
		for (NameValuePair nvp : nameValuePairs) {
			if(nvp.getName().equals(name)) {
				Log.d("HttpHandler", "Value: " + nvp.getValue() + " Name: " + nvp.getName());
				return nvp.getValue();
			}
		}
		
		return null;
	}
	
	
	/**
	 * Retry state shared by all attempts of one request. current counts the retries done and count
	 * is the most allowed, so a count of 1 means one first try plus one retry. mStartTime is fixed
	 * at construction, so the timeout covers every attempt and every delay.
	 */
	public class RetryParams {
		public static final int RETRY_IMMEDIATELY = 0;
		
		public long retryInterval = 0;
		public int count = 1;
		public final long mStartTime = System.currentTimeMillis();
		public final long mTimeout;
		/**
		 * 60 000 ms. The two-argument constructor uses it, and that is the constructor all send
		 * methods call.
		 */
		private final long DEFAULT_TIMEOUT = 60*1000;
		
		public RetryParams(int retryCount, long retryInterval) {
			count = retryCount;
			this.retryInterval = retryInterval;
			mTimeout = DEFAULT_TIMEOUT;
		}
		
		public RetryParams(int retryCount, long retryInterval, long timeout) {
			count = retryCount;
			this.retryInterval = retryInterval;
			mTimeout = timeout;
		}
		
		/**
		 * Starts at 0 and is raised before each resend by onRequestTimeout or onRequestFailed.
		 */
		public int current = 0;
	}

	/**
	 * Counts the failure, then resends the same request after retryInterval while both the time
	 * window and the retry count allow. Once either runs out, it reports a timeout according to
	 * the URL path and the first pair.
	 */
	@Override
	public void onRequestTimeout(final int requestType, final String URL, int responseCode, final List<NameValuePair> parameters, final HTTPHandler.RetryParams retryParams) {
    Log.w("AutoLogin", "HTTPHandler.onRequestTimeout(); requestType: "+requestType+", URL: "+URL+", statusCode: "+responseCode);

    
    // Count the failed message
	  IPCSService.failedMessagesCount += 1;
    
		// Both limits must hold. For RetryParams(30, 2000): after 10 retries, current is 10 < 30,
		// and if 25 s have passed (< 60 s) an 11th retry is posted 2 s later. Once 60 s have
		// passed, it gives up even with retries left.
		if (retryParams.mStartTime + retryParams.mTimeout > System.currentTimeMillis() && retryParams.current < retryParams.count) {
			// Iterate until either the time limit or the retries have ran out.
			retryParams.current++;
			
	        // new Handler() binds to the calling thread's Looper, so this must run on a thread
	        // that has one.
	        new Handler().postDelayed(new Runnable() {
	            public void run() {
	            	dispatchMessage(requestType, URL, parameters, retryParams);
	            }
	        }, retryParams.retryInterval);
		}		
		else {
			// Ok, give up. Prepare message to user.
			String message = IPCSService.context.getString(R.string.connection_timed_out);
			// Index 0 is the type for MESSAGE requests, and the action or registration id for
			// REGISTRATION requests.
			String type = parameters.get(0).getValue();
			if (URL.contains(Path.MESSAGE)) {
				// The listener gets the connection_timed_out text with code -1.
				if (type.contains(Type.ALARM_RECEIPT)) {
					if (onAlarmReceiptListener != null) {
						onAlarmReceiptListener.onAlarmReceiptFailedListener(message, -1);
					}
				} else if (type.contains(Type.ECHO)) {
				} else if (type.contains(Type.STATUS_IND)) {
          // A status report that finally times out may trigger a network reset.
          handleStatusIndFailure(requestType, URL, responseCode, parameters);
				}
			} else if (URL.contains(Path.REGISTRATION)) {
				// A switch_user timeout reopens PinView with switch_user_with_pin.
				// FLAG_ACTIVITY_NEW_TASK lets the stored context start it even when that context
				// is not an activity.
				if (type.contains(Type.SWITCH_USER)) {
					Intent i = new Intent(IPCSService.context, PinView.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("switch_user_with_pin", true);
					IPCSService.context.startActivity(i);					
				}
				else {
					// Any other registration-path timeout, logout and configuration included, asks
					// for login. Unlike onRequestFailed, no session field is cleared here.
					Intent serviceIntent = new Intent();
					serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
					serviceIntent.putExtra("notification_message", IPCSService.context.getString(R.string.please_login));
					serviceIntent.putExtra("alert_message", IPCSService.context.getString(R.string.connection_timed_out));
					serviceIntent.putExtra("show_login", true);
					
					IPCSService.context.sendBroadcast(serviceIntent);
				}
			} else if (URL.contains(Path.EVENT_LOG)) {
				if (onEventLogListener != null) {
					onEventLogListener.onEventLogFailedListener(message);
				}
			} else if (URL.contains(Path.EVENT_RECEIPT)) {
				if (onEventReceiptListener != null) {
					onEventReceiptListener.onEventReceiptFailedListener(message);
				}
			}
		}
	}
	
  /**
   * Runs after a status report finally fails. When a network connection exists, it resets through
   * airplane mode whether or not networkResetMade is set; with no connection it does nothing.
   */
  private void handleStatusIndFailure(int requestType, String URL, int responseCode, List<NameValuePair> parameters) {

    if(IPCSService.connectedToNetwork(IPCSService.context)) {

      // Check if a network reset has been made for this connection loss
      if(!IPCSService.networkResetMade) {
        // If not, reset the network 
        NetworkResetUtility.resetByAirplaneMode(IPCSService.context);
      }

      // A reset has already been made for this loss of connection; reset again.
      else {
        NetworkResetUtility.resetByAirplaneMode(IPCSService.context);
      }
    }
  }
	
	/**
	 * Uses the same retry rule as onRequestTimeout. When it gives up, it reads "error_code" from a
	 * JSON body, where 10 means a new login is needed, and picks the message and follow-up by
	 * path.
	 */
	@Override
	public void onRequestFailed(final int requestType, final String URL, int responseCode, String responseBody, final List<NameValuePair> parameters, 
			final HTTPHandler.RetryParams retryParams) {

		// Count the failed message
    IPCSService.failedMessagesCount += 1;
		Log.e("HttpHandler", "Login Failed..." + responseCode + ": " + responseBody);
		
		if (retryParams.mStartTime + retryParams.mTimeout > System.currentTimeMillis() && retryParams.current < retryParams.count) {
			// Iterate until either the time limit or the retries have ran out.
			retryParams.current++;
			
	        new Handler().postDelayed(new Runnable() {
	            public void run() {
	            	dispatchMessage(requestType, URL, parameters, retryParams);
	            }
	        }, retryParams.retryInterval);
		}		
		else {
			// Ok, give up. Prepare message to user.
			String message = "";
			
			// Stays -1 when the body has no error_code or when parsing throws; the catch takes any
			// Exception, a null body included.
			int server_error_code = -1;
			
			try {
				JSONObject jObject;
				jObject = new JSONObject(responseBody);
			  if (jObject.has("message")) {
			    jObject.getString("message");
			  }
			  if(jObject.has("error_code")) {
			    server_error_code = jObject.getInt("error_code");
			  }
			} catch (Exception e) {
			  e.printStackTrace();
			}
			
			// All MESSAGE failures use the alarm_confirmation_failed text, but only ALARM_RECEIPT
			// reports it, passing along the server code.
			if (URL.contains(Path.MESSAGE)) {
				message = IPCSService.context.getString(R.string.alarm_confirmation_failed);
				String type = parameters.get(0).getValue();
				if (type.contains(Type.ALARM_RECEIPT)) {
					if (onAlarmReceiptListener != null) {
						onAlarmReceiptListener.onAlarmReceiptFailedListener(message, server_error_code);
					}
				} else if (type.contains(Type.ECHO)) {
				} else if (type.contains(Type.STATUS_IND)) {
				  handleStatusIndFailure(requestType, URL, responseCode, parameters);
				}
			} else if (URL.contains(Path.REGISTRATION)) {
				String type = parameters.get(0).getValue();
				// Code 10 selects login_unauthorized and any other code login_failed. Logout and
				// echo then override that with logout_failed, or with
				// logout_failed_settings_changed when a new key or URL is pending.
				if (server_error_code == 10) {
					message = IPCSService.context.getString(R.string.login_unauthorized);
				}
				else {
					message = IPCSService.context.getString(R.string.login_failed);
				}
				
				if (type.contains(Type.LOGOUT)) {
					message = IPCSService.context.getString(R.string.logout_failed);

					if(!IPCSService.newKey.isEmpty() || !IPCSService.newUrl.isEmpty()) {
					  message = IPCSService.context.getString(R.string.logout_failed_settings_changed);
					}
					
					
					IPCSService.tempAccount = "";
					IPCSService.tempPassword = "";

				} else if (type.contains(Type.ECHO)) {
					message = IPCSService.context.getString(R.string.logout_failed);

					if(!IPCSService.newKey.isEmpty() || !IPCSService.newUrl.isEmpty()) {
					  message = IPCSService.context.getString(R.string.logout_failed_settings_changed);
					}

					IPCSService.tempAccount = "";
					IPCSService.tempPassword = "";

				}

				// Exactly one of three follow-ups runs. switch_user tells PinView its PIN login
				// failed, echo shows login with logout=true, and everything else, logout included,
				// takes the last branch.
				if (type.contains(Type.SWITCH_USER)) {
					Log.d("PinLogin", "HTTPHandler.onRequestFailed(); switch_user_with_pin_failed; Sending broadcast PINVIEW_FILTER (1)");

            final Intent pinviewmanager = new Intent();

            pinviewmanager.setAction(IPCSService.PINVIEW_FILTER);
            pinviewmanager.putExtra("switch_user_with_pin_failed", true);            

            IPCSService.context.sendBroadcast(pinviewmanager);
          
				}
				else if (type.contains(Type.ECHO)) {
				  Intent serviceIntent = new Intent();
          serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
          serviceIntent.putExtra("notification_message", message);
          serviceIntent.putExtra("alert_message", message);
          serviceIntent.putExtra("show_login", true);
          serviceIntent.putExtra("logout", true);
          
          IPCSService.context.sendBroadcast(serviceIntent);
				}
				else {
					
					// The login prompt is skipped when the body mentions SSLHandshakeException,
					// but the fields below are cleared either way. Unlike a successful logout,
					// this leaves pin, newKey and newUrl as they are.
					if (!responseBody.contains("SSLHandshakeException")) {
						Intent serviceIntent = new Intent();
						serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
						serviceIntent.putExtra("notification_message", message);
						serviceIntent.putExtra("alert_message", message);
						serviceIntent.putExtra("show_login", true);
						serviceIntent.putExtra("logout", false);
						
						IPCSService.context.sendBroadcast(serviceIntent);
					}
					
					// Clear the user account and registration ID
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
				}
			} else if (URL.contains(Path.EVENT_LOG)) {
				// Event log failures are reported only when a listener is set.
				if (onEventLogListener != null) {
					
					if (server_error_code == 10) {
						message = IPCSService.context.getString(R.string.connection_failed_login_required);
					} else {
						message = IPCSService.context.getString(R.string.connection_failed);
					}
										
	            	onEventLogListener.onEventLogFailedListener(message);
	            }
			} else if (URL.contains(Path.EVENT_RECEIPT)) {
	            // parseEventPriority runs with showList false here, so a failure never opens a
	            // list screen.
	            if (onEventReceiptListener != null) {
	            	
					// Returns "" when the body has no "event_priority", which counts as an event.
					String priority = parseEventPriority(responseBody, false);
	            	
	            	// Priority "1" is a message and anything else is an event, which matches the
	            	// list choice in parseEventPriority.
	            	if (!priority.equals("1")) {	            		
		            	if (server_error_code == 10) {
							message = IPCSService.context.getString(R.string.event_confirmation_failed_login_required);
						} else {
							message = IPCSService.context.getString(R.string.event_confirmation_failed);
						}
	            	} else {
						if (server_error_code == 10) {
							message = IPCSService.context.getString(R.string.message_confirmation_failed_login_required);
						} else {
							message = IPCSService.context.getString(R.string.message_confirmation_failed);
						}
					}
	            	
	            	onEventReceiptListener.onEventReceiptFailedListener(message);
	            }
			}
		}
	}

	/**
	 * Handles two reply shapes. A body with status and person_id is the switch-user reply: with
	 * status "ok" it stores the person and returns before the completeness check. Otherwise a
	 * status and data body can set ipcs_id, login_key and name, and the session is judged at the
	 * end.
	 */
	private void parseRegistrationData(String responseBody, List<NameValuePair> parameters) {
		Log.i("PinLogin", "HTTPHandler.parseRegistrationData(); response: "+responseBody);
		
		String status = "";
		try {
			JSONObject jObject = new JSONObject(responseBody);

	        if (jObject.has("status") && jObject.has("person_id")) {
	        	status = jObject.getString("status");
	        	String personId = jObject.getString("person_id");
	        	// Defaults to "-" when absent. The length checks below keep an earlier personId or
	        	// name when the server sends an empty string.
	        	String name = "-";
	        	if (jObject.has("name")) {
	        		name = jObject.getString("name");
	        	}
	            
	            if (status.equals("ok")) {
	            	if (personId.length() > 0) {
	            		IPCSService.personId = personId;
	            	}
		  
	            	if (name.length() > 0) {
	            		IPCSService.name = name;
	            	}
	            	
					Log.d("PinLogin", "HTTPHandler.parseRegistrationData(); Sending check_switch_user broadcast");
					
					Intent switch_user_intent = new Intent();
					switch_user_intent.setAction(IPCSService.SERVICE_TASK_FILTER);
					// check_switch_user carries the new name; no completeness check or login_done
					// follows on this path.
					switch_user_intent.putExtra("check_switch_user", true);
					switch_user_intent.putExtra("new_user", name);
					IPCSService.context.sendBroadcast(switch_user_intent);
					
					return;
				}
	        }
	        
	        if (jObject.has("status") && jObject.has("data")) {
	        	status = jObject.getString("status");
	        	if (status.equals("ok")) {
					JSONObject dataObject   = jObject.getJSONObject("data");
		        	
					if (dataObject.has("ipcs_id")) {
		            	// A non-numeric ipcs_id throws, and the catch skips the remaining fields.
		            	// For example, 5012 becomes "5012".
		            	String ipcsId = Long.toString(dataObject.getLong("ipcs_id"));
		            	if (ipcsId.length() > 0) {
		            		IPCSService.ipcsId = ipcsId;
		            	}
					}
					if (dataObject.has("login_key")) {
						String loginKey = dataObject.getString("login_key");
						if (loginKey.length() > 0) {
		            		IPCSService.loginKey = loginKey;
		            	}
					}
					
					// optString gives "" when data has no name, so IPCSService.name is then set to
					// the empty string.
					String person_name = dataObject.optString("name");
					if(person_name != null) {
					  IPCSService.name = person_name;
					}
				}
			}
	        
		} catch (Exception e) {
			// A malformed body is only logged. The check below still runs on whatever fields are
			// already set, and ends in the login prompt if any of them is empty.
			e.printStackTrace();
		}
		
		// All four must be non-empty: ipcsId from this reply or an earlier one, gcmSenderId from
		// the configuration reply, and registrationId and deviceKey, which this class only sends
		// and clears. If ipcsId is still empty, the else branch runs.
		if (IPCSService.ipcsId.length() > 0 && IPCSService.gcmSenderId.length() > 0 && IPCSService.registrationId.length() > 0 && IPCSService.deviceKey.length() > 0) {
			// Temporary credentials are promoted only when both are non-empty, then emptied so the
			// promotion happens once.
			if (IPCSService.tempAccount.length() > 0 && IPCSService.tempPassword.length() > 0) {
				IPCSService.account = IPCSService.tempAccount;
				IPCSService.password = IPCSService.tempPassword;
				IPCSService.tempAccount = "";
				IPCSService.tempPassword = "";
			}			
			
			Log.i("IPCS", "HTTPHandler.parseRegistrationData() "+IPCSService.account);
			
			// Store device key.
			AccountHandler.instance().saveDeviceKey(IPCSService.deviceKey);
			
			// Update/create default account
			AccountHandler.instance().updateDefaultAccount();
			
			Intent serviceIntent = new Intent();
			serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
			// The signed-in text is followed by the account in parentheses; the account may be
			// empty if no credentials were ever promoted.
			serviceIntent.putExtra("message", IPCSService.context.getString(R.string.signed_in)+" ("+IPCSService.account+")");
			serviceIntent.putExtra("login_done", true);
			
			IPCSService.context.sendBroadcast(serviceIntent);
							
		} else {

			Log.w("IPCS", "Login fail");

			// Clear the user account and registration ID
			IPCSService.account = "";
			IPCSService.password = "";
			IPCSService.tempAccount = "";
			IPCSService.tempPassword = "";
			IPCSService.registrationId = "";
			IPCSService.gcmSenderId = "";
			IPCSService.loginKey = "";
			
			// This branch clears deviceKey but keeps personId, ipcsId, deviceId, deviceName and
			// pin.
			IPCSService.deviceKey = "";
			
			Intent serviceIntent = new Intent();
			serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
			serviceIntent.putExtra("notification_message", IPCSService.context.getString(R.string.please_login));
			serviceIntent.putExtra("alert_message", IPCSService.context.getString(R.string.login_failed));
			serviceIntent.putExtra("show_login", true);
			
			IPCSService.context.sendBroadcast(serviceIntent);
		}
	}
	
	/**
	 * Copies whichever config fields are present into IPCSService; absent fields keep their
	 * earlier values. Only gcmSenderId decides the outcome: when it is empty the user is asked to
	 * log in, otherwise the service is asked to register for push with register_to_gcm.
	 */
	private void parseConfigurationData(String responseBody) {
		try {
			JSONObject jObject = new JSONObject(responseBody);

	        if (jObject.has("config")) {
	            JSONObject configObject   = jObject.getJSONObject("config");
	            
	            if (configObject.has("sender_id")) {
	            	IPCSService.gcmSenderId = configObject.getString("sender_id");
	            }
	            if (configObject.has("device_id")) {
	            	IPCSService.deviceId = configObject.getString("device_id");
	            }
	            if (configObject.has("description")) {
	            	IPCSService.deviceDescription = configObject.getString("description");
	            }								
	            if (configObject.has("name")) {
	            	IPCSService.deviceName = configObject.getString("name");
	            }

	            if (configObject.has("quick_user_switch")) {
	            	IPCSService.quickUserSwitch = configObject.getString("quick_user_switch");
	            }
			}
			         
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Because absent keys leave values untouched, a sender id left over from an earlier
		// configuration also counts as success here.
		if (IPCSService.gcmSenderId.length() == 0) {
			Intent serviceIntent = new Intent();
			serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
			serviceIntent.putExtra("notification_message", IPCSService.context.getString(R.string.please_login));
			serviceIntent.putExtra("alert_message", IPCSService.context.getString(R.string.login_failed));
			serviceIntent.putExtra("show_login", true);
			
			IPCSService.context.sendBroadcast(serviceIntent);			
		}
		else {
			
			Log.i("HttpHandler", "parseConfigurationData() register_to_gcm gcmSenderID="+IPCSService.gcmSenderId);
		    
		    Intent serviceIntent = new Intent();
			serviceIntent.setAction(IPCSService.SERVICE_TASK_FILTER);
			serviceIntent.putExtra("message", IPCSService.context.getString(R.string.registrating_to_gcm));
			serviceIntent.putExtra("register_to_gcm", true);
			
			IPCSService.context.sendBroadcast(serviceIntent);
		}
	}
	
	/**
	 * Returns event_priority as a string, or "" when it is missing or the body is not valid JSON.
	 * With showList set, it also broadcasts which list to open.
	 */
	private String parseEventPriority(String response, boolean showList) {		
		String priority = "";
		
		try {
			JSONObject jObject = new JSONObject(response);
			
			if (jObject.has("event_priority")) {
				priority = jObject.getString("event_priority");
				
				if (showList) {
					Intent local = new Intent();
					local.setAction(IPCSService.SERVICE_TASK_FILTER);
	            
					if (priority.equals("1")) {
						local.putExtra("show_messagelist", true);
					} else {
						local.putExtra("show_eventlist", true);
					}
				
					IPCSService.context.sendBroadcast(local);
				}				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return priority;
	}

	
	/**
	 * Replaces any earlier listener. Passing null stops alarm-receipt reports and also stops the
	 * AlarmHandler removal on success.
	 */
	public void setOnAlarmReceiptListener(OnAlarmReceiptListener listener) {
		onAlarmReceiptListener = listener;
	}
	
	/**
	 * Replaces any earlier listener. With null, event log replies and failures go unreported,
	 * apart from the badge broadcast.
	 */
	public void setOnEventLogListener(OnEventLogListener listener) {
		onEventLogListener = listener;
	}
	
	/**
	 * Replaces any earlier listener. Successful event receipts still remove the alarm and open a
	 * list even when this is null.
	 */
	public void setOnEventReceiptListener(OnEventReceiptListener listener) {
		onEventReceiptListener = listener;
	}
}
