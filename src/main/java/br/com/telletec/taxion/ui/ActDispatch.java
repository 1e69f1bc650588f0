/*
 * Follows one ride request on screen. It writes the ride id (and a token when one exists) to the
 * "SerDisp" shared preferences, then starts and binds SerDispatch. Each non-null ClsRide the
 * service reports redraws the detail fields and map markers. controlScreen turns the ride's status
 * flag into a ClsDispatchLayout, which refreshDataLayout and refreshDataView apply to the views,
 * while statusDispatchNew remembers the last flag so one-time reactions fire once per change. User
 * actions go through CtrDispatch, whose IneDispatch callbacks restart the service, reload history
 * or close the screen. onSaveInstanceState and restoreActivity carry all of this across
 * recreation.
 */
package br.com.telletec.taxion.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.AdpHistory;
import br.com.telletec.taxion.adapter.AdpMenuRide;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsCustomRelativeLayout;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsDispatchLayout;
import br.com.telletec.taxion.model.ClsHistory;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.ClsStatusDispatch;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.util.ClsUtil;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the ongoing dispatch on the map and the ride history.
 */
public class ActDispatch extends FragmentActivity {
	private final String TAG = "ActDispatch";
	/**
	 * Rebuilt by each fitMapToMarkers call that has both markers, and only read inside that call.
	 */
	private LatLngBounds.Builder builder;
	// Service
	private SerDispatch mServ;
	/**
	 * Set by doBindService and cleared by doUnbindService, so onDestroy unbinds only after a bind
	 * request was made.
	 */
	private boolean mIsBound = false;

	/**
	 * Ride id read from the launching Intent by loadData and written to the "SerDisp" preferences
	 * on a fresh start. Picking a ride from history writes the preferences directly and leaves
	 * this field as it was.
	 */
	String corridaId = null;
	/**
	 * Null whenever the marker is not on the map; fitMapToMarkers and viewMarkerMaps test these to
	 * decide what to draw and what to frame.
	 */
	private Marker markerTaxi, markerUser;
	private ListView lst;
	/**
	 * Replaced each time loadDataHistory(list) runs; both list click handlers read their row from
	 * it by position.
	 */
	private AdpHistory adpHistory;

	// Layout
	private ClsDispatchLayout.TypeLayout typeLayout = ClsDispatchLayout.TypeLayout.LOADING;
	/**
	 * Last footer mode applied by viewLayoutFoot; it is saved in onSaveInstanceState and reused
	 * unchanged by controlScreen for flag N.
	 */
	private ClsDispatchLayout.TypeFoot typeFoot = ClsDispatchLayout.TypeFoot.GONE;
	/**
	 * Changed by viewDetails only when its save argument is true, so a temporary hide does not
	 * overwrite the remembered panel mode.
	 */
	private ClsDispatchLayout.TypeDetails typeDetails = ClsDispatchLayout.TypeDetails.GONE;
	/**
	 * Active tab. animationDispatch only swaps in the awaiting panel while this is ONGOING, so a
	 * reload started from History does not cover the list.
	 */
	private ClsDispatchLayout.TypeMenu typeMenu = ClsDispatchLayout.TypeMenu.ONGOING;

	// Others
	private boolean cancelMonitor = false;
	/**
	 * Reset to FIRST_ACCESS by clearActivity and carried across recreation through the saved
	 * state.
	 */
	private ClsDispatchLayout.TypeStatusDipatch statusDispatch = ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS;
	/**
	 * Last status flag handled by controlScreen and whether it is new. controlScreen marks it
	 * FIRST_ACCESS when the flag differs and NONE after handling. Callers set status "-1" with
	 * NONE before restarting the service, so the next real flag always counts as a change.
	 */
	private ClsStatusDispatch statusDispatchNew = new ClsStatusDispatch();
    private Thread thrMonitorDispatch;

	// Objects
	private SupportMapFragment mapFragment;
	/**
	 * Obtained in gMapsMainListeners; clearActivity, addMakerMap and fitMapToMarkers all draw on
	 * it, so initializeMaps must run before any of them.
	 */
	private GoogleMap gMap;
	/**
	 * One dialog serves alerts, confirmations and the time-out prompt. The screen id given to its
	 * buttons tells the dialogListeners callbacks which action to run. restoreDialog may replace
	 * it after recreation.
	 */
	private ActDialog loadingDialog;
	private ClsCustomRelativeLayout lytMaps;
	private RelativeLayout lytHistory, lytAwaitingDispatch, lytDetails, lytFooter;
	private LinearLayout lytAction, lytStatus;
	/**
	 * Latest ride reported by the service or restored from state; the tripulado, cancel and
	 * screen-3 dialog handlers read its id.
	 */
	private ClsRide ride;
	/**
	 * Created or deserialized in restoreActivity. closeObjectMemory sets its cancel command and
	 * then nulls it, so nothing may call it once the screen starts closing.
	 */
	private CtrDispatch ctrDisp;
	/**
	 * Last layout computed by controlScreen. The Ongoing tab and loadInfoDispatch reapply it, and
	 * it is saved so a recreated screen can redraw the footer buttons.
	 */
	private ClsDispatchLayout statusDisp;
	/**
	 * Rows currently in the history adapter, kept so onSaveInstanceState can store them without
	 * asking CtrDispatch again.
	 */
	private ArrayList<ClsHistory> hisTemp;

	// buttons
	private ImageButton btnBack, btnDetails;
	private Button btnOngoing, btnHistory, btnTripulado, btnCancel;

	// Widgets
	private ImageView ivLoading, ivStatus, ivScheduled;
	private TextView txtInfoDispatch, txtStatus;
	/**
	 * Detail fields filled by loadInfoDispatch and emptied by clearActivity; the two phone fields
	 * also act as buttons that start a call.
	 */
	private EditText txtOs, txtPlaca, txtViatura, txtCooperado, txtCooperadoPhone, txtCoop, txtCoopPhone, txtOrigin,
			txtDestination, txtPrevision;
	/**
	 * Initial camera target built from the Intent's latitude/longitude extras. It is saved as
	 * "lat|lng" text and parsed back on restore, and stays null if the Intent had no extras.
	 */
	private LatLng addressConfig;
	/**
	 * Frame animations currently playing for the loading and status images; animationDispatch
	 * stops and clears both before starting either one.
	 */
	private AnimationDrawable frameAniLoading, frameAniDispatch;

