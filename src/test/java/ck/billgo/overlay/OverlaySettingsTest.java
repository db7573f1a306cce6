/*
 * Checks the per-overlay settings screen, PreferencesActivity, opened either from an overlay's
 * settings button on the profile board or directly by openSettings. The overlay reaches the screen
 * as a DirtyTable key, along with its type and a fragment id. The screen lists only the
 * preferences for that type and writes changes to the stored overlay on save or back. It also
 * returns a result the board applies to the holder's view. Stored values are read back through
 * overlays().
 */
package ck.billgo.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import ck.billgo.overlay.activity.PreferencesActivity;
import ck.billgo.overlay.activity.ProfileOverlaysActivity;
import ck.billgo.overlay.model.DirtyTable;
import ck.billgo.overlay.model.dto.Overlay;
import ck.billgo.overlay.model.dto.PInfo;
import ck.billgo.overlay.view.OverlayHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

public class OverlaySettingsTest extends AppTestBase {

	private ActivityController<PreferencesActivity> openSettings(Overlay overlay) {
		// The overlay itself is not put in the intent: DirtyTable.put returns a key the screen
		// uses to find it, sent with the type and fragment id 1.
		Intent intent = new Intent(app(), PreferencesActivity.class)
				.putExtra("preferencesActivityFragmentId", 1)
				.putExtra("overlayObjectKey", DirtyTable.getInstance().put(overlay))
				.putExtra("overlayTypeId", overlay.getType());
		return Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
	}

