/*
 * Encrypts text with AES in CBC mode under a fixed key. encrypt draws a fresh 16-byte IV for each
 * call, puts it in front of the cipher text and encodes the whole as Base64 without line breaks.
 * decrypt splits that layout back apart. The same text therefore encrypts differently each time,
 * but always decrypts back.
 */
package com.pelralio.ipcslite.utils;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the account data that AccountHandler keeps in the "ipcslite" preferences: AES with the
 * app's own key, a random IV in front of the cipher text, all as Base64 text.
 */
public class EncryptionTool {
	/**
	 * The key is these 16 ASCII characters, whose UTF-8 bytes make a 16-byte AES key.
	 */
	private static final String seed = "ipcslite_account";
	private static final int IV_LENGTH = 16;

	public static String encrypt(final String str) throws Exception {
		final byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		final byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(str.getBytes("UTF-8"));

		// Layout: bytes 0 to 15 are the IV and the rest is the cipher text, a multiple of 16 bytes
		// because of the PKCS5 padding.
		final byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	public static String decrypt(final String str) throws Exception {
		final byte[] data = Base64.decode(str, Base64.NO_WRAP);
		final byte[] iv = new byte[IV_LENGTH];
		// Decoded data shorter than 16 bytes makes this copy throw. Data that was not made by
		// encrypt usually fails in doFinal with a padding error instead.
		System.arraycopy(data, 0, iv, 0, IV_LENGTH);
		final byte[] decrypted = cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(decrypted, "UTF-8");
	}

	private static Cipher cipher(final int mode, final byte[] iv) throws Exception {
		final SecretKeySpec keyspec = new SecretKeySpec(seed.getBytes("UTF-8"), "AES");
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, keyspec, new IvParameterSpec(iv));
		return cipher;
	}
}
