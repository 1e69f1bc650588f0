package br.com.telletec.taxion;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import br.com.telletec.taxion.dao.DBAdapter;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.stub.StubServer;
import br.com.telletec.taxion.ui.App;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared set-up of the app's tests: the server stand-in on the port the app's settings name, a fresh
 * app status for each test, and a pump that runs the main looper (and its delayed tasks) until a
 * condition holds, while the HTTP replies arrive on their own threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static StubServer server;

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	@Before
	public void freshAppStatus() throws Exception {
		if (server == null) {
			// On the port the app's setting names, once for each test class.
			server = new StubServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort());
			server.start();
		}
		// App keeps its status in a static field, which outlives one test in Robolectric's sandbox;
		// so does the adapters' database helper, made for the files of an earlier test's app.
		App.setAppStatus(new ClsAppStatus());
		DBAdapter.ourHelper = null;
		App.setAddress(null);
		App.setOpenActMain(false);
		System.clearProperty("facebook.profile");
	}

	/** Runs the main looper, 100 ms of its clock at a time, until the condition holds or 30 s pass. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean())
				return;
			if (System.nanoTime() > deadline)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the app's clock run for ms, e.g. until a timed dialog has closed. */
	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		return controller.setup().get();
	}

	/** Starts the activity that the app asked Android to start last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startNext(Class<T> expected) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(expected.getName()))
			fail("expected " + expected.getSimpleName() + " to be started, got " + next);
		return start(expected, next);
	}

	protected static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	protected static void type(Activity act, int id, String value) {
		((TextView) act.findViewById(id)).setText(value);
	}

	protected static void click(Activity act, int id) {
		View v = act.findViewById(id);
		v.performClick();
	}
}
