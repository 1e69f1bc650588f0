package br.com.telletec.taxion.model;

import android.graphics.Bitmap;

/**
 * Interface de comunicacao para a classe ClsFacebook
 *
 * @class IneFacebook
 */

public interface IneFacebook {

	/**
	 * The user carries the name, e-mail and Facebook id read from the profile.
	 */
	void onComplete(IneUser.TypeAction typeAction, ClsUser user);
	void onNotInternet(IneUser.TypeAction typeAction);
	void onFailure(IneUser.TypeAction typeAction, String description);
	/**
	 * The bitmap is null when the avatar could not be downloaded.
	 */
	void onAvatar(Bitmap img);

}
