/*
 * Starts the app as the launcher would, using the package's launch intent, waits out the splash
 * delay and then follows the hand-over to ActMain. Once App.getAddress() is set, it prints every
 * visible non-empty text of the screen. It also paints the screen at 480x800 into
 * target/start.png, using native graphics, and checks the signed-out user label.
 */
package br.com.telletec.taxion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.App;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the launcher activity as Android would start it, the splash handing over to
 * ActMain, the screen's texts printed and its picture written to target/start.png. Job 1's test.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

	@Test
	public void splashOpensMainScreen() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launch intent by reflection, so the test starts
		// whichever activity the manifest marks as launcher.
		Activity splash = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		idle(Integer.parseInt(app.getString(R.string.time_splash)));
		assertTrue(splash.isFinishing());

		ActMain main = startNext(ActMain.class);
		waitFor("the address of the map centre", () -> App.getAddress() != null);
		System.out.println("On screen: " + main.getClass().getName());
		printTexts(main.getWindow().getDecorView());

		View root = main.getWindow().getDecorView();
		// Measuring with EXACTLY specs and then laying out gives every view a size before draw;
		// otherwise the tree would paint at zero size.
		root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream throws when the target directory does not exist; try-with-resources
		// closes the file even if compress fails.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals("Você não está conectado.", text(main, R.id.txtUser));
	}

	/**
	 * Walks the tree depth first; an invisible view is skipped together with all its children, and
	 * TextView subclasses such as buttons print too.
	 */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
