/*
 * Checks the stored rules beneath the screens in Robolectric: CtrConfig loads a config with a
 * 16-character vector that, with conf.getImei(), builds the ClsCryptoAux ClsUserAdapter writes and
 * reads the User table with. A second CtrConfig must read back the same vector and the saved
 * preferences, so the stored user decrypts again. Other checks type into ActCreateAccount and
 * ActSolicitation to drive the phone mask and the repeated-text messages. The static solicitation
 * and alert helpers build the form's intent and read the visible message box.
 */
package br.com.telletec.taxion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.dao.ClsUserAdapter;
import br.com.telletec.taxion.dao.DBAdapter;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsConfig;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.ui.ActCreateAccount;
import br.com.telletec.taxion.ui.ActDialog;
import br.com.telletec.taxion.ui.ActSolicitation;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.util.ClsCryptoAux;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules the jobs rest on: the stored user encrypted with the config's vector and the device
 * id (jobs 2, 3), the config and its preferences across a restart (jobs 2, 10, 12, 17), and the
 * phone mask and repeated-text rules where the screens apply them (jobs 6, 12).
 */
public class RulesTest extends AppTestBase {

	@Test
	public void storedUserAndConfigSurviveRestart() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Constructing CtrConfig loads the config into App.getAppStatus(), where the lines below
		// read it.
		new CtrConfig(ctx);
		ClsConfig conf = App.getAppStatus().getConf();
		String iv = conf.getInitialization();
		assertEquals(16, iv.length());
		assertEquals("0", conf.getDemoSolicitation());
		assertNull(conf.getLat());

		// Saved with a ClsCryptoAux built as ActMain builds it.
		ClsUser user = new ClsUser();
		user.setName("João da Silva");
		user.setEmail("joao@example.com");
		user.setPassword("s3nha!");
		user.setCellphone("31988887777");
		assertTrue(new ClsUserAdapter(ctx, new ClsCryptoAux(conf.getImei(), iv)).saveUser(user));
		// The raw rows are read straight from taxion.db, bypassing the adapter, to show name,
		// e-mail and password are not stored as typed and fbid is left null.
		try (SQLiteDatabase db = ctx.openOrCreateDatabase("taxion.db", 0, null);
				Cursor c = db.query("User", new String[] { "name", "email", "password", "fbid" }, null, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertFalse(c.getString(0).contains("Silva"));
			assertNotEquals("joao@example.com", c.getString(1));
			assertNotEquals("s3nha!", c.getString(2));
			assertTrue(c.isNull(3));
		}

		CtrConfig ctrConf = new CtrConfig(ctx);
		ctrConf.savePreferences("demoSolicitation", "1");
		// Saved as numbers but read back as strings, hence the parseDouble below.
		ctrConf.saveLastAddress(-19.9245, -43.9352);
		Date sync = ClsUtil.convertStringToDateTime("05/03/2024 14:07:09", "dd/MM/yyyy HH:mm:ss");
		ctrConf.saveDateSyncFavorite(sync);

		// A restart: a second CtrConfig reads the same vector, so the user decrypts again.
		new CtrConfig(ctx);
		conf = App.getAppStatus().getConf();
		assertEquals(iv, conf.getInitialization());
		assertEquals("1", conf.getDemoSolicitation());
		assertEquals(-19.9245, Double.parseDouble(conf.getLat()), 1e-9);
		assertEquals(-43.9352, Double.parseDouble(conf.getLng()), 1e-9);
		assertEquals(sync, conf.getDateSyncFavorite());
		// The date is also readable from the CtrConfig that saved it.
		assertEquals(sync, ctrConf.getDateSyncFavorite());
		ClsUser read = new ClsUserAdapter(ctx, new ClsCryptoAux(conf.getImei(), conf.getInitialization())).getUser();
		assertEquals("João da Silva", read.getName());
		assertEquals("joao@example.com", read.getEmail());
		assertEquals("s3nha!", read.getPassword());
		assertEquals("31988887777", read.getCellphone());
		assertNull(read.getFbID());

		// Adapters open at the same time share one connection, which their closes release.
		ClsUserAdapter one = new ClsUserAdapter(ctx, null), other = new ClsUserAdapter(ctx, null);
		one.open();
		SQLiteDatabase shared = DBAdapter.ourDatabase;
		other.open();
		assertSame(shared, DBAdapter.ourDatabase);
		one.close();
		other.close();
	}

