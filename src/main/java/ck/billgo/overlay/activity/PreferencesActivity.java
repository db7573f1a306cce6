/*
 * Hosts either the general preferences fragment or an overlay's settings fragment, picked by the
 * fragment id in the launching intent's extras. For overlay settings, the overlay object arrives
 * through DirtyTable under a string key, and its values are copied into Preferences, which the
 * fragment then edits. On back or the save menu item, the values are copied back into the overlay,
 * written to the overlays table, and returned to the caller under a fresh DirtyTable key. The
 * copy-in and copy-out methods handle the same fields per overlay type, so a round trip leaves
 * unchanged settings intact.
 */
package ck.billgo.overlay.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import ck.billgo.overlay.R;
import ck.billgo.overlay.config.Consts;
import ck.billgo.overlay.config.Overlays;
import ck.billgo.overlay.config.Overlays.OverlayType;
import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.database.OverlaysTableHandler;
import ck.billgo.overlay.fragment.OverlayPreferencesFragment;
import ck.billgo.overlay.fragment.PreferencesFragment;
import ck.billgo.overlay.model.DirtyTable;
import ck.billgo.overlay.model.Utils;
import ck.billgo.overlay.model.dto.Overlay;

public class PreferencesActivity extends PreferenceActivity {
	/**
	 * The key is the Package object's string form with the suffix appended directly, so callers
	 * must read the result with this same constant.
	 */
	public static final String EXTRA_OVERLAY_DATA_RESULT = PreferencesActivity.class
			.getPackage() + "EXTRA_OVERLAY_DATA";

