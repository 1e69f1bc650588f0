// Stand-in for the Facebook SDK's login API. The profile that signs in is set on this machine by the
// Java system property "facebook.profile" = "fbId;Name;email" (read at each sign-in); without it the
// person is taken to have closed the Facebook screen, and the callback gets onCancel(). Results are
// posted to the main looper, as the SDK delivers them.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

public class LoginManager {

	/** System property with the profile that signs in: "fbId;Name;email". */
	private static final String PROFILE_PROPERTY = "facebook.profile";

	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (!FacebookSdk.isInitialized()) {
			throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
		}
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	/**
	 * The callback that gets the next sign-in result (replaces the one registered before).
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final FacebookCallback<LoginResult> target = callback;
		String profile = System.getProperty(PROFILE_PROPERTY);
		final LoginResult result;

		if (profile == null || profile.isEmpty()) {
			result = null;
		} else {
			// fbId;Name;email - a missing part is taken as empty
			String[] parts = profile.split(";", -1);
			AccessToken token = new AccessToken(UUID.randomUUID().toString(), parts[0],
					parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "",
					new HashSet<String>(permissions));
			AccessToken.setCurrentAccessToken(token);
			result = new LoginResult(token);
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (target == null) {
					return;
				}
				if (result == null) {
					target.onCancel();
				} else {
					target.onSuccess(result);
				}
			}
		});
	}

	/**
	 * Forgets the signed-in token.
	 */
	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
