package br.com.telletec.taxion.control;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.dao.ClsRideAdapter;
import br.com.telletec.taxion.http.ClsDispatchAsyncHttpClient;
import br.com.telletec.taxion.model.ClsBusiness;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsDispatch;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.ClsRoute;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.model.IneDispatch.TypeRespDispatch;
import br.com.telletec.taxion.model.IneDispatch.TypeRespInfoDispatch;
import br.com.telletec.taxion.ui.ActDialog;
import br.com.telletec.taxion.ui.App;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Coordinates the dispatch requests: asking for a taxi, following a ride, cancel, on board,
 * renew, history and business lookups. Rides read from the server are kept in the Ride and Route
 * tables. Outcomes go to the registered IneDispatch listener.
 *
 * Built with an Activity it shows progress in an ActDialog and retries transient failures. Built
 * with the service's application Context (requests with numberCalls -1 and viewBoxDialog false,
 * from a thread without a Looper) it shows nothing and never retries, and the callbacks then run
 * on the HTTP thread.
 */
public class CtrDispatch implements Serializable, Parcelable, ClsDispatchAsyncHttpClient.IneDispHttp {
	private static final long serialVersionUID = 2468135L;
	private final String TAG = "CtrDispatch";

	/**
	 * Delay in milliseconds before a failed request is retried (1500 ms).
	 */
	private int timeSleepFailure = 1500;
	/**
	 * The history keeps at most this many rides.
	 */
	private static final int LIMIT_RIDE = 20;
	/**
	 * Dialog owner names of the two requests TypeRespDispatch does not name.
	 */
	private static final String GET_BUSINESS_NAME = "GET_BUSINESS_NAME";
	private static final String GET_VTRS_PERIMETER = "GET_VTRS_PERIMETER";
	private transient List<IneDispatch> dispListeners = new ArrayList<IneDispatch>();

	/**
	 * Token given by the service. When null the session token of the app status is used.
	 */
	private String token;
	private transient Activity act;
	private transient Context ctx;
	/**
	 * The Context the HTTP client posts with; requests are cancelled with this same Context.
	 */
	private transient Context ctxHttp;
	private transient ClsRideAdapter daoRide;
	private transient ClsDispatchAsyncHttpClient dispApi;
	private transient ActDialog boxDialog;
	private transient Handler handler;
	/**
	 * Name of the request whose progress the dialog shows (see isOwnerBoxDialog).
	 */
	private transient String dialogOwner;
	/**
	 * Checked before each retry is scheduled. It is set by the dialog cancel button and by
	 * setCancelCommand, and reset whenever a new request starts with numberCalls 0. Without an
	 * Activity (the service) it also drops later requests and replies.
	 */
	private boolean cancelCommand = false;

	/**
	 * ctx may be an Activity (a screen) or the application Context (the service). Only an Activity
	 * gets a dialog.
	 */
	public CtrDispatch(Context ctx) {
		if (ctx instanceof Activity) {
			this.act = (Activity) ctx;
		}
		this.ctx = ctx;
		// The client is keyed by the application Context, so a recreated screen can still cancel
		// what its predecessor sent.
		this.ctxHttp = ctx.getApplicationContext();

		daoRide = new ClsRideAdapter(this.ctxHttp);
		dispApi = new ClsDispatchAsyncHttpClient(this.ctxHttp);
		dispApi.addListener(this);
		if (this.act != null) {
			boxDialog = new ActDialog(this.act, this.act);
			boxDialogListener();
		}
	}

	/**
	 * Only the token is read back. Everything else is rebuilt by restoreClass.
	 */
	private CtrDispatch(Parcel in) {
		this.token = in.readString();
		this.dispListeners = new ArrayList<IneDispatch>();
	}

	public static final Parcelable.Creator<CtrDispatch> CREATOR = new Parcelable.Creator<CtrDispatch>() {
		public CtrDispatch createFromParcel(Parcel in) {
			return new CtrDispatch(in);
		}

		public CtrDispatch[] newArray(int size) {
			return new CtrDispatch[size];
		}
	};

	/**
	 * Besides setting the flag, this cancels the client's outstanding requests.
	 */
	public void setCancelCommand(boolean cancelCommand) {
		this.cancelCommand = cancelCommand;
		if (cancelCommand && this.dispApi != null) {
			this.dispApi.cancelRequests(ctxHttp, true);
		}
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Called by a recreated screen. The same instance comes back when the screen is recreated in
	 * the same process, so the new Activity always replaces the old one, and the dialog is built
	 * again on the new window. The saved dialog is shown again only while a request of this
	 * instance can still answer it (the client survived), and not when it was closing.
	 */
	public void restoreClass(Activity act, Context ctx, ClsDialog stateDialog) {
		boolean requestAlive = (this.dispApi != null);

		this.act = act;
		this.ctx = ctx;
		if (this.dispListeners == null) {
			this.dispListeners = new ArrayList<IneDispatch>();
		}
		if (this.ctxHttp == null) {
			this.ctxHttp = act.getApplicationContext();
		}
		if (this.daoRide == null) {
			this.daoRide = new ClsRideAdapter(this.ctxHttp);
		}
		if (this.dispApi == null) {
			this.dispApi = new ClsDispatchAsyncHttpClient(this.ctxHttp);
			this.dispApi.addListener(this);
		}
		this.boxDialog = new ActDialog(this.act, ctx);
		boxDialogListener();
		if (requestAlive && stateDialog != null
				&& stateDialog.getStatusDialog() != ClsDialog.TypeStatusDialog.CLOSING) {
			this.boxDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(),
					stateDialog.isAtiveCancel());
			this.boxDialog.setDlg(stateDialog);
		}
	}

