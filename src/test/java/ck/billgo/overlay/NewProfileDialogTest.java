/*
 * Drives MainActivity under Robolectric to check the dialogs that create and edit profiles. A test
 * opens a dialog either from an options-menu item or from the edit item of the general list's
 * long-press action mode. It then fetches the dialog through shownDialog by the fragment tag
 * "dialog", fills its views and clicks a button. Results are checked against the stored profiles
 * from profiles(), the intents the activity starts and the visible profile list. The intent
 * started at launch is taken in setup, so later getNextStartedActivity calls see only what the
 * dialogs start.
 */
package ck.billgo.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import ck.billgo.overlay.activity.MainActivity;
import ck.billgo.overlay.activity.ProfileOverlaysActivity;
import ck.billgo.overlay.fragment.ProfilesTabFragment;
import ck.billgo.overlay.model.dto.PInfo;
import ck.billgo.overlay.model.dto.Profile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class NewProfileDialogTest extends AppTestBase {
	/**
	 * Kept beside the activity so the edit test can recreate it, which replaces the activity
	 * instance.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Leaving this intent queued would make it the first one the tests read back when they
		// expect the board.
		shadowOf(activity).getNextStartedActivity(); // the tutorial
	}

	private AlertDialog openFromMenu(int menuItem) {
		// Selecting the item only schedules the dialog fragment, so the dialog is read back
		// through shownDialog rather than returned here.
		activity.onOptionsItemSelected(new RoboMenuItem(menuItem));
		return shownDialog();
	}

	private AlertDialog shownDialog() {
		// Dialog fragment transactions are committed later; executing them and idling the looper
		// first lets the tag lookup find a shown dialog instead of a fragment that isn't added
		// yet.
		activity.getFragmentManager().executePendingTransactions();
		idle();
		return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	private ArrayList<String> names(Spinner spinner) {
		// Names come back in adapter order, so an index found with indexOf here is the same
		// position setSelection takes.
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			names.add(((PInfo) spinner.getAdapter().getItem(i)).getApplicationName());
		}
		return names;
	}

	@Test
	public void aGeneralProfileNeedsANameAndOpensTheBoard() {
		AlertDialog dialog = openFromMenu(R.id.menu_add_general_profile);
		EditText name = (EditText) dialog.findViewById(R.id.new_general_profile_dialog_name_edittext);

		// A name of spaces only counts as empty: the positive click sets an error on the field,
		// keeps the dialog open and stores nothing, so query(0) still holds just the one general
		// profile present at launch.
		name.setText("  ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("名称不能为空", name.getError().toString());
		assertTrue(dialog.isShowing());
		assertEquals(1, profiles().query(0).size());

		name.setText("旅行");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the save, the dismissal and the list refresh run before the assertions read
		// them.
		idle();
		// The new profile follows the one present at launch, so it sits at index 1 of query(0),
		// stored as on.
		Profile saved = profiles().query(0).get(1);
		assertEquals("旅行", saved.getTitle());
		assertTrue(saved.isOn());
		assertFalse(dialog.isShowing());
		Intent board = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileOverlaysActivity.class.getName(), board.getComponent().getClassName());
		assertEquals(saved.getId(), board.getIntExtra(ProfileOverlaysActivity.PROFILE_ID_EXTRA, -1));
		// The default passed is true, so this only passes when the extra is present and false: a
		// new profile opens its board outside edit mode.
		assertFalse(board.getBooleanExtra(ProfileOverlaysActivity.START_IN_EDIT_MODE_EXTRA, true));
		// The list belongs to the fragment hosted in main_general_profiles; a count of 2 shows it
		// refreshed without the activity being reopened.
		ListView list = (ListView) activity.findViewById(R.id.main_general_profiles).findViewById(R.id.profiles_fragment_listview);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void anApplicationProfileIsSavedOncePerPackage() throws Exception {
		// The second app is installed with the flag set, and the spinner hides it until the
		// system-apps checkbox is ticked.
		installApp("org.example.notes", "记事本", false);
		installApp("org.example.settings", "系统设置", true);
		AlertDialog dialog = openFromMenu(R.id.menu_add_application_profile);
		Spinner spinner = (Spinner) dialog.findViewById(R.id.new_application_profile_dialog_spinner);
		assertTrue(names(spinner).contains("记事本"));
		assertFalse(names(spinner).contains("系统设置"));
		((CheckBox) dialog.findViewById(R.id.new_application_profile_dialog_system_apps_checkbox)).setChecked(true);
		assertTrue(names(spinner).contains("系统设置"));

		int notes = names(spinner).indexOf("记事本");
		// Rows are built on demand by the adapter, and the icon arrives after the row is returned,
		// so the test waits with await for the drawable rather than expecting it at once.
		View row = spinner.getAdapter().getView(notes, null, spinner);
		assertEquals("记事本", ((TextView) row.findViewById(R.id.installed_packages_row_app_name)).getText().toString());
		ImageView icon = (ImageView) row.findViewById(R.id.installed_packages_row_icon);
		await(50, () -> icon.getDrawable() != null);
		assertNotNull(icon.getDrawable());

		spinner.setSelection(notes);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Application profiles are listed under query(1), apart from the general ones in query(0);
		// the saved one keeps the package and a bitmap icon.
		Profile saved = profiles().query(1).get(0);
		assertEquals("org.example.notes", saved.getAppPackage());
		assertTrue(saved.getAppIcon() instanceof BitmapDrawable);
		assertEquals(saved.getId(), shadowOf(activity).getNextStartedActivity()
				.getIntExtra(ProfileOverlaysActivity.PROFILE_ID_EXTRA, -1));

		// A second profile for the same package is refused: a toast names the app, query(1) keeps
		// its single entry and no board is started.
		dialog = openFromMenu(R.id.menu_add_application_profile);
		spinner = (Spinner) dialog.findViewById(R.id.new_application_profile_dialog_spinner);
		spinner.setSelection(names(spinner).indexOf("记事本"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("记事本 已有模式", ShadowToast.getTextOfLatestToast());
		assertEquals(1, profiles().query(1).size());
		// The board intent from the first save was already taken above, so any new start would
		// show up here.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void editingAGeneralProfileSavesWithOrWithoutTheBoard() throws Exception {
		// The profile present at launch, which the edits below rename and switch off, is looked up
		// again afterwards by its id.
		Profile general = profiles().query(0).get(0);
		ListView list = (ListView) activity.findViewById(R.id.main_general_profiles).findViewById(R.id.profiles_fragment_listview);
		// A long press on row 0 starts the fragment's action mode, which is private, so reflection
		// reads mActionMode to fire its edit item.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Field field = ProfilesTabFragment.class.getDeclaredField("mActionMode");
		field.setAccessible(true);
		((ActionMode) field.get(activity.getFragmentManager().findFragmentById(R.id.main_general_profiles)))
				.getMenu().performIdentifierAction(R.id.menu_edit_profile, 0);

		AlertDialog dialog = shownDialog();
		EditText name = (EditText) dialog.findViewById(R.id.new_general_profile_dialog_name_edittext);
		// The dialog opens prefilled from the profile, with the switch checked because that
		// profile is on; the switch maps to isOn when saved.
		assertEquals("常规", name.getText().toString());
		assertTrue(((Switch) dialog.findViewById(R.id.new_general_profile_dialog_set_default_switch)).isChecked());
		name.setText("日常");
		((Switch) dialog.findViewById(R.id.new_general_profile_dialog_set_default_switch)).setChecked(false);
		// The neutral button saves without the board: title and on state change in place, no
		// profile is added and no activity starts.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		Profile edited = profiles().queryByProfileId(general.getId());
		assertEquals("日常", edited.getTitle());
		assertFalse(edited.isOn());
		assertEquals(1, profiles().query(0).size());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The dialog is reopened to check that it survives recreation and that the positive button
		// then opens the board.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		((ActionMode) field.get(activity.getFragmentManager().findFragmentById(R.id.main_general_profiles)))
				.getMenu().performIdentifierAction(R.id.menu_edit_profile, 0);
		shownDialog();
		// A rotation recreates the dialog, still prefilled with the profile.
		activity = controller.recreate().get();
		shadowOf(activity).getNextStartedActivity(); // the tutorial, as at launch
		assertEquals("日常", ((EditText) shownDialog().findViewById(R.id.new_general_profile_dialog_name_edittext)).getText().toString());
		// Positive on an edit opens the same profile's board with the edit-mode extra true, while
		// a new general profile opens it with false.
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent board = shadowOf(activity).getNextStartedActivity();
		assertEquals(general.getId(), board.getIntExtra(ProfileOverlaysActivity.PROFILE_ID_EXTRA, -1));
		assertTrue(board.getBooleanExtra(ProfileOverlaysActivity.START_IN_EDIT_MODE_EXTRA, false));
	}
}
