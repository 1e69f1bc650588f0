package br.com.telletec.taxion.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Interface de comunicacao para geocodificacao pela MapLink
 *
 * @class IneMapLink
 */

public interface IneMapLink {

	public enum TypeRespMapLink {SUCESS, FAILURE};

	/**
	 * Reports the geocoding outcome together with the coordinates and the address it concerns.
	 */
	void onGeocode(TypeRespMapLink typeResp, LatLng latLng, String address);

}
