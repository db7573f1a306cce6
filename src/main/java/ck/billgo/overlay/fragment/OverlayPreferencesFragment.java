/*
 * Shows the preference screen for one overlay type and trims it to the options that type supports.
 * onCreate reads the type from the fragment arguments and loads one of three XML layouts.
 * initComponents then looks up the type-specific category, retitles it, and, for in-house types,
 * hides the options that do not apply. The click-action preference opens NewProfileDialogFragment,
 * seeded with the click action currently stored in Preferences.
 */
package ck.billgo.overlay.fragment;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import ck.billgo.overlay.R;
import ck.billgo.overlay.activity.PreferencesActivity;
import ck.billgo.overlay.config.Consts;
import ck.billgo.overlay.config.Overlays;
import ck.billgo.overlay.config.Overlays.OverlayType;
import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.fragment.dialog.NewProfileDialogFragment;

public class OverlayPreferencesFragment extends PreferenceFragment {

    private PreferencesActivity mActivity;
    /**
     * One of the OverlayType constants. It picks the XML layout and decides which type-specific
     * preferences survive.
     */
    private int mOverlayType;

    private PreferenceScreen mPrefsScreen;
    private PreferenceCategory mUniqueCategory;
    private SwitchPreference mTemperatureUnit;
    private SwitchPreference mHoursFormat;
    private Preference mClickAction;
    private CheckBoxPreference mShowIcon;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (PreferencesActivity) getActivity();
        // The arguments must carry Consts.OVERLAY_TYPE_ID. If the key is absent, getInt returns 0,
        // and 0 is then compared against the OverlayType constants below.
        mOverlayType = getArguments().getInt(Consts.OVERLAY_TYPE_ID);

        if (mOverlayType == OverlayType.WIDGET) {
            addPreferencesFromResource(R.xml.overlay_widget_preferences);
        } else if (mOverlayType == OverlayType.SHORTCUT) {
            addPreferencesFromResource(R.xml.overlay_shortcut_preferences);
        } else {
            addPreferencesFromResource(R.xml.overlay_in_house_preferences);
        }

        initComponents();
    }

    /*
     * Initialization methods
     */
    private void initComponents() {
        mPrefsScreen = (PreferenceScreen) findPreference(getString(R.string.prefs_key_screen));
        // Widgets skip the category lookup, so mUniqueCategory stays null for them and
        // hidePreferencesByOverlay must only be reached on the in-house path.
        if (mOverlayType != OverlayType.WIDGET) {
            mUniqueCategory = (PreferenceCategory) findPreference(getString(R.string.prefs_key_unique_prefs));
            mUniqueCategory.setTitle(Overlays.getOverlayStringType(mOverlayType));

            // Shortcuts only get the retitled category. Only the in-house layout is expected to
            // contain the click-action, icon, temperature and hours preferences cast below.
            if (mOverlayType != OverlayType.SHORTCUT) {
                mClickAction = findPreference(getString(R.string.prefs_key_click_action));
                mClickAction.setOnPreferenceClickListener(onClickActionPreferenceClickListener);
                mShowIcon = (CheckBoxPreference) findPreference(getString(R.string.prefs_key_show_icon));
                mTemperatureUnit = (SwitchPreference) findPreference(getString(R.string.prefs_key_temperature_unit));
                mHoursFormat = (SwitchPreference) findPreference(getString(R.string.prefs_key_hours_format));
                hidePreferencesByOverlay();
            }
        }
    }

    /*
     * Hides the preferences that are not compatible with the chosen overlay.
     */
    @SuppressWarnings("deprecation")
    private void hidePreferencesByOverlay() {
        // The temperature unit is kept only for WEATHER. For example, WEATHER keeps temperature
        // and show-icon but loses hours format.
        if (mOverlayType != OverlayType.WEATHER) {
            mUniqueCategory.removePreference(mTemperatureUnit);
        }

        if (mOverlayType == OverlayType.CLOCK_DATE) {
            mUniqueCategory.removePreference(mShowIcon);
        }

        // Hours format is kept only for CLOCK_DATE, which in turn loses temperature and show-icon.
        if (mOverlayType != OverlayType.CLOCK_DATE) {
            mUniqueCategory.removePreference(mHoursFormat);
        }

        // Drops the whole category when every child was removed, so no empty header is shown.
        if (mUniqueCategory.getPreferenceCount() <= 0) {
            mPrefsScreen.removePreference(mUniqueCategory);
        }
    }

    private Preference.OnPreferenceClickListener onClickActionPreferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            NewProfileDialogFragment mNewProfileDialogFragment = NewProfileDialogFragment.create();
            Bundle args = new Bundle();
            // A profile type of -1 and edit=false open the dialog in its click-action mode, not
            // for a real profile; the current click action is passed so the dialog can preselect
            // it.
            args.putInt(Consts.PROFILE_TYPE_ARGUMENT, -1);
            args.putBoolean(Consts.PROFILE_EDIT_ARGUMENT, false);
            args.putString(Consts.OVERLAY_CLICK_ACTION_ARGUMENT, Preferences.from(mActivity).getOverlayClickAction());
            mNewProfileDialogFragment.setArguments(args);
            mNewProfileDialogFragment.show(getFragmentManager(), "dialog");
            return true;
        }
    };
}
