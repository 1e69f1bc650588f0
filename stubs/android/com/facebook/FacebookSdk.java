// Stand-in for the Facebook SDK's entry point: the app initialises it once from App.onCreate;
// LoginManager refuses to work before that, as the SDK does.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static Context applicationContext;

	private FacebookSdk() {
	}

	/**
	 * Keeps the application context; must run before LoginManager.getInstance().
	 */
	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
	}

	public static synchronized boolean isInitialized() {
		return applicationContext != null;
	}
}
