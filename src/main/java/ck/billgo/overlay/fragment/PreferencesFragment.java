/*
 * Drives the app-wide settings screen: theme choice, an about entry with the installed version, a
 * feedback mail action and a tutorial launcher. onCreate loads the XML, registers the fragment as
 * a SharedPreferences listener and wires the click handlers. onDestroy removes that listener
 * again. A change to the theme key asks the user to confirm, then broadcasts
 * Consts.RESTART_APPLICATION_INTENT and closes the activity.
 */
package ck.billgo.overlay.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import ck.billgo.overlay.R;
import ck.billgo.overlay.activity.FTUEActivity;
import ck.billgo.overlay.activity.PreferencesActivity;
import ck.billgo.overlay.config.Consts;

public class PreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Cast from getActivity(), so this fragment may only be hosted by PreferencesActivity.
     */
    private PreferencesActivity mActivity;

    private ListPreference mThemePreference;
    private Preference mAboutPreference;
    private Preference mFeedbackPreference;
    private Preference mTutorial;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Must be matched by the unregister call in onDestroy; otherwise the preferences object
        // keeps calling into a destroyed fragment.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        initComponents();
    }

    @SuppressWarnings("deprecation")
    private void initComponents() {
        mActivity = (PreferencesActivity) getActivity();
        // getActionBar() can return null when the activity theme has no action bar, and this line
        // assumes it does not.
        mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);

        mThemePreference = (ListPreference) findPreference(getString(R.string.prefs_key_theme));
        mAboutPreference = findPreference(getString(R.string.prefs_key_application_about));
        mFeedbackPreference = findPreference(getString(R.string.prefs_key_application_feedback));
        mTutorial = findPreference(getString(R.string.prefs_key_application_tutorial));

        // Any failure in the package lookup leaves the version empty, so the summary then shows
        // only its fixed prefix.
        String version = "";
        try {
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            version = "";
        }
        // The summary is a fixed prefix, a space, and the versionName from the package manager.
        mAboutPreference.setSummary("\u6d6e\u7a97\u5c0f\u90e8\u4ef6 " + version);

        mAboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Always targets this package's own store listing. Without an app store nothing
                // opens.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                                             Uri.parse("market://details?id=" + mActivity.getPackageName())));
                } catch (ActivityNotFoundException ex) {
                    // no app store
                }
                return true;
            }
        });

        mFeedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // ACTION_SEND with type message/rfc822 narrows the chooser to apps that handle
                // mail; recipient and subject are preset as extras.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Overlays for Android - Feedback");
                try {
                    startActivity(Intent.createChooser(i, "\u53d1\u9001\u7535\u5b50\u90ae\u4ef6\u2026"));
                } catch (ActivityNotFoundException ex) {
                    // Reached when no app can handle the chooser intent; the user gets a short
                    // toast instead of a crash.
                    Toast.makeText(mActivity, "\u672a\u5b89\u88c5\u7535\u5b50\u90ae\u4ef6\u5ba2\u6237\u7aef\u3002", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        mTutorial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Starts the first-run tutorial activity again on request; nothing here marks the
                // tutorial as seen.
                mActivity.startActivity(new Intent(mActivity, FTUEActivity.class));
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy() so no change event arrives while the fragment is
        // being torn down.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes can arrive while the fragment is detached; getString and the dialog need an
        // attached fragment, so those events are ignored.
        if (isAdded()) {
            // Only the theme key triggers the prompt. The new value is already stored when this
            // runs, so dismissing the dialog keeps the new theme without a restart.
            if (key.equals(mThemePreference.getKey())) {
                AlertDialog.Builder alertDialog = (new AlertDialog.Builder(mActivity)).setTitle(getString(R.string.prefs_restart_dialog_title))
                                                                                      .setPositiveButton(android.R.string.ok,
                                                                                                         new DialogInterface.OnClickListener() {
                                                                                                             public void onClick(DialogInterface dialog,
                                                                                                                                 int which) {
                                                                                                                 // The broadcast goes out before finish(), so
                                                                                                                 // receivers get it while the activity still exists
                                                                                                                 // as the sender context.
                                                                                                                 mActivity.sendBroadcast(new Intent(Consts.RESTART_APPLICATION_INTENT));
                                                                                                                 mActivity.finish();
                                                                                                             }
                                                                                                         });
                alertDialog.show();
            }
        }
    }
}
