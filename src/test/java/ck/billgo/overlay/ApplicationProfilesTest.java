/*
 * Tests that an application profile's overlays follow its app to the front. The
 * running-application watcher is started and the faked task list is switched between packages. The
 * test checks that the watcher starts the overlay service for the music profile, then that the
 * overlays leave when another app is in front and return with the music app.
 */
package ck.billgo.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import ck.billgo.overlay.service.OverlayService;
import ck.billgo.overlay.service.RunningApplicationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

public class ApplicationProfilesTest extends AppTestBase {

	/**
	 * Replaces the faked task list with one task whose top activity belongs to the package.
	 */
	private void toFront(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	@Test
	public void theOverlaysOfAnAppInFrontShowAndLeaveWithIt() throws Exception {
		int music = insertProfile("音乐", 1, "org.example.music", true).getId();
		insertOverlay(music, 1);
		insertOverlay(music, 2);
		// While no task is listed the watcher keeps looking.
		ServiceController<RunningApplicationService> watcher = Robolectric.buildService(RunningApplicationService.class).create();
		// For 1.5 s no task is listed, which checks that the watcher keeps looking instead of
		// stopping.
		Thread.sleep(1500);
		toFront("org.example.music");
		// A one-slot array lets the lambda store the intent it found, because lambdas may only
		// capture effectively final variables.
		final Intent[] started = new Intent[1];
		assertTrue(await(40, () -> (started[0] = shadowOf(app()).getNextStartedService()) != null));
		// Start type 1 and the music profile's id are what the watcher puts in the intent.
		assertEquals(1, started[0].getIntExtra(OverlayService.EXTRA_START_TYPE, -1));
		assertEquals(music, started[0].getIntExtra(OverlayService.EXTRA_PROFILE_ID, -1));

		// Runs the overlay service with the watcher's intent, which shows both overlays of the
		// profile.
		ServiceController<OverlayService> overlays = Robolectric.buildService(OverlayService.class, started[0]).create().startCommand(0, 1);
		assertEquals(2, shownOverlays().size());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app(), OverlayService.class);
		// Lists the overlay service among running services, as on a device, before the front app
		// changes.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

		toFront("org.example.other");
		assertTrue(await(40, () -> shownOverlays().size() == 0));
		toFront("org.example.music");
		assertTrue(await(40, () -> shownOverlays().size() == 2));

		// Both services are destroyed at the end.
		watcher.destroy();
		overlays.destroy();
	}
}
