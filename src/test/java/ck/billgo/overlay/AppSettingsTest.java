/*
 * Robolectric tests of the settings screen. The first checks that a theme change confirmed in the
 * restart dialog finishes the settings screen and brings the main activity back in the new theme.
 * The others check the notification mode list, the feedback, tutorial and about entries, and that
 * the tutorial activity marks itself seen.
 */
package ck.billgo.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import ck.billgo.overlay.activity.FTUEActivity;
import ck.billgo.overlay.activity.MainActivity;
import ck.billgo.overlay.activity.PreferencesActivity;
import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.model.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AppSettingsTest extends AppTestBase {

	/**
	 * Opens the settings activity on fragment id 0 and returns the fragment placed in the content
	 * view.
	 */
	private PreferenceFragment open() {
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class,
				new Intent().putExtra("preferencesActivityFragmentId", 0)).setup().get();
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * Stands in for a tap by calling the screen's item click at the matching position. Only the
	 * top-level entries of the screen are searched, and every entry with that key is clicked.
	 */
	private static void click(PreferenceFragment prefs, String key) {
		PreferenceScreen screen = prefs.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (key.equals(screen.getPreference(i).getKey())) {
				screen.onItemClick(null, null, i, 0);
			}
		}
	}

	@Test
	public void aNewThemeAsksToRestartAndTheAppComesBackInIt() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The main activity is stopped first so that it can be restarted afterwards, as when the
		// user returns to it.
		main.pause().stop();
		MainActivity before = main.get();
		PreferenceFragment prefs = open();
		((ListPreference) prefs.findPreference("prefs_theme")).setValue("prefs_theme_holo_dark");
		// Setting the theme value opens a restart dialog, and its positive button confirms the
		// restart.
		AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
		restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(prefs.getActivity().isFinishing());
		// After the restart a new MainActivity instance must exist, and both the stored theme and
		// the new instance's theme are Holo.
		main.restart().resume();
		idle();
		assertEquals(android.R.style.Theme_Holo, Utils.getApplicationTheme(app()));
		MainActivity after = main.get();
		assertNotSame(before, after);
		assertEquals(android.R.style.Theme_Holo, (int) shadowOf(after).callGetThemeResId());
	}

	@Test
	public void notificationModeFeedbackAndTutorial() {
		PreferenceFragment prefs = open();
		// With activity checks on, starting an intent that no installed activity answers fails, as
		// on a device with no mail app or app store.
		shadowOf(app()).checkActivities(true); // no mail app, no app store
		((ListPreference) prefs.findPreference("prefs_show_notification_new")).setValue("prefs_show_notification_never");
		// The never choice maps to 2 and visible maps to 1.
		assertEquals(2, Preferences.from(app()).isShowServiceNotification());
		((ListPreference) prefs.findPreference("prefs_show_notification_new")).setValue("prefs_show_notification_visible");
		assertEquals(1, Preferences.from(app()).isShowServiceNotification());

		click(prefs, "prefs_application_feedback");
		// The feedback entry has no mail client to go to, so only the toast appears.
		assertEquals("未安装电子邮件客户端。", ShadowToast.getTextOfLatestToast());
		click(prefs, "prefs_application_tutorial");
		assertEquals(FTUEActivity.class.getName(),
				shadowOf(prefs.getActivity()).getNextStartedActivity().getComponent().getClassName());
		click(prefs, "prefs_application_about"); // without an app store nothing opens
	}

	@Test
	public void theTutorialIsShownAndMarkedSeen() {
		// Setting up the tutorial alone already marks it seen, and the done button then finishes
		// it.
		FTUEActivity tutorial = Robolectric.buildActivity(FTUEActivity.class).setup().get();
		assertTrue(Preferences.from(app()).wasTutorialSeen());
		tutorial.findViewById(R.id.ftue_done).performClick();
		assertTrue(tutorial.isFinishing());
	}
}
