package br.com.telletec.taxion.model;

/**
 * Resposta de uma chamada HTTP, entregue aos listeners dos clientes HTTP.
 * code is the server's C/errorNumber, or 80/81 (reply not readable) and 96-99 (which onFailure
 * fired). TypeResponse tells whether the server answered at all.
 *
 * @class ClsMessageHttpClient
 */
public class ClsMessageHttpClient {

	/****************/
	/**   Public   **/
	/****************/

	public enum TypeMessage {OK, ERROR};

	public enum TypeResponse {SUCCESS, FALILURE};

	/*****************/
	/**   Private   **/
	/*****************/

	private int code;
	private Object value;
	private TypeMessage typeMessage;
	private TypeResponse typeReponde;
	private String description;

	/**********************/
	/**   Get & Setters  **/
	/**********************/

	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	public TypeMessage getTypeMessage() {
		return typeMessage;
	}
	public void setTypeMessage(TypeMessage typeMessage) {
		this.typeMessage = typeMessage;
	}
	public TypeResponse getTypeReponde() {
		return typeReponde;
	}
	public void setTypeReponde(TypeResponse typeReponde) {
		this.typeReponde = typeReponde;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

}
