/*
 * Callback interface for user-account operations, with enums for the outcome of login, logout and
 * other requests and for the action that started them.
 */
package br.com.telletec.taxion.model;

/**
 * Interface de comunicacao para a classe CtrUser
 *
 * @class IneUser
 */

public interface IneUser {

	public enum TypeRespLogin {SUCESS, FAILURE, INVALID_USER, CONFIRM_SMS, 
		PASSWORD_CHANGED, OTHER, LOGIN_FACEBOOK, LOGOUT_FACEBOOK, CANCELED_FACEBOOK};
	
	public enum TypeRespLogout {SUCESS, FAILURE, FORCE_LOGOUT };
	
	public enum TypeRespOther {FAILURE, RECOVERY_PASSWORD, NEW_ACCOUNT, VALIDATE_ACCOUNT, 
		SMSFORWARDING, INVALID_USER, AVATAR, NEW_VERSION_APP, UPDATE_ACCOUNT, VALIDATE_UPDATE_USER};
	
	/**
	 * Tells which user action a response belongs to. ActCreateAccount passes CREATE_ACCOUNT to
	 * newUserPost.
	 */
	public enum TypeAction {NONE, LOGIN, PERFIL, FAVORITE, DISPATCH, SOLICITATION, 
		LOGOUT_SESSION, FORGOT_PASSWORD, CREATE_ACCOUNT, VALIDATE_ACCOUNT, SMSFORWARDING, 
		SAVE_FAVORITE, TOKEN_DEVICE, UPDATE_USER, VALIDATE_UPDATE_USER};
	
	void onLoginWithName(TypeRespLogin typeResp, TypeAction typeAction, String cellphone, String version);
	void onLogoutSessionPost(TypeRespLogout typeResp);
	/**
	 * The payload's type depends on typeResp. ActCreateAccount reacts only to NEW_ACCOUNT and
	 * ignores the payload.
	 */
	void onOther(TypeRespOther typeResp, Object object);
	void onAuthentication(boolean isRefresh);
	
}
