package br.com.telletec.taxion.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.telletec.taxion.dao.ClsUserAdapter;
import br.com.telletec.taxion.model.ClsAppStatus.typeStatusAuthorization;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.SerDispatch;

import com.facebook.login.LoginManager;

/**
 * Clears the session kept on the device after a logout or a password recovery.
 */
public class CtrDisconnect {

	private Activity act;

	public CtrDisconnect(Activity act) {
		this.act = act;
	}

	/**
	 * The stored user is deleted and the app status forgets the user, its client options and the
	 * server session. The Facebook session is closed, and the ride monitor stops with its
	 * preferences cleared.
	 */
	public void logoutDevice() {
		// deleteUser reads no encrypted column, so no crypto is needed (as CtrUser is built with a
		// null crypto by ActCreateAccount and ActValidation).
		ClsUserAdapter daoUser = new ClsUserAdapter(act, null);
		daoUser.deleteUser(false);

		App.getAppStatus().setUser(null);
		App.getAppStatus().resetCli();
		App.getAppStatus().setSessionSever(null);
		App.getAppStatus().setStatusAuthorizationSession(typeStatusAuthorization.NONE);
		App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);

		LoginManager.getInstance().logOut();

		act.stopService(new Intent(act, SerDispatch.class));
		SharedPreferences.Editor editor = act.getSharedPreferences("SerDisp", Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
