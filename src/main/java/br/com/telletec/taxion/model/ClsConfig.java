package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Configuracao local: vetor de inicializacao, IMEI, ultimo endereco, sincronizacao dos favoritos
 * e as flags das demonstracoes ("0" mostra a demo, "1" desativada).
 * lat and lng are kept as text, like the Config table columns; null means no last address.
 *
 * @class ClsConfig
 */
public class ClsConfig implements Serializable {

	/********************/
	/**   Serializable **/
	/********************/

	private static final long serialVersionUID = 5520871L;

	/*****************/
	/**   Private   **/
	/*****************/

	private String initialization;
	private String imei;
	private String lat;
	private String lng;
	private Date dateSyncFavorite;

	private String demoMain;
	private String demoEdit;
	private String demoFav;
	private String demoSolicitation;
	private String demoDispatch;
	private String orientation;

	/**********************/
	/**   Get & Setters  **/
	/**********************/

	public String getInitialization() {
		return initialization;
	}
	public void setInitialization(String initialization) {
		this.initialization = initialization;
	}
	public String getImei() {
		return imei;
	}
	public void setImei(String imei) {
		this.imei = imei;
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
	public Date getDateSyncFavorite() {
		return dateSyncFavorite;
	}
	public void setDateSyncFavorite(Date dateSyncFavorite) {
		this.dateSyncFavorite = dateSyncFavorite;
	}
	public void setDemoMain(String demoMain) {
		this.demoMain = demoMain;
	}
	public void setDemoEdit(String demoEdit) {
		this.demoEdit = demoEdit;
	}
	public void setDemoFav(String demoFav) {
		this.demoFav = demoFav;
	}
	public String getDemoSolicitation() {
		return demoSolicitation;
	}
	public void setDemoSolicitation(String demoSolicitation) {
		this.demoSolicitation = demoSolicitation;
	}
	public void setDemoDispatch(String demoDispatch) {
		this.demoDispatch = demoDispatch;
	}
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

}
