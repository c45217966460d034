/*
 * A single Robolectric test used as a command rather than a check. It asks the package manager for
 * the launch intent, builds that activity, and prints the non-empty texts of every shown view on
 * the screen and in a showing dialog. It then draws both into one PNG under target in the working
 * directory. NATIVE graphics mode is needed for the drawing to produce real pixels.
 */
package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command (not part of the test run): starts the manifest's launcher screen, prints the
 * texts it shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// Built with the launch intent itself, so the activity receives what a real launch would
		// pass.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		ShadowLooper.idleMainLooper();

		View screen = activity.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that was created but is no longer showing is ignored in both the printout and
		// the picture.
		View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
		System.out.println("Screen " + launcher.getSimpleName() + ":");
		printTexts(screen);
		if (dialogView != null) {
			System.out.println("Dialog:");
			printTexts(dialogView);
		}

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialogView != null) {
			// Centres the dialog on the screen picture: a 480 by 800 screen with a 400 by 300
			// dialog shifts it by 40 and 250.
			canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f,
					(screen.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		// The target folder must already exist, since FileOutputStream does not create folders and
		// throws otherwise.
		String png = System.getProperty("user.dir") + "/target/start-screen.png";
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png);
	}

	/**
	 * Walks the tree depth first in child order; a view that is not shown ends its whole subtree,
	 * because none of its descendants count as shown either.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
