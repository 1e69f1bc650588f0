/*
 * Carries one entry of the ride history as text fields plus an int status. Callers fill it through
 * setters and read it back through getters. No method checks or converts a value, so each field
 * holds exactly what the last setter was given, null included. Being Serializable, a whole entry
 * can be written and read back by Java serialization. The fixed serialVersionUID lets older stored
 * entries still load after fields are added or removed; fields missing from the stream come back
 * as null or 0.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

/**
 * Item da lista de historico de corridas. lat/lng are text (decimal comma or point) and null
 * when the ride has no coordinates.
 *
 * @class ClsHistory
 */
public class ClsHistory implements Serializable {

	/********************/
	/**   Serializable **/
	/********************/

	private static final long serialVersionUID = 3391760L;

	/*****************/
	/**   Private   **/
	/*****************/

	private String corridaId;
	private String os;
	private String date;
	/**
	 * The pickup address is kept in parts (street, number, neighborhood, city, state). Nothing
	 * here joins them, so each display builds its own line and must allow for any part being null.
	 */
	private String address;
	private String addressNumber;
	private String neighborhood;
	private String city;
	private String state;
	private String passenger;
	private String complement;
	private String reference;
	private String destination;
	private String prog;
	/**
	 * Dates stay as the text they were set with and no format is enforced, so comparing or sorting
	 * entries by date needs parsing first.
	 */
	private String previsionDate;
	private String lat;
	private String lng;
	/**
	 * Unlike the text status letter that ClsRide keeps in flgStatus, this status is an int. It
	 * reads as 0 until setStatus runs, because Java zero-fills int fields.
	 */
	private int status;

	/**********************/
	/**   Get & Setters  **/
	/**********************/

	public String getCorridaId() {
		return corridaId;
	}
	public void setCorridaId(String corridaId) {
		this.corridaId = corridaId;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public void setDate(String date) {
		this.date = date;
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
	public String getPassenger() {
		return passenger;
	}
	public void setPassenger(String passenger) {
		this.passenger = passenger;
	}
	public String getComplement() {
		return complement;
	}
	public void setComplement(String complement) {
		this.complement = complement;
	}
	public String getReference() {
		return reference;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public String getProg() {
		return prog;
	}
	public void setProg(String prog) {
		this.prog = prog;
	}
	public String getPrevisionDate() {
		return previsionDate;
	}
	public void setPrevisionDate(String previsionDate) {
		this.previsionDate = previsionDate;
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
	public void setStatus(int status) {
		this.status = status;
	}

}
