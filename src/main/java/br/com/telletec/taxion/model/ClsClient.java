package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import br.com.telletec.taxion.BuildConfig;

/**
 * Dados do cliente (cooperativa): formas de pagamento e opcoes lidas das flags hexadecimais.
 * The options start false; ClsAppStatus.resetCli makes a new client at each login and logout.
 *
 * @class ClsClient
 */
public class ClsClient implements Serializable {

	/********************/
	/**   Serializable **/
	/********************/

	private static final long serialVersionUID = 7710234L;

	/*****************/
	/**   Private   **/
	/*****************/

	private String codTelleTec = "";
	private String versionApp = BuildConfig.VERSION_NAME;

	private List<FormaPGTO> formaPGTO = new ArrayList<FormaPGTO>();

	private boolean numeroNull;
	private boolean viewTaxi;
	private boolean obrigarDestino;
	private boolean obrigarFormaPGTO;
	private boolean naoProgramar;
	private boolean geocodeMapLink;

	/********************/
	/**   Forma PGTO   **/
	/********************/

	/**
	 * order is the position of the method in the payment menu (see FormaPGTO.compare).
	 */
	public void addFormaPGTO(int order, FormaPGTO.TypeFormaPgto type) {
		formaPGTO.add(new FormaPGTO(order, type));
	}

	public List<FormaPGTO> getFormaPGTO() {
		return formaPGTO;
	}

	/**********************/
	/**   Get & Setters  **/
	/**********************/

	public String getCodTelleTec() {
		return codTelleTec;
	}
	public String getVersionApp() {
		return versionApp;
	}
	public boolean isNumeroNull() {
		return numeroNull;
	}
	public void setNumeroNull(boolean numeroNull) {
		this.numeroNull = numeroNull;
	}
	public boolean isViewTaxi() {
		return viewTaxi;
	}
	public void setViewTaxi(boolean viewTaxi) {
		this.viewTaxi = viewTaxi;
	}
	public boolean isObrigarDestino() {
		return obrigarDestino;
	}
	public void setObrigarDestino(boolean obrigarDestino) {
		this.obrigarDestino = obrigarDestino;
	}
	public boolean isObrigarFormaPGTO() {
		return obrigarFormaPGTO;
	}
	public void setObrigarFormaPGTO(boolean obrigarFormaPGTO) {
		this.obrigarFormaPGTO = obrigarFormaPGTO;
	}
	public boolean isNaoProgramar() {
		return naoProgramar;
	}
	public void setNaoProgramar(boolean naoProgramar) {
		this.naoProgramar = naoProgramar;
	}
	public boolean isGeocodeMapLink() {
		return geocodeMapLink;
	}
	public void setGeocodeMapLink(boolean geocodeMapLink) {
		this.geocodeMapLink = geocodeMapLink;
	}

	/**
	 * Forma de pagamento com a sua ordem no menu. It is also the comparator that sorts the list
	 * by that order.
	 */
	public static class FormaPGTO implements Comparator<FormaPGTO>, Serializable {

		private static final long serialVersionUID = 7710235L;

		/**
		 * toString() gives the label shown in the menu. AdpMenuPGTO picks the icon and
		 * ActSolicitation.getCodeFormaPGTO the server code from it.
		 */
		public enum TypeFormaPgto {
			VOUCHER("Voucher"),
			VISA("Cartão Visa"),
			MASTER("Cartão MasterCard"),
			DINHEIRO("Dinheiro"),
			ETICKET("E-Ticket"),
			AMEX("Cartão Amex"),
			COOPACARD("Coopataxi Card"),
			WAPPA("Wappa"),
			EVOUCHER("E-Voucher"),
			VOUCHER_AVULSO("Voucher Avulso"),
			CHEQUE("Cheque"),
			CARTAO_DEBITO("Cartão de Débito");

			private final String label;

			private TypeFormaPgto(String label) {
				this.label = label;
			}

			@Override
			public String toString() {
				return label;
			}
		};

		private int order;
		private TypeFormaPgto formaPgto;

		public FormaPGTO() {
		}

		public FormaPGTO(int order, TypeFormaPgto formaPgto) {
			this.order = order;
			this.formaPgto = formaPgto;
		}

		@Override
		public int compare(FormaPGTO lhs, FormaPGTO rhs) {
			return lhs.order < rhs.order ? -1 : (lhs.order == rhs.order ? 0 : 1);
		}

		public TypeFormaPgto getFormaPgto() {
			return formaPgto;
		}
	}

}
