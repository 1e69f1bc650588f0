package br.com.telletec.taxion.model;

/**
 * Interface de Comunicação para o ActDialog
 *
 * @class IneDialog
 */

public interface IneDialog {

	/**
	 * Two onDismiss overloads: one keyed by screen ID, the other carrying response, action and
	 * payload as untyped objects.
	 */
	void onDismiss(int screenID, Object obj);
	void onDismiss(Object result, Object typeResp, Object typeAction, String action);
	void onButton1(int screenID, Object obj);
	void onButton2(int screenID, Object obj);
	void onActionCode(int actionCode);
	void onCancel(int screenID);
	
}
