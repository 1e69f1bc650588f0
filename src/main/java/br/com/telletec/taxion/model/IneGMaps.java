package br.com.telletec.taxion.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Interface de comunicacao para geocodificacao
 *
 * @class IneGMaps
 */

public interface IneGMaps {

	public enum TypeRespGMaps {SUCESS, FAILURE};
	
	/**
	 * Reports the geocoding outcome together with the coordinates and the address it concerns.
	 */
	void onGeocode(TypeRespGMaps typeResp, LatLng latLng, String address);
	
}
