/*
 * Builds one dialog for three jobs, chosen by the profile type argument: creating or editing a
 * general profile, creating an application profile from an installed-app spinner, or picking the
 * app an overlay click launches. onCreateDialog reads the arguments, inflates the matching layout
 * and rewires the buttons in an OnShowListener, so they route to the save handlers instead of
 * closing the dialog. General and application saves go through saveProfile, which writes the
 * profile table, updates preference flags, broadcasts and may open ProfileOverlaysActivity. The
 * click-action save only writes a preference. In edit mode the profile object survives recreation
 * through DirtyTable.
 */
package ck.billgo.overlay.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import ck.billgo.overlay.R;
import ck.billgo.overlay.activity.ProfileOverlaysActivity;
import ck.billgo.overlay.config.Consts;
import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.config.Profiles.ProfileType;
import ck.billgo.overlay.database.ProfilesTableHandler;
import ck.billgo.overlay.model.DirtyTable;
import ck.billgo.overlay.model.InstalledPackages;
import ck.billgo.overlay.model.adapter.InstalledPackagesAdapter;
import ck.billgo.overlay.model.dto.PInfo;
import ck.billgo.overlay.model.dto.Profile;

import java.util.HashSet;

/**
 * Alert dialog for creating new profile
 *
 */
public class NewProfileDialogFragment extends DialogFragment {
	
	private EditText mProfileTitle;
	private Switch mProfileState;
	private Spinner mSpinner;
	private CheckBox mShowSystemApps;
	private Activity mActivity;
	
	private ProfilesTableHandler mProfilesTableHandler;
	/**
	 * Packages already bound to a profile, read once when the dialog is created;
	 * handleApplicationProfileSave refuses any package in this set.
	 */
	private HashSet<String> mUsedPackages;
	private Preferences mPrefs;
	
	private boolean isEditMode;
	/**
	 * The profile being edited, taken from DirtyTable; it stays null unless isEditMode is set, so
	 * the edit prefill and saveProfile's update branch rely on that flag.
	 */
	private Profile profileObj;
	
	// 0 = general profile, 1 = application profile, -1 = overlay click action
	private int profileType;
	private String dialogTitle;
	/**
	 * alertDialog is the same object as alert; the save handlers dismiss through it only after a
	 * save succeeds.
	 */
	private AlertDialog alert, alertDialog;
	
	private View dialogLayout;
	private InstalledPackagesAdapter mAdapter;
	private LayoutInflater mInflater;
	
