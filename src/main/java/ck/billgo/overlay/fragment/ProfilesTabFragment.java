/*
 * Lists the stored profiles of one type, chosen by the fragment argument, and lets the user turn
 * profiles on or off, toggle the feature for the whole type, and multi-select rows. Selection
 * lives in mSelectedProfiles as profile ids, mirrored by each Profile's checked flag. A checkbox
 * tick or a long click on the first row starts a contextual action mode, and clearing the last
 * selection ends it. The action mode offers edit, delete, select all and select none. Delete keeps
 * the selection alive past the end of the action mode through canDestroyActionMode until the
 * confirm dialog is answered. queryProfiles reloads the list from ProfilesTableHandler and resets
 * the type's stored flags when no profiles remain.
 */
package ck.billgo.overlay.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import ck.billgo.overlay.R;
import ck.billgo.overlay.activity.ProfileOverlaysActivity;
import ck.billgo.overlay.config.Consts;
import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.config.Profiles.ProfileType;
import ck.billgo.overlay.database.OverlaysTableHandler;
import ck.billgo.overlay.database.ProfilesTableHandler;
import ck.billgo.overlay.fragment.dialog.NewProfileDialogFragment;
import ck.billgo.overlay.model.DirtyTable;
import ck.billgo.overlay.model.dto.Profile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ProfilesTabFragment extends Fragment {

    private FragmentManager mFragmentManager;
    private Activity mActivity;
    private BaseAdapter mAdapter;
    private Preferences mPrefs;
    /**
     * Rows shown by the adapter, reloaded from the database by queryProfiles; list positions index
     * straight into it.
     */
    private ArrayList<Profile> mProfiles;
    private ProfilesTableHandler mProfilesTableHandler;
    private ActionMode mActionMode;
    private Switch mStateSwitch;
    private ListView mListView;
    /**
     * Ids of the selected profiles. Whether it is empty decides when the action mode starts and
     * ends.
     */
    private HashSet<Integer> mSelectedProfiles;
    /**
     * ProfileType.GENERAL or ProfileType.APPLICATION, read from the arguments; it picks the query,
     * the switch text and the edit path.
     */
    private int profileType;
    /**
     * False only while a delete confirmation is pending, so ending the action mode does not wipe
     * the ids the dialog will act on.
     */
    private boolean canDestroyActionMode = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.profiles_fragment, container, false);

        mStateSwitch = (Switch) rootView.findViewById(R.id.profiles_fragment_switch);
        mListView = (ListView) rootView.findViewById(R.id.profiles_fragment_listview);
        mListView.setOnItemLongClickListener(onListItemLongClickListener);

        // The arguments must contain Consts.PROFILE_TYPE_ARGUMENT; it has to be read before
        // initComponents, which depends on it.
        profileType = getArguments().getInt(Consts.PROFILE_TYPE_ARGUMENT);

        initComponents();

        return rootView;
    }

    /*
     * Initialization methods
     */
    private void initComponents() {
        mActivity = getActivity();
        mFragmentManager = getFragmentManager();
        mPrefs = Preferences.from(mActivity);
        mProfilesTableHandler = ProfilesTableHandler.getInstance(mActivity);
        mSelectedProfiles = new HashSet<Integer>();

        // Runs before the switch listener is attached, so setting the initial checked state does
        // not write back to Preferences.
        setStateSwitch();

        mStateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any type other than APPLICATION writes the general state.
                if (profileType == ProfileType.APPLICATION) {
                    mPrefs.setApplicationProfilesState(isChecked);
                } else {
                    mPrefs.setGeneralProfilesState(isChecked);
                }
            }
        });

        queryProfiles();
    }

    private void setStateSwitch() {
        // Only GENERAL and APPLICATION are handled; any other type leaves the switch text and
        // state untouched.
        if (profileType == ProfileType.GENERAL) {
            mStateSwitch.setText(getString(R.string.profiles_enabled));
            mStateSwitch.setChecked(mPrefs.getGeneralProfilesState());
        } else if (profileType == ProfileType.APPLICATION) {
            mStateSwitch.setText(getString(R.string.app_profiles_enabled));
            mStateSwitch.setChecked(mPrefs.getApplicationProfilesState());
        }
    }

    private void setActionBarTitle() {
        if (mActionMode != null) {
            if (mSelectedProfiles.size() == 1) {
                // The title is the selection count followed by a fixed suffix, e.g. 3 selected
                // gives "3" plus that suffix.
                mActionMode.setTitle(new StringBuilder(String.valueOf(mSelectedProfiles.size())).append(" \u4e2a\u6a21\u5f0f").toString());
            } else {
                mActionMode.setTitle(new StringBuilder(String.valueOf(mSelectedProfiles.size())).append(" \u4e2a\u6a21\u5f0f").toString());
            }
            // invalidate re-runs onPrepareActionMode, so the edit item hides or shows as the count
            // crosses one.
            mActionMode.invalidate();
        }
    }

    /*
     * Query profiles from database
     */
    public void queryProfiles() {
        // Replaces mProfiles with a fresh list. Earlier Profile objects, and their checked flags,
        // are dropped.
        mProfiles = mProfilesTableHandler.query(profileType);
        if (mProfiles.size() > 0) {
            mStateSwitch.setVisibility(View.VISIBLE);
        } else {
            // With no profiles left, the switch is hidden and both flags for this type are reset
            // to false, so the feature is off until a profile exists again.
            mStateSwitch.setVisibility(View.GONE);
            if (profileType == ProfileType.APPLICATION) {
                mPrefs.setHasAtLeastOneApplicationProfile(false);
                mPrefs.setApplicationProfilesState(false);
            } else if (profileType == ProfileType.GENERAL) {
                mPrefs.setHasAtLeastOneGeneralProfile(false);
                mPrefs.setGeneralProfilesState(false);
            }
        }
        // The first call creates and attaches the adapter; later calls only refresh it, and the
        // adapter reads the new mProfiles through getCount and getView.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter = new ProfilesAdapter();
            mListView.setAdapter(mAdapter);
        }

        // Runs after the possible reset above, so the switch reflects the stored state. The
        // listener is attached by now and writes the same value back.
        setStateSwitch();
    }

    /*
     * Send the selected profiles ids to be edited
     */
    private void editProfile() {
        // The loop leaves the last id the iterator returns. The edit item is only visible with at
        // most one selection, so this is normally the single selected id. An empty set leaves -1,
        // and nothing happens.
        Iterator<Integer> itr = mSelectedProfiles.iterator();
        int profileId = -1;
        while (itr.hasNext()) {
            profileId = itr.next();
        }

        if (profileId != -1) {
            if (profileType == ProfileType.APPLICATION) {
                // Application profiles are edited in their own activity, started straight in edit
                // mode.
                startActivity(new Intent(mActivity, ProfileOverlaysActivity.class).putExtra(ProfileOverlaysActivity.PROFILE_ID_EXTRA, profileId)
                                                                                  .putExtra(ProfileOverlaysActivity.START_IN_EDIT_MODE_EXTRA, true));
            } else {
                Profile profile = mProfilesTableHandler.queryByProfileId(profileId);
                // General profiles are handed to the dialog through DirtyTable: only the returned
                // key travels in the arguments, and the dialog uses it to find the Profile object.
                String profileKey = DirtyTable.getInstance().put(profile);
                NewProfileDialogFragment mNewProfileDialogFragment = NewProfileDialogFragment.create();
                Bundle args = new Bundle();
                args.putInt(Consts.PROFILE_TYPE_ARGUMENT, profileType);
                args.putString(Consts.PROFILE_OBJECT_KEY_ARGUMENT, profileKey);
                args.putBoolean(Consts.PROFILE_EDIT_ARGUMENT, true);
                mNewProfileDialogFragment.setArguments(args);
                mNewProfileDialogFragment.show(mFragmentManager, "dialog");
            }
        }
    }

    /*
     * Shows a warning before actually deleting the selected profiles
     */
    private void deleteProfiles() {
        // onActionItemClicked calls mode.finish() right after this method returns; the false flag
        // makes onDestroyActionMode keep the selection so the OK handler can still read it.
        canDestroyActionMode = false;
        AlertDialog.Builder alertDialog = (new AlertDialog.Builder(mActivity)).setTitle(getString(R.string.delete_profile_alert))
                                                                              .setNegativeButton(android.R.string.cancel, null)
                                                                              .setPositiveButton(android.R.string.ok,
                                                                                                 new DialogInterface.OnClickListener() {
                                                                                                     public void onClick(DialogInterface dialog,
                                                                                                                         int which) {
                                                                                                         // Deletes the profiles first, then every overlay
                                                                                                         // tied to those profile ids. Clearing the set and
                                                                                                         // requerying afterwards also resets the type's flags
                                                                                                         // if none are left.
                                                                                                         mProfilesTableHandler.delete(mSelectedProfiles);
                                                                                                         OverlaysTableHandler.getInstance(mActivity)
                                                                                                                             .deleteByProfilesId(mSelectedProfiles);
                                                                                                         mSelectedProfiles.clear();
                                                                                                         queryProfiles();
                                                                                                         canDestroyActionMode = true;
                                                                                                     }
                                                                                                 })
                                                                              .setNegativeButton(android.R.string.cancel,
                                                                                                 new DialogInterface.OnClickListener() {
                                                                                                     public void onClick(DialogInterface dialog,
                                                                                                                         int which) {
                                                                                                         // The action mode is already gone, so cancelling
                                                                                                         // just drops the selection, reloads the list, and
                                                                                                         // re-enables normal clearing.
                                                                                                         mSelectedProfiles.clear();
                                                                                                         queryProfiles();
                                                                                                         canDestroyActionMode = true;
                                                                                                     }
                                                                                                 })
                                                                              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                                                     public void onCancel(DialogInterface dialog) {
                                                                                                         // Back or a tap outside cancels as the button does.
                                                                                                         mSelectedProfiles.clear();
                                                                                                         queryProfiles();
                                                                                                         canDestroyActionMode = true;
                                                                                                     }
                                                                                                 });
        alertDialog.show();
    }

    /*
     * Selects all the profiles if true is supplied, sets them to
     * none otherwise.
     */
    private void selectProfiles(boolean select) {
        // Select all adds only ids not yet present and marks those profiles checked. It assumes
        // the action mode is already running, which holds because this is only reached from its
        // menu.
        if (select) {
            for (int i = 0; i < mProfiles.size(); i++) {
                Profile profile = mProfiles.get(i);
                if (mSelectedProfiles.contains(profile.getId()) == false) {
                    mSelectedProfiles.add(profile.getId());
                    profile.setChecked(true);
                }
            }
        } else {
            // Unchecks every profile and empties the set, which ends the action mode;
            // onDestroyActionMode then finds canDestroyActionMode true and clears again
            // harmlessly.
            for (int i = 0; i < mProfiles.size(); i++) {
                mProfiles.get(i).setChecked(false);
            }
            mSelectedProfiles.clear();
            if (mSelectedProfiles.isEmpty() && mActionMode != null) {
                mActionMode.finish();
            }
        }
        mAdapter.notifyDataSetChanged();
        setActionBarTitle();
    }

    private CompoundButton.OnCheckedChangeListener profileSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton checkboxView, boolean isChecked) {
            // The adapter stores the row's current Profile as the tag, so this is the profile
            // shown in that row.
            Profile profile = (Profile) checkboxView.getTag();
            profile.setOn(isChecked);
            // The on/off state is persisted right away through ProfilesTableHandler, one update
            // per toggle.
            mProfilesTableHandler.update(profile);
            mAdapter.notifyDataSetChanged();
        }
    };

    private CompoundButton.OnCheckedChangeListener profileCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton checkboxView, boolean isChecked) {
            Profile profile = (Profile) checkboxView.getTag();
            profile.setChecked(isChecked);

            if (isChecked) {
                // Only the first selection starts the action mode; it is started before the id is
                // added, so its first prepare sees an empty set.
                if (mSelectedProfiles.isEmpty()) {
                    mActionMode = mActivity.startActionMode(mActionModeCallback);
                }
                mSelectedProfiles.add(profile.getId());
            } else {
                mSelectedProfiles.remove(profile.getId());
                // Unchecking the last selected row ends the action mode, and onDestroyActionMode
                // then clears the set.
                if (mSelectedProfiles.isEmpty() && mActionMode != null) {
                    mActionMode.finish();
                }
            }

            setActionBarTitle();
            mAdapter.notifyDataSetChanged();
        }
    };

    /*
     * Listeners section
     */
    private AdapterView.OnItemLongClickListener onListItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Long click toggles the row's selection the same way the checkbox listener does,
            // keeping the set and the profile's checked flag in step.
            Profile profile = mProfiles.get(position);
            if (mSelectedProfiles.contains(profile.getId())) {
                profile.setChecked(false);
                mSelectedProfiles.remove(profile.getId());
                if (mSelectedProfiles.isEmpty() && mActionMode != null) {
                    mActionMode.finish();
                }
            } else {
                if (mSelectedProfiles.isEmpty()) {
                    mActionMode = mActivity.startActionMode(mActionModeCallback);
                }
                profile.setChecked(true);
                mSelectedProfiles.add(profile.getId());
            }

            setActionBarTitle();
            mAdapter.notifyDataSetChanged();
            return true;
        }
    };

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.profiles, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem editProfile = menu.findItem(R.id.menu_edit_profile);
            // Editing works on one profile, so the item is hidden once more than one is selected.
            if (mSelectedProfiles.size() > 1) {
                editProfile.setVisible(false);
            } else {
                editProfile.setVisible(true);
            }
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_edit_profile:
                    editProfile();
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.menu_delete_profile:
                    deleteProfiles();
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.menu_select_all:
                    selectProfiles(true);
                    return true;
                case R.id.menu_select_none:
                    selectProfiles(false);
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Nulled so setActionBarTitle and the finish checks skip a mode that no longer exists.
            mActionMode = null;
            // When false, a delete dialog is still open, so the selection is kept for its buttons
            // to clear.
            if (canDestroyActionMode == true) {
                mSelectedProfiles.clear();
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /*
     * ListView Adapter
     */
    public class ProfilesAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            ProfileViewHolder viewHolder;
            // A new row is inflated only when no recycled view is offered; its child views are
            // cached in a ProfileViewHolder stored as the row tag.
            if (row == null) {
                row = LayoutInflater.from(mActivity).inflate(R.layout.profiles_fragment_row, null);
                viewHolder = new ProfileViewHolder();
                viewHolder.profileIcon = (ImageView) row.findViewById(R.id.profiles_fragment_row_profile_icon);
                viewHolder.profileTitle = (TextView) row.findViewById(R.id.profiles_fragment_row_profile_title);
                viewHolder.profileSwitch = (Switch) row.findViewById(R.id.profiles_fragment_row_profile_switch);
                viewHolder.profileCheckBox = (CheckBox) row.findViewById(R.id.profiles_fragment_row_checkbox);

                if (profileType == ProfileType.GENERAL) {
                    // Done once at inflate time; all rows in this list share one profile type, so
                    // a recycled row never needs the icon shown again.
                    viewHolder.profileIcon.setVisibility(View.GONE);
                }

                viewHolder.profileCheckBox.setTag(mProfiles.get(position));
                viewHolder.profileSwitch.setTag(mProfiles.get(position));
                row.setTag(viewHolder);
            } else {
                viewHolder = (ProfileViewHolder) row.getTag();
                // Recycled rows get fresh tags on every bind, so the listeners act on the profile
                // now shown, not the one the view held before.
                viewHolder.profileCheckBox.setTag(mProfiles.get(position));
                viewHolder.profileSwitch.setTag(mProfiles.get(position));
            }

            Profile profile = mProfiles.get(position);

            if (profileType == ProfileType.APPLICATION) {
                viewHolder.profileIcon.setBackgroundDrawable(profile.getAppIcon());
            }
            viewHolder.profileTitle.setText(profile.getTitle());
            viewHolder.profileSwitch.setChecked(profile.isOn());
            // A row shows as checked only when the profile's flag is set and its id is in the set,
            // so flags left set after the set was cleared display unchecked.
            viewHolder.profileCheckBox.setChecked(profile.isChecked() && mSelectedProfiles.contains(profile.getId()));

            viewHolder.profileCheckBox.setOnCheckedChangeListener(profileCheckBoxListener);
            viewHolder.profileSwitch.setOnCheckedChangeListener(profileSwitchListener);
            return row;
        }

        @Override
        public int getCount() {
            return mProfiles.size();
        }

        @Override
        public Profile getItem(int position) {
            return mProfiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position in mProfiles, not the profile's database id.
            return position;
        }
    }

    /*
     * View holder class for the items in the ListView
     */
    public class ProfileViewHolder {
        public ImageView profileIcon;
        public TextView profileTitle;
        public Switch profileSwitch;
        public CheckBox profileCheckBox;
    }
}
