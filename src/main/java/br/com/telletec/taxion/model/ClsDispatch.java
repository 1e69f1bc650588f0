/*
 * Carries the fields of one taxi request as separate strings, each set and read as is with no
 * parsing, checks or defaults, so every field stays null until its setter runs. The passenger,
 * address parts, phones, destination, payment data, scheduling, coordinates and identifiers all
 * share this form, which lets the whole object be serialized as a single unit.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

/**
 * Dados da solicitacao de taxi (getTaxiPost). Every value is text as the screen sends it: dates
 * as "dd/MM/yyyy HH:mm:ss", lat/lng with a decimal comma; null means not informed.
 *
 * @class ClsDispatch
 */
public class ClsDispatch implements Serializable {

	/********************/
	/**   Serializable **/
	/********************/

	private static final long serialVersionUID = 4417826L;

	/*****************/
	/**   Private   **/
	/*****************/

	private String passenger;
	/**
	 * The street number has its own field, addressNumber, apart from address, so the two must be
	 * set separately.
	 */
	private String address;
	private String addressNumber;
	private String complement;
	private String neighborhood;
	private String city;
	private String state;
	private String reference;
	private String phone1;
	private String phone2;
	private String cellphone;
	private String destination;
	private String codClienteVoucher;
	private String payment;
	/**
	 * The accessors for cC and qTRSolic keep the field's lowercase first letter, as in getcC and
	 * setqTRSolic, so any lookup by property name must use that exact spelling.
	 */
	private String cC;
	private String registration;
	/**
	 * datePrev is a string, so no date check runs here, and a value in another format is stored
	 * and returned unchanged.
	 */
	private String datePrev;
	private String qTRSolic;
	/**
	 * lat and lng are strings here, unlike ClsAddress where they are doubles, so moving
	 * coordinates between the two needs a conversion that also handles the decimal comma.
	 */
	private String lat;
	private String lng;
	private String codCoop;
	private String companyID;
	/**
	 * token and password are ordinary fields, so they are serialized along with every other value
	 * of the object.
	 */
	private String token;
	private String password;
	private String voucher;

	/**********************/
	/**   Get & Setters  **/
	/**********************/

	public String getPassenger() {
		return passenger;
	}
	public void setPassenger(String passenger) {
		this.passenger = passenger;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getAddressNumber() {
		return addressNumber;
	}
	public void setAddressNumber(String addressNumber) {
		this.addressNumber = addressNumber;
	}
	public String getComplement() {
		return complement;
	}
	public void setComplement(String complement) {
		this.complement = complement;
	}
	public String getNeighborhood() {
		return neighborhood;
	}
	public void setNeighborhood(String neighborhood) {
		this.neighborhood = neighborhood;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getReference() {
		return reference;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public String getPhone1() {
		return phone1;
	}
	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}
	public String getPhone2() {
		return phone2;
	}
	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}
	public String getCellphone() {
		return cellphone;
	}
	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public String getCodClienteVoucher() {
		return codClienteVoucher;
	}
	public void setCodClienteVoucher(String codClienteVoucher) {
		this.codClienteVoucher = codClienteVoucher;
	}
	public String getPayment() {
		return payment;
	}
	public void setPayment(String payment) {
		this.payment = payment;
	}
	public String getcC() {
		return cC;
	}
	public void setcC(String cC) {
		this.cC = cC;
	}
	public String getRegistration() {
		return registration;
	}
	public void setRegistration(String registration) {
		this.registration = registration;
	}
	public String getDatePrev() {
		return datePrev;
	}
	public void setDatePrev(String datePrev) {
		this.datePrev = datePrev;
	}
	public String getqTRSolic() {
		return qTRSolic;
	}
	public void setqTRSolic(String qTRSolic) {
		this.qTRSolic = qTRSolic;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLng() {
		return lng;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
	public String getCodCoop() {
		return codCoop;
	}
	public void setCodCoop(String codCoop) {
		this.codCoop = codCoop;
	}
	public String getCompanyID() {
		return companyID;
	}
	public void setCompanyID(String companyID) {
		this.companyID = companyID;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getVoucher() {
		return voucher;
	}
	/**
	 * Like every setter here, setVoucher accepts null, which turns the field back into not
	 * informed.
	 */
	public void setVoucher(String voucher) {
		this.voucher = voucher;
	}

}
