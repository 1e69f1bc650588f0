package br.com.telletec.taxion.model;

import java.io.Serializable;

/**
 * Empresa conveniada (codigo e nome) da busca de empresas.
 *
 * @class ClsBusiness
 */
public class ClsBusiness implements Serializable {

	/********************/
	/**   Serializable **/
	/********************/

	private static final long serialVersionUID = 2290553L;

	/*****************/
	/**   Private   **/
	/*****************/

	private String code;
	private String name;

	/**********************/
	/**   Get & Setters  **/
	/**********************/

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

}
