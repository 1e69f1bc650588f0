package br.com.telletec.taxion.model;

import java.io.Serializable;

/**
 * Ultimo status de corrida tratado pela tela de acompanhamento: the ride's flgStatus letter and
 * the screen state chosen for it. Both are null until first set.
 *
 * @class ClsStatusDispatch
 */
public class ClsStatusDispatch implements Serializable {

	/********************/
	/**   Serializable **/
	/********************/

	private static final long serialVersionUID = 9120346L;

	/*****************/
	/**   Private   **/
	/*****************/

	private String status;
	private ClsDispatchLayout.TypeStatusDipatch typeStatusDipatch;

	/**********************/
	/**   Get & Setters  **/
	/**********************/

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public ClsDispatchLayout.TypeStatusDipatch getTypeStatusDipatch() {
		return typeStatusDipatch;
	}
	public void setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch typeStatusDipatch) {
		this.typeStatusDipatch = typeStatusDipatch;
	}

}
