/*
 * Holds a dialog's state as plain values: a status, an icon, progress and cancel flags, text, a
 * screen id, and for each of two buttons a visibility flag, code, label and payload. Status starts
 * HIDDEN, and the other fields keep Java defaults or the empty text until they are set.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

/**
 * Snapshot of an ActDialog, kept in the Bundle ("dialogMain"/"dialog") and handed back through
 * ActDialog.setDlg. CLOSING marks a dialog with a timed dismiss pending: a restore dismisses it
 * instead of showing it again. A button payload is kept only when it is Serializable.
 */
public class ClsDialog implements Serializable {

	/********************/
	/**   Serializable **/
	/********************/

	private static final long serialVersionUID = 517203L;

	/****************/
	/**   Public   **/
	/****************/

	public enum TypeStatusDialog { SHOWING, HIDDEN, CLOSING }

	/*****************/
	/**   Private   **/
	/*****************/

	private TypeStatusDialog statusDialog = TypeStatusDialog.HIDDEN;

	private int ico;
	private boolean visibleProgress;
	private boolean ativeCancel;

	private String text = "";
	private int screenID;

	private boolean visibleButton1;
	private int codeButton1;
	private String labelButton1;
	/**
	 * Payload fields are typed Serializable so the whole snapshot can be serialized, while the
	 * setters accept any Object and narrow it.
	 */
	private Serializable payloadButton1;

	private boolean visibleButton2;
	private int codeButton2;
	private String labelButton2;
	private Serializable payloadButton2;

	/**********************/
	/**   Get & Setters  **/
	/**********************/

	public TypeStatusDialog getStatusDialog() {
		return statusDialog;
	}
	public void setStatusDialog(TypeStatusDialog statusDialog) {
		this.statusDialog = statusDialog;
	}
	public boolean isVisible() {
		// Both SHOWING and CLOSING count as visible, so a dialog with a timed dismiss pending
		// still reports true until its status is set to HIDDEN.
		return statusDialog != TypeStatusDialog.HIDDEN;
	}
	public int getIco() {
		return ico;
	}
	public void setIco(int ico) {
		this.ico = ico;
	}
	public boolean isVisibleProgress() {
		return visibleProgress;
	}
	public void setVisibleProgress(boolean visibleProgress) {
		this.visibleProgress = visibleProgress;
	}
	public boolean isAtiveCancel() {
		return ativeCancel;
	}
	public void setAtiveCancel(boolean ativeCancel) {
		this.ativeCancel = ativeCancel;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public int getScreenID() {
		return screenID;
	}
	public void setScreenID(int screenID) {
		this.screenID = screenID;
	}
	public boolean isVisibleButton1() {
		return visibleButton1;
	}
	public void setVisibleButton1(boolean visibleButton1) {
		this.visibleButton1 = visibleButton1;
	}
	public int getCodeButton1() {
		return codeButton1;
	}
	public void setCodeButton1(int codeButton1) {
		this.codeButton1 = codeButton1;
	}
	public String getLabelButton1() {
		return labelButton1;
	}
	public void setLabelButton1(String labelButton1) {
		this.labelButton1 = labelButton1;
	}
	/**
	 * The getter returns Object even though the field is Serializable, so callers cast back to the
	 * type they set.
	 */
	public Object getPayloadButton1() {
		return payloadButton1;
	}
	public void setPayloadButton1(Object payloadButton1) {
		// A payload that is not Serializable, or is null, is stored as null, so getPayloadButton1
		// then returns null; for example an Integer survives, while a plain new Object() does not.
		this.payloadButton1 = (payloadButton1 instanceof Serializable) ? (Serializable) payloadButton1 : null;
	}
	public boolean isVisibleButton2() {
		return visibleButton2;
	}
	public void setVisibleButton2(boolean visibleButton2) {
		this.visibleButton2 = visibleButton2;
	}
	public int getCodeButton2() {
		return codeButton2;
	}
	public void setCodeButton2(int codeButton2) {
		this.codeButton2 = codeButton2;
	}
	public String getLabelButton2() {
		return labelButton2;
	}
	public void setLabelButton2(String labelButton2) {
		this.labelButton2 = labelButton2;
	}
	public Object getPayloadButton2() {
		return payloadButton2;
	}
	public void setPayloadButton2(Object payloadButton2) {
		// The same narrowing applies here as for the first button, so a non-Serializable payload
		// comes back as null.
		this.payloadButton2 = (payloadButton2 instanceof Serializable) ? (Serializable) payloadButton2 : null;
	}

}
