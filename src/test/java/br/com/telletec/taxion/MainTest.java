package br.com.telletec.taxion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.telletec.taxion.dao.ClsFavoriteAdapter;
import br.com.telletec.taxion.dao.DBAdapter;
import br.com.telletec.taxion.http.ClsMapLinkAsyncHttpClient;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.ui.ActCallApp;
import br.com.telletec.taxion.ui.ActDispatch;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.ActSolicitation;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.SerMessageGCM;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * ActMain's jobs against the server stand-in: the pickup address (job 10), the taxis around it
 * (job 11), favourites (job 17), its hand-overs to ActSolicitation and ActDispatch (issue 7) and the
 * push messages that open a ride (job 16).
 */
public class MainTest extends AppTestBase {

	private static final String PASSWORD = "segredo1";
	private static final String BAHIA = "Rua da Bahia, 1148 - Centro, Belo Horizonte/MG";
	private static final String PERNAMBUCO = "Rua Pernambuco, 1000 - Savassi, Belo Horizonte/MG";
	private static final LatLng AT_PERNAMBUCO = new LatLng(-19.9370, -43.9340);
	private static final LatLng AT_BAHIA = new LatLng(-19.9191, -43.9386);

	/** Job 10: the map centre becomes the address shown, the last one found is where the next start looks. */
	@Test
	public void pickupAddressFollowsMapAndIsKept() {
		ActivityController<ActMain> first = Robolectric.buildActivity(ActMain.class).setup();
		ActMain main = first.get();
		waitFor("the default centre's address", () -> BAHIA.equals(text(main, R.id.txtAddress)));
		move(main, AT_PERNAMBUCO);
		waitFor("the new centre's address", () -> PERNAMBUCO.equals(text(main, R.id.txtAddress)));
		assertEquals("Rua Pernambuco", App.getAddress().getAddress());
		assertEquals(AT_PERNAMBUCO.latitude, App.getAddress().getLat(), 1e-9);
		// Far from every street: no address, and the last one found stays the one kept.
		move(main, new LatLng(-20.5, -44.5));
		waitFor("no address", () -> App.getAddress() == null);
		assertEquals(str(R.string.lbl_main_address_not_found), text(main, R.id.txtAddress));
		first.destroy();

		ActMain again = start(ActMain.class, null);
		assertEquals(AT_PERNAMBUCO.latitude, map(again).getCameraPosition().target.latitude, 1e-9);
		assertEquals(AT_PERNAMBUCO.longitude, map(again).getCameraPosition().target.longitude, 1e-9);
		waitFor("the kept address", () -> PERNAMBUCO.equals(text(again, R.id.txtAddress)));
	}

	/**
	 * Job 10 with the client flags geocodeMapLink (bit 17) and viewTaxi (bit 5): the address comes from
	 * MapLink and the taxis show. The next account on the device, without them, gets Google and no taxi.
	 */
	@Test
	public void clientFlagsBelongToTheAccountLoggedIn() throws Exception {
		String email = account("maplink@teste.com");
		server.setFlags(email, "74004");
		ActMain main = start(ActMain.class, null);
		login(main, email);
		List<LatLng> answered = new ArrayList<LatLng>();
		Field api = ActMain.class.getDeclaredField("mapLinkApi");
		api.setAccessible(true);
		((ClsMapLinkAsyncHttpClient) api.get(main)).addListener((type, latLng, result) -> {
			if (result != null)
				answered.add(latLng);
		});
		move(main, AT_PERNAMBUCO);
		waitFor("the MapLink address", () -> PERNAMBUCO.equals(text(main, R.id.txtAddress)));
		assertEquals(List.of(AT_PERNAMBUCO), answered);
		waitFor("the taxi pins", () -> !map(main).getMarkers().isEmpty());

		click(main, R.id.btnLogout);
		waitFor("the logout", () -> main.findViewById(R.id.lytLogin).getVisibility() == View.VISIBLE);
		idle(3000);
		String other = account("google@teste.com");
		server.setFlags(other, "70000");
		login(main, other);
		move(main, AT_BAHIA);
		waitFor("the Google address", () -> BAHIA.equals(text(main, R.id.txtAddress)));
		for (int i = 0; i < 10; i++) { // time for taxis that must not come
			Thread.sleep(50);
			idle(100);
		}
		assertTrue(map(main).getMarkers().isEmpty());
		assertEquals(List.of(AT_PERNAMBUCO), answered);
	}

