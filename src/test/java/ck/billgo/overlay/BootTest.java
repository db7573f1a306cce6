/*
 * Tests which services the boot broadcast starts. Each check clears the started services, sends
 * BOOT_COMPLETED and reads back the services started, in order. The notification setting, overlays
 * on the general profile, an enabled application profile and the two profile-type switches decide
 * the result.
 */
package ck.billgo.overlay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ck.billgo.overlay.config.Preferences;

import org.junit.Test;

import java.util.ArrayList;

public class BootTest extends AppTestBase {

	/**
	 * Drains every started service, so each call sees only what this broadcast started.
	 */
	private ArrayList<String> startedAtBoot() {
		shadowOf(app()).clearStartedServices();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		ArrayList<String> started = new ArrayList<String>();
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null) {
			started.add(service.getComponent().getShortClassName());
		}
		return started;
	}

	@Test
	public void withTheNotificationAlwaysShownBothServicesStart() {
		// With the default notification setting, both services start even with no overlays.
		assertEquals("[.service.RunningApplicationService, .service.OverlayService]", startedAtBoot().toString());
	}

	@Test
	public void otherwiseEachServiceStartsOnlyForEnabledProfilesWithOverlays() {
		// With the notification only visible and no overlays, nothing starts.
		prefs().edit().putString("prefs_show_notification_new", "prefs_show_notification_visible").commit();
		assertEquals("[]", startedAtBoot().toString());

		// The general profile made on first run is the only type 0 profile, and one overlay on it
		// starts the overlay service.
		int general = profiles().query(0).get(0).getId();
		insertOverlay(general, 1);
		assertEquals("[.service.OverlayService]", startedAtBoot().toString());

		// An enabled application profile starts the watcher, even though it has no overlays.
		insertProfile("音乐", 1, "org.example.music", true);
		assertEquals("[.service.RunningApplicationService, .service.OverlayService]", startedAtBoot().toString());

		// With both profile types switched off, nothing starts even though profiles and overlays
		// exist.
		Preferences.from(app()).setApplicationProfilesState(false);
		Preferences.from(app()).setGeneralProfilesState(false);
		assertEquals("[]", startedAtBoot().toString());
	}
}
