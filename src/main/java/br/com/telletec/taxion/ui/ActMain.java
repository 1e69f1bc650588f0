/*
 * Runs the taxi app's start screen: it shows either the login views or the logged-in views, keeps
 * the pickup address by reverse-geocoding the map centre, puts nearby taxis on the map and lists
 * the user's favourites. Each button calls authentication or login, which go to
 * CtrUser.authenticationAut. The IneUser listener then receives the answer and, on SUCESS, hands
 * the same TypeAction to callAction, which opens another activity or calls a controller. Shared
 * state lives in App: the session user, the authorization status and the current pickup address.
 * The logged flag remembers the last state refreshScreen saw. The controllers and their listeners
 * must exist before initializeMaps and authenticationAut run, because both start requests whose
 * answers come back through those listeners.
 */
package br.com.telletec.taxion.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.control.CtrFavorite;
import br.com.telletec.taxion.control.CtrUser;
import br.com.telletec.taxion.http.ClsGMapsAsyncHttpClient;
import br.com.telletec.taxion.http.ClsMapLinkAsyncHttpClient;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus.typeStatusAuthorization;
import br.com.telletec.taxion.model.ClsConfig;
import br.com.telletec.taxion.model.ClsFavorite;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.model.IneGMaps;
import br.com.telletec.taxion.model.IneMapLink;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.model.IneUser.TypeAction;
import br.com.telletec.taxion.util.ClsCryptoAux;
import br.com.telletec.taxion.util.ClsGeocodeParser;

import com.facebook.CallbackManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Start screen: session and login, the pickup address at the centre of the map with the taxis
 * around it, and the way to every other screen. Each action needing a session goes through
 * CtrUser.authenticationAut with its TypeAction; the IneUser listener carries the action out when
 * the answer is SUCESS.
 */
public class ActMain extends FragmentActivity {

	/**
	 * Request codes that onActivityResult switches on. REQUEST_VALIDATION_UPDATE has no case of
	 * its own, so a successful return from it only runs refreshScreen.
	 */
	private static final int REQUEST_CREATE_ACCOUNT = 1;
	private static final int REQUEST_VALIDATION_ACCOUNT = 2;
	private static final int REQUEST_VALIDATION_UPDATE = 3;
	private static final int REQUEST_DISPATCH = 4;

	/********************/
	/**    Nativos     **/
	/********************/

	private TextView txtAddress, txtUser;
	/**
	 * txtName and txtCellphone are filled from the session user once per login in refreshScreen,
	 * and updateUser reads them back.
	 */
	private EditText txtEmail, txtPassword, txtName, txtCellphone, txtFavName;
	private ListView lstFavorite;
	private GoogleMap gMap;
	private ActDialog loadingDialog;

	/********************/
	/**    Objetos     **/
	/********************/

	private CallbackManager callbackManager;
	private ClsGMapsAsyncHttpClient gMapsApi;
	private ClsMapLinkAsyncHttpClient mapLinkApi;
	/**
	 * Replaced by ctrFav.getFavorites on every loadFavorites. The adapter rows are built in the
	 * same order, so a list position indexes straight into this list.
	 */
	private ArrayList<ClsFavorite> favorites = new ArrayList<ClsFavorite>();
	/** User of the login under way (null = Facebook). */
	private ClsUser userLogin;
	/** User handed to ActCreateAccount. */
	private ClsUser userCreate;
	/**
	 * Set by a long press and used only by callAction FAVORITE, which clears it after the delete.
	 */
	private ClsFavorite favDelete;
	/** Ride asked for by ActCallApp. */
	private String corridaIdCall;
	/**
	 * Login state as of the last refreshScreen. The work done once per login (filling the fields,
	 * syncing favourites, loading taxis) and the map clear on logout run only when the state
	 * changes. loadTaxis also checks this flag.
	 */
	private boolean logged = false;
	/**
	 * Set by updateUser and read when the UPDATE_ACCOUNT answer arrives, to decide whether the new
	 * number must be validated.
	 */
	private boolean cellphoneChanged = false;
	/** A camera move to a chosen favourite keeps its address instead of geocoding. */
	private boolean skipGeocode = false;

