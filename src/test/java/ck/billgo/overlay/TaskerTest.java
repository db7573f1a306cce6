/*
 * Exercises the Locale/Tasker plug-in entry points. The edit screen shows the upgrade dialog
 * without pro and shows no profile list. A fire broadcast with a well-formed bundle starts
 * `OverlayService` with the profile id and action parsed from "id<<<@>>>action". Malformed,
 * missing or foreign-action intents start nothing.
 */
package ck.billgo.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import ck.billgo.overlay.fragment.dialog.UpgradeToProDialogFragment;
import ck.billgo.overlay.service.OverlayService;
import ck.billgo.overlay.tasker.ChooseProfileActivity;
import ck.billgo.overlay.tasker.PluginBundleManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TaskerTest extends AppTestBase {
	/**
	 * Action and extra key names of the Locale plug-in protocol that Tasker uses.
	 */
	private static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
	private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

	/**
	 * Clears recorded service starts, delivers the broadcast, runs the looper, and returns the
	 * first service start it caused, or null if none.
	 */
	private Intent fired(Intent intent) {
		shadowOf(app()).clearStartedServices();
		app().sendBroadcast(intent);
		idle();
		return shadowOf(app()).getNextStartedService();
	}

	@Test
	public void theEditScreenStaysBehindTheProCheck() {
		ChooseProfileActivity edit = Robolectric.buildActivity(ChooseProfileActivity.class,
				new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
		edit.getFragmentManager().executePendingTransactions();
		assertTrue(edit.getFragmentManager().findFragmentByTag("dialog") instanceof UpgradeToProDialogFragment);
		assertNull(((ListView) edit.findViewById(R.id.choose_profile_activity_listview)).getAdapter());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void aValidFireIntentTurnsAProfileOnOffOrOver() {
		int general = profiles().query(0).get(0).getId();
		// "id<<<@>>>1" yields action 1 and start type 0.
		Intent start = fired(new Intent(FIRE).putExtra(BUNDLE, PluginBundleManager.generateBundle(app(), general + "<<<@>>>1")));
		assertEquals(0, start.getIntExtra(OverlayService.EXTRA_START_TYPE, -1));
		assertEquals(general, start.getIntExtra(OverlayService.EXTRA_PROFILE_ID, -1));
		assertEquals(1, start.getIntExtra(OverlayService.EXTRA_PROFILE_ACTION, -1));

		// an id alone is a toggle
		start = fired(new Intent(FIRE).putExtra(BUNDLE, PluginBundleManager.generateBundle(app(), general + "")));
		// The default is 0, so reading -1 proves the service was given -1 for an id without an
		// action.
		assertEquals(-1, start.getIntExtra(OverlayService.EXTRA_PROFILE_ACTION, 0));
	}

	@Test
	public void aMalformedOrForeignFireIntentDoesNothing() {
		// Each bundle must be rejected: an extra key beside those `generateBundle` writes, a
		// version code stored as a string, an empty message, a separator with no id, a non-numeric
		// id and a negative id. `bundle.toString()` names the failing case in the assertion.
		Bundle extraKey = PluginBundleManager.generateBundle(app(), "1<<<@>>>0");
		extraKey.putString("other", "x");
		Bundle wrongType = new Bundle();
		wrongType.putString(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE, "1<<<@>>>0");
		wrongType.putString(PluginBundleManager.BUNDLE_EXTRA_INT_VERSION_CODE, "1");
		Bundle empty = PluginBundleManager.generateBundle(app(), "");
		for (Bundle bundle : new Bundle[] { extraKey, wrongType, empty,
				PluginBundleManager.generateBundle(app(), "<<<@>>>"),
				PluginBundleManager.generateBundle(app(), "one<<<@>>>0"),
				PluginBundleManager.generateBundle(app(), "-1<<<@>>>0") }) {
			assertNull(bundle.toString(), fired(new Intent(FIRE).putExtra(BUNDLE, bundle)));
		}
		// A fire intent without any bundle is ignored too.
		assertNull(fired(new Intent(FIRE)));
		// Addressed explicitly to the receiver class but carrying another action, so only the
		// action check can stop it.
		Intent foreign = new Intent("org.example.OTHER_ACTION")
				.setClassName(app(), "ck.billgo.overlay.tasker.FireReceiver")
				.putExtra(BUNDLE, PluginBundleManager.generateBundle(app(), "1<<<@>>>0"));
		assertNull(fired(foreign));
	}
}
