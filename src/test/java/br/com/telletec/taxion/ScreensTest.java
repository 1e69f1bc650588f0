/*
 * Opens every screen of the app under Robolectric with the extras it reads, then follows the
 * message boxes, the demo box and the date-and-time picker through the screens that show them. The
 * @Before method runs before each test and registers one SerDispatch instance as the binder for
 * its component. A bindService from ActDispatch therefore reaches that instance, and
 * dispatchAndLoginMessages can push a server round through it with onStartCommand. The demo choice
 * is kept in App.getAppStatus(), so a later ride screen in the same test sees it.
 */
package br.com.telletec.taxion;

import static br.com.telletec.taxion.RulesTest.alert;
import static br.com.telletec.taxion.RulesTest.solicitation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import br.com.telletec.taxion.model.ClsAppStatus.typeStatusAuthorization;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.ui.ActCallApp;
import br.com.telletec.taxion.ui.ActCreateAccount;
import br.com.telletec.taxion.ui.ActDateTimePicker;
import br.com.telletec.taxion.ui.ActDialog;
import br.com.telletec.taxion.ui.ActDialogDemo;
import br.com.telletec.taxion.ui.ActDispatch;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.ActSearchBusiness;
import br.com.telletec.taxion.ui.ActSolicitation;
import br.com.telletec.taxion.ui.ActSplash;
import br.com.telletec.taxion.ui.ActValidation;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.SerDispatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 4: every screen opens with its layout, and the message-box paths (ActDialog,
 * ActDialogDemo, ActDateTimePicker) run through the screens that use them.
 */
public class ScreensTest extends AppTestBase {

