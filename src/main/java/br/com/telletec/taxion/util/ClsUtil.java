package br.com.telletec.taxion.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import br.com.telletec.taxion.ui.App;

/**
 * Static helpers shared by the screens, controllers and HTTP clients.
 */
public class ClsUtil {

	private static final Locale LOCALE_BR = new Locale("pt", "BR");

	/**
	 * Device id from TelephonyManager; without READ_PHONE_STATE (or on Android 10 and later) it
	 * falls back to ANDROID_ID. Never null: the value becomes a crypto key.
	 */
	public static String getIMEIDevice(Context ctx) {
		String id = null;

		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm.getDeviceId();
		} catch (SecurityException e) {
			id = null;
		}

		if (id == null || id.equals(""))
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Same value an emulator without telephony reports
		if (id == null || id.equals(""))
			id = "000000000000000";

		return id;
	}

	/**
	 * Each hex digit becomes exactly 4 bits, left to right: "8" -> "1000", "0F" -> "00001111".
	 */
	public static String hexToBin(String hex) {
		StringBuilder bin = new StringBuilder();

		for (int i = 0; i < hex.length(); i++) {
			int value = Integer.parseInt(String.valueOf(hex.charAt(i)), 16);
			String bits = Integer.toBinaryString(value);
			while (bits.length() < 4) {
				bits = "0" + bits;
			}
			bin.append(bits);
		}

		return bin.toString();
	}

	// null in, null out (a failed avatar download)
	public static byte[] convertBitmapToBytes(Bitmap img) {
		if (img == null)
			return null;

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		img.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	public static Bitmap convertBytesToBitmap(byte[] value) {
		if (value == null)
			return null;

		return BitmapFactory.decodeByteArray(value, 0, value.length);
	}

	public static Bitmap convertDrawableToBitmap(Drawable drawable) {
		if (drawable == null)
			return null;

		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();

		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static Date convertStringToDateTime(String value, String pattern) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern, LOCALE_BR);
		return format.parse(value);
	}

	public static String convertDateTimeToString(Date date, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, LOCALE_BR);
		return format.format(date);
	}

	/**
	 * Current date and time in the given pattern.
	 */
	public static String dateTime(String pattern) {
		return convertDateTimeToString(new Date(), pattern);
	}

	/**
	 * Coordinate text from the server, with a comma or point decimal; empty or null gives 0
	 * ("no position").
	 */
	public static double correctPosition(String value) {
		if (value == null || value.trim().equals(""))
			return 0;

		return Double.parseDouble(value.trim().replace(",", "."));
	}

	// Rounds to the given number of decimals
	public static double limitedNumber(double value, int decimals) {
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Display mask "(11) 9999-0000" / "(11) 99999-0000"; a number of another length is returned as
	 * it came. The mask uses only ( ) - and space, which callPhone strips.
	 */
	public static String formatPhone(String phone) {
		if (phone == null)
			return null;

		String digits = phone.replaceAll("[^0-9]", "");
		if (digits.length() == 10 || digits.length() == 11)
			return maskPhone(digits);

		return phone;
	}

	/**
	 * Applies the phone mask while typing: at most 11 digits, the separators appear only when a
	 * digit follows them, so backspace keeps working.
	 */
	public static void setPhoneTextWatcher(final EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			private boolean isUpdating = false;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isUpdating)
					return;

				String digits = s.toString().replaceAll("[^0-9]", "");
				if (digits.length() > 11)
					digits = digits.substring(0, 11);

				String masked = maskPhone(digits);
				if (!masked.equals(s.toString())) {
					isUpdating = true;
					try {
						s.replace(0, s.length(), masked);
						editText.setSelection(editText.getText().length());
					} finally {
						isUpdating = false;
					}
				}
			}
		});
	}

	private static String maskPhone(String digits) {
		if (digits.length() == 0)
			return "";

		if (digits.length() <= 2)
			return "(" + digits;

		String ddd = "(" + digits.substring(0, 2) + ") ";
		String number = digits.substring(2);
		// 8 digits: 4 + 4; 9 digits (cellphone): 5 + 4
		int split = (number.length() > 8) ? 5 : 4;

		if (number.length() <= split)
			return ddd + number;

		return ddd + number.substring(0, split) + "-" + number.substring(split);
	}

	public static boolean validEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * May be called from a Timer thread, so the work is posted to the view.
	 */
	public static void showKeyboard(Context ctx, final View view) {
		final InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

		view.post(new Runnable() {
			@Override
			public void run() {
				view.requestFocus();
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	public static void hideKeyboard(Context ctx, View view) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// Digits only; empty text is not numeric
	public static boolean isNumeric(String value) {
		return value.matches("[0-9]+");
	}

	/**
	 * True when the text is acceptable; false when it is one character repeated, e.g. "aaa"
	 * (case ignored).
	 */
	public static boolean checkTextRepeated(String text) {
		if (text.length() < 2)
			return true;

		String lower = text.toLowerCase(LOCALE_BR);
		for (int i = 1; i < lower.length(); i++) {
			if (lower.charAt(i) != lower.charAt(0))
				return true;
		}

		return false;
	}

	public static int convertDpToPixel(float dp, Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		return Math.round(dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Uses the application context, so it can be called from anywhere.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

}
