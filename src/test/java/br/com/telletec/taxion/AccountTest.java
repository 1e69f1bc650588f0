package br.com.telletec.taxion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import br.com.telletec.taxion.dao.ClsUserAdapter;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsAppStatus.typeStatusAuthorization;
import br.com.telletec.taxion.model.ClsClient;
import br.com.telletec.taxion.model.ClsClient.FormaPGTO.TypeFormaPgto;
import br.com.telletec.taxion.model.ClsConfig;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.ui.ActCreateAccount;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.ActValidation;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.SerSms;
import br.com.telletec.taxion.util.ClsCryptoAux;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account jobs (GUIDE 2-9), each run from ActMain through the screens against the server
 * stand-in, and the mistakes the screens and CtrUser turn away.
 */
public class AccountTest extends AppTestBase {

	/** Job 3: e-mail login; the user is stored encrypted, the device token registered and stored. */
	@Test
	public void emailLoginStoresUserEncryptedAndDeviceToken() {
		server.addAccount("Ana Souza", "ana@taxion.test", "senha1", "31999990001", null);
		ActMain main = main();
		login(main, "ana@taxion.test", "senha1");
		assertLogged(main, "Ana Souza");

		waitFor("the device token stored", () -> storedUser().getRegisterGCM() != null);
		assertNotNull(server.deviceToken("ana@taxion.test"));
		assertEquals(server.deviceToken("ana@taxion.test"), storedUser().getRegisterGCM());
		assertEquals("ana@taxion.test", storedUser().getEmail());
		assertEquals("senha1", storedUser().getPassword());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("taxion.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT email, password FROM User", null)) {
			assertTrue(c.moveToFirst());
			assertNotEquals("ana@taxion.test", c.getString(0));
			assertNotEquals("senha1", c.getString(1));
		} finally {
			db.close();
		}

