/*
 * Keeps one process-wide BKS KeyStore of certificates. The first getKeyStore call loads it from
 * keystore.bks in the app's files directory, or from the bundled raw resource when that file is
 * absent, writing it to the file at once; later calls reuse the cached instance. addCertificate
 * stores a certificate under the given server URL alias and rewrites the file, so added
 * certificates survive restarts. One password is used for both loading and storing.
 */
package com.pelralio.ipcslite.utils;

import android.content.Context;
import android.util.Log;

import com.pelralio.ipcslite.R;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class KeyStoreManager {
	private static final String TAG = "CertTest";
	private static final String KEYSTORE_PASSWORD = "salakala";
	private static final String KEYSTORE_FILE = "keystore.bks";
	/**
	 * Cached after the first successful open; stays null when opening fails, so the next call
	 * tries again.
	 */
	private static KeyStore mKeyStore;
	
	public static KeyStore getKeyStore(final Context context) throws KeyStoreException {
		Log.d(TAG,"KeyStoreManager.getKeyStore()");
		
		if (mKeyStore == null) {
			try {
				mKeyStore = openKeyStore(context);
			} catch (final Exception e) {
				Log.e(TAG, "KeyStoreManager ERROR: "+ e.getMessage());
				e.printStackTrace();
				// Any failure while opening is wrapped in one KeyStoreException with the original
				// as its cause.
				throw new KeyStoreException("Error while opening keystore!", e);
			}
		}
		
		return mKeyStore;
	}
	
	/**
	 * Works on the store cached by getKeyStore, which must already have been called. The URL is
	 * the alias, so adding again for the same URL replaces the earlier certificate.
	 */
	public boolean addCertificate(final String serverUrlHttps, final X509Certificate cert, final Context context) throws KeyStoreException {
		Log.d(TAG, "KeyStoreManager.addCertificate()");
		try {
			mKeyStore.setCertificateEntry(serverUrlHttps, cert);
			writeKeyStoreFile(mKeyStore, context);
			
		} catch (final Exception e) {
			throw new KeyStoreException("Error while adding certificate!", e);
		}
		
		return true;
	}
	
	/**
	 * Open KeyStore from file KEYSTORE_FILE if it exists otherwise create
	 * from default resources.
	 * @param context To get files path
	 * @return KeyStore
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws EOFException
	 */
	private static KeyStore openKeyStore(final Context context) 
	throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, EOFException {
		Log.d(TAG,"KeyStoreManager.openKeyStore()");
		
		final KeyStore keystore = KeyStore.getInstance("BKS");
		final File file = new File(context.getFilesDir(), KEYSTORE_FILE);
		final char[] passwd = KEYSTORE_PASSWORD.toCharArray();
		
		// First run: seed the store from the bundled resource and then persist it, so later opens
		// and added certificates use the file.
		if (!file.exists()) {
			final InputStream in = context.getResources().openRawResource(R.raw.store);
			Log.d(TAG,"KeyStoreManager.openKeyStore(); Keystore loaded from resources"+in.toString());
			
			try {
			    keystore.load(in, passwd);
			    Log.d(TAG,"KeyStoreManager.openKeyStore(); Keystore loaded from resources");
			} finally {
			    if (in != null)
			        in.close();
			}
			
			// Written before returning so the file exists at the next open even if no certificate
			// is ever added.
			writeKeyStoreFile(keystore, context);
		} else {
			final FileInputStream fis = context.openFileInput(KEYSTORE_FILE);
			
			try {
			    keystore.load(fis, passwd);
			    Log.d(TAG,"KeyStoreManager.openKeyStore(); Keystore loaded from " + KEYSTORE_FILE);
			} finally {
			    if (fis != null) 
			        fis.close();
			}
		}
		
		return keystore;
	}
	
	/**
	 * Write Keystore to file.
	 * @param keyStore
	 * @param context
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	private static void writeKeyStoreFile(final KeyStore keyStore, final Context context)
	throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		final File file = new File(context.getFilesDir(), KEYSTORE_FILE);
		
		// FileOutputStream truncates the file, so the whole keystore is rewritten on each call.
		final FileOutputStream fos = new FileOutputStream(file);
		try {
		     keyStore.store(fos, KEYSTORE_PASSWORD.toCharArray());
		     Log.d(TAG,"KeyStoreManager.writeKeyStoreFile(); Keystore written to "+KEYSTORE_FILE);
		} finally {
		     fos.close();
		}
	}
}
