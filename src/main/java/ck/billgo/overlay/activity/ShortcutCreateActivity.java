/*
 * Serves two roles, chosen by the incoming intent's action. For ACTION_CREATE_SHORTCUT it lists
 * the general profiles and asks for an on, off or toggle action. It then returns a launcher
 * shortcut whose intent points back at this same activity, with the profile id and the chosen
 * action index as extras. Any other launch is handled as that shortcut firing: it reads those
 * extras, either broadcasts the change to a running overlay service or starts the service with
 * them, and then finishes without showing a screen.
 */
package ck.billgo.overlay.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ck.billgo.overlay.R;
import ck.billgo.overlay.config.Profiles;
import ck.billgo.overlay.config.Profiles.ProfileType;
import ck.billgo.overlay.config.Profiles.StartType;
import ck.billgo.overlay.database.ProfilesTableHandler;
import ck.billgo.overlay.log.OLog;
import ck.billgo.overlay.model.Utils;
import ck.billgo.overlay.model.dto.Profile;
import ck.billgo.overlay.service.OverlayService;

import java.util.ArrayList;

public final class ShortcutCreateActivity extends Activity {
	private BaseAdapter mAdapter;
	private ArrayList<Profile> mProfiles;
	private ListView mListView;
	private ProfilesTableHandler mProfilesTableHandler;
	private ActionBar mActionBar;

	/**
	 * Extras carried inside the shortcut's intent; the id is stored as a String and the action as
	 * an int, and the reading branch of onCreate uses the matching getters.
	 */
	private final String EXTRA_PROFILE_ID = "ck.billgo.overlay.activity.ShortcutCreateActivity.EXTRA_PROFILE_ID",
			EXTRA_PROFILE_ACTION = "ck.billgo.overlay.activity.ShortcutCreateActivity.EXTRA_PROFILE_ACTION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Utils.getApplicationTheme(this));
		super.onCreate(savedInstanceState);

		Intent mIntent = getIntent();
		String mIntentAction = null;
		if (mIntent != null) {
			mIntentAction = mIntent.getAction();
		}

		if (mIntentAction != null
				&& mIntentAction.equals(Intent.ACTION_CREATE_SHORTCUT)) {
			setContentView(R.layout.choose_profile_activity);

			mActionBar = getActionBar();
			mActionBar.setTitle(getString(R.string.choose_profile));
			mActionBar.setDisplayHomeAsUpEnabled(true);

			mProfilesTableHandler = ProfilesTableHandler
					.getInstance(ShortcutCreateActivity.this);
			// Only general profiles are offered; the list is indexed directly by the clicked
			// position, so adapter rows and mProfiles must stay in the same order.
			mProfiles = mProfilesTableHandler.query(ProfileType.GENERAL);

			mListView = (ListView) findViewById(R.id.choose_profile_activity_listview);
			mAdapter = new CreateShortcutAdapter();
			mListView.setAdapter(mAdapter);
			mListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long id) {
							// The id is turned into a String here and parsed back with
							// Integer.valueOf when the shortcut fires.
							final String profileId = mProfiles.get(position)
									.getId() + "";
							final String profileTitle = mProfiles
									.get(position).getTitle();

							// The dialog item index (0 for on, 1 for off, 2 for toggle, in this
							// array's order) is stored as the action extra and passed to
							// Profiles.getActionType for the label.
							CharSequence[] mActions = {
									getString(R.string.on),
									getString(R.string.off),
									getString(R.string.toggle) };

							AlertDialog.Builder builder = new AlertDialog.Builder(
									ShortcutCreateActivity.this);
							builder.setTitle(getString(R.string.choose_action));
							builder.setItems(mActions,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int item) {
											Drawable iconDrawable = getResources()
													.getDrawable(
															R.drawable.ic_launcher);
											// The shortcut icon extra takes a Bitmap, so the
											// launcher icon resource must be a BitmapDrawable for
											// this cast to succeed.
											BitmapDrawable iconBitmap = (BitmapDrawable) iconDrawable;
											Intent shortcutIntent = new Intent();
											shortcutIntent
													.putExtra(
															Intent.EXTRA_SHORTCUT_INTENT,
															new Intent(
																	ShortcutCreateActivity.this,
																	ShortcutCreateActivity.class)
																	.putExtra(
																			EXTRA_PROFILE_ID,
																			profileId)
																	.putExtra(
																			EXTRA_PROFILE_ACTION,
																			item));
											// Label example: a profile titled Work with item 2
											// becomes "Work (" plus getActionType(2) plus ")".
											shortcutIntent
													.putExtra(
															Intent.EXTRA_SHORTCUT_NAME,
															profileTitle
																	+ " ("
																	+ Profiles
																			.getActionType(item)
																	+ ")");
											shortcutIntent.putExtra(
													Intent.EXTRA_SHORTCUT_ICON,
													iconBitmap.getBitmap());
											setResult(RESULT_OK, shortcutIntent);
											finish();
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
		} else {
			String profileId = mIntent.getStringExtra(EXTRA_PROFILE_ID);
			// -1 marks a missing action; it is still forwarded to the service unchanged.
			int action = mIntent.getIntExtra(EXTRA_PROFILE_ACTION, -1);

			OLog.i("ShortcutCreateActivity",
					"Shortcut profile requested, id: "
							+ profileId);

			// A missing profile id is treated as no profile
			int id = profileId != null ? Integer.valueOf(profileId) : -1;

			// With no id nothing is sent, but the activity still finishes below.
			if (id != -1) {
				// A running service gets the change by broadcast; otherwise the same id and action
				// go into the start intent, tagged with the SHORTCUT start type.
				if (Utils.isOverlayServiceRunning(this)) {
					// Send broadcast to the service
					Intent generalProfile = new Intent(
							OverlayService.ACTION_SHORTCUT_GENERAL_PROFILE_CHANGED);
					generalProfile.putExtra(
							OverlayService.EXTRA_PROFILE_ID, id);
					generalProfile.putExtra(
							OverlayService.EXTRA_PROFILE_ACTION, action);
					sendBroadcast(generalProfile);
				} else {
					// Service is not started, start it with the profile id
					Intent generalProfile = new Intent(
							ShortcutCreateActivity.this,
							OverlayService.class);
					generalProfile
							.putExtra(
									OverlayService.EXTRA_START_TYPE,
									StartType.SHORTCUT);
					generalProfile.putExtra(
							OverlayService.EXTRA_PROFILE_ID,
							id);
					generalProfile.putExtra(
							OverlayService.EXTRA_PROFILE_ACTION,
							action);
					startService(generalProfile);
				}
			}

			// Finishes in both cases, and this branch sets no content view, so it shows no screen.
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	public class CreateShortcutAdapter extends BaseAdapter {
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
			// Row ids are just positions; the click handler uses position, not this id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Profile mProfile = mProfiles.get(position);

			View mView = convertView;
			if (mView == null) {
				// Rows are inflated once and reused through convertView; only the title is rebound
				// for each position.
				mView = LayoutInflater.from(ShortcutCreateActivity.this)
						.inflate(R.layout.choose_profile_activity_row, null);
			}

			// Profile title
			TextView mProfileTitle = (TextView) mView
					.findViewById(R.id.choose_profile_activity_listview_profile_row);
			if (mProfileTitle != null) {
				mProfileTitle.setText(mProfile.getTitle());
			}

			return mView;
		}
	}
}
