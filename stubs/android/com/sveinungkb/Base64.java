// Small working replacement for com.sveinungkb.Base64 (not served by any registry here): the same
// calls as android.util.Base64, handed on to it.
package com.sveinungkb;

public class Base64 {

	public static final int NO_WRAP = android.util.Base64.NO_WRAP;

	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