	/**
	 * Returns the dialog state only while it is showing, and null otherwise.
	 */
	public ClsDialog getStateBoxDialog() {
		if (this.boxDialog != null && this.boxDialog.isShowing()) {
			return this.boxDialog.getDlg();
		} else {
			return null;
		}
	}

	/**
	 * Shows the dialog when hidden. Unlike CtrUser's toggle it never hides a showing dialog, since
	 * a screen may start a second request while the first one's dialog is up.
	 */
	private void setVisibleBoxDialog(int ico, boolean progressBarVisible, boolean ativeCancel) {
		if (this.boxDialog != null && !this.boxDialog.isShowing()) {
			this.boxDialog.show(ico, progressBarVisible, ativeCancel);
		}
	}

	private void setGoneBoxDialog() {
		dialogOwner = null;
		if (this.boxDialog != null) {
			this.boxDialog.dismiss();
		}
	}

	/**
	 * True while the dialog shows the progress of this request, so a reply to a request sent
	 * without a dialog leaves another request's dialog alone.
	 */
	private boolean isOwnerBoxDialog(String request) {
		return boxDialog != null && boxDialog.isShowing() && request.equals(dialogOwner);
	}

	/**
	 * Common start of every request: a first call clears the cancel flag, and with viewBoxDialog
	 * the dialog shows the text and belongs to this request until it ends.
	 */
	private void startRequest(int numberCalls, boolean viewBoxDialog, String request, int text) {
		if (numberCalls == 0) {
			cancelCommand = false;
		}
		if (viewBoxDialog && boxDialog != null) {
			setVisibleBoxDialog(R.drawable.ic_info, true, false);
			boxDialog.setText(ctx.getString(text));
			dialogOwner = request;
		}
	}

	/**
	 * Without an Activity (the service) a cancelled instance sends and reports nothing more, so a
	 * late reply of an old worker cannot act on the service.
	 */
	private boolean isDropped() {
		return cancelCommand && act == null;
	}

	private String getToken() {
		if (token != null) {
			return token;
		}
		return App.getAppStatus().getCrypto().getTokenSalt();
	}

