package br.com.telletec.taxion.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Taxi proximo para o mapa: posicao, status ("S" ocupado, "N" livre) e o icone do pino.
 *
 * @class ClsMarkerTaxi
 */
public class ClsMarkerTaxi {

	/*****************/
	/**   Private   **/
	/*****************/

	private LatLng position;
	private String status;
	private int ico;

	/**********************/
	/**   Get & Setters  **/
	/**********************/

	public LatLng getPosition() {
		return position;
	}
	public void setPosition(LatLng position) {
		this.position = position;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public int getIco() {
		return ico;
	}
	public void setIco(int ico) {
		this.ico = ico;
	}

}
