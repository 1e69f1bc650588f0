// Stand-in for the Facebook SDK's CallbackManager. The real one receives the sign-in result through
// the activity result of the Facebook screen; the stand-in's LoginManager posts its result itself,
// so no activity result ever belongs to it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	/**
	 * @return true when the result was a sign-in result it handled
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {

		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					// The stand-in starts no activity, so there is nothing to handle here.
					return false;
				}
			};
		}
	}
}
