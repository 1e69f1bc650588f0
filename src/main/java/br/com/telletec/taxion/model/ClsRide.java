/*
 * Holds one ride as a mutable record of text fields plus the list of taxi positions. The record is
 * filled field by field, either from the server reply or from the Ride table, and screens read it
 * back through the getters. Values are stored as given, with no parsing or checks, so any field
 * may be null. Java serialization writes the route list too. That only works if the list object
 * assigned and every ClsRoute in it are serializable; ClsRoute is. toString gives a short one-line
 * summary of the ride for logs.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.List;

/**
 * Corrida, como lida do servidor (getInfoDispatch / getLastCorrida) ou da tabela Ride.
 * lat/lng are the pickup point as text. route holds the taxi positions (ClsRoute), newest first;
 * it is null when no position is known.
 *
 * @class ClsRide
 */
public class ClsRide implements Serializable {

	/********************/
	/**   Serializable **/
	/********************/

	private static final long serialVersionUID = 8805127L;

	/*****************/
	/**   Private   **/
	/*****************/

	private String corridaId;
	private String os;
	private String businessName;
	private String coopName;
	private String passenger;
	private String address;
	private String addressNumber;
	private String addressComplement;
	private String neighborhood;
	private String city;
	private String state;
	private String reference;
	private String phone_1;
	private String phone_2;
	private String cellphone;
	private String userName;
	private String destiny;
	private String voucher;
	private String payment;
	private String cc;
	private String registration;
	/**
	 * Status letter of the ride, compared as text. ClsStatusDispatch keeps the last letter the
	 * tracking screen handled, next to the screen state chosen for it.
	 */
	private String flgStatus;
	private String previsionDate;
	private String solicityDate;
	private String pa;
	private String time;
	private String error;
	/**
	 * The error code stays text, as received. Turning it into a number is left to callers, which
	 * must cope with null or non-numeric text.
	 */
	private String errorNumber;
	private String vtr;
	private String lat;
	private String lng;
	private String driversName;
	private String placa;
	private String coopPhone;
	private String m_phone_1;
	private String prog;
	/**
	 * Null means no position is known, while an empty list means a list was set with no entries.
	 * toString shows these two cases differently.
	 */
	private List<ClsRoute> route;

	/**********************/
	/**   Get & Setters  **/
	/**********************/

	public String getCorridaId() {
		return corridaId;
	}
	public void setCorridaId(String corridaId) {
		this.corridaId = corridaId;
	}
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getBusinessName() {
		return businessName;
	}
	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}
	public String getCoopName() {
		return coopName;
	}
	public void setCoopName(String coopName) {
		this.coopName = coopName;
	}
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
	public String getAddressComplement() {
		return addressComplement;
	}
	public void setAddressComplement(String addressComplement) {
		this.addressComplement = addressComplement;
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
	public String getPhone_1() {
		return phone_1;
	}
	public void setPhone_1(String phone_1) {
		this.phone_1 = phone_1;
	}
	public String getPhone_2() {
		return phone_2;
	}
	public void setPhone_2(String phone_2) {
		this.phone_2 = phone_2;
	}
	public String getCellphone() {
		return cellphone;
	}
	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getDestiny() {
		return destiny;
	}
	public void setDestiny(String destiny) {
		this.destiny = destiny;
	}
	public String getVoucher() {
		return voucher;
	}
	public void setVoucher(String voucher) {
		this.voucher = voucher;
	}
	public String getPayment() {
		return payment;
	}
	public void setPayment(String payment) {
		this.payment = payment;
	}
	public String getCc() {
		return cc;
	}
	public void setCc(String cc) {
		this.cc = cc;
	}
	public String getRegistration() {
		return registration;
	}
	public void setRegistration(String registration) {
		this.registration = registration;
	}
	public String getFlgStatus() {
		return flgStatus;
	}
	public void setFlgStatus(String flgStatus) {
		this.flgStatus = flgStatus;
	}
	public String getPrevisionDate() {
		return previsionDate;
	}
	public void setPrevisionDate(String previsionDate) {
		this.previsionDate = previsionDate;
	}
	public String getSolicityDate() {
		return solicityDate;
	}
	public void setSolicityDate(String solicityDate) {
		this.solicityDate = solicityDate;
	}
	public String getPa() {
		return pa;
	}
	public void setPa(String pa) {
		this.pa = pa;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public String getErrorNumber() {
		return errorNumber;
	}
	public void setErrorNumber(String errorNumber) {
		this.errorNumber = errorNumber;
	}
	public String getVtr() {
		return vtr;
	}
	public void setVtr(String vtr) {
		this.vtr = vtr;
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
	public String getDriversName() {
		return driversName;
	}
	public void setDriversName(String driversName) {
		this.driversName = driversName;
	}
	public String getPlaca() {
		return placa;
	}
	public void setPlaca(String placa) {
		this.placa = placa;
	}
	public String getCoopPhone() {
		return coopPhone;
	}
	public void setCoopPhone(String coopPhone) {
		this.coopPhone = coopPhone;
	}
	public String getM_phone_1() {
		return m_phone_1;
	}
	public void setM_phone_1(String m_phone_1) {
		this.m_phone_1 = m_phone_1;
	}
	public String getProg() {
		return prog;
	}
	public void setProg(String prog) {
		this.prog = prog;
	}
	/**
	 * getRoute and setRoute hand over the same list object, without a copy. Adding to or clearing
	 * the returned list changes this ride's route.
	 */
	public List<ClsRoute> getRoute() {
		return route;
	}
	public void setRoute(List<ClsRoute> route) {
		this.route = route;
	}

	@Override
	public String toString() {
		// Builds the log line from a subset of fields. Phones, names, payment and voucher are left
		// out. Any null field prints as the word null through string concatenation. The address is
		// written as "address, number - neighborhood", so "Rua A", "10" and "Centro" give
		// "address=Rua A, 10 - Centro". The route shows only its size: three positions print
		// "route=3", and an empty list prints "route=0". The ternary yields an Integer, so a null
		// route prints "route=null".
		return "ClsRide [corridaId=" + corridaId + ", os=" + os + ", flgStatus=" + flgStatus
				+ ", prog=" + prog + ", address=" + address + ", " + addressNumber + " - " + neighborhood
				+ ", lat=" + lat + ", lng=" + lng + ", vtr=" + vtr + ", placa=" + placa
				+ ", time=" + time + ", route=" + ((route != null) ? route.size() : null) + "]";
	}

}
