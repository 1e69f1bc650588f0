// Stand-in for Google Play services' GCM client (the old GoogleCloudMessaging API): register() gives
// this install's registration id, "gcm-" + a random UUID made once and kept in the SharedPreferences
// file "gcm-standin", and fails as the service does when the device has no network; getMessageType()
// reads a received message's type as the service does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String PREFS_NAME = "gcm-standin";
	private static final String KEY_REGISTRATION_ID = "registrationId";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// The id lives in the preferences, so each caller may have its own object.
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * @return the registration id of this install (the same one on every call)
	 * @throws IOException SERVICE_NOT_AVAILABLE when the device has no network
	 */
	public String register(String... senderIds) throws IOException {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (network == null || !network.isConnected())
			throw new IOException("SERVICE_NOT_AVAILABLE");
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String id = prefs.getString(KEY_REGISTRATION_ID, null);
			if (id == null) {
				id = "gcm-" + UUID.randomUUID().toString();
				prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
			}
			return id;
		}
	}

	/**
	 * @return the "message_type" extra of a received message; normal messages carry none and are "gcm"
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