	@Test
	public void phoneMaskAndRepeatedTextInTheScreens() {
		Intent create = new Intent(RuntimeEnvironment.getApplication(), ActCreateAccount.class);
		create.putExtra("obj", (ClsUser) null);
		ActCreateAccount account = start(ActCreateAccount.class, create);
		EditText cell = (EditText) account.findViewById(R.id.txtCellphone);
		// Digits are appended one at a time so the mask runs on each: ten give (11) 9999-0000, an
		// eleventh moves the dash to (11) 99990-0005, and more are dropped.
		for (char d : "1199990000".toCharArray())
			cell.append(String.valueOf(d));
		assertEquals("(11) 9999-0000", cell.getText().toString());
		cell.append("5");
		assertEquals("(11) 99990-0005", cell.getText().toString());
		cell.append("77");
		assertEquals("11 digits at most", "(11) 99990-0005", cell.getText().toString());

		// The ride screen masks the cellphone it is given; its check wants the 14 masked characters.
		App.getAppStatus().getCli().setObrigarDestino(true);
		ActSolicitation sol = start(ActSolicitation.class, solicitation("11999990000"));
		// A short idle lets the form apply its mask to the cellphone from the intent.
		idle(100);
		assertEquals("(11) 99999-0000", text(sol, R.id.txtCellphone));
		type(sol, R.id.txtCellphone, "1199990000");
		assertEquals("(11) 9999-0000", text(sol, R.id.txtCellphone));

		// "AaA" alone is refused with msg_solicitation_8, while "Aaa Centro" passes; the message
		// box is gone again after 3.1 seconds.
		type(sol, R.id.txtNeighborhood, "AaA");
		click(sol, R.id.btnConfirm);
		assertEquals(sol.getString(R.string.msg_solicitation_8), alert());
		idle(3100);
		assertNull(alert());
		type(sol, R.id.txtNeighborhood, "Aaa Centro");
		// A repeated-letter destination gets its own message, msg_solicitation_6.
		type(sol, R.id.txtDestination, "aaa");
		click(sol, R.id.btnConfirm);
		assertEquals(sol.getString(R.string.msg_solicitation_6), alert());
		idle(3100);
		type(sol, R.id.txtDestination, "Savassi");
		click(sol, R.id.btnConfirm);
		// With valid values confirm reaches its question and the form stays open.
		assertEquals(sol.getString(R.string.msg_solicitation_1), alert());
		assertFalse(sol.isFinishing());
	}

	/**
	 * Intent the ride form opens with: full screen, a complete address with coordinates, a
	 * passenger and the cellphone given.
	 */
	static Intent solicitation(String cellphone) {
		ClsAddress address = new ClsAddress();
		address.setAddress("Rua da Bahia");
		address.setNumber("1000");
		address.setComplement("Apto 1");
		address.setNeighborhood("Centro");
		address.setCity("Belo Horizonte");
		address.setState("MG");
		address.setLat(-19.9245);
		address.setLng(-43.9352);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActSolicitation.class);
		intent.putExtra("typeScreen", ActSolicitation.TypeScreen.FULL);
		intent.putExtra("obj", address);
		intent.putExtra("passenger", "João da Silva");
		intent.putExtra("cellphone", cellphone);
		return intent;
	}

	/** Text of the app's message box on screen, or null when none shows. */
	static String alert() {
		// Searches the shown dialogs from the most recent back and returns the text of the newest
		// ActDialog still showing.
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			if (ShadowDialog.getShownDialogs().get(i) instanceof ActDialog && ShadowDialog.getShownDialogs().get(i).isShowing())
				return ((TextView) ShadowDialog.getShownDialogs().get(i).findViewById(R.id.txtDialogText)).getText().toString();
		}
		return null;
	}
}
