// Stand-in for the Facebook SDK's AccessToken: the token of the signed-in profile. The stand-in keeps
// the profile (id, name, e-mail) with the token, as the service keeps it behind the token, so that
// GraphRequest.newMeRequest can answer for it.
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

	private static AccessToken currentAccessToken;

	private final String token;
	private final String userId;
	private final Set<String> permissions;
	final String name;
	final String email;

	public AccessToken(String token, String userId, String name, String email, Set<String> permissions) {
		this.token = token;
		this.userId = userId;
		this.name = name;
		this.email = email;
		this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public Set<String> getPermissions() {
		return permissions;
	}
}
