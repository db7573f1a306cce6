/*
 * Drives the general profiles list of `MainActivity` with two inserted profiles besides the one
 * already present, giving three rows. The tests cover the per-row and whole-list switches, and
 * multi-selection through a contextual action mode for deletion and select all or none. The action
 * mode is read by reflection from the fragment, so these tests depend on the private field name
 * `mActionMode`.
 */
package ck.billgo.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;

import ck.billgo.overlay.activity.MainActivity;
import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.fragment.ProfilesTabFragment;
import ck.billgo.overlay.model.dto.Profile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class ProfilesListTest extends AppTestBase {
	private MainActivity activity;
	private ListView list;
	private Profile work, home;

	@Before
	public void showGeneralProfiles() {
		// Row order is relied on below: row 0 is the profile already present, row 1 is `work` (on)
		// and row 2 is `home` (off); `home` has no overlays.
		work = insertProfile("工作", 0, null, true);
		home = insertProfile("家", 0, null, false);
		insertOverlay(work.getId(), 1);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.main_general_profiles).findViewById(R.id.profiles_fragment_listview);
		// Without an explicit measure and layout the `ListView` creates no child views, and
		// `getChildAt` would return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/**
	 * Child index equals adapter position here only because three rows fit in 800 px and the list
	 * is never scrolled.
	 */
	private View row(int position) {
		return list.getChildAt(position);
	}

	/**
	 * Yields null whenever no contextual action mode is active, which the tests use to see that
	 * the mode has ended.
	 */
	private ActionMode actionMode() throws Exception {
		Field field = ProfilesTabFragment.class.getDeclaredField("mActionMode");
		field.setAccessible(true);
		return (ActionMode) field.get(activity.getFragmentManager().findFragmentById(R.id.main_general_profiles));
	}

	/**
	 * Each row switch writes the profile's on state to the table at once, turning `home` on and
	 * `work` off. The switch at the top of the fragment sets the general profiles preference
	 * instead.
	 */
	@Test
	public void switchesTurnAProfileAndTheWholeKindOnAndOff() {
		((Switch) row(2).findViewById(R.id.profiles_fragment_row_profile_switch)).setChecked(true);
		assertTrue(profiles().queryByProfileId(home.getId()).isOn());
		((Switch) row(1).findViewById(R.id.profiles_fragment_row_profile_switch)).setChecked(false);
		assertFalse(profiles().queryByProfileId(work.getId()).isOn());

		((Switch) activity.findViewById(R.id.main_general_profiles).findViewById(R.id.profiles_fragment_switch)).setChecked(false);
		assertFalse(Preferences.from(app()).getGeneralProfilesState());
	}

	@Test
	public void selectedProfilesAreDeletedWithTheirOverlaysAfterConfirming() throws Exception {
		// Long-clicking row 1 starts the action mode with `work` selected.
		list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 1);
		actionMode().getMenu().performIdentifierAction(R.id.menu_delete_profile, 0);
		// Back on the confirmation deletes nothing and drops the selection.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		// All three profiles survive the cancelled confirmation.
		assertEquals(3, profiles().query(-1).size());

		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 1));
		((CheckBox) row(2).findViewById(R.id.profiles_fragment_row_checkbox)).setChecked(true);
		assertEquals("2 个模式", actionMode().getTitle().toString());
		assertFalse(actionMode().getMenu().findItem(R.id.menu_edit_profile).isVisible());

		actionMode().getMenu().performIdentifierAction(R.id.menu_delete_profile, 0);
		// The action mode ends as soon as delete is chosen, yet the rows stay in the table until
		// the positive button is pressed.
		assertNull(actionMode());
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, profiles().query(-1).size());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// Only the profile already present remains, `work`'s overlay is removed with it, and the
		// adapter shows the single remaining row.
		assertEquals(1, profiles().query(-1).size());
		assertEquals(0, overlays().queryByProfileId(work.getId()).size());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void selectAllAndNone() throws Exception {
		// Starting from row 0, select all checks all three profiles. Select none then ends the
		// action mode and leaves no `Profile` in the adapter checked.
		list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
		actionMode().getMenu().performIdentifierAction(R.id.menu_select_all, 0);
		assertEquals("3 个模式", actionMode().getTitle().toString());
		actionMode().getMenu().performIdentifierAction(R.id.menu_select_none, 0);
		assertNull(actionMode());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			assertFalse(((Profile) list.getAdapter().getItem(i)).isChecked());
		}
	}
}
