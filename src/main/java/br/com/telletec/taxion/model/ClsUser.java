/*
 * Holds one app user's account data as mutable fields. The login and profile fields have both
 * setters and getters, while the full registration block only has getters. Defaults differ by
 * field: name, email and cellphone start as empty strings, and every other field starts as null.
 * Code that reads password, fbID, registerGCM or photo must therefore allow for null. Java
 * serialization stores or passes the whole object, photo bytes included.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

/**
 * Usuario do aplicativo. name, email and cellphone start empty, since screens read them from a
 * fresh object. fbID stays null for an e-mail account: a non-null fbID means a Facebook login.
 *
 * @class ClsUser
 */
public class ClsUser implements Serializable {

	/********************/
	/**   Serializable **/
	/********************/

	private static final long serialVersionUID = 1180442L;

	/*****************/
	/**   Private   **/
	/*****************/

	private String name = "";
	private String email = "";
	private String password;
	private String cellphone = "";
	private String fbID;
	/**
	 * setPhoto keeps the array it is given and getPhoto returns that same array. Writing into
	 * either one changes the stored photo.
	 */
	private byte[] photo;
	private String registerGCM;

	// Cadastro completo (enviado no newUserPost; nada os preenche ainda)
	private String login;
	private String address;
	private String addressNumber;
	private String province;
	private String city;
	private String state;
	private String zipCode;
	private String phone1;
	private String phone2;
	private String dataBirth;
	private String cpf;
	private String rg;
	private String cnh;
	private String maritalStatus;
	private String gender;
	private String companyID;

	/**********************/
	/**   Get & Setters  **/
	/**********************/

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getCellphone() {
		return cellphone;
	}
	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}
	public String getFbID() {
		return fbID;
	}
	public void setFbID(String fbID) {
		this.fbID = fbID;
	}
	public byte[] getPhoto() {
		return photo;
	}
	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}
	public String getRegisterGCM() {
		return registerGCM;
	}
	public void setRegisterGCM(String registerGCM) {
		this.registerGCM = registerGCM;
	}
	public String getLogin() {
		return login;
	}
	public String getAddress() {
		return address;
	}
	public String getAddressNumber() {
		return addressNumber;
	}
	public String getProvince() {
		return province;
	}
	public String getCity() {
		return city;
	}
	public String getState() {
		return state;
	}
	public String getZipCode() {
		return zipCode;
	}
	public String getPhone1() {
		return phone1;
	}
	public String getPhone2() {
		return phone2;
	}
	public String getDataBirth() {
		return dataBirth;
	}
	public String getCpf() {
		return cpf;
	}
	public String getRg() {
		return rg;
	}
	public String getCnh() {
		return cnh;
	}
	public String getMaritalStatus() {
		return maritalStatus;
	}
	public String getGender() {
		return gender;
	}
	public String getCompanyID() {
		return companyID;
	}

	/**
	 * The password is left out, since this text goes to the log.
	 */
	@Override
	public String toString() {
		// The photo is reported only by its length, so a 2048-byte photo prints "photo=2048 bytes"
		// and no photo prints "photo=null". The image bytes themselves never reach the text. Other
		// null fields print as null.
		return "ClsUser [name=" + name + ", email=" + email + ", cellphone=" + cellphone
				+ ", fbID=" + fbID + ", registerGCM=" + registerGCM
				+ ", photo=" + ((photo != null) ? photo.length + " bytes" : null) + "]";
	}

}
