package br.com.telletec.taxion.model;

/**
 * Interface de Comunicação para o dialog de demonstração
 *
 * @class IneDialogDemo
 */

public interface IneDialogDemo {

	/**
	 * Both callbacks identify the dialog by its string ID. onClickCheck also passes the check
	 * value.
	 */
	void onClickLayout(String dialogID);
	void onClickCheck(String dialogID, boolean value);
	
}