	/**
	 * Order matters. Views are looked up first and listeners attached. restoreActivity then
	 * creates loadingDialog and ctrDisp, which dialogListeners and dispListeners register on, so
	 * those two must come last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Slide-in entry that pairs with the slide-right exit used by closeActivity and
		// callHistory.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		setContentView(R.layout.lyt_act_dispatch);

		initializeObjects();
		loadListeners();
		restoreActivity(savedInstanceState);
		// Must follow restoreActivity, because restoreDialog may swap in a new loadingDialog and
		// the listener has to be attached to the instance that is finally shown.
		dialogListeners();
		dispListeners();
	}

	/**
	 * Caches the views the rest of the class uses. Any exception here is ignored, so a field whose
	 * lookup failed stays null until it is first used.
	 */
	private void initializeObjects() {
		try {
			btnBack = (ImageButton) findViewById(R.id.imgBack);
			btnDetails = (ImageButton) findViewById(R.id.imgDetails);
			// Buttons
			btnOngoing = (Button) findViewById(R.id.btnOngoing);
			btnHistory = (Button) findViewById(R.id.btnHistory);
			// Layouts
			lytMaps = (ClsCustomRelativeLayout) findViewById(R.id.lytMaps);
			lytHistory = (RelativeLayout) findViewById(R.id.lytHistory);
			lytAwaitingDispatch = (RelativeLayout) findViewById(R.id.lytAwaitingDispatch);
			lytDetails = (RelativeLayout) findViewById(R.id.lytDetails);
			lytFooter = (RelativeLayout) findViewById(R.id.lytFooter);
			// Linear Layouts
			lytAction = (LinearLayout) findViewById(R.id.lytAction);
			lytStatus = (LinearLayout) findViewById(R.id.lytStatus);
			// image view
			txtStatus = (TextView) findViewById(R.id.txtStatus);
			ivLoading = (ImageView) findViewById(R.id.ivLoading);
			// These backgrounds are frame animations that animationDispatch later casts to
			// AnimationDrawable and starts.
			ivLoading.setBackgroundResource(R.drawable.list_image_loading);
			ivStatus = (ImageView) findViewById(R.id.ivStatus);
			ivStatus.setBackgroundResource(R.drawable.list_image_awaiting_dispatch);
			ivScheduled = (ImageView) findViewById(R.id.ivScheduled);
			// text views
			txtInfoDispatch = (TextView) findViewById(R.id.txtInfoDispatch);
			// Buttons
			btnTripulado = (Button) findViewById(R.id.btnTripulado);
			btnCancel = (Button) findViewById(R.id.btnCancel);
			// listview
			lst = (ListView) findViewById(R.id.lvHistory);
			// txt detalhes da corrida
			txtOs = (EditText) findViewById(R.id.txtOs);
			txtPlaca = (EditText) findViewById(R.id.txtPlaca);
			txtViatura = (EditText) findViewById(R.id.txtViatura);
			txtCooperado = (EditText) findViewById(R.id.txtCooperado);
			txtCooperadoPhone = (EditText) findViewById(R.id.txtCooperadoPhone);
			txtCoop = (EditText) findViewById(R.id.txtCoop);
			txtCoopPhone = (EditText) findViewById(R.id.txtCoopPhone);
			txtOrigin = (EditText) findViewById(R.id.txtOrigin);
			txtDestination = (EditText) findViewById(R.id.txtDestination);
			txtPrevision = (EditText) findViewById(R.id.txtPrevision);
		} catch (Exception ex) {
		}

	}

