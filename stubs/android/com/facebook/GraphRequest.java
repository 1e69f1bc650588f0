// Stand-in for the Facebook SDK's GraphRequest, only the "/me" request: it answers {id, name, email}
// of the profile behind the token while that token is the one signed in (after logOut it answers
// an error). The callback runs on the main looper, as the SDK's does.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void executeAsync() {
		JSONObject me = null;
		FacebookException error = null;
		if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
			error = new FacebookException("Invalid OAuth access token.");
		} else {
			try {
				me = new JSONObject();
				me.put("id", accessToken.getUserId());
				me.put("name", accessToken.name);
				me.put("email", accessToken.email);
			} catch (JSONException e) {
				me = null;
				error = new FacebookException(e.getMessage());
			}
		}
		final JSONObject object = me;
		final GraphResponse response = new GraphResponse(me, error);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(object, response);
			}
		});
	}
}
