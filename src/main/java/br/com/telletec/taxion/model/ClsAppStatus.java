package br.com.telletec.taxion.model;

import java.io.Serializable;

import br.com.telletec.taxion.util.ClsCrypto;

/**
 * Estado da aplicacao: ambiente, configuracao, cliente, sessao do servidor e usuario.
 * Everything held here is Serializable, because the whole object goes through Bundles
 * ("appStatus") when an activity is rebuilt.
 *
 * @class ClsAppStatus
 */
public class ClsAppStatus implements Serializable {

	/********************/
	/**   Serializable **/
	/********************/

	private static final long serialVersionUID = 3308151L;

	/****************/
	/**   Public   **/
	/****************/

	public enum typeStatusAuthorization {NONE, AUTHORIZING, WAITING_SLEEP, STANDBY, AUTHORIZED};

	public enum typeEnvironment {DEVELOPMENT, PRODUCTION};

	/*****************/
	/**   Private   **/
	/*****************/

	private typeEnvironment env;
	private ClsConfig conf;
	private ClsClient cli = new ClsClient();
	private ClsCrypto crypto = new ClsCrypto();
	private String sessionSever;
	private typeStatusAuthorization statusAuthorizationSession = typeStatusAuthorization.NONE;
	private typeStatusAuthorization statusAuthorizationLogin = typeStatusAuthorization.NONE;
	private ClsUser user;
	private long timeRestore;

	/**********************/
	/**   Get & Setters  **/
	/**********************/

	public typeEnvironment getEnv() {
		return env;
	}
	public void setEnv(typeEnvironment env) {
		this.env = env;
	}
	public ClsConfig getConf() {
		return conf;
	}
	public void setConf(ClsConfig conf) {
		this.conf = conf;
	}
	public ClsClient getCli() {
		return cli;
	}
	/**
	 * A new client, without the payment methods and options of the account before (login, logout).
	 */
	public void resetCli() {
		this.cli = new ClsClient();
	}
	public ClsCrypto getCrypto() {
		return crypto;
	}
	public String getSessionSever() {
		return sessionSever;
	}
	/**
	 * A new session also keys the crypto, so the token salt is ready for the requests made
	 * right after getToken (newUserPost and others), not only after loginWithName.
	 */
	public void setSessionSever(String sessionSever) {
		this.sessionSever = sessionSever;
		if (sessionSever != null) {
			crypto.inicialize(sessionSever);
		}
	}
	public typeStatusAuthorization getStatusAuthorizationSession() {
		return statusAuthorizationSession;
	}
	public void setStatusAuthorizationSession(typeStatusAuthorization statusAuthorizationSession) {
		this.statusAuthorizationSession = statusAuthorizationSession;
	}
	public typeStatusAuthorization getStatusAuthorizationLogin() {
		return statusAuthorizationLogin;
	}
	public void setStatusAuthorizationLogin(typeStatusAuthorization statusAuthorizationLogin) {
		this.statusAuthorizationLogin = statusAuthorizationLogin;
	}
	public ClsUser getUser() {
		return user;
	}
	public void setUser(ClsUser user) {
		this.user = user;
	}
	public long getTimeRestore() {
		return timeRestore;
	}
	public void setTimeRestore(long timeRestore) {
		this.timeRestore = timeRestore;
	}

}
