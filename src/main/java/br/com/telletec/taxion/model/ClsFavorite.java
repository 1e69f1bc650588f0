/*
 * Holds one favourite address as plain values, set and read as is: a numeric id, a name, the same
 * address parts as a request, text coordinates and an int activity flag.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

/**
 * Endereco favorito (tabela Favorite), sincronizado com a conta. lat/lng are text as the
 * server sends them; active is 1 for a live favourite.
 *
 * @class ClsFavorite
 */
public class ClsFavorite implements Serializable {

	/********************/
	/**   Serializable **/
	/********************/

	private static final long serialVersionUID = 5064912L;

	/*****************/
	/**   Private   **/
	/*****************/

	private int favoriteId;
	private String name;
	private String address;
	private String addressNumber;
	private String complement;
	private String neighborhood;
	private String city;
	private String state;
	private String reference;
	/**
	 * Coordinates are returned exactly as stored, so text from the server is neither rounded nor
	 * reformatted here.
	 */
	private String lat;
	private String lng;
	/**
	 * active starts at 0, so a new favourite is not live until setActive(1) runs, and any other
	 * value, such as 2, is stored without a check.
	 */
	private int active;

	/**********************/
	/**   Get & Setters  **/
	/**********************/

	public int getFavoriteId() {
		// favoriteId is an int that starts at 0, so a favourite built here without setFavoriteId
		// reads as id 0.
		return favoriteId;
	}
	public void setFavoriteId(int favoriteId) {
		this.favoriteId = favoriteId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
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
	public int getActive() {
		return active;
	}
	public void setActive(int active) {
		this.active = active;
	}

}
