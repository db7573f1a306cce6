package ck.billgo.overlay.tasker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ck.billgo.overlay.OverlaysApp;
import ck.billgo.overlay.R;
import ck.billgo.overlay.config.Consts;
import ck.billgo.overlay.config.Profiles;
import ck.billgo.overlay.config.Profiles.ProfileType;
import ck.billgo.overlay.database.ProfilesTableHandler;
import ck.billgo.overlay.fragment.dialog.UpgradeToProDialogFragment;
import ck.billgo.overlay.model.dto.Profile;

import java.util.ArrayList;

/**
 * Plug-in edit screen. It lists profiles, asks for on, off or toggle, and returns the choice to
 * the host as a plug-in bundle plus a blurb.
 */
public final class ChooseProfileActivity extends AbstractPluginActivity {
	private ListView mListView;
	private ProfilesTableHandler mProfilesTableHandler;
	private ArrayList<Profile> mProfiles;
	private BaseAdapter mAdapter;

	/**
	 * Called when the activity is starting.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Scrub before any read, so a malformed bundle from the host is cleared instead of
		// throwing on the first access.
		BundleScrubber.scrub(getIntent());
		final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.scrub(localeBundle);
		setContentView(R.layout.choose_profile_activity);
		// Without the pro purchase only the upgrade dialog is shown. The list is not set up and no
		// result is set.
		if (!OverlaysApp.isProPurchased) {
			UpgradeToProDialogFragment mUpgradeToProDialogFragment = UpgradeToProDialogFragment.create();
			mUpgradeToProDialogFragment.show(getFragmentManager(), "dialog");
		} else {
			mProfilesTableHandler = ProfilesTableHandler.getInstance(this);
			mProfiles = mProfilesTableHandler.query(ProfileType.GENERAL);
			mListView = (ListView) findViewById(R.id.choose_profile_activity_listview);
			mAdapter = new GeneralProfilesTaskerAdapter();
			mListView.setAdapter(mAdapter);

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The id is turned into text so it can be joined with the action index into
					// one message string.
					final String profileId = "" + mProfiles.get(position).getId();
					final String profileTitle = mProfiles.get(position).getTitle();

					final CharSequence[] items = { getString(R.string.on),
							getString(R.string.off), getString(R.string.toggle) };
					AlertDialog.Builder builder = new AlertDialog.Builder(ChooseProfileActivity.this);
					builder.setTitle(getString(R.string.choose_action));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// The format is "<id><<<@>>><item>", where item is the dialog
							// position: 0 on, 1 off, 2 toggle, in the order of items. For example,
							// toggling profile 7 gives "7<<<@>>>2". FireReceiver splits on the
							// same separator, so both must change together.
							final String message = profileId + Consts.SEPARATOR + item;
							final Intent resultIntent = new Intent();

							/*
							 * This extra is the data to ourselves: either for the Activity or the BroadcastReceiver. Note that anything
							 * placed in this Bundle must be available to Locale's class loader. So storing String, int, and other standard
							 * objects will work just fine. However, Parcelable objects must also be available in the Locale plug-in's process.
							 * For example, if you store a Drawable, then the Locale plug-in will be unable to unpackage the Bundle since the
							 * Drawable class will not be found by the plug-in's class loader.
							 */
							final Bundle resultBundle = PluginBundleManager.generateBundle(
									getApplicationContext(), message);
							resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

							/*
							 * This extra is the String that displays on the host's UI.
							 */

							final String blurb = profileTitle + " (" + Profiles.getActionType(item) + ")";
							// This is the text the host shows for this setting. It is cut to the
							// host's maximum blurb length.
							resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",
									generateBlurb(getApplicationContext(), blurb));
							setResult(RESULT_OK, resultIntent);
							finish();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
	}

	/**
	 * @param context Application context.
	 * @param message The text describing the chosen profile and action. Cannot be null; it is cut to the value in
	 *            {@code R.integer.twofortyfouram_locale_maximum_blurb_length}.
	 * @return A blurb for the plug-in.
	 */
	static String generateBlurb(final Context context, final String message) {

		final int maxBlurbLength = context.getResources()
				.getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);

		// For example, with a limit of 60, a 75-character message keeps characters 0 to 59.
		if (message.length() > maxBlurbLength) { return message.substring(0, maxBlurbLength); }

		return message;
	}

	public class GeneralProfilesTaskerAdapter extends BaseAdapter {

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
			// The row position doubles as the row id; profile ids are not used for it.
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			Profile profile = mProfiles.get(position);
			// A recycled row is reused; a new one is inflated only when none is offered.
			if (row == null)
				row = LayoutInflater.from(ChooseProfileActivity.this).inflate(
						R.layout.choose_profile_activity_row, null);
			TextView profileItem = (TextView) row
					.findViewById(R.id.choose_profile_activity_listview_profile_row);
			profileItem.setText(profile.getTitle());
			return row;
		}
	}
}