	/** Job 11: after login the taxis within 5 km are pins, busy and free apart; they follow the map. */
	@Test
	public void taxisAroundAddressAfterLogin() {
		ActMain main = start(ActMain.class, null);
		assertTrue(map(main).getMarkers().isEmpty());
		login(main, account("taxis@teste.com"));
		waitFor("the taxi pins", () -> map(main).getMarkers().size() == 8);
		assertEquals(List.of(-19.945, -19.915, -19.89), pinLatitudes(main, R.drawable.taxi_pin_busy));
		assertEquals(5, pinLatitudes(main, R.drawable.taxi_pin_free).size());
		move(main, new LatLng(-20.2, -44.2));
		waitFor("no taxi near the new centre", () -> map(main).getMarkers().isEmpty());
	}

	/**
	 * Job 17 (issue 9): favourites saved on one device are listed by a fresh one after its sync,
	 * picked as the pickup address and deleted there, and the server's list agrees.
	 */
	@Test
	public void favouritesFollowTheAccount() {
		String email = account("favoritos@teste.com");
		ActivityController<ActMain> first = Robolectric.buildActivity(ActMain.class).setup();
		ActMain main = first.get();
		waitFor("the default centre's address", () -> BAHIA.equals(text(main, R.id.txtAddress)));
		login(main, email);
		saveFavorite(main, "Casa");
		move(main, AT_PERNAMBUCO);
		waitFor("the new centre's address", () -> PERNAMBUCO.equals(text(main, R.id.txtAddress)));
		saveFavorite(main, "Trabalho");
		waitFor("both sent", () -> new ClsFavoriteAdapter(main).getFavoritesNotSent().isEmpty());
		first.destroy();

		ActivityController<ActMain> second = freshDevice(email);
		ActMain other = second.get();
		waitFor("the account's favourites", () -> favorites(other).equals(List.of("Casa", "Trabalho")));
		assertEquals(BAHIA, text(other, R.id.txtAddress));
		ListView lst = other.findViewById(R.id.lstFavorite);
		lst.performItemClick(lst.getAdapter().getView(1, null, lst), 1, 1);
		assertEquals(PERNAMBUCO, text(other, R.id.txtAddress));
		assertEquals(AT_PERNAMBUCO.latitude, map(other).getCameraPosition().target.latitude, 1e-9);
		lst.getOnItemLongClickListener().onItemLongClick(lst, lst.getAdapter().getView(0, null, lst), 0, 0);
		waitFor("the deletion sent", () -> favorites(other).equals(List.of("Trabalho"))
				&& new ClsFavoriteAdapter(other).getFavoritesDeleted().isEmpty());
		second.destroy();

		ActMain third = freshDevice(email).get();
		waitFor("the server's favourites", () -> favorites(third).equals(List.of("Trabalho")));
	}