	/**
	 * shadowOf(app) records the activities started and the services bound from this Application;
	 * the tests read those records instead of a real activity stack.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private SerDispatch service;

	/** Android binds ActDispatch to the ride-following service; here the test hands it over. */
	@Before
	public void bindableService() {
		// create() runs only the service's onCreate; the binder from onBind(null) is what
		// ActDispatch receives when it binds.
		service = Robolectric.buildService(SerDispatch.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerDispatch.class),
				service.onBind(null));
	}

	@Test
	public void everyScreenOpensWithItsLayout() {
		// A push message with the app closed: ActCallApp hands the ride to ActMain and leaves.
		Intent call = new Intent(app, ActCallApp.class);
		call.putExtra("type", "C");
		call.putExtra("corridaID", "7");
		// With type "C" and corridaID the screen finishes at once; the next started activity must
		// be ActMain carrying returnService=true and the same corridaID.
		assertTrue(start(ActCallApp.class, call).isFinishing());
		ActMain main = startNext(ActMain.class);
		assertShows(main, R.id.lytLogin);
		assertTrue(main.getIntent().getBooleanExtra("returnService", false));
		assertEquals("7", main.getIntent().getStringExtra("corridaID"));
		// setup() creates, starts and resumes the splash, so its layout's first child is the title
		// TextView.
		ActivityController<ActSplash> splash = Robolectric.buildActivity(ActSplash.class, new Intent(app, ActSplash.class)).setup();
		assertEquals("Taxion", ((TextView) ((ViewGroup) content(splash.get())).getChildAt(0)).getText().toString());
		// Turned during its delay, the splash made again still hands over and closes.
		splash.recreate();
		idle(Integer.parseInt(app.getString(R.string.time_splash)));
		assertTrue(splash.get().isFinishing());
		assertEquals(ActMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The account screen with no user handed in (no extras).
		assertShows(start(ActCreateAccount.class, new Intent(app, ActCreateAccount.class)), R.id.btnCreate);
		Intent validation = new Intent(app, ActValidation.class);
		validation.putExtra("email", "ana@example.com");
		validation.putExtra("password", "senha1");
		validation.putExtra("screen", 0);
		assertShows(start(ActValidation.class, validation), R.id.btnValidation);
		Intent search = new Intent(app, ActSearchBusiness.class);
		search.putExtra("search", "");
		assertShows(start(ActSearchBusiness.class, search), R.id.lvBusiness);
		// Every TypeScreen value gets the same ride intent; txtScheduled is in each layout, while
		// txtAdvance must be present exactly when the type is not OLD.
		for (ActSolicitation.TypeScreen type : ActSolicitation.TypeScreen.values()) {
			Intent sol = solicitation("31977776666");
			sol.putExtra("typeScreen", type);
			ActSolicitation act = start(ActSolicitation.class, sol);
			assertShows(act, R.id.txtScheduled);
			// Only the new layout has the "advanced" toggle.
			assertEquals(type != ActSolicitation.TypeScreen.OLD, act.findViewById(R.id.txtAdvance) != null);
		}
		Intent dispatch = new Intent(app, ActDispatch.class);
		// The corridaId key is present but null here, unlike dispatchAndLoginMessages, where it is
		// left out.
		dispatch.putExtra("corridaId", (String) null);
		dispatch.putExtra("latitude", -19.9245);
		dispatch.putExtra("longitude", -43.9352);
		assertShows(start(ActDispatch.class, dispatch), R.id.btnOngoing);
		Intent picker = new Intent(app, ActDateTimePicker.class);
		picker.putExtra("dateTime", "IMEDIATO");
		assertShows(start(ActDateTimePicker.class, picker), R.id.dtpDate);
	}

	@Test
	public void solicitationDemoAlertAndSchedule() {
		ActSolicitation sol = start(ActSolicitation.class, solicitation("31977776666"));
		// The first ride screen opens the demo box; ticking chkDemo and then tapping the first
		// child of lytDemo closes it and saves "1", which the check at the end of this test relies
		// on.
		ActDialogDemo demo = (ActDialogDemo) ShadowDialog.getLatestDialog();
		assertTrue(demo.isShowing());
		demo.findViewById(R.id.chkDemo).performClick();
		((ViewGroup) demo.findViewById(R.id.lytDemo)).getChildAt(0).performClick();
		assertFalse(demo.isShowing());
		assertEquals("1", App.getAppStatus().getConf().getDemoSolicitation());

		// A validation alert (screen -1) closes by itself and leaves the screen open.
		type(sol, R.id.txtNumber, "");
		type(sol, R.id.txtComplement, "");
		click(sol, R.id.btnConfirm);
		assertEquals(sol.getString(R.string.msg_solicitation_2), alert());
		// Still up after 2900 and gone after 200 more, so this alert's own closing delay lies
		// between 2900 and 3100 of idle time.
		idle(2900);
		assertNotNull(alert());
		idle(200);
		assertNull(alert());
		assertFalse(sol.isFinishing());

		// The schedule picker: a date and time, then "right now".
		shadowOf(app).clearNextStartedActivities();
		click(sol, R.id.txtScheduled);
		Intent pick = shadowOf(app).peekNextStartedActivity();
		assertEquals("IMEDIATO", pick.getStringExtra("dateTime"));
		ActDateTimePicker picker = startNext(ActDateTimePicker.class);
		((DatePicker) picker.findViewById(R.id.dtpDate)).updateDate(2031, 0, 15);
		((TimePicker) picker.findViewById(R.id.tmpTime)).setHour(9);
		((TimePicker) picker.findViewById(R.id.tmpTime)).setMinute(5);
		click(picker, R.id.btnConfirm);
		// No real stack returns results here; receiveResult hands the picker's result intent to
		// the ride screen as the answer to the pick intent.
		shadowOf(sol).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("15/01/2031 09:05", text(sol, R.id.txtScheduled));
		click(sol, R.id.txtScheduled);
		// The reopened picker starts from the time chosen before (year 2031); btnImmediate then
		// sends "IMEDIATO" back.
		picker = startNext(ActDateTimePicker.class);
		assertEquals(2031, ((DatePicker) picker.findViewById(R.id.dtpDate)).getYear());
		click(picker, R.id.btnImmediate);
		shadowOf(sol).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("IMEDIATO", text(sol, R.id.txtScheduled));

		// The check was saved: the next ride screen shows no demo.
		ShadowDialog.reset();
		start(ActSolicitation.class, solicitation("31977776666"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void createAccountLeaveQuestion() {
		Intent create = new Intent(app, ActCreateAccount.class);
		// The obj extra is present but null here, while everyScreenOpensWithItsLayout starts the
		// same screen with no extras.
		create.putExtra("obj", (ClsUser) null);
		ActCreateAccount act = start(ActCreateAccount.class, create);
		// The back key and imgBack both ask msg_create_account_2; btnDialog2 keeps the screen
		// open, and btnDialog1 finishes it with RESULT_CANCELED.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(act.getString(R.string.msg_create_account_2), alert());
		dialogButton(R.id.btnDialog2);
		assertNull(alert());
		assertFalse(act.isFinishing());
		click(act, R.id.imgBack);
		assertEquals(act.getString(R.string.msg_create_account_2), alert());
		dialogButton(R.id.btnDialog1);
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
	}

	@Test
	public void dispatchAndLoginMessages() {
		// No ride and no session: "no ride" (screen 1) stays, the server's message (screen 10) closes.
		Intent dispatch = new Intent(app, ActDispatch.class);
		dispatch.putExtra("latitude", -19.9245);
		dispatch.putExtra("longitude", -43.9352);
		ActDispatch noRide = start(ActDispatch.class, dispatch);
		// With no ride, cancel shows lbl_no_os_found, which closes on its own within 3100 and
		// leaves the screen open.
		click(noRide, R.id.btnCancel);
		assertEquals(noRide.getString(R.string.lbl_no_os_found), alert());
		idle(3100);
		assertNull(alert());
		assertFalse(noRide.isFinishing());
		// The service runs a round with the same intent; the server's answer shows as a box, and
		// once that box closes the screen finishes with RESULT_OK.
		service.onStartCommand(dispatch, 0, 1);
		waitFor("the server's message", () -> alert() != null);
		assertEquals("Sessão expirada", alert());
		waitFor("the screen to close", noRide::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(noRide).getResultCode());

		// Logged in: the login result reaches the main screen only when its message closes.
		server.addAccount("Ana Lima", "ana@example.com", "senha1", "31977776666", null);
		ActMain main = start(ActMain.class, new Intent(app, ActMain.class));
		// Waiting until the session is authorized and no box is up makes the login box the only
		// one that the next wait can match.
		waitFor("the session", () -> App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.AUTHORIZED
				&& alert() == null);
		type(main, R.id.txtEmail, "ana@example.com");
		type(main, R.id.txtPassword, "senha1");
		click(main, R.id.btnLogin);
		waitFor("the login", () -> main.getString(R.string.lbl_login_authorized).equals(alert()));
		// While the login box is still showing, lytLogged stays GONE; it turns VISIBLE only after
		// the box closes.
		assertEquals(View.GONE, main.findViewById(R.id.lytLogged).getVisibility());
		waitFor("the logged-in views", () -> main.findViewById(R.id.lytLogged).getVisibility() == View.VISIBLE);
	}

	/**
	 * The first child of android.R.id.content is the root view the activity set as its content.
	 */
	private static View content(Activity act) {
		return ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void assertShows(Activity act, int id) {
		View v = act.findViewById(id);
		assertNotNull(act.getClass().getSimpleName() + " shows its layout", v);
	}

	/** Taps a button of the app's message box on screen. */
	private static void dialogButton(int id) {
		// Dialogs are scanned from newest to oldest, and the first ActDialog still showing gets
		// the click, so boxes closed earlier are skipped; with none showing, the test fails.
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			if (ShadowDialog.getShownDialogs().get(i) instanceof ActDialog && ShadowDialog.getShownDialogs().get(i).isShowing()) {
				ShadowDialog.getShownDialogs().get(i).findViewById(id).performClick();
				return;
			}
		}
		throw new AssertionError("no message box on screen");
	}
}
