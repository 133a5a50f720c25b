/*
 * Decrypts a message that arrives URL-encoded and Base64 encoded with the URL-safe alphabet. The
 * text is URL-decoded, Base64-decoded, decrypted with AES/CBC using the fixed key and IV below,
 * and read as UTF-8. With no padding mode, the decoded input must be a multiple of 16 bytes.
 */
package com.pelralio.ipcslite.utils;

import android.util.Base64;

import java.net.URLDecoder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MessageDecryptTool {
	private static String seed = " ^_^ipcs_lite^_^";
	private static String iv = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";

	public static String decrypt(final String str) throws Exception {

		final byte[] enc = Base64.decode(URLDecoder.decode(str, "UTF-8"), Base64.URL_SAFE);
		final byte[] result = decrypt(enc);	
		// Strips only a trailing run of '{', e.g. "hello{{{" becomes "hello"; a '{' elsewhere is
		// kept.
		return new String(result,"UTF-8").replaceAll("\\{+$","");
	}

	private static byte[] decrypt(final byte[] encrypted) throws Exception {

		final byte[] iv2 = iv.getBytes("UTF-8");
		final SecretKeySpec keyspec = new SecretKeySpec(seed.getBytes("UTF-8"), "AES");
		final IvParameterSpec ivspec = new IvParameterSpec(iv2);

		final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

		return cipher.doFinal(encrypted);
	}
}