		// The app starts again with no network: GCM can't register, and no "-1" replaces the token.
		String token = server.deviceToken("ana@taxion.test");
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		App.setAppStatus(new ClsAppStatus());
		main();
		waitFor("the login by itself", () -> App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.AUTHORIZED);
		CountDownLatch registered = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(registered::countDown);
		waitFor("the GCM registration tried", () -> registered.getCount() == 0);
		long until = System.nanoTime() + 1_000_000_000L;
		waitFor("a reply's time", () -> System.nanoTime() > until);
		assertEquals(token, server.deviceToken("ana@taxion.test"));
	}

	/** Job 3: payment methods and options from the login reply's flags, and the new-version notice. */
	@Test
	public void loginFlagsGivePaymentMethodsOptionsAndVersionNotice() {
		server.addAccount("Caio Lima", "caio@taxion.test", "senha2", "31999990002", null);
		// Bits 0-17: voucher visa master dinheiro | numeroNull viewTaxi eTicket obrigarDestino |
		// amex coopacard obrigarFormaPGTO wappa | naoProgramar eVoucher avulso cheque | debito mapLink
		server.setFlags("caio@taxion.test", "AA6A4");
		server.setVersionFlag("1");
		try {
			ActMain main = main();
			type(main, R.id.txtEmail, "caio@taxion.test");
			type(main, R.id.txtPassword, "senha2");
			click(main, R.id.btnLogin);
			waitFor("the new-version notice", () -> showing(main.getString(R.string.msg_main_new_version)));
			settle();
			assertLogged(main, "Caio Lima");
		} finally {
			server.setVersionFlag("0");
		}
		ClsClient cli = App.getAppStatus().getCli();
		List<TypeFormaPgto> types = new ArrayList<TypeFormaPgto>();
		for (ClsClient.FormaPGTO f : cli.getFormaPGTO())
			types.add(f.getFormaPgto());
		assertEquals(Arrays.asList(TypeFormaPgto.VOUCHER, TypeFormaPgto.MASTER, TypeFormaPgto.ETICKET,
				TypeFormaPgto.COOPACARD, TypeFormaPgto.VOUCHER_AVULSO), types);
		assertTrue(cli.isNumeroNull());
		assertFalse(cli.isViewTaxi());
		assertFalse(cli.isObrigarDestino());
		assertTrue(cli.isObrigarFormaPGTO());
		assertTrue(cli.isNaoProgramar());
		assertTrue(cli.isGeocodeMapLink());
	}

	/** Job 2: a user stored by an earlier login logs in again by itself when ActMain starts. */
	@Test
	public void storedUserLogsInAgainAtStart() {
		server.addAccount("Davi Rocha", "davi@taxion.test", "senha3", "31999990003", null);
		login(main(), "davi@taxion.test", "senha3");
		waitFor("the device token stored", () -> storedUser().getRegisterGCM() != null);

		// The app starts again: nothing in memory, the user in the database
		App.setAppStatus(new ClsAppStatus());
		ActMain main = main();
		waitFor("the login by itself", () -> App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.AUTHORIZED);
		settle();
		assertLogged(main, "Davi Rocha");
		assertEquals(typeStatusAuthorization.AUTHORIZED, App.getAppStatus().getStatusAuthorizationSession());
		assertEquals("davi@taxion.test", App.getAppStatus().getUser().getEmail());
	}

	/** Job 4: login with Facebook of a profile the server knows by its fbID. */
	@Test
	public void facebookLoginOfKnownProfile() {
		server.addAccount("Eva Prado", "eva@taxion.test", "x", "31999990004", "fb-4004");
		System.setProperty("facebook.profile", "fb-4004;Eva Prado;eva@taxion.test");
		ActMain main = main();
		click(main, R.id.btnFacebook);
		waitFor("the Facebook login", () -> App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.AUTHORIZED);
		settle();
		assertLogged(main, "Eva Prado");
		assertEquals("fb-4004", storedUser().getFbID());
	}

	/** Job 4: a profile the server doesn't know completes its account (no password), then logs in by Facebook. */
	@Test
	public void facebookNewProfileCreatesAccountThenLogsIn() {
		System.setProperty("facebook.profile", "fb-4014;Lia Neves;lia@taxion.test");
		ActMain main = main();
		click(main, R.id.btnFacebook);
		waitFor("the account screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		ActCreateAccount create = startNext(ActCreateAccount.class);
		assertEquals("Lia Neves", text(create, R.id.txtName));
		assertEquals("lia@taxion.test", text(create, R.id.txtEmail));
		assertEquals(View.GONE, create.findViewById(R.id.lytPassword).getVisibility());
		type(create, R.id.txtCellphone, "31988880014");
		ActValidation validation = clickCreate(create);
		type(validation, R.id.txtCode, server.lastSmsText("31988880014").substring(17, 21));
		click(validation, R.id.btnValidation);
		finishInto(validation, create);
		finishInto(create, main);
		waitFor("the Facebook login", () -> App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.AUTHORIZED);
		settle();
		assertLogged(main, "Lia Neves");
		assertEquals("fb-4014", storedUser().getFbID());
	}

	/** Job 5: logout ends the session and forgets the stored user. */
	@Test
	public void logoutForgetsUser() {
		server.addAccount("Fabio Reis", "fabio@taxion.test", "senha5", "31999990005", null);
		ActMain main = main();
		login(main, "fabio@taxion.test", "senha5");
		assertLogged(main, "Fabio Reis");
		click(main, R.id.btnLogout);
		waitFor("the logout", () -> showing(main.getString(R.string.lbl_logout_done)));
		settle();
		assertEquals(main.getString(R.string.lbl_main_not_logged), text(main, R.id.txtUser));
		assertNull(storedUser());
		assertNull(App.getAppStatus().getUser());
		assertEquals(typeStatusAuthorization.NONE, App.getAppStatus().getStatusAuthorizationSession());
	}

	/** Job 6: create an account, validate it with the SMS code typed, then the app logs in with it. */
	@Test
	public void createAccountValidatedWithTypedCode() {
		ActMain main = main();
		ActCreateAccount create = fillCreateAccount(main, "Gil Souto", "gil@taxion.test", "31988880006", "senha6");
		ActValidation validation = clickCreate(create);
		String sms = server.lastSmsText("31988880006");
		type(validation, R.id.txtCode, sms.substring(17, 21));
		click(validation, R.id.btnValidation);
		finishInto(validation, create);
		finishInto(create, main);
		settle();
		assertLogged(main, "Gil Souto");
	}

	/** Job 6: an account left without its SMS code is asked for it at the next login (CONFIRM_SMS). */
	@Test
	public void loginOfUnvalidatedAccountAsksForTheCode() {
		ActMain main = main();
		clickCreate(fillCreateAccount(main, "Rui Prado", "rui@taxion.test", "31988880020", "senha9"));
		shadowOf(app()).clearNextStartedActivities();
		login(main, "rui@taxion.test", "senha9");
		ActValidation validation = startNext(ActValidation.class);
		assertEquals(0, validation.getIntent().getIntExtra("screen", -1));
		type(validation, R.id.txtCode, server.lastSmsText("31988880020").substring(17, 21));
		click(validation, R.id.btnValidation);
		finishInto(validation, main);
		settle();
		assertLogged(main, "Rui Prado");
	}

	/** Job 7: the code resent after two minutes, read from the SMS by itself (receiver, SerSms, screen). */
	@Test
	public void resentCodeReadFromSmsValidatesAccount() throws Exception {
		ActMain main = main();
		ActCreateAccount create = fillCreateAccount(main, "Hugo Mota", "hugo@taxion.test", "31988880007", "senha7");
		ActValidation validation = clickCreate(create);
		String first = server.lastSmsText("31988880007");
		click(validation, R.id.btnSMSForwarding);
		assertTrue(showing("Aguarde o tempo mínimo para uma nova solicitação de código!"));
		settle();
		assertSame(first, server.lastSmsText("31988880007"));
		// The screen counts its two minutes on the wall clock: start them two minutes earlier
		Field startTimeSMS = ActValidation.class.getDeclaredField("startTimeSMS");
		startTimeSMS.setAccessible(true);
		startTimeSMS.setLong(validation, startTimeSMS.getLong(validation) - 120_000);
		click(validation, R.id.btnSMSForwarding);
		waitFor("the code resent", () -> showing(main.getString(R.string.lbl_sms_resent)));
		settle();

		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] {deliverPdu("27181", server.lastSmsText("31988880007"))});
		sms.putExtra("format", "3gpp");
		app().sendBroadcast(sms);
		waitFor("SerSms started", () -> shadowOf(app()).peekNextStartedService() != null);
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(SerSms.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(SerSms.class, started).create().handleIntent();

		finishInto(validation, create);
		finishInto(create, main);
		settle();
		assertLogged(main, "Hugo Mota");
	}

	/** Job 8: forgot password; the old one is refused as changed, the e-mailed one logs in. */
	@Test
	public void forgotPasswordSendsNewOne() {
		server.addAccount("Iris Melo", "iris@taxion.test", "senha8", "31999990008", null);
		ActMain main = main();
		type(main, R.id.txtEmail, "iris@taxion.test");
		click(main, R.id.btnForgotPassword);
		waitFor("the new password sent", () -> server.lastMailText("iris@taxion.test") != null);
		settle();
		String mail = server.lastMailText("iris@taxion.test");

		type(main, R.id.txtEmail, "iris@taxion.test");
		type(main, R.id.txtPassword, "senha8");
		click(main, R.id.btnLogin);
		waitFor("the old password refused", () -> showing(main.getString(R.string.msg_main_password_changed)));
		settle();
		assertEquals(main.getString(R.string.lbl_main_not_logged), text(main, R.id.txtUser));
		login(main, "iris@taxion.test", mail.substring(mail.lastIndexOf(' ') + 1));
		assertLogged(main, "Iris Melo");
	}

	/** Job 9: update name and cellphone; the new cellphone confirmed with its SMS code. */
	@Test
	public void updateNameAndCellphoneConfirmed() {
		server.addAccount("Joao Paz", "joao@taxion.test", "senha9", "31999990009", null);
		ActMain main = main();
		login(main, "joao@taxion.test", "senha9");
		type(main, R.id.txtName, "Joao Paz Neto");
		type(main, R.id.txtCellphone, "31977770009");
		click(main, R.id.btnUpdate);
		waitFor("the confirmation screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		ActValidation validation = startNext(ActValidation.class);
		type(validation, R.id.txtCode, server.lastSmsText("31977770009").substring(17, 21));
		click(validation, R.id.btnValidation);
		finishInto(validation, main);
		settle();
		assertLogged(main, "Joao Paz Neto");
		assertEquals("31977770009", storedUser().getCellphone());
		assertEquals("Joao Paz Neto", storedUser().getName());
	}

	/** The mistakes the code turns away: empty name, short password, wrong code, unknown e-mail. */
	@Test
	public void harmlessMistakesAreRefused() {
		ActMain main = main();
		ActCreateAccount create = fillCreateAccount(main, "", "kaio@taxion.test", "31988880010", "123");
		click(create, R.id.btnCreate);
		assertTrue(showing(main.getString(R.string.lbl_msg_enter_your_name)));
		settle();
		type(create, R.id.txtName, "Kaio Dias");
		click(create, R.id.btnCreate);
		assertTrue(showing(main.getString(R.string.msg_create_account_1)));
		settle();
		assertNull(server.lastSmsText("31988880010"));

		type(create, R.id.txtPassword, "1234");
		ActValidation validation = clickCreate(create);
		String code = server.lastSmsText("31988880010").substring(17, 21);
		type(validation, R.id.txtCode, code.equals("1000") ? "1001" : "1000");
		click(validation, R.id.btnValidation);
		waitFor("the wrong code refused", () -> showing("Código inválido"));
		settle();
		assertFalse(validation.isFinishing());

		type(main, R.id.txtEmail, "nobody@taxion.test");
		type(main, R.id.txtPassword, "senha0");
		click(main, R.id.btnLogin);
		waitFor("the unknown e-mail refused", () -> showing("E-mail ou senha inválidos"));
		settle();
		assertEquals(main.getString(R.string.lbl_main_not_logged), text(main, R.id.txtUser));
	}

	/**********************************************************************************************
	 * Helpers
	 **********************************************************************************************/

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** ActMain started, its start-up session done. */
	private static ActMain main() {
		ActMain main = start(ActMain.class, new Intent(app(), ActMain.class));
		settle();
		return main;
	}

	/** Waits until no dialog of the app shows (timed dialogs closed), before the next click. */
	private static void settle() {
		waitFor("the dialogs to close", () -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing())
					return false;
			return true;
		});
	}

	private static boolean showing(String msg) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && ((TextView) d.findViewById(R.id.txtDialogText)).getText().toString().equals(msg))
				return true;
		return false;
	}

	private static void login(ActMain main, String email, String password) {
		type(main, R.id.txtEmail, email);
		type(main, R.id.txtPassword, password);
		click(main, R.id.btnLogin);
		settle();
	}

	private static void assertLogged(ActMain main, String name) {
		assertEquals(main.getString(R.string.lbl_main_user, name), text(main, R.id.txtUser));
	}

	/** The stored user as the app reads it back (decrypted with the config's key). */
	private static ClsUser storedUser() {
		ClsConfig conf = App.getAppStatus().getConf();
		return new ClsUserAdapter(app(), new ClsCryptoAux(conf.getImei(), conf.getInitialization())).getUser();
	}

	private static ActCreateAccount fillCreateAccount(ActMain main, String name, String email, String cellphone,
			String password) {
		click(main, R.id.btnCreateAccount);
		ActCreateAccount create = startNext(ActCreateAccount.class);
		type(create, R.id.txtName, name);
		type(create, R.id.txtEmail, email);
		type(create, R.id.txtCellphone, cellphone);
		type(create, R.id.txtPassword, password);
		return create;
	}

	private static ActValidation clickCreate(ActCreateAccount create) {
		click(create, R.id.btnCreate);
		waitFor("the validation screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		return startNext(ActValidation.class);
	}

	/** Waits for child to finish, then hands its result to parent as Android would. */
	private static void finishInto(Activity child, Activity parent) {
		waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** A GSM SMS-DELIVER PDU (with an empty SMSC field) from the sender, as the radio hands it over. */
	private static byte[] deliverPdu(String sender, String text) {
		byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, sender, text,
				System.currentTimeMillis()).encodedMessage;
		byte[] pdu = new byte[tpdu.length + 1];
		System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
		return pdu;
	}
}