	/**
	 * Click handlers rely on ride, statusDisp, loadingDialog and ctrDisp, which are only set by
	 * restoreActivity or by service callbacks, so they work once onCreate has finished.
	 */
	private void loadListeners() {
		try {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeActivity(RESULT_CANCELED);
				}
			});

			// Not focusable on touch, so a tap fires the click listener instead of opening the
			// keyboard. An empty field does nothing; otherwise a yes/no dialog with screen id 5
			// asks before onButton1 dials.
			txtCooperadoPhone.setFocusableInTouchMode(false);
			txtCooperadoPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!txtCooperadoPhone.getText().toString().equals("")) {
						dialogCall(getString(R.string.msg_dispatch_1), 5);
					}
				}
			});

			// Same pattern for the second phone field, routed to onButton1 with screen id 2.
			txtCoopPhone.setFocusableInTouchMode(false);
			txtCoopPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!txtCoopPhone.getText().toString().equals("")) {
						dialogCall(getString(R.string.msg_dispatch_3), 2);
					}
				}
			});

			// Returns to the Ongoing tab. It reapplies the last computed layout and button state
			// if a status has arrived, otherwise it shows the loading panel, and then refills the
			// fields and markers from the current ride.
			btnOngoing.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					viewTypeMenu(ClsDispatchLayout.TypeMenu.ONGOING);
					if (statusDisp != null) {
						refreshDataLayout(statusDisp);
						refreshDataView(statusDisp);
					} else {
						viewLayoutNew(ClsDispatchLayout.TypeLayout.LOADING);
					}
					if (ride != null) {
						loadInfoDispatch(ride);
					}
				}
			});

			// The History tab hides the details panel with save set to false, so typeDetails still
			// holds the mode that was shown for the ride.
			btnHistory.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					viewTypeMenu(ClsDispatchLayout.TypeMenu.HISTORY);
					viewLayoutNew(ClsDispatchLayout.TypeLayout.HISTORY);
					viewDetails(ClsDispatchLayout.TypeDetails.GONE, false);
					viewLayoutFoot(ClsDispatchLayout.TypeFoot.GONE);
				}
			});

			btnTripulado.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Needs a known ride with a non-empty id. Otherwise an alert with
					// lbl_no_os_found is shown through dismissTime and nothing is sent.
					if (ride != null && !ride.getCorridaId().equals("")) {
						setDispatchTripuladoControl(ride.getCorridaId());
					} else {
						loadingDialog.show(R.drawable.ic_alert, false, false);
						loadingDialog.dismissTime(ActDispatch.this.getString(R.string.lbl_no_os_found), 1, 3000, null);
					}
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same guard as the tripulado button. A valid ride opens the confirmation
					// whose yes button (screen id 3) sends the cancel.
					if (ride != null && !ride.getCorridaId().equals("")) {
						dialogCancelDispatch();
					} else {
						loadingDialog.show(R.drawable.ic_alert, false, false);
						loadingDialog.dismissTime(ActDispatch.this.getString(R.string.lbl_no_os_found), 1, 3000, null);
					}
				}
			});

			btnDetails.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles between MAXIMISED and MINIMIZED; this expression never yields GONE,
					// so the button stays visible in both states.
					viewDetails(lytDetails.getVisibility() == View.VISIBLE ? ClsDispatchLayout.TypeDetails.MINIMIZED
							: ClsDispatchLayout.TypeDetails.MAXIMISED, true);
				}
			});

			// ListView
			lst.setTextFilterEnabled(true);
			// Transparent cache hint keeps rows from drawing a solid background while the list
			// scrolls.
			lst.setCacheColorHint(Color.TRANSPARENT);
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					// A tap clears the markers and fields, clears cancelMonitor so
					// getLastCorridaControl will run again, and loads the chosen ride through
					// callDispatchSelect.
					clearActivity();
					cancelMonitor = false;
					final ClsHistory his = adpHistory.getItemOs(position);
					callDispatchSelect(his);
				}
			});

			lst.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
					ClsHistory his = adpHistory.getItemOs(position);

					// callHistory parses the row's latitude, so rows without one skip the menu and
					// are simply opened. Rows with a latitude get the three-option menu.
					if (his.getLat() == null) {
						clearActivity();
						cancelMonitor = false;
						callDispatchSelect(his);
					} else {
						menuHistory(his);
					}
					return true;
				}
			});

			// Objects
			lytMaps.setEventChangedListener(new ClsCustomRelativeLayout.EventChangeListener() {

				@Override
				public void onSizeChanged() {
					// Refits the camera to the markers 500 ms after the map container reports a
					// size change.
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							fitMapToMarkers();
						}
					}, 500);
				}

				@Override
				public void onActionUp() {
				}

				@Override
				public void onActionMove() {
				}

				@Override
				public void onActionDown() {

				}
			});
		} catch (Exception ex) {

		}
	}

	/**
	 * Reactions to CtrDispatch results. Only SUCCESS, or OS_NOT_FOUND for the last-OS query, leads
	 * to any action; other responses and the remaining callbacks do nothing here.
	 */
	private void dispListeners() {
		ctrDisp.addListener(new IneDispatch() {

			@Override
			public void onSetDispatchStatusRenew(TypeRespInfoDispatch typeResp) {
				// After a successful renew, the stored ride id is set to null before SerDispatch
				// restarts. statusDispatchNew is reset to "-1"/NONE so the first flag the service
				// then reports is handled as new.
				if (typeResp == TypeRespInfoDispatch.SUCCESS) {
					viewDetails(ClsDispatchLayout.TypeDetails.GONE, true);
					animationDispatch(TypeAniDispatch.LOADING);
					SharedPreferences sharedPreferences = getSharedPreferences("SerDisp", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("corridaId", null);
					editor.commit();
					Intent i = new Intent(ActDispatch.this, SerDispatch.class);
					statusDispatchNew.setStatus("-1");
					statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);
					startService(i);
				}
			}

			@Override
			public void onSetCancelDispatch(TypeRespInfoDispatch typeResp) {
				if (typeResp == TypeRespInfoDispatch.SUCCESS) {
					// A successful cancel ends the screen with RESULT_OK, which also stops
					// SerDispatch in closeActivity.
					closeActivity(RESULT_OK);
				}
			}

			@Override
			public void onSetDispatchTripulado(TypeRespInfoDispatch typeResp) {
				// Same restart as renew, except that the stored ride id in the preferences is left
				// unchanged.
				if (typeResp == TypeRespInfoDispatch.SUCCESS) {
					viewDetails(ClsDispatchLayout.TypeDetails.GONE, true);
					animationDispatch(TypeAniDispatch.LOADING);
					Intent i = new Intent(ActDispatch.this, SerDispatch.class);
					statusDispatchNew.setStatus("-1");
					statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);
					startService(i);
				}
			}

			@Override
			public void onGetLastCorrida(TypeRespInfoDispatch typeResp) {
				if (typeResp == TypeRespInfoDispatch.SUCCESS) {
					// Rebuilds the history list from CtrDispatch once the latest rides have been
					// fetched.
					loadDataHistory();
				}
			}

			@Override
			public void onGetLastOS(TypeRespInfoDispatch typeResp, String corridaId, String msg) {
				// With no ride to follow, the screen closes with RESULT_OK.
				if (typeResp == TypeRespInfoDispatch.OS_NOT_FOUND) {
					closeActivity(RESULT_OK);
				}
			}

			@Override
			public void onSetRemoveDispatch(TypeRespInfoDispatch typeResp) {
				if (typeResp == TypeRespInfoDispatch.SUCCESS) {
					// After a history entry is deleted, the latest rides are requested again, and
					// onGetLastCorrida then refreshes the list.
					getLastCorridaControl();
				}
			}

			@Override
			public void onGetListBusinessName(TypeRespInfoDispatch typeResp, Object listBusiness) {

			}

			@Override
			public void onGetVtrsPerimeter(TypeRespInfoDispatch typeResp, List<ClsMarkerTaxi> lstMarkerTaxi) {

			}

			@Override
			public void onGetInfoDispatch(TypeRespInfoDispatch typeResp, String corridaId) {
			}

			@Override
			public void onGetInfoLastDispatch(TypeRespInfoDispatch typeResp) {
			}

			@Override
			public void onGetBusinessName(TypeRespInfoDispatch typeResp, String businessName) {
			}

			@Override
			public void onGetTaxiPost(String corridaId) {
			}
		});
	}

	/**
	 * Two paths. A fresh start reads the Intent, stores the token and ride id, starts and binds
	 * the service, and loads history. A recreation reloads every saved field and then chooses
	 * between keeping, restarting or redrawing the ride. Exceptions are logged and abort the rest
	 * of the method.
	 */
	private void restoreActivity(Bundle savedInstanceState) {
		// Created before either branch because restoreDialog and the listener setup in onCreate
		// both use it.
		loadingDialog = new ActDialog(this, this);
		try {
			if (savedInstanceState == null) {
				loadData();
				ctrDisp = new CtrDispatch(this);
				SharedPreferences sharedPreferences = getSharedPreferences("SerDisp", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// The token is written only when a crypto salt exists. The ride id is written even
				// when null, and SharedPreferences treats a null string as removing the key.
				if (App.getAppStatus().getCrypto() != null && App.getAppStatus().getCrypto().getTokenSalt() != null) {
					editor.putString("token", App.getAppStatus().getCrypto().getTokenSalt());
				}
				editor.putString("corridaId", corridaId);
				editor.commit();
				Intent i = new Intent(ActDispatch.this, SerDispatch.class);
				// Centres the camera on addressConfig, so it must follow loadData.
				initializeMaps(savedInstanceState);
				animationDispatch(TypeAniDispatch.LOADING);
				startService(i);
				// Bound as well as started: the binding delivers the service instance to
				// mConnection, where serListerners attaches the ride callback.
				doBindService(i);
                loadDataHistory();
				// Does nothing if cancelMonitor is already set.
				getLastCorridaControl();
			} else {
				App.setAppStatus((ClsAppStatus) savedInstanceState.getSerializable("appStatus"));
				restoreDialog((ClsDialog) savedInstanceState.getSerializable("dialogMain"));
				ctrDisp = (CtrDispatch) savedInstanceState.getSerializable("ctrDisp");
				// The deserialized controller is handed this activity and the saved dialog state
				// through restoreClass before anything else uses it.
				ctrDisp.restoreClass(this, this, (ClsDialog) savedInstanceState.getSerializable("dialog"));
				// Reverses the "lat|lng" text written on save; the pipe is escaped because split
				// takes a regex, so "1.5|2.25" yields 1.5 and 2.25.
				String[] latLng = savedInstanceState.getString("addressConfig").split("\\|");
				addressConfig = new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
				ride = (ClsRide) savedInstanceState.getSerializable("ride");
				corridaId = savedInstanceState.getString("corridaId");
				statusDispatch = (ClsDispatchLayout.TypeStatusDipatch) savedInstanceState.getSerializable("statusDispatch");
				cancelMonitor = savedInstanceState.getBoolean("cancelMonitor");
				loadDataHistory((ArrayList<ClsHistory>) savedInstanceState.getSerializable("hisTemp"));
				// Panel, layout and tab are reapplied first, so refreshDataView only has to set
				// the button and status visibility from statusDisp.
				viewDetails((ClsDispatchLayout.TypeDetails) savedInstanceState.getSerializable("typeDetails"), true);
				viewLayoutNew((ClsDispatchLayout.TypeLayout) savedInstanceState.getSerializable("typeLayout"));
				viewTypeMenu((ClsDispatchLayout.TypeMenu) savedInstanceState.getSerializable("typeMenu"));
				statusDisp = (ClsDispatchLayout) savedInstanceState.getSerializable("statusDisp");
				if (statusDisp != null) {
					refreshDataView(statusDisp);
				}
				initializeMaps(savedInstanceState);

				// Three outcomes. A running service on the Ongoing tab keeps the saved footer and
				// shows loading. A missing ride or service hides the details and footer and starts
				// and binds again. Otherwise the saved ride is redrawn with the saved panel,
				// layout and footer.
				if (mServ != null && mServ.isRunning() && typeMenu == ClsDispatchLayout.TypeMenu.ONGOING) {
					viewLayoutFoot((ClsDispatchLayout.TypeFoot) savedInstanceState.getSerializable("typeFoot"));
					animationDispatch(TypeAniDispatch.LOADING);
				} else if (ride == null || (mServ == null)) {
					Intent i = new Intent(ActDispatch.this, SerDispatch.class);
					viewDetails(ClsDispatchLayout.TypeDetails.GONE, false);
					viewLayoutFoot(ClsDispatchLayout.TypeFoot.GONE);
                    if (typeMenu == ClsDispatchLayout.TypeMenu.ONGOING){
                        animationDispatch(TypeAniDispatch.LOADING);
                    }
					startService(i);
					doBindService(i);
				} else {
					loadInfoDispatch(ride);
					viewDetails((ClsDispatchLayout.TypeDetails) savedInstanceState.getSerializable("typeDetails"), true);
					viewLayoutNew((ClsDispatchLayout.TypeLayout) savedInstanceState.getSerializable("typeLayout"));
					viewLayoutFoot((ClsDispatchLayout.TypeFoot) savedInstanceState.getSerializable("typeFoot"));
				}
			}
		} catch (Exception e) {
			Log.e("ActMain", "restoreActivity: " + e.getMessage());
		}
	}

	/**
	 * Runs from onServiceConnected, so mServ is set. Both callbacks hand their work to methods
	 * that post to the UI thread.
	 */
	private void serListerners() {
		mServ.addListener(new SerDispatch.IneDispatchServer() {
			@Override
			public void onDispatch(final ClsRide rideNew) {
				Log.i(TAG, "onDispatch: " + ((rideNew != null) ? rideNew.toString() : null));
				// Null rides are only logged, so the previous ride stays on screen.
				if (rideNew != null) {
					ride = rideNew;
					loadInfoDispatch(ride);
				}
			}

			@Override
			public void onGetLastOSMessage(String message, boolean closeActivity) {
				callGetLastOSMessage(message, closeActivity);
			}
		});
	}

	/**
	 * Hops to the UI thread and then waits 500 ms before showing the message. The closeActivity
	 * flag travels with screen id 10 to onDismiss in dialogListeners, where true closes the
	 * screen.
	 */
	private void callGetLastOSMessage(final String message, final boolean closeActivity) {
		ActDispatch.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadingDialog.show(R.drawable.ic_info, false, false);
						loadingDialog.dismissTime(message, 10, 3000, closeActivity);
					}
				}, 500);
			}
		});
	}

	/**
	 * Stores every key that restoreActivity reads, under the same names, so new state must be
	 * written here and read there alike.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("appStatus", App.getAppStatus());
		outState.putSerializable("dialogMain", loadingDialog.getDlg());
		outState.putSerializable("dialog", ctrDisp.getStateBoxDialog());
		outState.putSerializable("ctrDisp", ctrDisp);
		// Stored as "latitude|longitude" text and split back by restoreActivity.
		outState.putString("addressConfig", addressConfig.latitude + "|" + addressConfig.longitude);
		outState.putSerializable("ride", ride);
		outState.putString("corridaId", corridaId);
		outState.putSerializable("statusDispatch", statusDispatch);
		outState.putSerializable("statusDisp", statusDisp);
		outState.putBoolean("cancelMonitor", cancelMonitor);
		outState.putSerializable("hisTemp", hisTemp);
		outState.putSerializable("typeDetails", typeDetails);
		outState.putSerializable("typeLayout", typeLayout);
		outState.putSerializable("typeFoot", typeFoot);
		outState.putSerializable("typeMenu", typeMenu);
	}

	/**
	 * A dialog that was closing when state was saved is dismissed instead of reshown. A visible
	 * one is rebuilt with its icon, progress and cancel flags, and then given its saved content
	 * through setDlg.
	 */
	private void restoreDialog(ClsDialog objStateDialog) {
		if (objStateDialog != null && objStateDialog.isVisible()) {
			if (objStateDialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING){
                loadingDialog.dismiss();

            } else {
                loadingDialog = new ActDialog(this, this);
                loadingDialog.show(objStateDialog.getIco(), objStateDialog.isVisibleProgress(),
                        objStateDialog.isAtiveCancel());
                loadingDialog.setDlg(objStateDialog);
            }
		}
	}

	/**
	 * Switches monitoring to a history ride. It shows loading on the Ongoing tab and writes the
	 * chosen id under the same "corridaId" key restoreActivity fills. statusDispatchNew is reset
	 * so the next flag is handled as new, and the service is started again.
	 */
	private void callDispatchSelect(ClsHistory his) {
        if (thrMonitorDispatch != null){
            thrMonitorDispatch.interrupt();
        }
		viewDetails(ClsDispatchLayout.TypeDetails.GONE, true);
		viewLayoutNew(ClsDispatchLayout.TypeLayout.LOADING);
		animationDispatch(TypeAniDispatch.LOADING);
		SharedPreferences sharedPreferences = getSharedPreferences("SerDisp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("corridaId", his.getCorridaId());
		editor.commit();
		Intent i = new Intent(ActDispatch.this, SerDispatch.class);
		viewTypeMenu(ClsDispatchLayout.TypeMenu.ONGOING);
		statusDispatchNew.setStatus("-1");
		statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);
		startService(i);
	}

	/**
	 * Options are matched by their index in the label array passed to AdpMenuRide, so reordering
	 * the labels means reordering the switch below.
	 */
	private void menuHistory(final ClsHistory his) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActDispatch.this);
		ListAdapter adapter = new AdpMenuRide(ActDispatch.this, new String[] { "Visualizar", "Nova Corrida", "Apagar" });
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the row index: 0 reopens the ride, 1 hands its address back to the
				// caller as a new request, and 2 asks CtrDispatch to delete it.
				switch (which) {
				case 0: // Visualizar
					clearActivity();
					cancelMonitor = false;
					callDispatchSelect(his);
					break;
				case 1: // Nova Corrida
					callHistory(his);
					break;
				case 2: // Apagar
					setRemoveDispatchControl(his.getCorridaId());
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Routes dialog events by screen id. On dismiss, 0 opens ActMain and closes, and 10 closes
	 * when its result is true. Button ids 5 and 2 dial a phone field, 3 cancels the current ride,
	 * and 4 is the time-out prompt.
	 */
	private void dialogListeners() {
		loadingDialog.addListener(new IneDialog() {

			@Override
			public void onDismiss(int screenID, Object result) {
				if (screenID == 0) {
					Intent i = new Intent(ActDispatch.this, ActMain.class);
					startActivity(i);
					closeActivity(RESULT_OK);
				} else if (screenID == 10) {
					// For screen 10 the result must be a Boolean; callGetLastOSMessage passes its
					// closeActivity flag there.
					if ((Boolean) result) {
						closeActivity(RESULT_OK);
					}
				}

			}

			@Override
			public void onButton1(int screenID, Object obj) {
				switch (screenID) {
				case 5: // Cooperado
					callPhone(txtCooperadoPhone.getText().toString());
					loadingDialog.dismiss();
					break;
				case 2: // Cooperativa
					callPhone(txtCoopPhone.getText().toString());
					loadingDialog.dismiss();
					break;
				case 3:
					loadingDialog.dismiss();
					// Uses the current ride's id; the cancel button only opens this dialog when
					// ride has a non-empty id.
					setCancelDispatchControl(ride.getCorridaId());
					break;
				case 4: // Time out
					loadingDialog.dismiss();
					// obj is the ride id attached by dialogTimeOutDispatch, so the renewal targets
					// the ride that timed out even if ride has changed since.
					setDispatchStatusRenewControl((String) obj);
					break;
				}
			}

			@Override
			public void onButton2(int screenID, Object obj) {
				// The second button dismisses for every screen id. Only the time-out prompt (4)
				// also acts, cancelling the ride whose id was attached.
				loadingDialog.dismiss();
				switch (screenID) {
				case 4:
					setCancelDispatchControl((String) obj);
					break;
				}
			}

			@Override
			public void onDismiss(Object result, Object typeResp, Object typeAction, String action) {

			}

			@Override
			public void onActionCode(int actionCode) {

			}

			@Override
			public void onCancel(int screenID) {

			}
		});
	}

	/**
	 * Reads the ride id and camera start point from the launching Intent. Missing latitude or
	 * longitude extras read as 0.0 from the Bundle, and no extras at all leaves both fields
	 * unchanged.
	 */
	private void loadData() {
		Intent i = getIntent();

		if (i.getExtras() != null) {
			corridaId = i.getExtras().getString("corridaId");
			addressConfig = new LatLng(i.getExtras().getDouble("latitude"), i.getExtras().getDouble("longitude"));
		}
	}

	// Initialize maps
	private void initializeMaps(Bundle savedInstanceState) {
		gMapsMainListeners(savedInstanceState);
	}

	// Load gmaps
	private void gMapsMainListeners(Bundle savedInstanceState) {
		mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
		gMap = mapFragment.getMap();
		gMap.getUiSettings().setCompassEnabled(false);
		gMap.getUiSettings().setZoomControlsEnabled(false);
		// A fresh start centres on addressConfig at zoom 13. A recreation centres on the saved
		// ride's origin at zoom 15 instead, and skips the move when that latitude is 0.
		if (savedInstanceState == null) {
			gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(addressConfig, 13));
		} else {
			if (ride != null) {
				// Coordinates arrive as strings that may use a comma as decimal separator; "12,5"
				// becomes "12.5" before parsing.
				LatLng local = new LatLng(Double.parseDouble(ride.getLat().replaceAll(",", ".")),
						Double.parseDouble(ride.getLng().replaceAll(",", ".")));
				if (local.latitude != 0) {
					gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(local, 15));
				}
			}
		}
	}

	// Clear the ride data shown on screen
	private void clearActivity() {
		// Resets the Ongoing view before another ride loads. Markers are removed and nulled so
		// viewMarkerMaps creates fresh ones, the fields are emptied, the camera zooms back to 13,
		// and details and footer are hidden.
		if (markerTaxi != null) {
			markerTaxi.remove();
			markerTaxi = null;
		}
		if (markerUser != null) {
			markerUser.remove();
			markerUser = null;
		}
		// view data
		txtOs.setText("");
		txtPlaca.setText("");
		txtViatura.setText("");
		txtCooperado.setText("");
		txtCooperadoPhone.setText("");
		txtCoop.setText("");
		txtCoopPhone.setText("");
		txtOrigin.setText("");
		txtDestination.setText("");
		txtPrevision.setText("");
		gMap.animateCamera(CameraUpdateFactory.zoomTo(13));
		viewDetails(ClsDispatchLayout.TypeDetails.GONE, true);
		viewLayout(ClsDispatchLayout.TypeLayout.MAPS);
		viewLayoutFoot(ClsDispatchLayout.TypeFoot.GONE);
		statusDispatch = ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS;
	}

	// Control animation rendering
	private void animationDispatch(TypeAniDispatch typeAni) {
		// Only the Ongoing tab gets the awaiting panel; on History the text and images behind the
		// list are still updated.
		if (typeMenu == ClsDispatchLayout.TypeMenu.ONGOING) {
			viewLayoutNew(ClsDispatchLayout.TypeLayout.AWAITING_DISPATCH);
		}
		switch (typeAni) {
		case DISPATCH:
			txtInfoDispatch.setText(getString(R.string.msg_dispatch_2));
			ivLoading.setVisibility(View.GONE);
			ivStatus.setVisibility(View.VISIBLE);
			ivScheduled.setVisibility(View.GONE);
			// The start is posted to the view's queue instead of running immediately. Any running
			// animation of either kind is stopped first, so only one plays at a time.
			ivStatus.post(new Runnable() {
				@Override
				public void run() {
					if (frameAniLoading != null) {
						frameAniLoading.stop();
						frameAniLoading = null;
					}
					if (frameAniDispatch != null) {
						frameAniDispatch.stop();
						frameAniDispatch = null;
					}
					frameAniDispatch = (AnimationDrawable) ivStatus.getBackground();
					frameAniDispatch.start();
				}
			});
			break;
		case LOADING:
			txtInfoDispatch.setText(getString(R.string.lbl_loading));
			ivLoading.setVisibility(View.VISIBLE);
			ivStatus.setVisibility(View.GONE);
			ivScheduled.setVisibility(View.GONE);
			ivLoading.post(new Runnable() {
				@Override
				public void run() {
					if (frameAniDispatch != null) {
						frameAniDispatch.stop();
						frameAniDispatch = null;
					}
					if (frameAniLoading != null) {
						frameAniLoading.stop();
						frameAniLoading = null;
					}
					frameAniLoading = (AnimationDrawable) ivLoading.getBackground();
					frameAniLoading.start();
				}
			});

			break;
		// Shows a still image, so both animations are stopped right here rather than in a posted
		// Runnable.
		case SCHEDULED:
			txtInfoDispatch.setText(getString(R.string.msg_dispatch_7));
			ivLoading.setVisibility(View.GONE);
			ivStatus.setVisibility(View.GONE);
			ivScheduled.setVisibility(View.VISIBLE);
			if (frameAniDispatch != null) {
				frameAniDispatch.stop();
				frameAniDispatch = null;
			}
			if (frameAniLoading != null) {
				frameAniLoading.stop();
				frameAniLoading = null;
			}
			break;
		default:
			break;
		}
	}

	// Controls dispatch
	private void setCancelDispatchControl(final String corridaId) {
		// Each *Control method posts its CtrDispatch call to the UI thread and discards any
		// exception; results come back through the IneDispatch callbacks in dispListeners.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					ctrDisp.setCancelDispatch(0, corridaId, true);
				} catch (Exception e) {

				}
			}
		});
	}

	// Controls dispatch
	private void getLastCorridaControl() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Skipped once closeObjectMemory has set cancelMonitor, so no new request
					// starts while the screen is closing.
					if (!cancelMonitor) {
						ctrDisp.getLastCorrida(0, false);
					}
				} catch (Exception e) {

				}
			}
		});
	}

	// termina tripulacao
	private void setDispatchTripuladoControl(final String corridaId) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					ctrDisp.setDispatchTripulado(0, corridaId, true);
				} catch (Exception e) {

				}
			}
		});
	}

	// controls dispatch
	private void setDispatchStatusRenewControl(final String corridaId) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// The result arrives in onSetDispatchStatusRenew, which restarts the service
					// on success.
					ctrDisp.setDispatchStatusRenew(0, corridaId, true);
				} catch (Exception e) {

				}
			}
		});
	}

	private void setRemoveDispatchControl(final String corridaId) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// The result arrives in onSetRemoveDispatch, which reloads the latest rides
					// and then the history list.
					ctrDisp.setRemoveDispatch(0, corridaId, true);
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * @param local
	 * @param tit
	 * @param ico
	 * @return Marker pos added
	 * @description Add marker to map
	 */
	private Marker addMakerMap(LatLng local, String tit, int ico) {
		return gMap.addMarker(new MarkerOptions().position(local).title(tit)
				.icon(BitmapDescriptorFactory.fromResource(ico)));
	}

	// Set marker limits
	public void fitMapToMarkers() {
		// With both markers, the camera frames them with 75 dp of padding converted to pixels.
		// With only the origin it centres there at zoom 15, and with none it stays put.
		// newLatLngBounds throws if the map has not been laid out yet, and the catch prints that
		// message.
		try {
			if (markerUser != null && markerTaxi != null) {
				builder = new LatLngBounds.Builder();
				builder.include(markerUser.getPosition());
				builder.include(markerTaxi.getPosition());
				gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
						ClsUtil.convertDpToPixel(75, ActDispatch.this)));
			} else if (markerUser != null) {
				gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerUser.getPosition(), 15));
			}

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Hands the chosen ride's address back to the caller as a ClsAddress under "address" with
	 * RESULT_OK and finishes. Unlike closeActivity, it does not stop SerDispatch.
	 */
	private void callHistory(ClsHistory his) {
		Intent i = new Intent();
		Bundle b = new Bundle();

		ClsAddress address = new ClsAddress();
		address.setAddress(his.getAddress());
		address.setNumber(his.getAddressNumber());
		address.setComplement(his.getComplement());
		address.setNeighborhood(his.getNeighborhood());
		address.setCity(his.getCity());
		address.setState(his.getState());
		address.setPassenger(his.getPassenger());
		address.setDestination(his.getDestination());
		address.setReference(his.getReference());
		// Requires a non-null latitude and longitude; menuHistory only offers this option for rows
		// with a latitude.
		address.setLat(Double.parseDouble(his.getLat().replaceAll(",", ".")));
		address.setLng(Double.parseDouble(his.getLng().replaceAll(",", ".")));

		b.putSerializable("address", address);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		closeObjectMemory();
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Both buttons carry the same screen id: onButton1 dials and onButton2 only dismisses.
	 */
	private void dialogCall(String msg, int screenID) {
		loadingDialog.show(R.drawable.ic_notice, false, true);
		loadingDialog.setText(msg);
		loadingDialog.setPositiveButton1(screenID, getString(R.string.lbl_yes));
		loadingDialog.setPositiveButton2(screenID, getString(R.string.lbl_no));
	}

	/**
	 * Opened by controlScreen the first time a ride reports flag N; yes renews the ride and no
	 * cancels it.
	 */
	private void dialogTimeOutDispatch(String corridaId) {
		loadingDialog.show(false, 10);
		loadingDialog.setText(ActDispatch.this.getString(R.string.msg_dispatch_4));
		// Both buttons carry the id of the ride on screen as payload so the handlers know which
		// ride to renew or cancel.
		loadingDialog.setPositiveButton1(4, getString(R.string.lbl_yes), corridaId);
		loadingDialog.setPositiveButton2(4, getString(R.string.lbl_no), corridaId);
	}

	private void dialogCancelDispatch() {
		// Yes (screen id 3) cancels the current ride in onButton1; no only dismisses.
		loadingDialog.show(R.drawable.ic_notice, false, true);
		loadingDialog.setText(ActDispatch.this.getString(R.string.msg_dispatch_5));
		loadingDialog.setPositiveButton1(3, getString(R.string.lbl_yes));
		loadingDialog.setPositiveButton2(3, getString(R.string.lbl_no));
	}

	/**
	 * Strips parentheses, dashes and spaces, so "(12) 3456-7890" becomes "tel:1234567890".
	 * ACTION_CALL dials directly and needs the CALL_PHONE permission.
	 */
	private void callPhone(String phone) {
		String tel = "tel:"
				+ phone.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "").replaceAll(" ", "");
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
		startActivity(intent);
	}

	/**
	 * Only GONE hides btnDetails; ACTION and STATUS leave it to viewDetails. For those two,
	 * exactly one of the action row and the status row is visible.
	 */
	private void viewLayoutFoot(ClsDispatchLayout.TypeFoot type) {
		typeFoot = type;
		switch (type) {
		case GONE:
			btnDetails.setVisibility(View.GONE);
			lytAction.setVisibility(View.GONE);
			lytStatus.setVisibility(View.GONE);
			break;
		case ACTION:
			lytAction.setVisibility(View.VISIBLE);
			lytStatus.setVisibility(View.GONE);
			break;
		case STATUS:
			lytAction.setVisibility(View.GONE);
			lytStatus.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Used by clearActivity. Unlike viewLayoutNew, it also recolours the tabs and sets btnDetails
	 * visibility, and any type other than AWAITING_DISPATCH or MAPS shows the history panel.
	 */
	private void viewLayout(ClsDispatchLayout.TypeLayout type) {
		typeLayout = type;
		if (type == ClsDispatchLayout.TypeLayout.AWAITING_DISPATCH) {
			btnOngoing.setBackgroundResource(R.color.blue_btn);
			btnHistory.setBackgroundResource(R.color.gray_dark);
			btnDetails.setVisibility(View.GONE);
			lytFooter.setVisibility(View.VISIBLE);
			lytMaps.setVisibility(View.GONE);
			lytHistory.setVisibility(View.GONE);
			lytAwaitingDispatch.setVisibility(View.VISIBLE);
		} else if (type == ClsDispatchLayout.TypeLayout.MAPS) {
			btnOngoing.setBackgroundResource(R.color.blue_btn);
			btnHistory.setBackgroundResource(R.color.gray_dark);
			btnDetails.setVisibility(View.VISIBLE);
			lytFooter.setVisibility(View.VISIBLE);
			lytMaps.setVisibility(View.VISIBLE);
			lytHistory.setVisibility(View.GONE);
			lytAwaitingDispatch.setVisibility(View.GONE);
		} else {
			btnOngoing.setBackgroundResource(R.color.gray_dark);
			btnHistory.setBackgroundResource(R.color.blue_btn);
			btnDetails.setVisibility(View.GONE);
			lytFooter.setVisibility(View.GONE);
			lytMaps.setVisibility(View.GONE);
			lytHistory.setVisibility(View.VISIBLE);
			lytAwaitingDispatch.setVisibility(View.GONE);
		}
	}

	/**
	 * AWAITING_DISPATCH, LOADING and SCHEDULED all show the same waiting panel, whose text and
	 * image come from animationDispatch. Tab colours are left to viewTypeMenu.
	 */
	private void viewLayoutNew(ClsDispatchLayout.TypeLayout typeLayout) {
		this.typeLayout = typeLayout;
		switch (this.typeLayout) {
		case AWAITING_DISPATCH:
		case LOADING:
			lytFooter.setVisibility(View.VISIBLE);
			lytMaps.setVisibility(View.GONE);
			lytHistory.setVisibility(View.GONE);
			lytAwaitingDispatch.setVisibility(View.VISIBLE);
			break;
		case SCHEDULED:
			lytFooter.setVisibility(View.VISIBLE);
			lytMaps.setVisibility(View.GONE);
			lytHistory.setVisibility(View.GONE);
			lytAwaitingDispatch.setVisibility(View.VISIBLE);
			break;
		case MAPS:
			lytFooter.setVisibility(View.VISIBLE);
			lytMaps.setVisibility(View.VISIBLE);
			lytHistory.setVisibility(View.GONE);
			lytAwaitingDispatch.setVisibility(View.GONE);
			break;
		case HISTORY:
			lytFooter.setVisibility(View.GONE);
			lytMaps.setVisibility(View.GONE);
			lytHistory.setVisibility(View.VISIBLE);
			lytAwaitingDispatch.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * With save false the panel changes but typeDetails keeps its value, so a later save or status
	 * refresh still sees the earlier mode.
	 */
	private void viewDetails(ClsDispatchLayout.TypeDetails typeDetails, boolean save) {
		if (save){
			this.typeDetails = typeDetails;
		}

		switch (typeDetails) {
		case GONE:
			btnDetails.setVisibility(View.GONE);
			lytDetails.setVisibility(View.GONE);
			break;
		case MAXIMISED:
			btnDetails.setImageResource(R.drawable.ic_down);
			btnDetails.setVisibility(View.VISIBLE);
			lytDetails.setVisibility(View.VISIBLE);
			break;
		case MINIMIZED:
			btnDetails.setImageResource(R.drawable.ic_up);
			btnDetails.setVisibility(View.VISIBLE);
			lytDetails.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Copies each ride from CtrDispatch.getRideLimit into a history row. A null list yields an
	 * empty adapter, which replaces the old rows.
	 */
	private void loadDataHistory() {
		ArrayList<ClsRide> lstObj = ctrDisp.getRideLimit();
		ArrayList<ClsHistory> obj = new ArrayList<ClsHistory>();
		if (lstObj != null) {
			for (int i = 0; i < lstObj.size(); i++) {
				ClsHistory his = new ClsHistory();
				his.setCorridaId(lstObj.get(i).getCorridaId());
				his.setOs(lstObj.get(i).getOs());
				his.setDate(lstObj.get(i).getSolicityDate());
				his.setAddress(lstObj.get(i).getAddress());
				his.setAddressNumber(lstObj.get(i).getAddressNumber());
				his.setNeighborhood(lstObj.get(i).getNeighborhood());
				his.setCity(lstObj.get(i).getCity());
				his.setState(lstObj.get(i).getState());
				his.setPassenger(lstObj.get(i).getPassenger());
				his.setComplement(lstObj.get(i).getAddressComplement());
				his.setReference(lstObj.get(i).getReference());
				his.setDestination(lstObj.get(i).getDestiny());
				his.setProg(lstObj.get(i).getProg());
				his.setPrevisionDate(lstObj.get(i).getPrevisionDate());
				his.setLat(lstObj.get(i).getLat());
				his.setLng(lstObj.get(i).getLng());
				his.setStatus(0);
				obj.add(his);
			}
		}

		loadDataHistory(obj);
	}

	/**
	 * Keeps the list in hisTemp for onSaveInstanceState and builds a new adapter on the
	 * application context.
	 */
	private void loadDataHistory(ArrayList<ClsHistory> his) {
		hisTemp = his;
		adpHistory = new AdpHistory(getApplicationContext(), hisTemp);
		lst.setAdapter(adpHistory);
	}

	/**
	 * Back first collapses an open details panel to MINIMIZED; only a Back with the panel closed
	 * leaves the screen. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (lytDetails.getVisibility() == View.VISIBLE) {
				viewDetails(ClsDispatchLayout.TypeDetails.MINIMIZED, true);
			} else {
				closeActivity(RESULT_CANCELED);
			}
		} else {
			result = super.onKeyDown(keyCode, keyEvent);
		}

		return result;
	}

	/**
	 * Any type other than RESULT_OK becomes RESULT_CANCELED. Pending work is stopped through
	 * closeObjectMemory and SerDispatch is stopped before finishing; the binding is released later
	 * in onDestroy.
	 */
	private void closeActivity(int type) {
		if (type == RESULT_OK) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		closeObjectMemory();
		Intent i = new Intent(ActDispatch.this, SerDispatch.class);
		stopService(i);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Sets cancelMonitor so getLastCorridaControl stops requesting, halts both animations, tells
	 * the controller to cancel its command and then drops the reference.
	 */
	private void closeObjectMemory() {
		cancelMonitor = true;
		if (frameAniLoading != null) {
			frameAniLoading.stop();
		}
		if (frameAniDispatch != null) {
			frameAniDispatch.stop();
		}
		if (ctrDisp != null) {
			ctrDisp.setCancelCommand(true);
		}
		ctrDisp = null;
		if (thrMonitorDispatch != null){
			thrMonitorDispatch.interrupt();
		}
	}

	// bind service
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to SerDispatch.ServiceBinder; the ride listener can only be
			// attached once this instance is known.
			mServ = ((SerDispatch.ServiceBinder) binder).getService();
			serListerners();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the field lets restoreActivity's null checks see that no service is
			// attached.
			mServ = null;
		}
	};

	/**
	 * mIsBound is set as soon as the request is made, without waiting for onServiceConnected.
	 */
	void doBindService(Intent i) {
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the binding only if doBindService ran.
		doUnbindService();
	}

	// Animation shown while the dispatch is pending
	private enum TypeAniDispatch {
		/**
		 * DISPATCH and LOADING play frame animations, while SCHEDULED shows a still image.
		 */
		DISPATCH, LOADING, SCHEDULED
	}

	/**
	 * Posts to the UI thread so the service listener can call it. Fills the fields, places the
	 * origin and, when a route exists, the taxi at the route's first point. controlScreen then
	 * derives the layout from the flag, and on the Ongoing tab that layout is applied at once.
	 */
	private void loadInfoDispatch(final ClsRide ride) {
		runOnUiThread(new Runnable() {
			public void run() {
				txtViatura.setText(ride.getVtr());
				txtPlaca.setText(ride.getPlaca());
				txtPrevision.setText(ride.getTime());
				txtOs.setText(ride.getOs());

				txtCooperado.setText(ride.getDriversName());
				txtCooperadoPhone.setText(ClsUtil.formatPhone(ride.getM_phone_1()));

				txtCoop.setText(ride.getCoopName());
				txtCoopPhone.setText(ClsUtil.formatPhone(ride.getCoopPhone()));
				// Origin is shown as "street, number - neighbourhood".
				txtOrigin.setText(ride.getAddress() + ", " + ride.getAddressNumber() + " - " + ride.getNeighborhood());
				txtDestination.setText(ride.getDestiny());
				// Without a route the taxi coordinates are passed as 0, which viewMarkerMaps
				// treats as no taxi on the map.
				if (ride.getRoute() != null) {
					viewMarkerMaps(Double.parseDouble(ride.getLat().replaceAll(",", ".")),
							Double.parseDouble(ride.getLng().replaceAll(",", ".")),
							ride.getRoute().get(0).getLat(),
							ride.getRoute().get(0).getLng());
				} else {
					viewMarkerMaps(Double.parseDouble(ride.getLat().replaceAll(",", ".")),
							Double.parseDouble(ride.getLng().replaceAll(",", ".")), 0, 0);
				}
				controlScreen(ride.getFlgStatus());

                if (statusDisp != null && typeMenu == ClsDispatchLayout.TypeMenu.ONGOING){
                    refreshDataLayout(statusDisp);
                    refreshDataView(statusDisp);
                }
			}
		});
	}

	/**
	 * The origin marker is created once and kept afterwards even if lat and lng change. The taxi
	 * marker is replaced on each call with a non-zero route latitude and removed when it is 0, and
	 * then the camera is refitted.
	 */
	private void viewMarkerMaps(double lat, double lng, double latRoute, double lngRoute) {
		if (markerUser == null) {
			LatLng localUser = new LatLng(lat, lng);
			markerUser = addMakerMap(localUser, getString(R.string.lbl_you), R.drawable.marker_user);
		}

		// ve o taxista
		if (latRoute != 0) {
			if (markerTaxi != null) {
				markerTaxi.remove();
			}
			LatLng localTaxi = new LatLng(latRoute, lngRoute);
			markerTaxi = addMakerMap(localTaxi, getString(R.string.lbl_cabe), R.drawable.marker_taxi);
		} else {
			if (markerTaxi != null) {
				markerTaxi.remove();
				markerTaxi = null;
			}
		}
		fitMapToMarkers();
	}

	/**
	 * Only records the tab and colours its buttons; the callers switch the panels themselves.
	 */
	private void viewTypeMenu(ClsDispatchLayout.TypeMenu typeMenu) {
		this.typeMenu = typeMenu;
		switch (this.typeMenu) {
		case ONGOING:
			btnOngoing.setBackgroundResource(R.color.blue_btn);
			btnHistory.setBackgroundResource(R.color.gray_dark);
			break;
		case HISTORY:
			btnOngoing.setBackgroundResource(R.color.gray_dark);
			btnHistory.setBackgroundResource(R.color.blue_btn);
			break;
		case NONE:
			btnOngoing.setBackgroundResource(R.color.gray_dark);
			btnHistory.setBackgroundResource(R.color.gray_dark);
			break;
		}
	}

	/**
	 * Turns the ride's flag into a new ClsDispatchLayout stored in statusDisp. Apart from the
	 * waiting animation and the time-out dialog, it changes no views. statusDispatchNew decides
	 * whether the flag is new: after a reset to "-1", a first "T" opens details MAXIMISED, and a
	 * repeated "T" keeps the current typeDetails.
	 */
	private void controlScreen(final String flgStatus) {
		ClsDispatchLayout obj = new ClsDispatchLayout();

		// A flag that differs from the last one handled marks FIRST_ACCESS; each branch below ends
		// by storing the flag and setting NONE.
		if (!flgStatus.equals(statusDispatchNew.getStatus())) {
			statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS);
		}

		if (loadingDialog != null){
            // A showing dialog with screen id 10 is closed as soon as the flag is anything but N.
            if(loadingDialog.getScreenID() == 10 && loadingDialog.isShowing() && !flgStatus.equals("N")) {
                loadingDialog.dismiss();
            }
        }
		// Waiting to dispatch
		if (flgStatus.equals("") || flgStatus.equals("A") || flgStatus.equals("B")) {
			// Empty, A and B share this branch. A ride whose prog is "S" gets the scheduled image
			// and layout, and others the dispatch animation; the animation only restarts when the
			// flag has just changed.
			if (ride.getProg() != null && ride.getProg().equals("S")) {
				if (statusDispatchNew.getTypeStatusDipatch() == ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS){
					animationDispatch(TypeAniDispatch.SCHEDULED);
				}
			} else {
				if (statusDispatchNew.getTypeStatusDipatch() == ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS){
					animationDispatch(TypeAniDispatch.DISPATCH);
				}
			}

			if (ride.getProg() != null && ride.getProg().equals("S")) {
				obj.setTypeLayout(ClsDispatchLayout.TypeLayout.SCHEDULED);
			} else {
				obj.setTypeLayout(ClsDispatchLayout.TypeLayout.AWAITING_DISPATCH);
			}
			obj.setTypeDetails(ClsDispatchLayout.TypeDetails.GONE);
			obj.setTypeFoot(ClsDispatchLayout.TypeFoot.ACTION);

			obj.setTripuladoEnable(false);
			obj.setCancelEnable(true);
			obj.setStatusEnable(false);
			obj.setStatusText("");

			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);
		} else if (flgStatus.equals("S")) {
			// S restarts the dispatch animation on each update, not only on first access.
			animationDispatch(TypeAniDispatch.DISPATCH);

			obj.setTypeDetails(ClsDispatchLayout.TypeDetails.GONE);
			obj.setTypeFoot(ClsDispatchLayout.TypeFoot.ACTION);

			obj.setTripuladoEnable(false);
			obj.setCancelEnable(true);
			obj.setStatusEnable(false);
			obj.setStatusText("");

			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);

		} else if (flgStatus.equals("T")) {
			// T enables the tripulado button. Details open MAXIMISED only on first access; later
			// updates keep the mode the user chose.
			obj.setTypeLayout(ClsDispatchLayout.TypeLayout.MAPS);
			if (statusDispatchNew.getTypeStatusDipatch() == ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS) {
				obj.setTypeDetails(ClsDispatchLayout.TypeDetails.MAXIMISED);
			} else {
				obj.setTypeDetails(typeDetails);
			}

			obj.setTypeFoot(ClsDispatchLayout.TypeFoot.ACTION);

			obj.setTripuladoEnable(true);
			obj.setCancelEnable(true);
			obj.setStatusEnable(false);
			obj.setStatusText("");

			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);
		} else if (flgStatus.equals("P")) {
			// P switches the footer to the status row with the lbl_tripulado text and hides both
			// action buttons. Details start MINIMIZED on first access.
			obj.setTypeLayout(ClsDispatchLayout.TypeLayout.MAPS);
			if (statusDispatchNew.getTypeStatusDipatch() == ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS) {
				obj.setTypeDetails(ClsDispatchLayout.TypeDetails.MINIMIZED);
			} else {
				obj.setTypeDetails(typeDetails);
			}

			obj.setTypeFoot(ClsDispatchLayout.TypeFoot.STATUS);

			obj.setTripuladoEnable(false);
			obj.setCancelEnable(false);
			obj.setStatusEnable(true);
			obj.setStatusText(getString(R.string.lbl_tripulado));

			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);
		} else if (flgStatus.equals("Z")) {
			// Z, like the Q/C branch below, forces MINIMIZED details on every update and shows a
			// final status text.
			obj.setTypeLayout(ClsDispatchLayout.TypeLayout.MAPS);
			obj.setTypeDetails(ClsDispatchLayout.TypeDetails.MINIMIZED);
			obj.setTypeFoot(ClsDispatchLayout.TypeFoot.STATUS);

			obj.setTripuladoEnable(false);
			obj.setCancelEnable(false);
			obj.setStatusEnable(true);
			obj.setStatusText(getString(R.string.lbl_terminate));

			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);
		} else if (flgStatus.equals("Q") || flgStatus.equals("C")) {
			obj.setTypeLayout(ClsDispatchLayout.TypeLayout.MAPS);
			obj.setTypeDetails(ClsDispatchLayout.TypeDetails.MINIMIZED);
			obj.setTypeFoot(ClsDispatchLayout.TypeFoot.STATUS);

			obj.setTripuladoEnable(false);
			obj.setCancelEnable(false);
			obj.setStatusEnable(true);
			obj.setStatusText(getString(R.string.lbl_cancelled));

			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);
		} else if (flgStatus.equals("N")) {
			// N keeps the current layout, details and footer. It only opens the time-out prompt,
			// once per change to N, tagged with this ride's id.
			obj.setTypeLayout(typeLayout);
			obj.setTypeDetails(typeDetails);
			obj.setTypeFoot(typeFoot);

			if (statusDispatchNew.getTypeStatusDipatch() == ClsDispatchLayout.TypeStatusDipatch.FIRST_ACCESS) {
				dialogTimeOutDispatch(ride.getCorridaId());
			}

			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);
		} else {
			// Any other status is shown as awaiting dispatch
			obj.setTypeLayout(ClsDispatchLayout.TypeLayout.AWAITING_DISPATCH);
			obj.setTypeDetails(ClsDispatchLayout.TypeDetails.GONE);
			obj.setTypeFoot(ClsDispatchLayout.TypeFoot.ACTION);

			obj.setTripuladoEnable(false);
			obj.setCancelEnable(true);
			obj.setStatusEnable(false);
			obj.setStatusText("");

			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(ClsDispatchLayout.TypeStatusDipatch.NONE);
		}
		// Only stored here; loadInfoDispatch and the Ongoing tab apply it with refreshDataLayout
		// and refreshDataView.
		statusDisp = obj;
	}

	/**
	 * Applies the three view modes. viewDetails saves the details mode, so later T or P updates
	 * keep it.
	 */
	private void refreshDataLayout(ClsDispatchLayout obj) {
		viewLayoutNew(obj.getTypeLayout());
		viewDetails(obj.getTypeDetails(), true);
		viewLayoutFoot(obj.getTypeFoot());
	}

	/**
	 * Hidden buttons and status text use INVISIBLE rather than GONE, so they keep their space and
	 * the footer row keeps its spacing.
	 */
	private void refreshDataView(ClsDispatchLayout obj) {
		if (obj.isTripuladoEnable()) {
			btnTripulado.setVisibility(View.VISIBLE);
		} else {
			btnTripulado.setVisibility(View.INVISIBLE);
		}

		if (obj.isCancelEnable()) {
			btnCancel.setVisibility(View.VISIBLE);
		} else {
			btnCancel.setVisibility(View.INVISIBLE);
		}

		if (obj.isStatusEnable()) {
			txtStatus.setVisibility(View.VISIBLE);
		} else {
			txtStatus.setVisibility(View.INVISIBLE);
		}

		txtStatus.setText(obj.getStatusText());
	}
}
