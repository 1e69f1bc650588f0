/*
 * Callback interface for dispatch requests. Each method reports one kind of response, most with a
 * TypeRespInfoDispatch outcome and some with a payload such as a run id, a message, a business
 * name or a list of taxi markers.
 */
package br.com.telletec.taxion.model;

import java.util.List;

/**
 * Interface de Comunicacao para o despacho
 *
 * @class IneDispatch
 */

public interface IneDispatch {

	/**
	 * Names the request kinds. Most callbacks below have a matching constant, but
	 * onGetVtrsPerimeter and onGetBusinessName do not.
	 */
	public enum TypeRespDispatch {FAILURE, GET_TAXI_POST, SET_CANCEL_DISPATCH, GET_INFO_DISPATCH, 
		GET_LAST_OS, GET_INFO_LAST_DISPATCH, SET_DISPATCH_STATUS_RENEW, SET_DISPATCH_TRIPULADO,
		GET_LAST_CORRIDA, GET_LIST_BUSINESS, SET_REMOVE_DISPATCH };
	
	/**
	 * Outcome passed to most callbacks.
	 */
	public enum TypeRespInfoDispatch {FAILURE, SUCCESS, CANCELED, OS_NOT_FOUND, SESSION_EXPIRED};
	
	void onGetListBusinessName(TypeRespInfoDispatch typeResp, Object listBusiness);
	
	void onGetLastCorrida(TypeRespInfoDispatch typeResp);
	
	void onSetRemoveDispatch(TypeRespInfoDispatch typeResp);
	
	void onSetDispatchTripulado(TypeRespInfoDispatch typeResp);
	
	void onSetDispatchStatusRenew(TypeRespInfoDispatch typeResp);
	
	void onGetInfoLastDispatch(TypeRespInfoDispatch typeResp);
	
	void onGetLastOS(TypeRespInfoDispatch typeResp, String corridaId, String message);
	
	void onGetInfoDispatch(TypeRespInfoDispatch typeResp, String corridaId);
	
	void onSetCancelDispatch(TypeRespInfoDispatch typeResp);
	
	/**
	 * The only callback with no outcome value; it receives just the run id.
	 */
	void onGetTaxiPost(String corridaId);
	
	void onGetVtrsPerimeter(TypeRespInfoDispatch typeResp, List<ClsMarkerTaxi> markerTaxi);
	
	void onGetBusinessName(TypeRespInfoDispatch typeResp, String businessName);
	
}
