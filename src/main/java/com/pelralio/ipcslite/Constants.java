package com.pelralio.ipcslite;

public class Constants {
	
	/**
	 * Prefix for intent extra names.
	 */
	public static final String EXTRA_PREFIX = "com.pelralio.ipcslite.Constants.";
	
	/**
	 * Extra name built from the shared prefix.
	 */
	public static final String EXTRA_CERT_MESSENGER = EXTRA_PREFIX + "CertMessenger";
}