	private Preferences mPrefs;
	private OverlaysTableHandler mOverlaysTableHandler;
	private ActionBar mActionBar;
	/**
	 * Both stay 0 when the intent has no extras; which screen, if any, then shows depends on
	 * whether 0 matches a Consts fragment id.
	 */
	private int mOverlayType, mFragmentId;
	private Overlay mOverlay;
	private Bundle mOverlaysPrefsArgs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Utils.getApplicationTheme(this));
		super.onCreate(savedInstanceState);

		Bundle activityArgs = getIntent().getExtras();
		if (activityArgs != null) {
			mFragmentId = activityArgs
					.getInt(Consts.PREFERENCES_ACTIVITY_FRAGMENT_ID);

			if (mFragmentId == Consts.PREFERENCES_ACTIVITY_OVERLAY_PREFERENCES) {
				mOverlayType = activityArgs.getInt(Consts.OVERLAY_TYPE_ID);

				String overlayKey = activityArgs
						.getString(Consts.OVERLAY_OBJECT_KEY_ARGUMENT);

				// getAndRemove takes the overlay out of DirtyTable, so a key gives its overlay
				// only once. A recreated screen takes the key that onSaveInstanceState put back.
				if (savedInstanceState != null) {
					overlayKey = savedInstanceState.getString(Consts.OVERLAY_OBJECT_KEY_ARGUMENT);
				}
				mOverlay = (Overlay) DirtyTable.getInstance().getAndRemove(
						overlayKey);

				// Create the args for the second preferences fragment
				mOverlaysPrefsArgs = new Bundle();
				mOverlaysPrefsArgs.putInt(Consts.OVERLAY_TYPE_ID,
						mOverlayType);
			}
		}

		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mOverlaysTableHandler = OverlaysTableHandler.getInstance(this);
		mPrefs = Preferences.from(this);

		if (mFragmentId == Consts.PREFERENCES_ACTIVITY_GENERAL_PREFERENCES) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new PreferencesFragment())
					.commit();
			mActionBar.setTitle(R.string.preferences_activity_title);
		} else if (mFragmentId == Consts.PREFERENCES_ACTIVITY_OVERLAY_PREFERENCES) {
			// Copies the overlay's values into Preferences before the fragment is added, so
			// editing starts from this overlay's settings. A recreated screen keeps the edits.
			if (savedInstanceState == null) {
				loadOverlayPreferences();
			}

			OverlayPreferencesFragment mOverlayPreferencesFragment = new OverlayPreferencesFragment();
			mOverlayPreferencesFragment.setArguments(mOverlaysPrefsArgs);
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, mOverlayPreferencesFragment)
					.commit();
			mActionBar.setTitle(Overlays.getOverlayStringType(mOverlayType));
		}
	}

	/**
	 * Shortcut overlays skip the click and show-icon settings and instead get show-text and icon
	 * size. Clock/date and weather both keep their specific setting in the overlay's single format
	 * field. Example: a WEATHER overlay writes its format value into the temperature unit
	 * preference.
	 */
	private void loadOverlayPreferences() {
		if (mOverlayType != OverlayType.SHORTCUT) {
			mPrefs.setOverlayClickable(mOverlay.isClickable());
			mPrefs.setOverlayClickAction(mOverlay.getClickAction());
			mPrefs.setOverlayShowIcon(mOverlay.isShowIcon());
		}

		mPrefs.setOverlayTextSize(mOverlay.getTextSize());
		mPrefs.setOverlayTextColor(mOverlay.getTextColor());
		mPrefs.setOverlayBackgroundColor(mOverlay.getBackgroundColor());
		mPrefs.setOverlayTransparency(mOverlay.getTransparency());

		switch (mOverlayType) {
		case OverlayType.CLOCK_DATE:
			mPrefs.setOverlayHoursFormat(mOverlay.getFormat());
			break;
		case OverlayType.WEATHER:
			mPrefs.setOverlayTemperatureUnit(mOverlay.getFormat());
			break;
		case OverlayType.SHORTCUT:
			mPrefs.setOverlayShowText(mOverlay.isShowLabel());
			mPrefs.setOverlayIconSize(mOverlay.getIconSize());
			break;
		default:
			break;
		}
	}

	/**
	 * Mirror of loadOverlayPreferences, reading each field back from Preferences. It then persists
	 * the overlay, puts it into DirtyTable, returns the new key so the caller can pick up the
	 * edited object, and closes the screen.
	 */
	private void saveOverlaySettings() {
		if (mOverlayType != OverlayType.SHORTCUT) {
			mOverlay.setClickable(mPrefs.isOverlayClickable());
			mOverlay.setClickAction(mPrefs.getOverlayClickAction());
			mOverlay.setShowIcon(mPrefs.isOverlayShowIcon());
		}

		mOverlay.setTextSize(mPrefs.getOverlayTextSize());
		mOverlay.setTextColor(mPrefs.getOverlayTextColor());
		mOverlay.setBackgroundColor(mPrefs.getOverlayBackgroundColor());
		mOverlay.setTransparency(mPrefs.getOverlayTransparency());

		switch (mOverlayType) {
		case OverlayType.CLOCK_DATE:
			mOverlay.setFormat(mPrefs.getOverlayHoursFormat());
			break;
		case OverlayType.WEATHER:
			mOverlay.setFormat(mPrefs.getOverlayTemperatureUnit());
			break;
		case OverlayType.SHORTCUT:
			mOverlay.setShowLabel(mPrefs.isOverlayShowText());
			mOverlay.setIconSize(mPrefs.getOverlayIconSize());
			break;
		default:
			break;
		}

		// The table update happens before the result is set, so the stored row matches what the
		// caller receives.
		mOverlaysTableHandler.update(mOverlay);

		String overlayKey = DirtyTable.getInstance().put(mOverlay);

		setResult(RESULT_OK, new Intent().putExtra(
				EXTRA_OVERLAY_DATA_RESULT, overlayKey));
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mFragmentId == Consts.PREFERENCES_ACTIVITY_OVERLAY_PREFERENCES) {
			// Each save stores the overlay again and writes a new key into the bundle; onCreate
			// reads that key on recreation instead of the intent's key, which getAndRemove has
			// already used up.
			outState.putString(Consts.OVERLAY_OBJECT_KEY_ARGUMENT, DirtyTable.getInstance().put(mOverlay));
		}
	}

	@Override
	public void onBackPressed() {
		// Back on the overlay screen saves instead of discarding edits; saveOverlaySettings calls
		// finish itself, so super is not called.
		if (mFragmentId == Consts.PREFERENCES_ACTIVITY_OVERLAY_PREFERENCES) {
			saveOverlaySettings();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mFragmentId == Consts.PREFERENCES_ACTIVITY_OVERLAY_PREFERENCES) {
			getMenuInflater().inflate(R.menu.preference_activity, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up leaves without saving, unlike back on the overlay screen.
			finish();
			break;
		case R.id.menu_save_overlay:
			saveOverlaySettings();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
