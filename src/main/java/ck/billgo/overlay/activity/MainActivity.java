/*
 * Hosts two ProfilesTabFragments, one per ProfileType, which are created on the first launch and
 * found again by container id after a re-creation. A broadcast receiver, live from onCreate to
 * onDestroy, reloads both lists when a profile is saved and re-creates the activity when a restart
 * is asked for. The options menu opens NewProfileDialogFragment for either type, or the settings
 * screen. Every onStop stops both services and then calls Utils.startServicesCheck.
 */
package ck.billgo.overlay.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ck.billgo.overlay.R;
import ck.billgo.overlay.config.Consts;
import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.config.Profiles.ProfileType;
import ck.billgo.overlay.fragment.ProfilesTabFragment;
import ck.billgo.overlay.fragment.dialog.NewProfileDialogFragment;
import ck.billgo.overlay.model.Utils;
import ck.billgo.overlay.service.OverlayService;
import ck.billgo.overlay.service.RunningApplicationService;

/**
 * The launcher screen: the general and the application profiles, and the menu that adds them and
 * opens the settings. The saved profiles are set going when the user leaves it.
 */
public class MainActivity extends Activity {
	/**
	 * Set in onCreate by container id and read by mReceiver whenever a profile is saved.
	 */
	private ProfilesTabFragment mGeneralProfiles;
	private ProfilesTabFragment mApplicationProfiles;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Consts.PROFILE_SAVED_INTENT.equals(intent.getAction())) {
				mGeneralProfiles.queryProfiles();
				mApplicationProfiles.queryProfiles();
			} else if (Consts.RESTART_APPLICATION_INTENT.equals(intent.getAction())) {
				recreate();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Utils.getApplicationTheme(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		// After a re-creation the fragment manager restores both fragments itself, so adding them
		// again would stack duplicates in the containers.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.main_general_profiles, createProfilesFragment(ProfileType.GENERAL))
					.add(R.id.main_application_profiles, createProfilesFragment(ProfileType.APPLICATION))
					.commit();
			// Runs the commit now, so findFragmentById below finds the new fragments instead of
			// null.
			getFragmentManager().executePendingTransactions();
		}
		mGeneralProfiles = (ProfilesTabFragment) getFragmentManager().findFragmentById(R.id.main_general_profiles);
		mApplicationProfiles = (ProfilesTabFragment) getFragmentManager().findFragmentById(R.id.main_application_profiles);

		IntentFilter filter = new IntentFilter(Consts.PROFILE_SAVED_INTENT);
		filter.addAction(Consts.RESTART_APPLICATION_INTENT);
		// Registered only after both fields are set, so a broadcast that arrives right away does
		// not reach a null fragment.
		registerReceiver(mReceiver, filter);

		// Checked on every creation. Because FTUEActivity sets the flag when it opens, the
		// tutorial is launched only until it is first shown.
		if (!Preferences.from(this).wasTutorialSeen()) {
			startActivity(new Intent(this, FTUEActivity.class));
		}
	}

	/**
	 * The type travels in the arguments bundle, so the fragment still has it when the system
	 * re-creates it.
	 */
	private ProfilesTabFragment createProfilesFragment(int profileType) {
		ProfilesTabFragment fragment = new ProfilesTabFragment();
		Bundle args = new Bundle();
		args.putInt(Consts.PROFILE_TYPE_ARGUMENT, profileType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A running OverlayService is stopped first, so the start below shows the profiles as
		// they are now.
		stopService(new Intent(this, OverlayService.class));
		stopService(new Intent(this, RunningApplicationService.class));
		Utils.startServicesCheck(this);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add_general_profile:
		case R.id.menu_add_application_profile:
			NewProfileDialogFragment dialog = NewProfileDialogFragment.create();
			Bundle args = new Bundle();
			// Both menu items share one dialog. The item id picks the type, and an edit flag of
			// false makes it a new profile.
			args.putInt(Consts.PROFILE_TYPE_ARGUMENT, item.getItemId() == R.id.menu_add_general_profile ? ProfileType.GENERAL : ProfileType.APPLICATION);
			args.putBoolean(Consts.PROFILE_EDIT_ARGUMENT, false);
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), "dialog");
			return true;
		case R.id.menu_settings:
			// The extra tells PreferencesActivity which preferences screen to open, here the
			// general one.
			startActivity(new Intent(this, PreferencesActivity.class).putExtra(Consts.PREFERENCES_ACTIVITY_FRAGMENT_ID, Consts.PREFERENCES_ACTIVITY_GENERAL_PREFERENCES));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