	private static PreferenceFragment fragment(Activity activity) {
		// The preference fragment is placed in the activity's content view, so it is found by
		// android.R.id.content.
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void changesFromTheSettingsButtonAreStoredAndShownOnTheBoard() throws Exception {
		installApp("org.example.music", "音乐", false);
		int profileId = insertProfile("工作", 0, null, true).getId();
		Overlay clock = insertOverlay(profileId, 1);
		ProfileOverlaysActivity board = Robolectric.buildActivity(ProfileOverlaysActivity.class, new Intent()
				.putExtra(ProfileOverlaysActivity.PROFILE_ID_EXTRA, profileId)
				.putExtra(ProfileOverlaysActivity.START_IN_EDIT_MODE_EXTRA, true)).setup().get();
		// Child 1 of the drag layer is taken as the holder; onFakeLongClickOccurrence puts it in
		// edit mode so its settings button can be clicked.
		OverlayHolder holder = (OverlayHolder) ((ViewGroup) board.findViewById(R.id.profile_overlays_drag_layer)).getChildAt(1);
		holder.onFakeLongClickOccurrence(false);
		holder.findViewById(R.id.overlay_holder_button_setting).performClick();
		// The board starts settings for a result; the request's intent builds the screen here and
		// later identifies the result delivered back.
		ShadowActivity.IntentForResult request = shadowOf(board).getNextStartedActivityForResult();

		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, request.intent).setup().get();
		PreferenceFragment prefs = fragment(settings);
		// A new clock starts with text size 16, opaque white text and the hours switch on, and a
		// clock has no temperature-unit or show-icon preference.
		assertEquals("16", ((EditTextPreference) prefs.findPreference("prefs_text_size")).getText());
		assertEquals("#FFFFFFFF", ((EditTextPreference) prefs.findPreference("prefs_text_color")).getText());
		assertTrue(((SwitchPreference) prefs.findPreference("prefs_hours_format")).isChecked());
		assertNull(prefs.findPreference("prefs_temperature_unit"));
		assertNull(prefs.findPreference("prefs_show_icon"));

		((EditTextPreference) prefs.findPreference("prefs_text_size")).setText("20");
		((EditTextPreference) prefs.findPreference("prefs_text_color")).setText("#FFFF0000");
		((EditTextPreference) prefs.findPreference("prefs_transparency")).setText("80");
		((SwitchPreference) prefs.findPreference("prefs_hours_format")).setChecked(false);
		((CheckBoxPreference) prefs.findPreference("prefs_clickable")).setChecked(false);
		PreferenceScreen screen = prefs.getPreferenceScreen();
		// Clicking list position 1 opens the app picker dialog under the tag dialog, handled as
		// shownDialog does.
		screen.onItemClick(null, null, 1, 0); // the click action
		settings.getFragmentManager().executePendingTransactions();
		idle();
		AlertDialog picker = (AlertDialog) ((DialogFragment) settings.getFragmentManager().findFragmentByTag("dialog")).getDialog();
		Spinner apps = (Spinner) picker.findViewById(R.id.new_application_profile_dialog_spinner);
		// The app is picked by package, since the test doesn't fix where it sits in the spinner.
		for (int i = 0; i < apps.getCount(); i++) {
			if ("org.example.music".equals(((PInfo) apps.getItemAtPosition(i)).getApplicationPackage())) {
				apps.setSelection(i);
			}
		}
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The save item writes every edited preference to the stored overlay and finishes the
		// screen.
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_overlay));

		Overlay stored = overlays().queryByOverlayId(clock.getId());
		assertEquals(20, stored.getTextSize());
		assertEquals(0xffff0000, stored.getTextColor());
		assertEquals(80, stored.getTransparency());
		// Format 0 follows from the hours switch turned off.
		assertEquals(0, stored.getFormat());
		assertFalse(stored.isClickable());
		assertEquals("org.example.music", stored.getClickAction());
		assertTrue(settings.isFinishing());

		// Delivering the result updates the existing holder without rebuilding the board: 20 sp in
		// pixels, red text, and a container alpha of 0.8 from transparency 80.
		shadowOf(board).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		TextView clockText = (TextView) ((ViewGroup) holder.getOverlayView()).getChildAt(1);
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, app().getResources().getDisplayMetrics()),
				clockText.getTextSize(), 0.01);
		assertEquals(0xffff0000, clockText.getCurrentTextColor());
		assertEquals(0.8f, holder.findViewById(R.id.overlay_holder_view_overlay_container).getAlpha(), 0.001);
	}

	@Test
	public void eachKindOfOverlayHasItsOwnSettings() {
		// Type 3 has no hours format but does offer show-icon and temperature-unit preferences.
		Overlay weather = insertOverlay(1, 3);
		ActivityController<PreferencesActivity> screen = openSettings(weather);
		PreferenceFragment prefs = fragment(screen.get());
		assertNull(prefs.findPreference("prefs_hours_format"));
		assertNotNull(prefs.findPreference("prefs_show_icon"));
		((SwitchPreference) prefs.findPreference("prefs_temperature_unit")).setChecked(false);
		// A rotation recreates the screen; it keeps the overlay and the change.
		screen.recreate();
		// Back also saves, so the unit switch turned off before recreation is stored as format 0.
		screen.get().onBackPressed();
		assertEquals(0, overlays().queryByOverlayId(weather.getId()).getFormat());

		Overlay shortcut = new Overlay(7);
		shortcut.setType(7);
		// This shortcut gets no clickable preference, and its show-text and icon-size changes are
		// stored on back.
		shortcut.setClickAction("#Intent;end<<<@>>>收件箱");
		shortcut.setId(overlays().insert(shortcut));
		prefs = fragment(openSettings(shortcut).get());
		assertNull(prefs.findPreference("prefs_clickable"));
		((CheckBoxPreference) prefs.findPreference("prefs_show_text")).setChecked(false);
		((EditTextPreference) prefs.findPreference("prefs_icon_size")).setText("32");
		prefs.getActivity().onBackPressed();
		assertFalse(overlays().queryByOverlayId(shortcut.getId()).isShowLabel());
		assertEquals(32, overlays().queryByOverlayId(shortcut.getId()).getIconSize());

		// Type 0 has no text size; the background color parses with its alpha to 0x80112233, while
		// the non-numeric transparency leaves 100 stored.
		Overlay widget = insertOverlay(1, 0);
		prefs = fragment(openSettings(widget).get());
		assertNull(prefs.findPreference("prefs_text_size"));
		((EditTextPreference) prefs.findPreference("prefs_background_color")).setText("#80112233");
		((EditTextPreference) prefs.findPreference("prefs_transparency")).setText("half");
		prefs.getActivity().onBackPressed();
		assertEquals(0x80112233, overlays().queryByOverlayId(widget.getId()).getBackgroundColor());
		assertEquals(100, overlays().queryByOverlayId(widget.getId()).getTransparency());
	}
}
