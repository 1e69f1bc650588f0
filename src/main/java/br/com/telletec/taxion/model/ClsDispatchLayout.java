/*
 * Serializable holder for the display state of a dispatch screen: which layout is shown, the
 * footer and details panel modes, three enable flags and a status text. Only plain getters and
 * setters, with no validation or logic. The layout starts as LOADING, while the other fields stay
 * null or false until set.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class ClsDispatchLayout implements Serializable{
	
	/********************/
	/**   Serializable **/
	/********************/
	
	private static final long serialVersionUID = 966554L;
	
	/****************/
	/**   Public   **/
	/****************/
	
	public enum TypeLayout { AWAITING_DISPATCH, MAPS, HISTORY, LOADING, SCHEDULED }
	public enum TypeFoot { ACTION, STATUS, GONE }
	public enum TypeMenu { ONGOING, HISTORY, NONE }
	
	public enum TypeStatusDipatch { FIRST_ACCESS, NONE, NO_OS, YES_OS, TIME_OUT }
	
	/*****************/
	/**   Private   **/
	/*****************/
	
	private TypeLayout typeLayout = TypeLayout.LOADING;
	/**
	 * Unlike typeLayout there is no default here, so getTypeFoot returns null until setTypeFoot is
	 * called.
	 */
	private TypeFoot typeFoot;
	/**
	 * Null until set. The TypeDetails enum is declared at the bottom of the class, and a nested
	 * type's position does not matter.
	 */
	private TypeDetails typeDetails;
	
	/**
	 * These three flags start false, and so does any flag that is never set.
	 */
	private boolean tripuladoEnable;
	private boolean cancelEnable;
	private boolean statusEnable;
	
	/**
	 * Null until setStatusText is called.
	 */
	private String statusText;
	
	/**********************/
	/**   Get & Setters  **/
	/**********************/
	
	public TypeLayout getTypeLayout() {
		return typeLayout;
	}
	public TypeFoot getTypeFoot() {
		return typeFoot;
	}
	public boolean isTripuladoEnable() {
		return tripuladoEnable;
	}
	public boolean isCancelEnable() {
		return cancelEnable;
	}
	public boolean isStatusEnable() {
		return statusEnable;
	}
	public void setTypeLayout(TypeLayout typeLayout) {
		this.typeLayout = typeLayout;
	}
	public void setTypeFoot(TypeFoot typeFoot) {
		this.typeFoot = typeFoot;
	}
	public void setTripuladoEnable(boolean tripuladoEnable) {
		this.tripuladoEnable = tripuladoEnable;
	}
	public void setCancelEnable(boolean cancelEnable) {
		this.cancelEnable = cancelEnable;
	}
	public void setStatusEnable(boolean statusEnable) {
		this.statusEnable = statusEnable;
	}
	public TypeDetails getTypeDetails() {
		return typeDetails;
	}
	public void setTypeDetails(TypeDetails typeDetails) {
		this.typeDetails = typeDetails;
	}
	public String getStatusText() {
		return statusText;
	}
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public enum TypeDetails {GONE, MINIMIZED, MAXIMISED};
	
}
