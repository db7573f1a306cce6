/*
 * Launches the app through its own launch intent and reports what it shows. The launcher activity
 * class is looked up by name from the package manager's intent and built with Robolectric. Any
 * activity it starts at once is named, and the visible texts of the window are printed. The
 * options menu titles are collected by running onCreateOptionsMenu on a RoboMenu. The decor view
 * is then drawn into a bitmap of its own size and saved.
 */
package ck.billgo.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.fakes.RoboMenu;

import java.io.FileOutputStream;

/**
 * The start: runs the app as Android would (the application from the manifest, the launcher
 * intent on its activity), prints the texts on the screen and the menu, and writes a screenshot to
 * target/main-screen.png. Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass lets whatever class the manifest names as launcher be built without naming it
		// here.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Only the first activity started during setup is reported, for example a tutorial opened
		// on first run.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("Started: " + next.getComponent().getShortClassName());
		}
		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getTitle());
		printTexts(screen);
		RoboMenu menu = new RoboMenu(activity);
		// The menu is filled by calling the activity directly, and the titles are printed in item
		// order.
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}
		// The bitmap takes the laid-out size of the decor view. Native graphics mode makes the
		// draw call produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist. The stream is closed even if compressing fails.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/main-screen.png");
	}

	/**
	 * Walks the view tree depth first and skips whole subtrees that are invisible or gone. It
	 * prints every TextView with text, including buttons, at the same two-space indent whatever
	 * the depth.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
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