	/**
	 * Creates and returns a new NewProfileDialogFragment instance
	 */
	public static NewProfileDialogFragment create() {
		return new NewProfileDialogFragment();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The caller must supply arguments; a missing key reads as 0 or false.
		profileType = getArguments().getInt(Consts.PROFILE_TYPE_ARGUMENT);
		isEditMode = getArguments().getBoolean(Consts.PROFILE_EDIT_ARGUMENT);
		
		if(isEditMode) {
			String profileKey = getArguments().getString(Consts.PROFILE_OBJECT_KEY_ARGUMENT);
			// In edit mode the profile object is handed over through DirtyTable under this key and
			// fetched once, here, or under the key onSaveInstanceState put back when the dialog is
			// recreated. handleGeneralProfileSave later changes this same object.
			if (savedInstanceState != null) {
				profileKey = savedInstanceState.getString(Consts.PROFILE_OBJECT_KEY_ARGUMENT);
			}
			profileObj = (Profile) DirtyTable.getInstance().getAndRemove(profileKey);
		}
		
		mActivity = getActivity();
		
		mPrefs = Preferences.from(mActivity);
		mProfilesTableHandler = ProfilesTableHandler.getInstance(mActivity);
		
		mUsedPackages = mProfilesTableHandler.getProfilesPackages(false);
		
		mInflater = LayoutInflater.from(mActivity);
		
		// Click-action mode (-1) reuses the application layout and spinner.
		if (profileType == ProfileType.APPLICATION
				|| profileType == -1) {
			
			dialogLayout = mInflater.inflate(R.layout.new_application_profile_dialog, null);
			mSpinner = (Spinner) dialogLayout.findViewById(R.id.new_application_profile_dialog_spinner);
			mShowSystemApps = (CheckBox) dialogLayout.findViewById(R.id.new_application_profile_dialog_system_apps_checkbox);
			
			String currentApplicationPackage = null;
			
			if(profileType == ProfileType.APPLICATION) {
				dialogTitle = getString(R.string.profiles_dialog_title_application);
				
				mAdapter = new InstalledPackagesAdapter(mActivity, false);
			} else {
				dialogTitle = getString(R.string.profiles_dialog_title_click_action);
				
				currentApplicationPackage = getArguments().getString(Consts.OVERLAY_CLICK_ACTION_ARGUMENT);
				
				mAdapter = new InstalledPackagesAdapter(mActivity, true);
				// Hidden in click-action mode, so the user cannot toggle system apps there.
				mShowSystemApps.setVisibility(View.GONE);
			}
			
			mSpinner.setAdapter(mAdapter);

			// Preselect the current click action application
			if(currentApplicationPackage != null) {
				// getPositionByPackage turns the stored package into a spinner index so the
				// current choice shows first.
				mSpinner.setSelection(mAdapter.getPositionByPackage(currentApplicationPackage), true);
			}
			
			mShowSystemApps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Makes the adapter include or drop system apps, so the spinner contents
					// change while the dialog is open.
					mAdapter.toggleSystemApplications(isChecked);
				}
			});
		} else if(profileType == ProfileType.GENERAL) {			
			dialogTitle = getString(R.string.profiles_dialog_title_general);
			
			dialogLayout = mInflater.inflate(R.layout.new_general_profile_dialog, null);
			mProfileTitle = (EditText) dialogLayout.findViewById(R.id.new_general_profile_dialog_name_edittext);
			mProfileState = (Switch) dialogLayout.findViewById(R.id.new_general_profile_dialog_set_default_switch);
			
			// Edit mode prefills the name and switch from profileObj; the other types get no
			// prefill.
			if(isEditMode) {
				dialogTitle = getString(R.string.profiles_dialog_title_general_edit);
				
				mProfileTitle.setText( profileObj.getTitle() );
				mProfileState.setChecked( profileObj.isOn() );
			}
		}
		
		alert = buildAlertDialog();
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		alertDialog = alert;
		// AlertDialog closes itself on any builder button click. Replacing each button's View
		// click listener after it is shown keeps the dialog open when validation fails, and each
		// handler dismisses only on success.
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button btnOK = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

				btnOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// APPLICATION goes to the application save, GENERAL to the general save
						// that opens the overlays screen, and any other type (the -1 click action)
						// to the click-action save.
						if(profileType == ProfileType.APPLICATION) {
							handleApplicationProfileSave();
						} else {
							if(profileType == ProfileType.GENERAL) {
								handleGeneralProfileSave(true);
							} else {
								handleOverlayClickActionSave();
							}
						}
					}
				});
				
				Button btnSaveNoOverlays = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				// buildAlertDialog adds a neutral button only in edit mode outside click-action
				// mode; getButton returns null otherwise.
				if(btnSaveNoOverlays != null)
				btnSaveNoOverlays.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Saves the general profile but skips opening the overlays screen.
						handleGeneralProfileSave(false);
					}
				});
			}
		});
		
		// Keeps the keyboard shown so the name field can be typed into at once, panning the window
		// instead of resizing it.
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alert.show();
		
		return alert;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (isEditMode) {
			// getAndRemove emptied the DirtyTable slot, so the object is put back and its new key
			// stored; the next onCreateDialog prefers this key over the argument key.
			outState.putString(Consts.PROFILE_OBJECT_KEY_ARGUMENT, DirtyTable.getInstance().put(profileObj));
		}
	}

	private AlertDialog buildAlertDialog() {
		AlertDialog.Builder dialogBuilder;
		
		// Click-action mode gets a plain save label and never a neutral button; the other modes
		// label the positive button for adding or editing overlays, since that button opens the
		// overlays screen.
		if(profileType == -1) {
			dialogBuilder = new AlertDialog.Builder(mActivity)
			.setTitle(dialogTitle)
			.setView(dialogLayout)
			
			// Add action buttons
			.setPositiveButton(getString(R.string.profiles_dialog_save_profile), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// See OnShowListener (setOnShowListener)
				}
			})
			.setNegativeButton(mActivity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// See OnShowListener (setOnShowListener)
				}
			});
		} else {
			String saveButtonText;
			
			if (isEditMode) {
				saveButtonText = mActivity.getString(R.string.profiles_dialog_save_edit_overlays);
			} else {
				saveButtonText = mActivity.getString(R.string.profiles_dialog_save_add_overlays);
			}

			dialogBuilder = new AlertDialog.Builder(mActivity)
			.setTitle(dialogTitle)
			.setView(dialogLayout)

			// Add action buttons
			.setPositiveButton(saveButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// See OnShowListener (setOnShowListener)
				}
			})
			.setNegativeButton(mActivity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				// The negative button is not rewired in onShow, so AlertDialog's default dismiss
				// applies to it.
				public void onClick(DialogInterface dialog, int whichButton) {
					// See OnShowListener (setOnShowListener)
				}
			});

			if (isEditMode) {
				dialogBuilder.setNeutralButton(mActivity.getString(R.string.profiles_dialog_save_profile), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// See OnShowListener (setOnShowListener)
					}
				});
			}
		}
		
		return dialogBuilder.create();
	}
	
	private void handleGeneralProfileSave(boolean showOverlaysScreen) {
		// Trimmed first, so a name of only spaces counts as empty, shows the field error and
		// leaves the dialog open.
		String title = mProfileTitle.getText().toString().trim();
		
		// Check if title is not empty
		if(title == null || title.equals("")) {
			mProfileTitle.setError( getString(R.string.profiles_dialog_error_empty_name) );
		} else {
			mProfileTitle.setError(null);
		
			Profile profile;
			// Editing changes profileObj in place and keeps its id for the update in saveProfile;
			// a new profile gets its type here and its id from insert.
			if (isEditMode) {
				profile = profileObj;
			} else {
				profile = new Profile();
				profile.setType(ProfileType.GENERAL);
			}
			
			profile.setTitle(title);
			profile.setOn( mProfileState.isChecked() );

			saveProfile(profile, showOverlaysScreen);
			
			alertDialog.dismiss();
		}
	}
	
	private void handleApplicationProfileSave() {
		// The spinner item is used only for its package; the full record from InstalledPackages
		// supplies the name and icon stored on the profile.
		PInfo selectedApp = (PInfo) mSpinner.getSelectedItem();
		
		InstalledPackages mInstalledPackages = InstalledPackages.from(mActivity);
		PInfo application = mInstalledPackages.getApplicationInfoByPackage(selectedApp.getApplicationPackage());
		
		// Check if the package is already in use
		if(mUsedPackages.contains(application.getApplicationPackage())) {
			
			Toast.makeText(mActivity,
					String.format( getString(R.string.profiles_dialog_error_package_in_use), application.getApplicationName() ),
					Toast.LENGTH_LONG).show();
		} else {
			Profile profile = new Profile();

			profile.setType(ProfileType.APPLICATION);
			profile.setTitle(application.getApplicationName());
			profile.setAppPackage(application.getApplicationPackage());
			profile.setAppIcon(application.getIcon());
			// New application profiles start switched on and always open the overlays screen.
			profile.setOn(true);
			
			saveProfile(profile, true);
			
			alertDialog.dismiss();
		}
	}
	
	private void handleOverlayClickActionSave() {
		PInfo selectedApp = (PInfo) mSpinner.getSelectedItem();
		
		// Only a preference is written: no table row, broadcast or new screen.
		mPrefs.setOverlayClickAction(selectedApp.getApplicationPackage());

		alertDialog.dismiss();
	}
	
	private void saveProfile(Profile profile, boolean showOverlaysScreen) {
		int profileId;
		
		// Update runs only when editing a general profile and reuses that profile's id; every
		// other path inserts and takes the id insert returns.
		if(isEditMode && profileType == ProfileType.GENERAL) {
			profileId = profile.getId();
			mProfilesTableHandler.update(profile);
		} else {
			profileId = mProfilesTableHandler.insert(profile);
		}
		
		// The first profile of each kind sets that kind's has-at-least-one flag and turns its
		// profiles state on. Later saves leave both preferences alone, so a state the user
		// switched off stays off.
		if(profileType == ProfileType.GENERAL
				&& !mPrefs.hasAtLeastOneGeneralProfile()) {
			
			mPrefs.setHasAtLeastOneGeneralProfile(true);
			mPrefs.setGeneralProfilesState(true);
		} else if(profileType == ProfileType.APPLICATION
				&& !mPrefs.hasAtLeastOneApplicationProfile()) {
			
			mPrefs.setHasAtLeastOneApplicationProfile(true);
			mPrefs.setApplicationProfilesState(true);
		}
		
		// Notify listeners that a profile was saved
		mActivity.sendBroadcast(new Intent(Consts.PROFILE_SAVED_INTENT));

		// The overlays screen gets the id and the edit flag. For example, a new general profile
		// saved with the positive button opens it with the id from insert and edit mode false.
		if(showOverlaysScreen) {
			Intent intent = new Intent(mActivity, ProfileOverlaysActivity.class);
			intent.putExtra(ProfileOverlaysActivity.PROFILE_ID_EXTRA, profileId);
			intent.putExtra(ProfileOverlaysActivity.START_IN_EDIT_MODE_EXTRA, isEditMode);
			
			startActivity(intent);
		}
	}
}