	/**
	 * Issue 7: request a ride and my rides hand the address and the map centre over; a new ride from
	 * the history (ActDispatch's RESULT_OK) goes to ActSolicitation with its address.
	 */
	@Test
	public void mainHandsOverToSolicitationAndDispatch() {
		String email = account("corrida@teste.com");
		ActMain main = start(ActMain.class, null);
		waitFor("the default centre's address", () -> BAHIA.equals(text(main, R.id.txtAddress)));
		login(main, email);
		click(main, R.id.btnSolicitation);
		Intent ride = nextStarted(ActSolicitation.class);
		assertEquals(ActSolicitation.TypeScreen.valueOf(str(R.string.type_screen)), ride.getSerializableExtra("typeScreen"));
		assertEquals("Rua da Bahia", ((ClsAddress) ride.getSerializableExtra("obj")).getAddress());
		assertEquals("Cliente Teste", ride.getStringExtra("passenger"));
		assertEquals("31999990000", ride.getStringExtra("cellphone"));

		click(main, R.id.btnDispatch);
		Intent rides = nextStarted(ActDispatch.class);
		assertEquals(-19.9191, rides.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(-43.9386, rides.getDoubleExtra("longitude", 0), 1e-9);
	}

	/** Issue 7: the server's new-version flag at login is told in a dialog. */
	@Test
	public void newVersionNoticeAtLogin() {
		ActMain main = start(ActMain.class, null);
		server.setVersionFlag("1");
		try {
			login(main, account("versao@teste.com"));
			waitFor("the new-version notice", () -> dialogShows(str(R.string.msg_main_new_version)));
		} finally {
			server.setVersionFlag("0");
		}
	}

	/**
	 * Job 16: a GCM message as Android delivers it is notified; "M" only notifies, tapping a "C"
	 * notification starts the app (ActCallApp → ActMain), which logs in and opens that ride.
	 */
	@Test
	public void pushMessageOpensItsRide() throws Exception {
		String email = account("push@teste.com");
		ActivityController<ActMain> before = Robolectric.buildActivity(ActMain.class).setup();
		login(before.get(), email);
		before.destroy();
		App.setAppStatus(new ClsAppStatus()); // the app's process is gone meanwhile

		Notification promo = push("M|0|Promoção de hoje");
		assertEquals("Promoção de hoje", shadowOf(promo).getContentText());
		// It replaces the "M" one still shown; its tap must carry the ride.
		Notification arrived = push("C|1|Seu táxi está a caminho|4242");
		assertEquals("Seu táxi está a caminho", shadowOf(arrived).getContentText());

		arrived.contentIntent.send();
		Activity call = startNext(ActCallApp.class);
		assertTrue(call.isFinishing());
		ActMain main = startNext(ActMain.class);
		waitFor("the ride opened", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent ride = nextStarted(ActDispatch.class);
		assertEquals("4242", ride.getStringExtra("corridaId"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.lytLogged).getVisibility());

		// A tap with ActMain open: ActCallApp shows its waiting screen and closes; only Android destroys it.
		List<Object> destroyed = new ArrayList<Object>();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
					if (method.getName().equals("onActivityDestroyed"))
						destroyed.add(args[0]);
					return null;
				}));
		arrived.contentIntent.send();
		ActCallApp waiting = startNext(ActCallApp.class);
		waitFor("the waiting screen closed", waiting::isFinishing);
		long until = System.nanoTime() + 200_000_000L;
		waitFor("its thread's end", () -> System.nanoTime() > until);
		assertTrue(destroyed.isEmpty());
	}

	/** Sends the message as GCM does, runs SerMessageGCM on what the receiver started, returns the notification. */
	private static Notification push(String message) {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", message));
		idle(0);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SerMessageGCM.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(SerMessageGCM.class, started).create().handleIntent();
		assertFalse("wake lock released", ShadowPowerManager.getLatestWakeLock().isHeld());
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		return shadowOf(nm).getNotification(SerMessageGCM.NOTIFICATION_ID);
	}

	private static String account(String email) {
		server.addAccount("Cliente Teste", email, PASSWORD, "31999990000", null);
		return email;
	}

	private static void login(ActMain main, String email) {
		type(main, R.id.txtEmail, email);
		type(main, R.id.txtPassword, PASSWORD);
		click(main, R.id.btnLogin);
		waitFor("the login", () -> main.findViewById(R.id.lytLogged).getVisibility() == View.VISIBLE);
	}

	/** Another device of the same account: a new database, ActMain started and logged in. */
	private static ActivityController<ActMain> freshDevice(String email) {
		RuntimeEnvironment.getApplication().deleteDatabase("taxion.db");
		DBAdapter.ourHelper = null; // nor the old device's process
		App.setAppStatus(new ClsAppStatus());
		App.setAddress(null);
		ActivityController<ActMain> c = Robolectric.buildActivity(ActMain.class).setup();
		login(c.get(), email);
		return c;
	}

	private static void saveFavorite(ActMain main, String name) {
		type(main, R.id.txtFavName, name);
		click(main, R.id.btnSaveFavorite);
		assertTrue(favorites(main).contains(name));
	}

	private static List<String> favorites(ActMain main) {
		ListAdapter a = ((ListView) main.findViewById(R.id.lstFavorite)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; a != null && i < a.getCount(); i++)
			names.add(String.valueOf(a.getItem(i)));
		return names;
	}

	private static GoogleMap map(ActMain main) {
		return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Moves the map as the user's drag would. */
	private static void move(ActMain main, LatLng to) {
		map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(to, 16));
	}

	private static List<Double> pinLatitudes(ActMain main, int icon) {
		return map(main).getMarkers().stream().filter(m -> m.getIcon().getResourceId() == icon)
				.map(m -> m.getPosition().latitude).sorted().collect(Collectors.toList());
	}

	private static Intent nextStarted(Class<? extends Activity> cls) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), next == null ? null : next.getComponent().getClassName());
		return next;
	}

	private static boolean dialogShows(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView t = d.findViewById(R.id.txtDialogText);
			if (d.isShowing() && t != null && text.equals(t.getText().toString()))
				return true;
		}
		return false;
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
