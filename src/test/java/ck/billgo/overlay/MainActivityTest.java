/*
 * Tests the main screen started through the real launch intent. The first test checks that the
 * tutorial opens, that both profile lists are filled, that each add item opens a dialog for its
 * profile type and that settings opens on fragment 0. The others check that the tutorial only
 * opens once and that leaving the screen stops and then restarts the overlay service.
 */
package ck.billgo.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.widget.ListView;

import ck.billgo.overlay.activity.FTUEActivity;
import ck.billgo.overlay.activity.MainActivity;
import ck.billgo.overlay.activity.PreferencesActivity;
import ck.billgo.overlay.model.dto.Profile;
import ck.billgo.overlay.service.OverlayService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class MainActivityTest extends AppTestBase {

	private MainActivity launch() {
		// The manifest's launcher intent is used, so the test covers what the launcher would
		// start.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	private ListView list(MainActivity activity, int containerId) {
		return (ListView) activity.findViewById(containerId).findViewById(R.id.profiles_fragment_listview);
	}

	@Test
	public void showsBothProfileListsAndItsMenuOpensDialogsAndSettings() {
		insertProfile("微信", 1, "com.tencent.mm", true);
		MainActivity activity = launch();

		// On a first start the tutorial is the first activity started.
		assertEquals(FTUEActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("常规", ((Profile) list(activity, R.id.main_general_profiles).getAdapter().getItem(0)).getTitle());
		assertEquals("微信", ((Profile) list(activity, R.id.main_application_profiles).getAdapter().getItem(0)).getTitle());

		// Fragment transactions are asynchronous, so they are executed before each lookup. Each
		// dialog is dismissed before the next item, so the "dialog" tag finds the new one. General
		// is type 0 and application is type 1.
		for (int item : new int[] { R.id.menu_add_general_profile, R.id.menu_add_application_profile }) {
			activity.onOptionsItemSelected(new RoboMenuItem(item));
			activity.getFragmentManager().executePendingTransactions();
			DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
			assertEquals(item == R.id.menu_add_general_profile ? 0 : 1, dialog.getArguments().getInt("profileTypeKey"));
			dialog.dismiss();
			activity.getFragmentManager().executePendingTransactions();
		}

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(0, settings.getIntExtra("preferencesActivityFragmentId", -1));
	}

	@Test
	public void theTutorialOpensOnlyOnTheFirstStart() {
		// Running the tutorial first marks it seen, so launching starts no activity.
		Robolectric.buildActivity(FTUEActivity.class).setup();
		assertNull(shadowOf(launch()).getNextStartedActivity());
	}

	@Test
	public void leavingSetsTheOverlaysGoingAfterStoppingTheRunningOnes() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Services started during setup are cleared, so only the ones started while leaving are
		// counted.
		shadowOf(app()).clearStartedServices();
		controller.pause().stop();

		// The overlay service is stopped first, and a new start of it must follow among the
		// services started while leaving.
		assertEquals(OverlayService.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		Intent started;
		boolean overlayServiceStarted = false;
		// All started services are drained, because others may be started along with the overlay
		// service.
		while ((started = shadowOf(app()).getNextStartedService()) != null) {
			overlayServiceStarted |= OverlayService.class.getName().equals(started.getComponent().getClassName());
		}
		assertTrue(overlayServiceStarted);
	}
}