	/********************/
	/**   Controle     **/
	/********************/

	private CtrConfig ctrConf;
	private CtrUser ctrUser;
	private CtrDispatch ctrDisp;
	private CtrFavorite ctrFav;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lyt_act_main);
		// Cleared again in onDestroy.
		App.setOpenActMain(true);

		// The views must be looked up first, because loadListeners attaches listeners to
		// lstFavorite.
		initializeObjects();
		loadListeners();

		// Config first: the stored user is decrypted with the initialization vector and the
		// device id.
		ctrConf = new CtrConfig(this);
		ClsConfig conf = App.getAppStatus().getConf();
		callbackManager = CallbackManager.Factory.create();
		// The crypto helper is built from the config's device id and initialization value, so
		// ctrUser can only be made after the config is read.
		ctrUser = new CtrUser(this, this, new ClsCryptoAux(conf.getImei(), conf.getInitialization()));
		ctrDisp = new CtrDispatch(this);
		ctrFav = new CtrFavorite(this, ctrConf);
		// Listeners are registered before any request starts, so no answer from the map, geocoder
		// or session check arrives without a receiver.
		userListeners();
		dispListeners();
		favListeners();
		geocodeListeners();
		// The stored user, if any, becomes the session user that isLogged and refreshScreen
		// inspect.
		App.getAppStatus().setUser(ctrUser.getUser());

		// The initial camera move fires the camera-change callback, which starts the first geocode
		// and taxi load.
		initializeMaps(conf);
		refreshScreen();

		// A "C" message of ActCallApp opens its ride once logged in.
		TypeAction action = TypeAction.NONE;
		Intent i = getIntent();
		// Both extras must match. Any other start runs the session check with NONE, which
		// callAction ignores, so the screen only refreshes.
		if (i.getBooleanExtra("returnService", false) && "C".equals(i.getStringExtra("type"))) {
			corridaIdCall = i.getStringExtra("corridaID");
			action = TypeAction.DISPATCH;
		}
		ctrUser.authenticationAut(0, action, App.getAppStatus().getUser(), callbackManager, true);
	}

	private void initializeObjects() {
		txtAddress = (TextView) findViewById(R.id.txtAddress);
		txtUser = (TextView) findViewById(R.id.txtUser);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtName = (EditText) findViewById(R.id.txtName);
		txtCellphone = (EditText) findViewById(R.id.txtCellphone);
		txtFavName = (EditText) findViewById(R.id.txtFavName);
		lstFavorite = (ListView) findViewById(R.id.lstFavorite);
		loadingDialog = new ActDialog(this, this);
		gMapsApi = new ClsGMapsAsyncHttpClient();
		mapLinkApi = new ClsMapLinkAsyncHttpClient();
	}

	private void loadListeners() {
		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The e-mail is trimmed but the password is not, so spaces count as part of the
				// password.
				if (txtEmail.getText().toString().trim().equals("")) {
					showMessage(getString(R.string.lbl_email_invalid));
				} else if (txtPassword.getText().toString().equals("")) {
					showMessage(getString(R.string.lbl_password_invalid));
				} else {
					ClsUser user = new ClsUser();
					user.setEmail(txtEmail.getText().toString().trim());
					user.setPassword(txtPassword.getText().toString());
					login(user);
				}
			}
		});
		findViewById(R.id.btnFacebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null user selects Facebook login, and userLogin becomes null too.
				login(null);
			}
		});
		findViewById(R.id.btnCreateAccount).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				authentication(TypeAction.CREATE_ACCOUNT);
			}
		});
		findViewById(R.id.btnForgotPassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (txtEmail.getText().toString().trim().equals("")) {
					showMessage(getString(R.string.lbl_email_invalid));
				} else {
					// Password recovery needs only the e-mail and does not go through the session
					// check.
					ctrUser.recoveryUserPasswordPost(0, TypeAction.FORGOT_PASSWORD, 
							txtEmail.getText().toString().trim(), true);
				}
			}
		});
		findViewById(R.id.btnSolicitation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				authentication(TypeAction.SOLICITATION);
			}
		});
		findViewById(R.id.btnDispatch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				authentication(TypeAction.DISPATCH);
			}
		});
		findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				authentication(TypeAction.PERFIL);
			}
		});
		findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				authentication(TypeAction.LOGOUT_SESSION);
			}
		});
		findViewById(R.id.btnSaveFavorite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both checks run before the session request. callAction checks the address again,
				// because a geocode answer may clear it in between.
				if (txtFavName.getText().toString().trim().equals("")) {
					showMessage(getString(R.string.msg_main_favorite_name));
				} else if (App.getAddress() == null) {
					showMessage(getString(R.string.lbl_main_address_not_found));
				} else {
					authentication(TypeAction.SAVE_FAVORITE);
				}
			}
		});
		// Tap: the favourite becomes the pickup address; long press: it is deleted.
		lstFavorite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectFavorite(favorites.get(position));
			}
		});
		lstFavorite.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				favDelete = favorites.get(position);
				authentication(TypeAction.FAVORITE);
				// Returning true consumes the long press, so the tap handler does not also select
				// the favourite.
				return true;
			}
		});
	}

	private void userListeners() {
		ctrUser.addListener(new IneUser() {
			@Override
			public void onLoginWithName(TypeRespLogin typeResp, TypeAction typeAction, 
					String cellphone, String message) {
				switch (typeResp) {
				case SUCESS:
					// The TypeAction that started the request comes back here, so the button's
					// action runs only after a successful session check.
					callAction(typeAction);
					break;
				case CONFIRM_SMS:
					// The account still waits for the SMS code.
					ClsUser user = (userLogin != null) ? userLogin : App.getAppStatus().getUser();
					if (user != null) {
						// Screen 0 is account validation. updateUser's path uses screen 1.
						callValidation(user.getEmail(), user.getPassword(), 0, REQUEST_VALIDATION_ACCOUNT);
					}
					break;
				case PASSWORD_CHANGED:
					showMessage(getString(R.string.msg_main_password_changed));
					break;
				case OTHER:
					if (message != null) {
						showMessage(message);
					}
					break;
				default:
					break;
				}
				// Runs for every answer, including those with no switch case, so the views always
				// follow the current status.
				refreshScreen();
			}

			@Override
			public void onLogoutSessionPost(TypeRespLogout typeResp) {
				if (typeResp == TypeRespLogout.FORCE_LOGOUT) {
					// A forced logout also logs the device out through ctrUser before the
					// favourites are cleared.
					ctrUser.logoutDevice();
				}
				// Favourites are cleared on every answer except FAILURE.
				if (typeResp != TypeRespLogout.FAILURE) {
					ctrFav.clearFavorite();
				}
				refreshScreen();
			}

			@Override
			public void onOther(TypeRespOther typeResp, Object value) {
				switch (typeResp) {
				case INVALID_USER:
					// A Facebook user unknown to the server completes the account first.
					if (value instanceof ClsUser && ((ClsUser) value).getFbID() != null) {
						callCreateAccount((ClsUser) value);
					}
					break;
				case NEW_VERSION_APP:
					showMessage(getString(R.string.msg_main_new_version));
					break;
				case RECOVERY_PASSWORD:
					ctrFav.clearFavorite();
					break;
				case UPDATE_ACCOUNT:
					// Copies the updated user into App before reading its e-mail and password for
					// validation.
					App.getAppStatus().setUser(ctrUser.getUser());
					if (cellphoneChanged) {
						ClsUser user = App.getAppStatus().getUser();
						callValidation(user.getEmail(), user.getPassword(), 1, REQUEST_VALIDATION_UPDATE);
					}
					break;
				default:
					break;
				}
				refreshScreen();
			}

			@Override
			public void onAuthentication(boolean isRefresh) {
			}
		});
	}

	private void dispListeners() {
		ctrDisp.addListener(new IneDispatch() {
			@Override
			public void onGetVtrsPerimeter(TypeRespInfoDispatch typeResp, List<ClsMarkerTaxi> markerTaxi) {
				if (typeResp == TypeRespInfoDispatch.SUCCESS) {
					// A successful answer replaces every marker on the map. Any other answer
					// leaves the previous markers in place.
					gMap.clear();
					for (ClsMarkerTaxi taxi : markerTaxi) {
						gMap.addMarker(new MarkerOptions().position(taxi.getPosition())
								.title(getString(R.string.lbl_cabe))
								.icon(BitmapDescriptorFactory.fromResource(taxi.getIco())));
					}
				}
			}

			@Override
			public void onGetListBusinessName(TypeRespInfoDispatch typeResp, Object listBusiness) {}
			@Override
			public void onGetLastCorrida(TypeRespInfoDispatch typeResp) {}
			@Override
			public void onSetRemoveDispatch(TypeRespInfoDispatch typeResp) {}
			@Override
			public void onSetDispatchTripulado(TypeRespInfoDispatch typeResp) {}
			@Override
			public void onSetDispatchStatusRenew(TypeRespInfoDispatch typeResp) {}
			@Override
			public void onGetInfoLastDispatch(TypeRespInfoDispatch typeResp) {}
			@Override
			public void onGetLastOS(TypeRespInfoDispatch typeResp, String corridaId, String message) {}
			@Override
			public void onGetInfoDispatch(TypeRespInfoDispatch typeResp, String corridaId) {}
			@Override
			public void onSetCancelDispatch(TypeRespInfoDispatch typeResp) {}
			@Override
			public void onGetTaxiPost(String corridaId) {}
			@Override
			public void onGetBusinessName(TypeRespInfoDispatch typeResp, String businessName) {}
		});
	}

	private void favListeners() {
		ctrFav.addListener(new CtrFavorite.IneFavorite() {
			@Override
			public void onSyncFavorite(boolean success) {
				// Reloads from ctrFav whether or not the sync succeeded, so the list always shows
				// what is stored locally.
				loadFavorites();
			}
		});
	}

	private void geocodeListeners() {
		gMapsApi.addListener(new ClsGMapsAsyncHttpClient.IneGMapsHttp() {
			@Override
			public void onGeocodeHttp(IneGMaps.TypeRespGMaps typeResp, LatLng latLngOri, 
					String result, TypeFindGeocode type) {
				ClsAddress address = null;
				try {
					JSONObject res = new JSONObject(result);
					// Any status other than "OK", or a parse error, leaves the address null. For
					// example, "ZERO_RESULTS" leads to the "address not found" text.
					if (res.getString("status").equals("OK")) {
						// Only the first result's components are used.
						JSONObject geo = ClsGeocodeParser.parse(res.getJSONArray("results")
								.getJSONObject(0).getJSONArray("address_components"));
						address = new ClsAddress();
						address.setAddress(component(geo, "route", "long"));
						address.setNumber(component(geo, "street_number", "long"));
						address.setNeighborhood(component(geo, "sublocality", "long"));
						address.setCity(component(geo, "locality", "long"));
						address.setState(component(geo, "administrative_area_level_1", "short"));
					}
				} catch (Exception e) {
				}
				setAddress(address, latLngOri);
			}
		});
		mapLinkApi.addListener(new ClsMapLinkAsyncHttpClient.IneMapLinkHttp() {
			@Override
			public void onGeocodeHttp(IneMapLink.TypeRespMapLink typeResp, LatLng latLngOri, String result) {
				ClsAddress address = null;
				try {
					JSONObject res = new JSONObject(result);
					// Any missing key throws JSONException, and the address becomes null instead
					// of staying half filled.
					address = new ClsAddress();
					address.setAddress(res.getString("rua"));
					address.setNumber(res.getString("numero"));
					address.setNeighborhood(res.getString("bairro"));
					address.setCity(res.getString("cidade"));
					address.setState(res.getString("estado"));
				} catch (Exception e) {
					address = null;
				}
				setAddress(address, latLngOri);
			}
		});
	}

	private String component(JSONObject geo, String type, String field) {
		JSONObject obj = geo.optJSONObject(type);
		// A missing component gives "" rather than null. With no route the text starts ", 10 - …"
		// instead of showing "null".
		return (obj == null) ? "" : obj.optString(field);
	}

	private void initializeMaps(ClsConfig conf) {
		gMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		gMap.getUiSettings().setCompassEnabled(false);
		gMap.getUiSettings().setZoomControlsEnabled(false);
		gMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				// The flag is reset on the first camera change after it is set, so only the move
				// made by selectFavorite skips geocoding. The taxis still reload.
				if (skipGeocode) {
					skipGeocode = false;
				} else {
					geocode(position.target);
				}
				loadTaxis();
			}
		});
		// The last address, or the default centre on the first run.
		String lat = (conf.getLat() != null) ? conf.getLat() : getString(R.string.main_default_lat);
		String lng = (conf.getLng() != null) ? conf.getLng() : getString(R.string.main_default_lng);
		gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)), 16));
	}

	/**
	 * Reverse-geocodes the map centre through Google, or MapLink when the client asks for it.
	 */
	private void geocode(LatLng latLng) {
		// Placeholder text until the listener's setAddress shows the result or "not found".
		txtAddress.setText(getString(R.string.lbl_main_searching_address));
		try {
			// The client setting chooses the service. Both answer through the listeners registered
			// in geocodeListeners.
			if (App.getAppStatus().getCli().isGeocodeMapLink()) {
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("latitude", String.valueOf(latLng.latitude));
				jsonParams.put("longitude", String.valueOf(latLng.longitude));
				mapLinkApi.geocode(latLng, jsonParams);
			} else {
				RequestParams params = new RequestParams();
				// Google takes one "lat,lng" parameter: latitude -23.5 and longitude -46.6 give
				// "-23.5,-46.6".
				params.put("latlng", latLng.latitude + "," + latLng.longitude);
				params.put("sensor", "false");
				gMapsApi.geocode(latLng, ClsGMapsAsyncHttpClient.IneGMapsHttp.TypeFindGeocode.GOOGLE, params);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The pickup address (null when the centre has none), kept as the last address.
	 */
	private void setAddress(ClsAddress address, LatLng latLng) {
		// Only a found address gets the centre's position and is saved as the last address. A null
		// address still replaces App's, so saving a favourite or asking for a taxi is refused.
		if (address != null) {
			address.setLat(latLng.latitude);
			address.setLng(latLng.longitude);
			ctrConf.saveLastAddress(latLng.latitude, latLng.longitude);
		}
		App.setAddress(address);
		showAddress();
	}

	private void showAddress() {
		ClsAddress a = App.getAddress();
		if (a == null) {
			txtAddress.setText(getString(R.string.lbl_main_address_not_found));
		} else {
			// Address "Main St", number "10", neighbourhood "Centre", city "Town" and state "ST"
			// display as "Main St, 10 - Centre, Town/ST".
			txtAddress.setText(a.getAddress() + ", " + a.getNumber() + " - " + a.getNeighborhood() 
					+ ", " + a.getCity() + "/" + a.getState());
		}
	}

	private void loadTaxis() {
		// Taxis are fetched around the current camera target, not the stored address, and only
		// when the client setting allows it.
		if (logged && App.getAppStatus().getCli().isViewTaxi()) {
			LatLng target = gMap.getCameraPosition().target;
			ctrDisp.getVtrsPerimeter(-1, target.latitude, target.longitude, false);
		}
	}

	private void loadFavorites() {
		favorites = ctrFav.getFavorites();
		ArrayList<String> names = new ArrayList<String>();
		for (ClsFavorite fav : favorites) {
			names.add(fav.getName());
		}
		// A new adapter is built on each reload, so the rows follow the favorites list exactly.
		lstFavorite.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private void selectFavorite(ClsFavorite fav) {
		ClsAddress address = new ClsAddress();
		address.setAddress(fav.getAddress());
		address.setNumber(fav.getAddressNumber());
		address.setComplement(fav.getComplement());
		address.setNeighborhood(fav.getNeighborhood());
		address.setCity(fav.getCity());
		address.setState(fav.getState());
		address.setReference(fav.getReference());
		// Stored coordinates may use a comma decimal: "-23,55" becomes "-23.55" before parsing.
		LatLng latLng = new LatLng(Double.parseDouble(fav.getLat().replaceAll(",", ".")), 
				Double.parseDouble(fav.getLng().replaceAll(",", ".")));
		setAddress(address, latLng);
		// Set after setAddress and before moveCamera, so the camera change this move causes keeps
		// the favourite's address instead of geocoding over it.
		skipGeocode = true;
		gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
	}

	private boolean isLogged() {
		// A stored user alone is not enough: the login status must also be AUTHORIZED.
		return App.getAppStatus().getUser() != null 
				&& App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.AUTHORIZED;
	}

	/**
	 * Shows the views of the login state. Right after a login the favourites are synchronised
	 * and the taxis shown.
	 */
	private void refreshScreen() {
		boolean isLogged = isLogged();
		findViewById(R.id.lytLogin).setVisibility(isLogged ? View.GONE : View.VISIBLE);
		findViewById(R.id.lytLogged).setVisibility(isLogged ? View.VISIBLE : View.GONE);
		if (isLogged) {
			ClsUser user = App.getAppStatus().getUser();
			txtUser.setText(getString(R.string.lbl_main_user, user.getName()));
			// For example, when an authorized user first appears with logged false, the fields are
			// filled, favourites synced and taxis loaded. Later calls only refresh the greeting.
			if (!logged) {
				txtName.setText(user.getName());
				txtCellphone.setText(user.getCellphone());
				logged = true;
				ctrFav.syncFavorite();
				loadTaxis();
			}
		} else {
			txtUser.setText(getString(R.string.lbl_main_not_logged));
			// Markers are cleared only on the change from logged in to logged out.
			if (logged) {
				gMap.clear();
			}
			logged = false;
		}
		// The favourite list is rebuilt on every refresh, logged in or not.
		loadFavorites();
	}

	private void authentication(TypeAction typeAction) {
		// The answer arrives in onLoginWithName with this TypeAction.
		ctrUser.authenticationAut(0, typeAction, App.getAppStatus().getUser(), callbackManager, true);
	}

	/**
	 * E-mail login, or Facebook when user is null.
	 */
	private void login(ClsUser user) {
		// Kept for loginServer in callAction, for the SMS validation path and for carrying the
		// Facebook id when validation returns.
		userLogin = user;
		ctrUser.authenticationAut(0, TypeAction.LOGIN, user, callbackManager, true);
	}

	private boolean checkLogged() {
		if (!isLogged()) {
			showMessage(getString(R.string.msg_main_login_required));
		}
		return isLogged();
	}

	/**
	 * Carries out the action once the session (and the login, where it needs one) is there.
	 */
	private void callAction(TypeAction typeAction) {
		switch (typeAction) {
		case LOGIN:
			// The session check comes first, then loginServer with the remembered user. Its answer
			// returns with LOGIN again; once the user is logged in, that answer stops here.
			if (!isLogged()) {
				ctrUser.loginServer(0, TypeAction.LOGIN, userLogin, callbackManager, true);
			}
			break;
		case CREATE_ACCOUNT:
			callCreateAccount(null);
			break;
		case SOLICITATION:
			if (checkLogged()) {
				callSolicitation(App.getAddress());
			}
			break;
		case DISPATCH:
			if (checkLogged()) {
				callDispatch(corridaIdCall);
			}
			// Cleared whether or not the dispatch opened, so a later button press opens the
			// dispatch screen with no ride id.
			corridaIdCall = null;
			break;
		case PERFIL:
			if (checkLogged()) {
				updateUser();
			}
			break;
		case LOGOUT_SESSION:
			if (checkLogged()) {
				ctrUser.logoutPost(0, TypeAction.LOGOUT_SESSION, true, true);
			}
			break;
		case SAVE_FAVORITE:
			if (checkLogged() && App.getAddress() != null) {
				// The favourite is saved locally and shown at once. The sync that follows reloads
				// the list again through onSyncFavorite.
				ctrFav.saveFavorite(txtFavName.getText().toString().trim(), App.getAddress());
				txtFavName.setText("");
				loadFavorites();
				ctrFav.syncFavorite();
			}
			break;
		case FAVORITE:
			if (checkLogged() && favDelete != null) {
				ctrFav.deleteFavorite(favDelete);
				favDelete = null;
				loadFavorites();
				ctrFav.syncFavorite();
			}
			break;
		default:
			break;
		}
	}

	private void updateUser() {
		ClsUser user = App.getAppStatus().getUser();
		ClsUser update = new ClsUser();
		update.setName(txtName.getText().toString().trim());
		// Strips the mask characters: "(12) 3456-7890" becomes "1234567890".
		update.setCellphone(txtCellphone.getText().toString().replaceAll("[()\\- ]", ""));
		update.setEmail(user.getEmail());
		update.setPassword(user.getPassword());
		update.setFbID(user.getFbID());
		// The comparison uses the stripped number, so a change only in formatting does not trigger
		// validation.
		cellphoneChanged = !user.getCellphone().equals(update.getCellphone());
		ctrUser.setUserUpdate(0, TypeAction.UPDATE_USER, update, true);
	}

	private void callSolicitation(ClsAddress address) {
		if (address == null) {
			showMessage(getString(R.string.lbl_main_address_not_found));
			return;
		}
		Intent intent = new Intent(this, ActSolicitation.class);
		intent.putExtra("typeScreen", ActSolicitation.TypeScreen.valueOf(getString(R.string.type_screen)));
		intent.putExtra("obj", address);
		// The passenger name and cellphone come from the session user, not from the edit fields.
		intent.putExtra("passenger", App.getAppStatus().getUser().getName());
		intent.putExtra("cellphone", App.getAppStatus().getUser().getCellphone());
		startActivity(intent);
	}

	private void callDispatch(String corridaId) {
		// The dispatch screen gets the map centre, which can differ from the stored pickup address
		// while a geocode is pending.
		LatLng target = gMap.getCameraPosition().target;
		Intent intent = new Intent(this, ActDispatch.class);
		intent.putExtra("corridaId", corridaId);
		intent.putExtra("latitude", target.latitude);
		intent.putExtra("longitude", target.longitude);
		startActivityForResult(intent, REQUEST_DISPATCH);
	}

	private void callCreateAccount(ClsUser user) {
		// Remembered so the account's Facebook id can be carried into the login when
		// ActCreateAccount returns. It is null for a plain sign-up.
		userCreate = user;
		Intent intent = new Intent(this, ActCreateAccount.class);
		intent.putExtra("obj", user);
		startActivityForResult(intent, REQUEST_CREATE_ACCOUNT);
	}

	private void callValidation(String email, String password, int screen, int requestCode) {
		Intent intent = new Intent(this, ActValidation.class);
		intent.putExtra("email", email);
		intent.putExtra("password", password);
		intent.putExtra("screen", screen);
		startActivityForResult(intent, requestCode);
	}

	private void showMessage(String msg) {
		// An information dialog that closes itself after 3000 ms.
		loadingDialog.show(R.drawable.ic_info, false, false);
		loadingDialog.dismissTime(msg, -1, 3000, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook callback manager receives every result before the filter below, so its
		// login completes whatever the result code.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		// Cancelled results, or results with no extras, are ignored without refreshing the screen.
		if (resultCode != RESULT_OK || data == null || data.getExtras() == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_CREATE_ACCOUNT:
		case REQUEST_VALIDATION_ACCOUNT:
			// The new (or just validated) account logs in with what it returns.
			ClsUser user = new ClsUser();
			user.setEmail(data.getExtras().getString("email"));
			user.setPassword(data.getExtras().getString("password"));
			// Creation takes the Facebook id from userCreate and SMS validation takes it from
			// userLogin; with neither set, it stays null.
			ClsUser from = (requestCode == REQUEST_CREATE_ACCOUNT) ? userCreate : userLogin;
			user.setFbID((from != null) ? from.getFbID() : null);
			login(user);
			break;
		case REQUEST_DISPATCH:
			// New ride from the history.
			ClsAddress address = (ClsAddress) data.getExtras().getSerializable("address");
			if (address != null) {
				callSolicitation(address);
			}
			break;
		default:
			refreshScreen();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		App.setOpenActMain(false);
		loadingDialog.dismiss();
		// Both controllers that carry this screen's session and dispatch requests get their cancel
		// flag set before the activity is destroyed.
		ctrUser.setCancelCommand(true);
		ctrDisp.setCancelCommand(true);
		super.onDestroy();
	}
}
