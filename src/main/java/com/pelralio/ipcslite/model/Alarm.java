/*
 * Holds one alarm's transaction id, message, phone number and offline-popup flag.
 */
package com.pelralio.ipcslite.model;

public class Alarm {
	public String transactionId;
	public String message;
	public String phoneNumber;
	public boolean offlineAlarmPopup = false;
}