	private boolean isTransient(int code) {
		switch (code) {
		case 80:
		case 81:
		case 96:
		case 97:
		case 98:
		case 99:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Server codes: 1 done, 2 ride not found, 3 session expired; anything else is a failure.
	 */
	private TypeRespInfoDispatch typeResp(int code) {
		switch (code) {
		case 1:
			return TypeRespInfoDispatch.SUCCESS;
		case 2:
			return TypeRespInfoDispatch.OS_NOT_FOUND;
		case 3:
			return TypeRespInfoDispatch.SESSION_EXPIRED;
		default:
			return TypeRespInfoDispatch.FAILURE;
		}
	}

	/**
	 * Schedules the command again after timeSleepFailure, on the main thread, when this is a
	 * screen's request (numberCalls >= 0) that was not cancelled. From the second attempt the
	 * dialog offers a cancel button. Returns false when no retry was scheduled.
	 */
	private boolean retry(int numberCalls, String request, Runnable command) {
		if (numberCalls < 0 || act == null) {
			return false;
		}
		numberCalls++;
		if (isOwnerBoxDialog(request)
				&& numberCalls > 1
				&& boxDialog.getVisibleButton2() != View.VISIBLE) {
			boxDialog.setPositiveButton2(1, act.getString(R.string.lbl_cancel));
		}
		if (cancelCommand) {
			return false;
		}
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.postDelayed(command, timeSleepFailure);
		return true;
	}

	/**
	 * Ends a request. While the dialog shows this request, a message is shown for 3 s and the
	 * listener is told when it closes (onDismiss below); with no message the dialog just closes.
	 * Otherwise the listener is told at once.
	 */
	private void endRequest(TypeRespDispatch typeDisp, TypeRespInfoDispatch typeResp, Object value,
			String message) {
		if (isOwnerBoxDialog(typeDisp.name())) {
			if (message != null && !message.equals("")) {
				dialogOwner = null;
				boxDialog.dismissTimeCustom(message, 3000, value, typeDisp, typeResp, null);
				return;
			}
			setGoneBoxDialog();
		}
		callListener(typeDisp, typeResp, value);
	}

	/**
	 * For the replies that tell the listener at once: closes the dialog if it shows this request.
	 */
	private void endBoxDialog(String request) {
		if (isOwnerBoxDialog(request)) {
			setGoneBoxDialog();
		}
	}

	private void callListener(TypeRespDispatch typeDisp, TypeRespInfoDispatch typeResp, Object value) {
		switch (typeDisp) {
		case GET_TAXI_POST:
			onGetTaxiPost((String) value);
			break;
		case SET_CANCEL_DISPATCH:
			onSetCancelDispatch(typeResp);
			break;
		case GET_INFO_DISPATCH:
			onGetInfoDispatch(typeResp, (String) value);
			break;
		case GET_INFO_LAST_DISPATCH:
			onGetInfoLastDispatch(typeResp);
			break;
		case SET_DISPATCH_STATUS_RENEW:
			onSetDispatchStatusRenew(typeResp);
			break;
		case SET_DISPATCH_TRIPULADO:
			onSetDispatchTripulado(typeResp);
			break;
		case GET_LAST_CORRIDA:
			onGetLastCorrida(typeResp);
			break;
		case GET_LIST_BUSINESS:
			onGetListBusinessName(typeResp, value);
			break;
		case SET_REMOVE_DISPATCH:
			onSetRemoveDispatch(typeResp);
			break;
		default:
			break;
		}
	}

	private void boxDialogListener() {
		this.boxDialog.addListener(new IneDialog() {

			@Override
			public void onDismiss(int screenID, Object result) {

			}

			// Button 2 with code 1 is the cancel button of the retry loops. The pending retry
			// then reports FAILURE instead of repeating.
			@Override
			public void onButton2(int code, Object value) {
				switch (code) {
				case 1:
					cancelCommand = true;
					setGoneBoxDialog();
					break;
				default:
					break;
				}
			}

			@Override
			public void onButton1(int code, Object value) {

			}

			@Override
			public void onActionCode(int code) {

			}

			// Routes the result carried by dismissTimeCustom to the listener once the dialog has
			// closed: typeResp names the request and typeAction is its outcome.
			@Override
			public void onDismiss(Object result, Object typeResp, Object typeAction, String message) {
				if (typeResp instanceof TypeRespDispatch) {
					callListener((TypeRespDispatch) typeResp, (TypeRespInfoDispatch) typeAction, result);
				}
			}

			@Override
			public void onCancel(int screenID) {

			}
		});
	}

	// >>>>>>>>>>>>>> requests

	/**
	 * Asks for a taxi. The listener gets the new ride id, "LIMIT_EXCEEDED", or null.
	 */
	public void getTaxiPost(int numberCalls, ClsDispatch dis, boolean viewBoxDialog) {
		try {
			if (isDropped()) {
				return;
			}
			Log.i(TAG, "getTaxiPost: " + numberCalls);
			startRequest(numberCalls, viewBoxDialog, TypeRespDispatch.GET_TAXI_POST.name(), R.string.lbl_sending);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", dis.getToken() != null ? dis.getToken() : getToken());
			jsonParams.put("sPassenger", dis.getPassenger());
			jsonParams.put("sAddress", dis.getAddress());
			jsonParams.put("sAddressNumber", dis.getAddressNumber());
			jsonParams.put("sComplement", dis.getComplement());
			jsonParams.put("sNeighborhood", dis.getNeighborhood());
			jsonParams.put("sCity", dis.getCity());
			jsonParams.put("sState", dis.getState());
			jsonParams.put("sReference", dis.getReference());
			jsonParams.put("sPhone1", dis.getPhone1());
			jsonParams.put("sPhone2", dis.getPhone2());
			jsonParams.put("sCellphone", dis.getCellphone());
			jsonParams.put("sDestination", dis.getDestination());
			jsonParams.put("sCodClienteVoucher", dis.getCodClienteVoucher());
			jsonParams.put("sPayment", dis.getPayment());
			jsonParams.put("sCC", dis.getcC());
			jsonParams.put("sRegistration", dis.getRegistration());
			jsonParams.put("sDatePrev", dis.getDatePrev());
			jsonParams.put("sQTRSolic", dis.getqTRSolic());
			jsonParams.put("sLat", dis.getLat());
			jsonParams.put("sLng", dis.getLng());
			jsonParams.put("sCodCoop", dis.getCodCoop());
			jsonParams.put("sCompanyID", dis.getCompanyID());
			jsonParams.put("sPassword", dis.getPassword());
			jsonParams.put("sVoucher", dis.getVoucher());
			dispApi.getTaxiPost(numberCalls, dis, jsonParams);
		} catch (Exception e) {
			Log.e(TAG, "getTaxiPost: " + numberCalls + "|" + viewBoxDialog + " Message: " + e.getMessage());
		}
	}

	/**
	 * Reads the ride from the server and keeps it, with the taxi position, in the database.
	 */
	public void getInfoDispatch(int numberCalls, String corridaId, boolean viewBoxDialog) {
		try {
			if (isDropped()) {
				return;
			}
			Log.i(TAG, "getInfoDispatch: " + numberCalls + "|" + corridaId);
			startRequest(numberCalls, viewBoxDialog, TypeRespDispatch.GET_INFO_DISPATCH.name(), R.string.lbl_loading);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", getToken());
			jsonParams.put("sCorridaId", corridaId);
			dispApi.getInfoDispatch(numberCalls, corridaId, jsonParams);
		} catch (Exception e) {
			Log.e(TAG, "getInfoDispatch: " + numberCalls + "|" + corridaId + " Message: " + e.getMessage());
		}
	}

	/**
	 * Asks for the newest ride not finished. The listener gets its id and the server message.
	 */
	public void getLastOS(int numberCalls, boolean viewBoxDialog) {
		try {
			if (isDropped()) {
				return;
			}
			Log.i(TAG, "getLastOS: " + numberCalls);
			startRequest(numberCalls, viewBoxDialog, TypeRespDispatch.GET_LAST_OS.name(), R.string.lbl_loading);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", getToken());
			dispApi.getLastOS(numberCalls, jsonParams);
		} catch (Exception e) {
			Log.e(TAG, "getLastOS: " + numberCalls + " Message: " + e.getMessage());
		}
	}

	/**
	 * The history list from the server is stored, and local rides it no longer lists are dropped.
	 */
	public void getLastCorrida(int numberCalls, boolean viewBoxDialog) {
		try {
			if (isDropped()) {
				return;
			}
			Log.i(TAG, "getLastCorrida: " + numberCalls);
			startRequest(numberCalls, viewBoxDialog, TypeRespDispatch.GET_LAST_CORRIDA.name(), R.string.lbl_loading);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", getToken());
			dispApi.getLastCorrida(numberCalls, jsonParams);
		} catch (Exception e) {
			Log.e(TAG, "getLastCorrida: " + numberCalls + " Message: " + e.getMessage());
		}
	}

	public void setCancelDispatch(int numberCalls, String corridaId, boolean viewBoxDialog) {
		try {
			if (isDropped()) {
				return;
			}
			Log.i(TAG, "setCancelDispatch: " + numberCalls + "|" + corridaId);
			startRequest(numberCalls, viewBoxDialog, TypeRespDispatch.SET_CANCEL_DISPATCH.name(), R.string.lbl_sending);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", getToken());
			jsonParams.put("sCorridaId", corridaId);
			dispApi.setCancelDispatch(numberCalls, corridaId, jsonParams);
		} catch (Exception e) {
			Log.e(TAG, "setCancelDispatch: " + numberCalls + "|" + corridaId + " Message: " + e.getMessage());
		}
	}

	public void setDispatchTripulado(int numberCalls, String corridaId, boolean viewBoxDialog) {
		try {
			if (isDropped()) {
				return;
			}
			Log.i(TAG, "setDispatchTripulado: " + numberCalls + "|" + corridaId);
			startRequest(numberCalls, viewBoxDialog, TypeRespDispatch.SET_DISPATCH_TRIPULADO.name(), R.string.lbl_sending);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", getToken());
			jsonParams.put("sCorridaId", corridaId);
			dispApi.setDispatchTripulado(numberCalls, corridaId, jsonParams);
		} catch (Exception e) {
			Log.e(TAG, "setDispatchTripulado: " + numberCalls + "|" + corridaId + " Message: " + e.getMessage());
		}
	}

	public void setDispatchStatusRenew(int numberCalls, String corridaId, boolean viewBoxDialog) {
		try {
			if (isDropped()) {
				return;
			}
			Log.i(TAG, "setDispatchStatusRenew: " + numberCalls + "|" + corridaId);
			startRequest(numberCalls, viewBoxDialog, TypeRespDispatch.SET_DISPATCH_STATUS_RENEW.name(), R.string.lbl_sending);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", getToken());
			jsonParams.put("sCorridaId", corridaId);
			dispApi.setDispatchStatusRenew(numberCalls, corridaId, jsonParams);
		} catch (Exception e) {
			Log.e(TAG, "setDispatchStatusRenew: " + numberCalls + "|" + corridaId + " Message: " + e.getMessage());
		}
	}

	/**
	 * Removes the ride from the account's history; on success the local row goes too.
	 */
	public void setRemoveDispatch(int numberCalls, String corridaId, boolean viewBoxDialog) {
		try {
			if (isDropped()) {
				return;
			}
			Log.i(TAG, "setRemoveDispatch: " + numberCalls + "|" + corridaId);
			startRequest(numberCalls, viewBoxDialog, TypeRespDispatch.SET_REMOVE_DISPATCH.name(), R.string.lbl_sending);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", getToken());
			jsonParams.put("sCorridaId", corridaId);
			dispApi.setRemoveDispatch(numberCalls, corridaId, jsonParams);
		} catch (Exception e) {
			Log.e(TAG, "setRemoveDispatch: " + numberCalls + "|" + corridaId + " Message: " + e.getMessage());
		}
	}

	/**
	 * Businesses whose name matches the filter. The listener gets the list, or the server's
	 * message (a String) when none matched.
	 */
	public void getListBusinessName(int numberCalls, String filter, boolean viewBoxDialog) {
		try {
			if (isDropped()) {
				return;
			}
			Log.i(TAG, "getListBusinessName: " + numberCalls + "|" + filter);
			startRequest(numberCalls, viewBoxDialog, TypeRespDispatch.GET_LIST_BUSINESS.name(), R.string.lbl_loading);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", getToken());
			jsonParams.put("sFilter", filter);
			dispApi.getListBusinessName(numberCalls, filter, jsonParams);
		} catch (Exception e) {
			Log.e(TAG, "getListBusinessName: " + numberCalls + "|" + filter + " Message: " + e.getMessage());
		}
	}

	/**
	 * The business name for a code ("" when the code is unknown).
	 */
	public void getBusinessName(int numberCalls, String code, boolean viewBoxDialog) {
		try {
			if (isDropped()) {
				return;
			}
			Log.i(TAG, "getBusinessName: " + numberCalls + "|" + code);
			startRequest(numberCalls, viewBoxDialog, GET_BUSINESS_NAME, R.string.lbl_loading);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", getToken());
			jsonParams.put("sCode", code);
			dispApi.getBusinessName(numberCalls, code, jsonParams);
		} catch (Exception e) {
			Log.e(TAG, "getBusinessName: " + numberCalls + "|" + code + " Message: " + e.getMessage());
		}
	}

	/**
	 * Taxis around a point, for the map. Coordinates go out with a decimal comma, as in
	 * getTaxiPost.
	 */
	public void getVtrsPerimeter(int numberCalls, double lat, double lng, boolean viewBoxDialog) {
		try {
			if (isDropped()) {
				return;
			}
			Log.i(TAG, "getVtrsPerimeter: " + numberCalls + "|" + lat + "|" + lng);
			startRequest(numberCalls, viewBoxDialog, GET_VTRS_PERIMETER, R.string.lbl_loading);
			String sLat = String.valueOf(lat).replace(".", ",");
			String sLng = String.valueOf(lng).replace(".", ",");
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", getToken());
			jsonParams.put("sLat", sLat);
			jsonParams.put("sLng", sLng);
			dispApi.getVtrsPerimeter(numberCalls, sLat, sLng, jsonParams);
		} catch (Exception e) {
			Log.e(TAG, "getVtrsPerimeter: " + numberCalls + " Message: " + e.getMessage());
		}
	}

	/**
	 * The stored ride with its route, newest position first; null when it is not stored.
	 */
	public ClsRide getRide(String corridaId) {
		return daoRide.getRide(corridaId);
	}

	/**
	 * The stored history, newest first, at most LIMIT_RIDE rides.
	 */
	public ArrayList<ClsRide> getRideLimit() {
		return daoRide.getRideList(LIMIT_RIDE);
	}

	// <<<<<<<<<<<<<< requests

	// >>>>>>>>>>>>>> replies (IneDispHttp)

	@Override
	public void onGetTaxiPostHttp(final int numberCalls, final ClsDispatch dis, ClsMessageHttpClient resp) {
		if (isDropped()) {
			return;
		}
		Log.i(TAG, "onGetTaxiPostHttp: " + resp.getCode() + "|" + resp.getValue() + "|" + resp.getTypeMessage());
		if (isTransient(resp.getCode())) {
			if (!retry(numberCalls, TypeRespDispatch.GET_TAXI_POST.name(), new Runnable() {
				@Override
				public void run() {
					getTaxiPost(numberCalls + 1, dis, false);
				}
			})) {
				endRequest(TypeRespDispatch.GET_TAXI_POST, TypeRespInfoDispatch.FAILURE, null, null);
			}
		} else if (resp.getCode() == 1) {
			endRequest(TypeRespDispatch.GET_TAXI_POST, TypeRespInfoDispatch.SUCCESS, resp.getValue(), null);
		} else if (resp.getCode() == 2) {
			endRequest(TypeRespDispatch.GET_TAXI_POST, TypeRespInfoDispatch.FAILURE, "LIMIT_EXCEEDED",
					resp.getDescription());
		} else {
			endRequest(TypeRespDispatch.GET_TAXI_POST, typeResp(resp.getCode()), null, resp.getDescription());
		}
	}

	@Override
	public void onSetCancelDispatchHttp(final int numberCalls, final String corridaId, ClsMessageHttpClient resp) {
		if (isDropped()) {
			return;
		}
		Log.i(TAG, "onSetCancelDispatchHttp: " + resp.getCode() + "|" + corridaId);
		if (isTransient(resp.getCode())) {
			if (!retry(numberCalls, TypeRespDispatch.SET_CANCEL_DISPATCH.name(), new Runnable() {
				@Override
				public void run() {
					setCancelDispatch(numberCalls + 1, corridaId, false);
				}
			})) {
				endRequest(TypeRespDispatch.SET_CANCEL_DISPATCH, TypeRespInfoDispatch.FAILURE, null, null);
			}
		} else if (resp.getCode() == 1) {
			endRequest(TypeRespDispatch.SET_CANCEL_DISPATCH, TypeRespInfoDispatch.SUCCESS, null, null);
		} else {
			endRequest(TypeRespDispatch.SET_CANCEL_DISPATCH, typeResp(resp.getCode()), null, resp.getDescription());
		}
	}

	@Override
	public void onGetInfoDispatchHttp(final int numberCalls, final String corridaId, ClsRide ride, ClsRoute route,
			ClsMessageHttpClient resp) {
		if (isDropped()) {
			return;
		}
		Log.i(TAG, "onGetInfoDispatchHttp: " + resp.getCode() + "|" + corridaId);
		if (isTransient(resp.getCode())) {
			if (!retry(numberCalls, TypeRespDispatch.GET_INFO_DISPATCH.name(), new Runnable() {
				@Override
				public void run() {
					getInfoDispatch(numberCalls + 1, corridaId, false);
				}
			})) {
				endRequest(TypeRespDispatch.GET_INFO_DISPATCH, TypeRespInfoDispatch.FAILURE, corridaId, null);
			}
		} else if (resp.getCode() == 1) {
			daoRide.saveRide(ride, route);
			endRequest(TypeRespDispatch.GET_INFO_DISPATCH, TypeRespInfoDispatch.SUCCESS, corridaId, null);
		} else {
			endRequest(TypeRespDispatch.GET_INFO_DISPATCH, typeResp(resp.getCode()), corridaId,
					resp.getDescription());
		}
	}

	/**
	 * No request of this class asks for it; a reply is still kept like getInfoDispatch's.
	 */
	@Override
	public void onGetInfoLastDispatchHttp(int numberCalls, ClsRide ride, ClsRoute route, ClsMessageHttpClient resp) {
		if (isDropped()) {
			return;
		}
		Log.i(TAG, "onGetInfoLastDispatchHttp: " + resp.getCode());
		if (resp.getCode() == 1) {
			daoRide.saveRide(ride, route);
			endRequest(TypeRespDispatch.GET_INFO_LAST_DISPATCH, TypeRespInfoDispatch.SUCCESS, null, null);
		} else {
			endRequest(TypeRespDispatch.GET_INFO_LAST_DISPATCH, typeResp(resp.getCode()), null, null);
		}
	}

	/**
	 * The listener gets (type, corridaId, message). The message is the server's text, and null
	 * for a failure of the connection itself.
	 */
	@Override
	public void onGetLastOSHttp(final int numberCalls, String corridaId, ClsMessageHttpClient resp) {
		if (isDropped()) {
			return;
		}
		Log.i(TAG, "onGetLastOSHttp: " + resp.getCode() + "|" + corridaId);
		if (isTransient(resp.getCode())) {
			if (!retry(numberCalls, TypeRespDispatch.GET_LAST_OS.name(), new Runnable() {
				@Override
				public void run() {
					getLastOS(numberCalls + 1, false);
				}
			})) {
				endBoxDialog(TypeRespDispatch.GET_LAST_OS.name());
				onGetLastOS(TypeRespInfoDispatch.FAILURE, null, null);
			}
		} else {
			endBoxDialog(TypeRespDispatch.GET_LAST_OS.name());
			onGetLastOS(typeResp(resp.getCode()), corridaId, resp.getDescription());
		}
	}

	@Override
	public void onSetDispatchStatusRenewHttp(final int numberCalls, final String corridaId,
			ClsMessageHttpClient resp) {
		if (isDropped()) {
			return;
		}
		Log.i(TAG, "onSetDispatchStatusRenewHttp: " + resp.getCode() + "|" + corridaId);
		if (isTransient(resp.getCode())) {
			if (!retry(numberCalls, TypeRespDispatch.SET_DISPATCH_STATUS_RENEW.name(), new Runnable() {
				@Override
				public void run() {
					setDispatchStatusRenew(numberCalls + 1, corridaId, false);
				}
			})) {
				endRequest(TypeRespDispatch.SET_DISPATCH_STATUS_RENEW, TypeRespInfoDispatch.FAILURE, null, null);
			}
		} else if (resp.getCode() == 1) {
			endRequest(TypeRespDispatch.SET_DISPATCH_STATUS_RENEW, TypeRespInfoDispatch.SUCCESS, null, null);
		} else {
			endRequest(TypeRespDispatch.SET_DISPATCH_STATUS_RENEW, typeResp(resp.getCode()), null,
					resp.getDescription());
		}
	}

	@Override
	public void onSetDispatchTripuladoHttp(final int numberCalls, final String corridaId, ClsMessageHttpClient resp) {
		if (isDropped()) {
			return;
		}
		Log.i(TAG, "onSetDispatchTripuladoHttp: " + resp.getCode() + "|" + corridaId);
		if (isTransient(resp.getCode())) {
			if (!retry(numberCalls, TypeRespDispatch.SET_DISPATCH_TRIPULADO.name(), new Runnable() {
				@Override
				public void run() {
					setDispatchTripulado(numberCalls + 1, corridaId, false);
				}
			})) {
				endRequest(TypeRespDispatch.SET_DISPATCH_TRIPULADO, TypeRespInfoDispatch.FAILURE, null, null);
			}
		} else if (resp.getCode() == 1) {
			endRequest(TypeRespDispatch.SET_DISPATCH_TRIPULADO, TypeRespInfoDispatch.SUCCESS, null, null);
		} else {
			endRequest(TypeRespDispatch.SET_DISPATCH_TRIPULADO, typeResp(resp.getCode()), null,
					resp.getDescription());
		}
	}

	/**
	 * listRideSerie is ",12,15": the ids the server still lists.
	 */
	@Override
	public void onGetLastCorridaHttp(final int numberCalls, ArrayList<ClsRide> ride, String listRideSerie,
			ClsMessageHttpClient resp) {
		if (isDropped()) {
			return;
		}
		Log.i(TAG, "onGetLastCorridaHttp: " + resp.getCode() + "|" + listRideSerie);
		if (isTransient(resp.getCode())) {
			if (!retry(numberCalls, TypeRespDispatch.GET_LAST_CORRIDA.name(), new Runnable() {
				@Override
				public void run() {
					getLastCorrida(numberCalls + 1, false);
				}
			})) {
				endRequest(TypeRespDispatch.GET_LAST_CORRIDA, TypeRespInfoDispatch.FAILURE, null, null);
			}
		} else if (resp.getCode() == 1) {
			List<String> ids = new ArrayList<String>();
			for (String id : listRideSerie.split(",")) {
				if (!id.equals("")) {
					ids.add(id);
				}
			}
			daoRide.deleteRideNotIn(ids);
			for (ClsRide obj : ride) {
				daoRide.saveRide(obj, null);
			}
			endRequest(TypeRespDispatch.GET_LAST_CORRIDA, TypeRespInfoDispatch.SUCCESS, null, null);
		} else {
			endRequest(TypeRespDispatch.GET_LAST_CORRIDA, typeResp(resp.getCode()), null, resp.getDescription());
		}
	}

	/**
	 * With businesses found the listener gets the list; with none, the message the server put
	 * in the list's last element.
	 */
	@Override
	public void onGetListBusinessNameHttp(final int numberCalls, final String filter, ArrayList<ClsBusiness> bus,
			ClsMessageHttpClient resp) {
		if (isDropped()) {
			return;
		}
		Log.i(TAG, "onGetListBusinessNameHttp: " + resp.getCode() + "|" + filter);
		if (isTransient(resp.getCode())) {
			if (!retry(numberCalls, TypeRespDispatch.GET_LIST_BUSINESS.name(), new Runnable() {
				@Override
				public void run() {
					getListBusinessName(numberCalls + 1, filter, false);
				}
			})) {
				endRequest(TypeRespDispatch.GET_LIST_BUSINESS, TypeRespInfoDispatch.FAILURE, null, null);
			}
		} else if (resp.getCode() == 1) {
			if (bus.size() == 0 && resp.getValue() != null) {
				endRequest(TypeRespDispatch.GET_LIST_BUSINESS, TypeRespInfoDispatch.SUCCESS, resp.getValue(), null);
			} else {
				endRequest(TypeRespDispatch.GET_LIST_BUSINESS, TypeRespInfoDispatch.SUCCESS, bus, null);
			}
		} else {
			endRequest(TypeRespDispatch.GET_LIST_BUSINESS, typeResp(resp.getCode()), null, resp.getDescription());
		}
	}

	@Override
	public void onGetBusinessNameHttp(final int numberCalls, final String code, String name,
			ClsMessageHttpClient resp) {
		if (isDropped()) {
			return;
		}
		Log.i(TAG, "onGetBusinessNameHttp: " + resp.getCode() + "|" + code + "|" + name);
		if (isTransient(resp.getCode())) {
			if (!retry(numberCalls, GET_BUSINESS_NAME, new Runnable() {
				@Override
				public void run() {
					getBusinessName(numberCalls + 1, code, false);
				}
			})) {
				endBoxDialog(GET_BUSINESS_NAME);
				onGetBusinessName(TypeRespInfoDispatch.FAILURE, null);
			}
		} else {
			endBoxDialog(GET_BUSINESS_NAME);
			onGetBusinessName(typeResp(resp.getCode()), name);
		}
	}

	@Override
	public void onSetRemoveDispatchHttp(final int numberCalls, final String corridaId, ClsMessageHttpClient resp) {
		if (isDropped()) {
			return;
		}
		Log.i(TAG, "onSetRemoveDispatchHttp: " + resp.getCode() + "|" + corridaId);
		if (isTransient(resp.getCode())) {
			if (!retry(numberCalls, TypeRespDispatch.SET_REMOVE_DISPATCH.name(), new Runnable() {
				@Override
				public void run() {
					setRemoveDispatch(numberCalls + 1, corridaId, false);
				}
			})) {
				endRequest(TypeRespDispatch.SET_REMOVE_DISPATCH, TypeRespInfoDispatch.FAILURE, null, null);
			}
		} else if (resp.getCode() == 1) {
			daoRide.deleteRide(corridaId);
			endRequest(TypeRespDispatch.SET_REMOVE_DISPATCH, TypeRespInfoDispatch.SUCCESS, null, null);
		} else {
			endRequest(TypeRespDispatch.SET_REMOVE_DISPATCH, typeResp(resp.getCode()), null, resp.getDescription());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onGetVtrsPerimeterHttp(final int numberCalls, final String lat, final String lon,
			ClsMessageHttpClient resp) {
		if (isDropped()) {
			return;
		}
		Log.i(TAG, "onGetVtrsPerimeterHttp: " + resp.getCode() + "|" + lat + "|" + lon);
		if (isTransient(resp.getCode())) {
			if (!retry(numberCalls, GET_VTRS_PERIMETER, new Runnable() {
				@Override
				public void run() {
					getVtrsPerimeter(numberCalls + 1, Double.parseDouble(lat.replace(",", ".")),
							Double.parseDouble(lon.replace(",", ".")), false);
				}
			})) {
				endBoxDialog(GET_VTRS_PERIMETER);
				onGetVtrsPerimeter(TypeRespInfoDispatch.FAILURE, null);
			}
		} else {
			endBoxDialog(GET_VTRS_PERIMETER);
			onGetVtrsPerimeter(typeResp(resp.getCode()), (List<ClsMarkerTaxi>) resp.getValue());
		}
	}

	// <<<<<<<<<<<<<< replies

	// >>>>>>>>>>>>>> events

	private void onGetTaxiPost(String corridaId) {
		for (IneDispatch ine : dispListeners) {
			ine.onGetTaxiPost(corridaId);
		}
	}

	private void onSetCancelDispatch(TypeRespInfoDispatch typeResp) {
		for (IneDispatch ine : dispListeners) {
			ine.onSetCancelDispatch(typeResp);
		}
	}

	private void onGetInfoDispatch(TypeRespInfoDispatch typeResp, String corridaId) {
		for (IneDispatch ine : dispListeners) {
			ine.onGetInfoDispatch(typeResp, corridaId);
		}
	}

	private void onGetInfoLastDispatch(TypeRespInfoDispatch typeResp) {
		for (IneDispatch ine : dispListeners) {
			ine.onGetInfoLastDispatch(typeResp);
		}
	}

	private void onGetLastOS(TypeRespInfoDispatch typeResp, String corridaId, String message) {
		for (IneDispatch ine : dispListeners) {
			ine.onGetLastOS(typeResp, corridaId, message);
		}
	}

	private void onSetDispatchStatusRenew(TypeRespInfoDispatch typeResp) {
		for (IneDispatch ine : dispListeners) {
			ine.onSetDispatchStatusRenew(typeResp);
		}
	}

	private void onSetDispatchTripulado(TypeRespInfoDispatch typeResp) {
		for (IneDispatch ine : dispListeners) {
			ine.onSetDispatchTripulado(typeResp);
		}
	}

	private void onGetLastCorrida(TypeRespInfoDispatch typeResp) {
		for (IneDispatch ine : dispListeners) {
			ine.onGetLastCorrida(typeResp);
		}
	}

	private void onGetListBusinessName(TypeRespInfoDispatch typeResp, Object listBusiness) {
		for (IneDispatch ine : dispListeners) {
			ine.onGetListBusinessName(typeResp, listBusiness);
		}
	}

	private void onGetBusinessName(TypeRespInfoDispatch typeResp, String businessName) {
		for (IneDispatch ine : dispListeners) {
			ine.onGetBusinessName(typeResp, businessName);
		}
	}

	private void onSetRemoveDispatch(TypeRespInfoDispatch typeResp) {
		for (IneDispatch ine : dispListeners) {
			ine.onSetRemoveDispatch(typeResp);
		}
	}

	private void onGetVtrsPerimeter(TypeRespInfoDispatch typeResp, List<ClsMarkerTaxi> markerTaxi) {
		for (IneDispatch ine : dispListeners) {
			ine.onGetVtrsPerimeter(typeResp, markerTaxi);
		}
	}

	// <<<<<<<<<<<<<< events

	/**
	 * Each screen registers one listener; a new one replaces the previous, so after a restore the
	 * new screen is the one told.
	 */
	public void addListener(IneDispatch listener) {
		if (dispListeners == null) {
			dispListeners = new ArrayList<IneDispatch>();
		}
		dispListeners.clear();
		dispListeners.add(listener);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(token);
	}
}
