package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Posicao do taxi numa corrida (tabela Route): data do GPS, lat/lng em graus e o status da
 * corrida naquele momento.
 *
 * @class ClsRoute
 */
public class ClsRoute implements Serializable {

	/********************/
	/**   Serializable **/
	/********************/

	private static final long serialVersionUID = 8805128L;

	/*****************/
	/**   Private   **/
	/*****************/

	private String corridaId;
	private Date date;
	private double lat;
	private double lng;
	private String status;

	/**********************/
	/**   Get & Setters  **/
	/**********************/

	public String getCorridaId() {
		return corridaId;
	}
	public void setCorridaId(String corridaId) {
		this.corridaId = corridaId;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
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
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

}
