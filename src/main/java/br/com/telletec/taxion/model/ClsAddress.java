/*
 * Holds one pickup address as plain fields that are set and read one at a time, with no checks and
 * no derived values. lat and lng are doubles, and the other nine fields are strings. Because the
 * object is Serializable, every field is written into and rebuilt from its serialized form.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

/**
 * Endereco de embarque. passenger and state start empty, since the request screen reads them
 * straight away. lat and lng are in decimal degrees.
 *
 * @class ClsAddress
 */
public class ClsAddress implements Serializable {

	/********************/
	/**   Serializable **/
	/********************/

	private static final long serialVersionUID = 6630418L;

	/*****************/
	/**   Private   **/
	/*****************/

	private String address;
	/**
	 * number is text, not a numeric type, so a value with letters such as "120A" fits as it is.
	 */
	private String number;
	private String complement;
	private String neighborhood;
	private String city;
	private String state = "";
	private String passenger = "";
	private String destination;
	private String reference;
	/**
	 * lat and lng are primitives that start at 0.0, so an address whose coordinates were never set
	 * reads as the point 0.0, 0.0 rather than as missing.
	 */
	private double lat;
	private double lng;

	/**********************/
	/**   Get & Setters  **/
	/**********************/

	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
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
	public String getPassenger() {
		return passenger;
	}
	public void setPassenger(String passenger) {
		// A null passed here replaces the empty default, so getPassenger can return null after
		// setPassenger(null); the same holds for setState.
		this.passenger = passenger;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public String getReference() {
		return reference;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLng() {
		return lng;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}

}
