/*
 * Drives the ride flow in Robolectric: a login at ActMain, the ride form in ActSolicitation, then
 * ActDispatch with its SerDispatch service. The service is built once per test and handed to the
 * shadow application for binding. The private helpers chain in order: login makes an account and
 * waits for the session and address, solicitation opens the form and closes its demo, request
 * confirms and records the ride id, and openDispatch starts the next activity and runs
 * onStartCommand by hand. Since nothing starts the service for the test, each restart ActDispatch
 * asks for must be followed by restartService.
 */
package br.com.telletec.taxion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.telletec.taxion.dao.ClsRideAdapter;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus.typeStatusAuthorization;
import br.com.telletec.taxion.model.ClsClient.FormaPGTO.TypeFormaPgto;
import br.com.telletec.taxion.model.ClsHistory;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.ClsRoute;
import br.com.telletec.taxion.ui.ActDateTimePicker;
import br.com.telletec.taxion.ui.ActDialog;
import br.com.telletec.taxion.ui.ActDialogDemo;
import br.com.telletec.taxion.ui.ActDispatch;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.ActSearchBusiness;
import br.com.telletec.taxion.ui.ActSolicitation;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.SerDispatch;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 12-15: a ride asked for in ActSolicitation and followed in ActDispatch with its service,
 * the ride actions and the history, through the screens against the server stand-in.
 */
public class RideTest extends AppTestBase {

	/**
	 * The shadow of this application records started activities and services, which the helpers
	 * peek at and clear to find the next screen or service start.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built afresh in bindableService and destroyed in stopService, so each test works with its
	 * own SerDispatch instance.
	 */
	private ServiceController<SerDispatch> service;
	/**
	 * Counts onStartCommand calls so that each one gets a new start id (1, 2, 3 and so on); JUnit
	 * makes a new test instance per test, so it restarts at 0.
	 */
	private int starts;
	/** Rides asked for, finished after the test so that their taxis are free for the next. */
	private final List<String> rides = new ArrayList<String>();

