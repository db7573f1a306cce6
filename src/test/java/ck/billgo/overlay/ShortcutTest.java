/*
 * Walks a home-screen shortcut through its life. The chooser result carries a name, icon and
 * launch intent for a profile and an action. Launching it when the service is not running starts
 * `OverlayService` with those values. Launching it while the service is running starts no service,
 * and the profile is toggled by broadcast instead. Running-ness is faked through the shadow
 * `ActivityManager`.
 */
package ck.billgo.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import ck.billgo.overlay.activity.ShortcutCreateActivity;
import ck.billgo.overlay.service.OverlayService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class ShortcutTest extends AppTestBase {

	@Test
	public void aShortcutTurnsItsProfileOnOffOrOver() {
		// An application profile is added so that the chooser's single row shows it is left out
		// while the general profile is offered.
		insertProfile("音乐", 1, "org.example.music", true);
		int general = profiles().query(0).get(0).getId();
		// One overlay on the general profile makes the toggle visible as one shown overlay.
		insertOverlay(general, 1);

		ShortcutCreateActivity chooser = Robolectric.buildActivity(ShortcutCreateActivity.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		ListView list = (ListView) chooser.findViewById(R.id.choose_profile_activity_listview);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 2 in the action dialog is toggle, and the same number comes back as
		// `EXTRA_PROFILE_ACTION` below.
		assertEquals("切换", actions.getListView().getAdapter().getItem(2).toString());
		actions.getListView().performItemClick(null, 2, 2);

		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals("常规 (切换)", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

		// fired with no service running: the service starts with the profile and the action
		shadowOf(app()).clearStartedServices();
		// The shortcut launch does its work in setup and finishes without showing anything.
		assertTrue(Robolectric.buildActivity(ShortcutCreateActivity.class, shortcut).setup().get().isFinishing());
		Intent start = shadowOf(app()).getNextStartedService();
		// Start type 2 marks this path; the Tasker path in `TaskerTest` sends 0.
		assertEquals(2, start.getIntExtra(OverlayService.EXTRA_START_TYPE, -1));
		assertEquals(general, start.getIntExtra(OverlayService.EXTRA_PROFILE_ID, -1));
		assertEquals(2, start.getIntExtra(OverlayService.EXTRA_PROFILE_ACTION, -1));
		// Robolectric only records `startService`, so the service is built and started by hand
		// with the recorded intent.
		Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1);
		idle();
		assertEquals(1, shownOverlays().size());

		// fired again while it runs: the service is told by broadcast and turns the profile over
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app(), OverlayService.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		Robolectric.buildActivity(ShortcutCreateActivity.class, shortcut).setup();
		idle();
		// No start is recorded and the single overlay is hidden, so the running service received
		// the toggle.
		assertNull(shadowOf(app()).getNextStartedService());
		assertEquals(0, shownOverlays().size());
	}
}
