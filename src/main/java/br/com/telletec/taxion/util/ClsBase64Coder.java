package br.com.telletec.taxion.util;

import android.util.Base64;

/**
 * Standard Base64 alphabet with '=' padding and no line breaks: the text goes to the server
 * inside strLogin and into the database.
 */
public class ClsBase64Coder {

	public static char[] encode(byte[] in) {
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}

	// Throws IllegalArgumentException when the text is not Base64
	public static byte[] decode(char[] in) {
		return Base64.decode(new String(in), Base64.NO_WRAP);
	}

}