	/** Android binds ActDispatch to SerDispatch; here the shadow hands over the service's binder. */
	@Before
	public void bindableService() {
		// create() runs the service's onCreate before onBind is called, so the binder handed over
		// comes from a created service.
		service = Robolectric.buildService(SerDispatch.class).create();
		// Registers that binder for the SerDispatch component, so a bind from ActDispatch reaches
		// this same service instance that startCommand drives.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerDispatch.class),
				service.get().onBind(null));
	}

	/**
	 * JUnit runs this after each test, failed or not, so rides left open by a failing test are
	 * still closed on the server.
	 */
	@After
	public void stopService() {
		service.destroy();
		// Rides the server no longer knows (rideStatus null, as after the removal in the history
		// test) are skipped; every other recorded ride is set to Z, the status the history test
		// uses to end a ride.
		for (String ride : rides)
			if (server.rideStatus(ride) != null)
				server.setRideStatus(ride, "Z");
	}

	/**
	 * Default flags preset Dinheiro as payment. After the request the form closes with RESULT_OK,
	 * and ActDispatch first shows the waiting layout, then the map and details once the stored
	 * ride reaches status T.
	 */
	@Test
	public void rideAskedForIsFollowedToATaxiOnTheMap() {
		ActMain main = login("bia@example.com", null);
		ActSolicitation sol = solicitation(main);
		assertEquals("Dinheiro", text(sol, R.id.txtFormaPGTO));
		ActDispatch disp = request(sol);
		assertEquals(Activity.RESULT_OK, shadowOf(sol).getResultCode());
		assertTrue(sol.isFinishing());
		String ride = disp.getIntent().getStringExtra("corridaId");
		waitFor("awaiting a taxi", () -> awaiting(disp));
		assertEquals(View.VISIBLE, disp.findViewById(R.id.lytAwaitingDispatch).getVisibility());

		waitFor("the taxi on the map", () -> disp.findViewById(R.id.lytMaps).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, disp.findViewById(R.id.lytDetails).getVisibility());
		// The ride as saved by ClsRideAdapter is the reference for the plate, the driver and the
		// taxi position the screen should show.
		ClsRide kept = new ClsRideAdapter(app).getRide(ride);
		assertEquals("T", kept.getFlgStatus());
		assertEquals(kept.getPlaca(), text(disp, R.id.txtPlaca));
		assertEquals(kept.getDriversName(), text(disp, R.id.txtCooperado));
		ClsAddress address = App.getAddress();
		// Origin is shown as address, number and neighbourhood; e.g. Rua da Bahia, 1148 and Centro
		// give "Rua da Bahia, 1148 - Centro".
		assertEquals(address.getAddress() + ", " + address.getNumber() + " - " + address.getNeighborhood(),
				text(disp, R.id.txtOrigin));
		List<Marker> markers = ((SupportMapFragment) disp.getSupportFragmentManager().findFragmentById(R.id.map))
				.getMap().getMarkers();
		// Exactly two markers in a fixed order: index 0 is the passenger, index 1 the taxi.
		assertEquals(2, markers.size());
		assertEquals(disp.getString(R.string.lbl_you), markers.get(0).getTitle());
		// The passenger latitude may differ by up to 1e-5 degrees, a looser bound than the 1e-9
		// used for the taxi below.
		assertEquals(address.getLat(), markers.get(0).getPosition().latitude, 1e-5);
		assertEquals(disp.getString(R.string.lbl_cabe), markers.get(1).getTitle());
		// The taxi marker must sit on the first point of the stored ride's route.
		ClsRoute taxi = kept.getRoute().get(0);
		assertEquals(taxi.getLat(), markers.get(1).getPosition().latitude, 1e-9);
		assertEquals(taxi.getLng(), markers.get(1).getPosition().longitude, 1e-9);
	}

	/**
	 * The form starts straight from an intent with destination required and two payment methods.
	 * Each rule call sets one bad value, confirms and expects its message with the form still
	 * open; the following type sets a good value so the next check is reached. The last rule
	 * expects msg_solicitation_1, the confirm question, showing every earlier check passed.
	 */
	@Test
	public void requestRulesShowTheirMessageAndKeepTheScreen() {
		App.getAppStatus().getCli().setObrigarDestino(true);
		// clickOnItem(1) further down relies on E-Voucher, added second, being entry 1 of the
		// payment menu.
		App.getAppStatus().getCli().addFormaPGTO(0, TypeFormaPgto.DINHEIRO);
		App.getAppStatus().getCli().addFormaPGTO(10, TypeFormaPgto.EVOUCHER);
		ClsAddress address = new ClsAddress();
		address.setAddress("Rua da Bahia");
		address.setNumber("1148");
		address.setNeighborhood("Centro");
		address.setCity("Belo Horizonte");
		Intent intent = new Intent(app, ActSolicitation.class);
		intent.putExtra("typeScreen", ActSolicitation.TypeScreen.FULL);
		intent.putExtra("obj", address);
		intent.putExtra("passenger", "Bia Souza");
		intent.putExtra("cellphone", "31977776666");
		ActSolicitation sol = start(ActSolicitation.class, intent);

		// A number with a dash is refused with msg_solicitation_2.
		rule(sol, R.id.txtNumber, "11-48", R.string.msg_solicitation_2);
		type(sol, R.id.txtComplement, "Loja 2");
		rule(sol, R.id.txtNumber, "", R.string.msg_solicitation_13);
		// The empty-number message carries buttons; btnDialog1 closes it, and focus is then on the
		// number field so the user can type it.
		dialogButton(R.id.btnDialog1);
		assertNull(alert());
		assertTrue(sol.findViewById(R.id.txtNumber).isFocused());
		type(sol, R.id.txtNumber, "1148");
		rule(sol, R.id.txtNeighborhood, "", R.string.msg_solicitation_9);
		// A short word padded with spaces gives msg_solicitation_8, a different message from the
		// empty neighbourhood's msg_solicitation_9.
		rule(sol, R.id.txtNeighborhood, " Ce ", R.string.msg_solicitation_8);
		type(sol, R.id.txtNeighborhood, "Centro");
		rule(sol, R.id.txtPassenger, " ", R.string.msg_solicitation_14);
		type(sol, R.id.txtPassenger, "Bia Souza");
		// Seven digits are too few for the cellphone check.
		rule(sol, R.id.txtCellphone, "3197777", R.string.msg_solicitation_3);
		type(sol, R.id.txtCellphone, "31977776666");
		rule(sol, R.id.txtDestination, "", R.string.msg_solicitation_4);
		type(sol, R.id.txtDestination, "Savassi");

		click(sol, R.id.txtFormaPGTO);
		// Item 1 of the menu opened by the payment field sets the field to E-Voucher and brings in
		// the code, voucher and password checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("E-Voucher", text(sol, R.id.txtFormaPGTO));
		rule(sol, R.id.txtCode, "", R.string.msg_solicitation_10);
		type(sol, R.id.txtCode, "1004");
		rule(sol, R.id.txtEVoucher, "", R.string.msg_solicitation_11);
		type(sol, R.id.txtEVoucher, "12.345-6");
		rule(sol, R.id.txtPasswordEVoucher, "", R.string.msg_solicitation_12);
		// With every field valid, confirm shows the question instead of an error; the test ends
		// without answering it.
		rule(sol, R.id.txtPasswordEVoucher, "4321", R.string.msg_solicitation_1);
	}

	@Test
	public void paymentMenuBusinessCodeAndSearch() {
		// Flags: Voucher, Dinheiro, E-Voucher and a payment method that must be chosen.
		ActSolicitation sol = solicitation(login("caio@example.com", "90240"));
		// With these flags no payment method is preset, so the field starts empty.
		assertEquals("", text(sol, R.id.txtFormaPGTO));
		click(sol, R.id.btnConfirm);
		// Confirm refuses the empty payment with msg_solicitation_7 and opens the payment menu,
		// read as the latest AlertDialog.
		assertEquals(sol.getString(R.string.msg_solicitation_7), alert());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Dinheiro", "Voucher", "E-Voucher"), items(menu.getListView().getAdapter()));
		// Voucher, item 1, shows the business code row.
		shadowOf(menu).clickOnItem(1);
		assertEquals(View.VISIBLE, sol.findViewById(R.id.lytCode).getVisibility());

		// A code typed is looked up when the search is tapped.
		type(sol, R.id.txtCode, "1004");
		click(sol, R.id.imgSearch);
		// The lookup is asynchronous, so the test waits for the business name to arrive for code
		// 1004.
		waitFor("the business name", () -> "Hotel Serra Verde".equals(text(sol, R.id.lblCodeName)));
		// An unknown code has no name, and the server refuses the ride.
		sol.findViewById(R.id.txtCode).requestFocus();
		type(sol, R.id.txtCode, "9999");
		click(sol, R.id.imgSearch);
		// No name arrives for 9999, so the wait is on the progress bar being hidden instead.
		waitFor("the empty name", () -> sol.findViewById(R.id.pbProgress).getVisibility() == View.GONE);
		assertEquals("", text(sol, R.id.lblCodeName));
		click(sol, R.id.btnConfirm);
		// btnDialog1 answers the confirm question, after which the server refuses the unknown
		// business.
		dialogButton(R.id.btnDialog1);
		waitFor("the refusal", () -> "Empresa não encontrada".equals(alert()));
		// 3.1 seconds of idle time pass and the form is still open, so the refusal does not close
		// the screen.
		idle(3100);
		assertFalse(sol.isFinishing());

		// The search by name, opened from the same button once the name row shows.
		shadowOf(app).clearNextStartedActivities();
		// The same imgSearch, tapped again, now starts ActSearchBusiness instead of a lookup.
		click(sol, R.id.imgSearch);
		Intent search = shadowOf(app).peekNextStartedActivity();
		ActSearchBusiness bus = startNext(ActSearchBusiness.class);
		type(bus, R.id.txtSearch, "xyz");
		click(bus, R.id.imgSearch);
		// "xyz" matches no business and the search screen shows a message instead of a list.
		waitFor("no business", () -> "Nenhuma empresa encontrada".equals(alert()));
		type(bus, R.id.txtSearch, "pampulha");
		click(bus, R.id.imgSearch);
		ListView lst = (ListView) bus.findViewById(R.id.lvBusiness);
		// The adapter is set only once results arrive, so it is waited for before counting rows.
		waitFor("the businesses found", () -> lst.getAdapter() != null);
		assertEquals(1, lst.getAdapter().getCount());
		shadowOf(lst).performItemClick(0);
		assertTrue(bus.isFinishing());
		// Robolectric does not pass results between activities here, so the search screen's result
		// is fed to the form with the intent that opened it.
		shadowOf(sol).receiveResult(search, shadowOf(bus).getResultCode(), shadowOf(bus).getResultIntent());
		assertEquals("1005", text(sol, R.id.txtCode));
		assertEquals("Transportes Pampulha", text(sol, R.id.lblCodeName));
		// The ride is then asked for with business 1005 and stored with that business's name.
		ActDispatch disp = request(sol);
		String ride = disp.getIntent().getStringExtra("corridaId");
		waitFor("the ride followed", () -> awaiting(disp));
		assertEquals("Transportes Pampulha", new ClsRideAdapter(app).getRide(ride).getBusinessName());
	}

	@Test
	public void scheduledRideIsNoticedAndFollowedAsScheduled() {
		ActMain main = login("davi@example.com", null);
		ActSolicitation sol = solicitation(main);
		// Tapping the scheduled field starts ActDateTimePicker; its intent is kept to route the
		// result back.
		click(sol, R.id.txtScheduled);
		Intent pick = shadowOf(app).peekNextStartedActivity();
		ActDateTimePicker picker = startNext(ActDateTimePicker.class);
		((DatePicker) picker.findViewById(R.id.dtpDate)).updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 5, 10);
		click(picker, R.id.btnConfirm);
		shadowOf(sol).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		click(sol, R.id.btnConfirm);
		dialogButton(R.id.btnDialog1);
		// A scheduled request shows msg_solicitation_5 and starts no ride screen, unlike an
		// immediate one.
		waitFor("the scheduled notice", () -> sol.getString(R.string.msg_solicitation_5).equals(alert()));
		assertNull(shadowOf(app).peekNextStartedActivity());
		// btnDialog2 closes the notice, and the form finishes with RESULT_OK.
		dialogButton(R.id.btnDialog2);
		assertTrue(sol.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sol).getResultCode());

		// The main screen's ride button follows the open ride, found by getLastOS.
		click(main, R.id.btnDispatch);
		ActDispatch disp = openDispatch();
		// The ride screen reports the scheduled ride with msg_dispatch_7 and shows the scheduled
		// icon.
		waitFor("the scheduled screen",
				() -> disp.getString(R.string.msg_dispatch_7).equals(text(disp, R.id.txtInfoDispatch)));
		assertEquals(View.VISIBLE, disp.findViewById(R.id.ivScheduled).getVisibility());
	}

	@Test
	public void cancelAsksThenCancelsAtTheServer() {
		// btnDialog2 dismisses the cancel question and nothing changes; btnDialog1 then cancels,
		// leaving server status C and RESULT_OK.
		ActDispatch disp = request(solicitation(login("eva@example.com", null)));
		String ride = disp.getIntent().getStringExtra("corridaId");
		waitFor("awaiting a taxi", () -> awaiting(disp));
		click(disp, R.id.btnCancel);
		assertEquals(disp.getString(R.string.msg_dispatch_5), alert());
		dialogButton(R.id.btnDialog2);
		assertNull(alert());
		click(disp, R.id.btnCancel);
		dialogButton(R.id.btnDialog1);
		waitFor("the screen to close", disp::isFinishing);
		assertEquals("C", server.rideStatus(ride));
		assertEquals(Activity.RESULT_OK, shadowOf(disp).getResultCode());
	}

	@Test
	public void timeOutRenewsOnYesAndCancelsOnNo() {
		// The ride is asked for, left with imgBack, then given status N on the server; the screen
		// opened again answers N with the time-out question msg_dispatch_4.
		ActMain main = login("ivo@example.com", null);
		ActDispatch asked = request(solicitation(main));
		String ride = asked.getIntent().getStringExtra("corridaId");
		waitFor("awaiting a taxi", () -> awaiting(asked));
		click(asked, R.id.imgBack);
		server.setRideStatus(ride, "N");
		// Followed from "Minhas corridas", with no ride id: the question is about the ride on screen.
		ActDispatch disp = myRides(main);
		waitFor("the time-out question", () -> disp.getString(R.string.msg_dispatch_4).equals(alert()));
		dialogButton(R.id.btnDialog1);
		// Answering yes makes ActDispatch ask for a service start, which must be played by hand
		// before the server shows the ride back at A.
		restartService();
		assertEquals("A", server.rideStatus(ride));
		waitFor("awaiting again", () -> awaiting(disp));
		assertNull(alert());
		// A second time-out answered "no" cancels the ride and closes the screen.
		server.setRideStatus(ride, "N");
		waitFor("the second time-out question", () -> disp.getString(R.string.msg_dispatch_4).equals(alert()));
		// btnDialog2 is the "no" answer: the ride goes to C and the screen finishes.
		dialogButton(R.id.btnDialog2);
		waitFor("the cancellation", disp::isFinishing);
		assertEquals("C", server.rideStatus(ride));
	}

	@Test
	public void callsAndOnBoardFromTheTaxiDetails() {
		ActMain main = login("fabi@example.com", null);
		ActDispatch asked = request(solicitation(main));
		String ride = asked.getIntent().getStringExtra("corridaId");
		click(asked, R.id.imgBack);
		// Followed again from "Minhas corridas", with no ride id: the service asks getLastOS.
		ActDispatch disp = myRides(main);
		waitFor("the taxi", () -> disp.findViewById(R.id.lytMaps).getVisibility() == View.VISIBLE);
		// Cleared so getNextStartedActivity returns the call started below and not an earlier
		// screen.
		shadowOf(app).clearNextStartedActivities();
		click(disp, R.id.txtCoopPhone);
		// Each phone tap asks first; only btnDialog1 starts the ACTION_CALL intent.
		assertEquals(disp.getString(R.string.msg_dispatch_3), alert());
		dialogButton(R.id.btnDialog1);
		// getNextStartedActivity consumes the intent, so the next call to it returns the driver's
		// call.
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:3133330000", call.getDataString());
		click(disp, R.id.txtCooperadoPhone);
		assertEquals(disp.getString(R.string.msg_dispatch_1), alert());
		dialogButton(R.id.btnDialog1);
		// The driver's number comes from the stored ride.
		assertEquals("tel:" + new ClsRideAdapter(app).getRide(ride).getM_phone_1(),
				shadowOf(app).getNextStartedActivity().getDataString());

		// The on-board button makes ActDispatch ask for a service start; once played, the server
		// shows P.
		click(disp, R.id.btnTripulado);
		restartService();
		assertEquals("P", server.rideStatus(ride));
		waitFor("on board", () -> disp.getString(R.string.lbl_tripulado).equals(text(disp, R.id.txtStatus)));
		assertEquals(View.VISIBLE, disp.findViewById(R.id.txtStatus).getVisibility());
		// On board, the cancel button is hidden as INVISIBLE, which keeps its place in the layout.
		assertEquals(View.INVISIBLE, disp.findViewById(R.id.btnCancel).getVisibility());
	}

	/** With no ride open, "Minhas corridas" stays on the last ride and its history tab is used. */
	@Test
	public void historyListsViewsAndRemovesRides() {
		// Two rides: the first cancelled through the screen, the second left with imgBack and then
		// set to Z on the server.
		ActMain main = login("gil@example.com", null);
		ActDispatch first = request(solicitation(main));
		String cancelled = first.getIntent().getStringExtra("corridaId");
		waitFor("awaiting a taxi", () -> awaiting(first));
		click(first, R.id.btnCancel);
		dialogButton(R.id.btnDialog1);
		waitFor("the cancellation", first::isFinishing);
		ActDispatch second = request(solicitation(main));
		String finished = second.getIntent().getStringExtra("corridaId");
		click(second, R.id.imgBack);
		server.setRideStatus(finished, "Z");

		ActDispatch disp = myRides(main);
		waitFor("the finished ride", () -> disp.getString(R.string.lbl_terminate).equals(text(disp, R.id.txtStatus)));
		ListView lst = (ListView) disp.findViewById(R.id.lvHistory);
		// The list already holds both rides before the history tab is opened.
		waitFor("the history from getLastCorrida", () -> lst.getAdapter().getCount() == 2);
		click(disp, R.id.btnHistory);
		// Four seconds of idle time do not close the screen once the history tab is shown.
		idle(4000);
		assertFalse(disp.isFinishing());
		assertEquals(View.VISIBLE, disp.findViewById(R.id.lytHistory).getVisibility());
		// The finished ride, asked for second, is item 0; item 1 is the cancelled one, whose row
		// shows the App address as origin.
		assertEquals(finished, ((ClsHistory) lst.getAdapter().getItem(0)).getCorridaId());
		ClsAddress address = App.getAddress();
		assertEquals(address.getAddress() + ", " + address.getNumber() + " - " + address.getNeighborhood(),
				((TextView) lst.getAdapter().getView(1, null, lst).findViewById(R.id.txtOrigin)).getText().toString());

		// View: the cancelled ride is followed and shown as cancelled.
		AlertDialog menu = historyMenu(disp, cancelled);
		// The long-press menu offers view, new ride and remove, at items 0, 1 and 2.
		assertEquals(Arrays.asList("Visualizar", "Nova Corrida", "Apagar"), items(menu.getListView().getAdapter()));
		shadowOf(menu).clickOnItem(0);
		// Viewing makes the screen ask for a service start, which must be played before the
		// cancelled status shows.
		restartService();
		waitFor("the cancelled ride", () -> disp.getString(R.string.lbl_cancelled).equals(text(disp, R.id.txtStatus)));

		// Remove: a cancelled ride leaves the list and the server.
		shadowOf(historyMenu(disp, cancelled)).clickOnItem(2);
		waitFor("the removal", () -> lst.getAdapter().getCount() == 1);
		// A removed ride is gone both from the server and from ClsRideAdapter's local store.
		assertNull(server.rideStatus(cancelled));
		assertNull(new ClsRideAdapter(app).getRide(cancelled));
	}

	@Test
	public void newRideFromHistoryReturnsItsAddressToTheRideScreen() {
		ActMain main = login("hugo@example.com", null);
		ActSolicitation sol = solicitation(main);
		type(sol, R.id.txtPassenger, "Hugo Reis");
		type(sol, R.id.txtReference, "Portão azul");
		// Passenger and reference are typed before the request so the new ride later started from
		// history can be checked for them.
		ActDispatch first = request(sol);
		String ride = first.getIntent().getStringExtra("corridaId");
		waitFor("awaiting a taxi", () -> awaiting(first));
		click(first, R.id.imgBack);
		assertTrue(first.isFinishing());

		shadowOf(app).clearNextStartedActivities();
		click(main, R.id.btnDispatch);
		Intent opened = shadowOf(app).peekNextStartedActivity();
		ActDispatch disp = openDispatch();
		waitFor("the open ride", () -> text(disp, R.id.txtOrigin).length() > 0);
		// The server refuses to remove an open ride.
		shadowOf(historyMenu(disp, ride)).clickOnItem(2);
		waitFor("the refusal", () -> "Corrida não encontrada".equals(alert()));
		// New ride finishes ActDispatch; its result, fed to ActMain with the intent that opened
		// it, makes ActMain start a form filled from that ride.
		shadowOf(historyMenu(disp, ride)).clickOnItem(1);
		assertTrue(disp.isFinishing());
		shadowOf(main).receiveResult(opened, shadowOf(disp).getResultCode(), shadowOf(disp).getResultIntent());
		ActSolicitation again = startNext(ActSolicitation.class);
		assertEquals(App.getAddress().getAddress(), text(again, R.id.txtAddress));
		assertEquals(App.getAddress().getNumber(), text(again, R.id.txtNumber));
		assertEquals("Hugo Reis", text(again, R.id.txtPassenger));
		assertEquals("Portão azul", text(again, R.id.txtReference));
	}

	/** Logs in at ActMain with a new account (client flags, or the default ones) and waits for the address. */
	private ActMain login(String email, String flags) {
		// Each test passes its own e-mail, so each logs in to a new account; password and phone
		// are the same for all.
		server.addAccount("Bia Souza", email, "senha1", "31977776666", null);
		if (flags != null)
			server.setFlags(email, flags);
		ActMain main = start(ActMain.class, new Intent(app, ActMain.class));
		// The session must be authorised and no message box open before the login fields are
		// typed.
		waitFor("the session", () -> App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.AUTHORIZED
				&& alert() == null);
		type(main, R.id.txtEmail, email);
		type(main, R.id.txtPassword, "senha1");
		click(main, R.id.btnLogin);
		// Login ends only when the logged layout shows, an address is known to App and no message
		// box is open, since the ride form needs that address.
		waitFor("the login and the address", () -> main.findViewById(R.id.lytLogged).getVisibility() == View.VISIBLE
				&& App.getAddress() != null && alert() == null);
		return main;
	}

	/** Opens the ride screen from ActMain and closes its demo with a tap. */
	private ActSolicitation solicitation(ActMain main) {
		// Cleared so the intent started by btnSolicitation is the next one startNext finds.
		shadowOf(app).clearNextStartedActivities();
		click(main, R.id.btnSolicitation);
		ActSolicitation sol = startNext(ActSolicitation.class);
		// The form opens with a demo dialog on top; a tap on the first child of its layout must
		// close it.
		ActDialogDemo demo = (ActDialogDemo) ShadowDialog.getLatestDialog();
		((android.view.ViewGroup) demo.findViewById(R.id.lytDemo)).getChildAt(0).performClick();
		assertFalse(demo.isShowing());
		return sol;
	}

	/** Confirms the ride ("Sim") and opens the ride screen the app starts. */
	private ActDispatch request(ActSolicitation sol) {
		// Confirm, then btnDialog1 ("Sim") sends the ride; the ride screen is started only once
		// the server answers, hence the wait.
		click(sol, R.id.btnConfirm);
		assertEquals(sol.getString(R.string.msg_solicitation_1), alert());
		dialogButton(R.id.btnDialog1);
		waitFor("the ride screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		// The ride id is recorded before the screen opens, so stopService can end the ride even if
		// the test fails afterwards.
		rides.add(shadowOf(app).peekNextStartedActivity().getStringExtra("corridaId"));
		return openDispatch();
	}

	/** Opens "Minhas corridas" from ActMain: the ride screen with no ride id. */
	private ActDispatch myRides(ActMain main) {
		shadowOf(app).clearNextStartedActivities();
		click(main, R.id.btnDispatch);
		return openDispatch();
	}

	/** Starts ActDispatch as Android would, then its service's onStartCommand (the bind is the shadow's). */
	private ActDispatch openDispatch() {
		ActDispatch disp = startNext(ActDispatch.class);
		// Drops the start request ActDispatch made, so restartService later waits for a new one;
		// startCommand plays that start on the shared service.
		shadowOf(app).clearStartedServices();
		service.startCommand(0, ++starts);
		return disp;
	}

	/** Runs onStartCommand once ActDispatch asks Android to start the service again. */
	private void restartService() {
		// Waits until ActDispatch asks for a start, clears it so the next wait needs a new
		// request, then runs onStartCommand with the next start id.
		waitFor("the service start", () -> shadowOf(app).peekNextStartedService() != null);
		shadowOf(app).clearStartedServices();
		service.startCommand(0, ++starts);
	}

	/**
	 * True while txtInfoDispatch shows msg_dispatch_2, the text the tests treat as waiting for a
	 * taxi.
	 */
	private static boolean awaiting(ActDispatch disp) {
		return disp.getString(R.string.msg_dispatch_2).equals(text(disp, R.id.txtInfoDispatch));
	}

	/** Long-presses the ride's row in the history tab and returns the menu shown. */
	private static AlertDialog historyMenu(ActDispatch disp, String corridaId) {
		// Opens the history tab, finds the row by ride id and calls the long-click listener
		// directly with that row's view and its index as both position and id; throws
		// AssertionError when no row has the id.
		click(disp, R.id.btnHistory);
		ListView lst = (ListView) disp.findViewById(R.id.lvHistory);
		for (int i = 0; i < lst.getAdapter().getCount(); i++) {
			if (((ClsHistory) lst.getAdapter().getItem(i)).getCorridaId().equals(corridaId)) {
				lst.getOnItemLongClickListener().onItemLongClick(lst, lst.getAdapter().getView(i, null, lst), i, i);
				return ShadowAlertDialog.getLatestAlertDialog();
			}
		}
		throw new AssertionError("ride " + corridaId + " not in the history");
	}

	/**
	 * Types one value, confirms, and expects the given message with the form still open.
	 */
	private static void rule(ActSolicitation sol, int field, String value, int message) {
		type(sol, field, value);
		click(sol, R.id.btnConfirm);
		assertEquals(sol.getString(message), alert());
		assertFalse(sol.isFinishing());
	}

	/**
	 * Collects the adapter's items in order, for comparison with a list of expected labels.
	 */
	private static List<Object> items(ListAdapter adapter) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(adapter.getItem(i));
		return items;
	}

	/** Text of the app's message box on screen, or null when none shows. */
	private static String alert() {
		ActDialog dialog = shownBox();
		return dialog == null ? null : ((TextView) dialog.findViewById(R.id.txtDialogText)).getText().toString();
	}

	private static void dialogButton(int id) {
		// Presses a button on the newest ActDialog that is showing; with none, shownBox returns
		// null and the call fails.
		shownBox().findViewById(id).performClick();
	}

	private static ActDialog shownBox() {
		// Searches the shown dialogs from the most recent back, so the newest ActDialog still
		// showing wins; dismissed ones and dialogs of other classes are passed over.
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			if (ShadowDialog.getShownDialogs().get(i) instanceof ActDialog && ShadowDialog.getShownDialogs().get(i).isShowing())
				return (ActDialog) ShadowDialog.getShownDialogs().get(i);
		}
		return null;
	}
}
