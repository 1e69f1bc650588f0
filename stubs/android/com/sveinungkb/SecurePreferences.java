// Small working replacement for com.sveinungkb.SecurePreferences (not served by any registry here):
// a SharedPreferences file whose values are stored AES-encrypted as Base64 text. The AES key is the
// SHA-256 of secureKey; the CBC vector is derived from that key, so the same text always gives the
// same cipher text, and with encryptKeys the keys are stored encrypted the same way.
package com.sveinungkb;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePreferences {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String CHARSET = "UTF-8";

	private final SharedPreferences preferences;
	private final boolean encryptKeys;
	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
		this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		this.encryptKeys = encryptKeys;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] keyBytes = digest.digest(secureKey.getBytes(CHARSET));
			this.key = new SecretKeySpec(keyBytes, "AES");
			this.iv = new IvParameterSpec(Arrays.copyOf(digest.digest(keyBytes), 16));
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new SecurePreferencesException(e);
		}
	}

	/**
	 * @return the plain value, or null when the key is absent
	 */
	public String getString(String key) {
		String stored = preferences.getString(toKey(key), null);
		return stored == null ? null : decrypt(stored);
	}

	public void put(String key, String value) {
		preferences.edit().putString(toKey(key), encrypt(value)).commit();
	}

	/**
	 * Same store as put: getString(key) gives the plain value back.
	 */
	public void putEncryptValue(String key, String value) {
		put(key, value);
	}

	private String toKey(String key) {
		return encryptKeys ? encrypt(key) : key;
	}

	private String encrypt(String value) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			return android.util.Base64.encodeToString(cipher.doFinal(value.getBytes(CHARSET)),
					android.util.Base64.NO_WRAP);
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new SecurePreferencesException(e);
		}
	}

	private String decrypt(String stored) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			return new String(cipher.doFinal(android.util.Base64.decode(stored, android.util.Base64.NO_WRAP)), CHARSET);
		} catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
			throw new SecurePreferencesException(e);
		}
	}

	/**
	 * Thrown when a value cannot be encrypted or read back (wrong key or damaged store).
	 */
	public static class SecurePreferencesException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public SecurePreferencesException(Throwable e) {
			super(e);
		}
	}
}
