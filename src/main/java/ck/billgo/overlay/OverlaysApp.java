/*
 * Sets up process-wide state when the application starts: opens the shared database, reads
 * preferences and installed packages, and records whether the pro package is installed. On the
 * first run it seeds the profiles table. It inserts an application profile tied to the default
 * launcher when one is found, then inserts a general profile, and clears the first-run flag so
 * later starts skip seeding. It then caches the installed app list on a background thread and
 * configures the global image loader with an icon downloader.
 */
package ck.billgo.overlay;

import android.app.Application;

import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.config.Profiles.ProfileType;
import ck.billgo.overlay.database.DatabaseHandler;
import ck.billgo.overlay.database.ProfilesTableHandler;
import ck.billgo.overlay.model.IconImageLoader;
import ck.billgo.overlay.model.InstalledPackages;
import ck.billgo.overlay.model.Utils;
import ck.billgo.overlay.model.dto.PInfo;
import ck.billgo.overlay.model.dto.Profile;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class OverlaysApp extends Application {
	/**
	 * Static, so it is read without the Application instance; it is set again on every process
	 * start in onCreate.
	 */
	public static boolean isProPurchased = false;
	private ProfilesTableHandler mProfilesTableHandler;
	private Preferences mPrefs;
	private InstalledPackages mInstalledPackages;

	@Override
	public void onCreate() {
		super.onCreate();

		DatabaseHandler.getInstacne(this);
		DatabaseHandler.open();

		mPrefs = Preferences.from(getApplicationContext());
		mInstalledPackages = InstalledPackages.from(getApplicationContext());
		isProPurchased = Utils.isProInstalled(this);

		if (mPrefs.isFirstApplicationRun()) {
			Profile mProfile;
			mProfilesTableHandler = ProfilesTableHandler
					.getInstance(getApplicationContext());
			String defaultLauncher = mInstalledPackages
					.getDefaultLauncherApplication();

			// Create a default profile linked to the default launcher
			// application
			if (defaultLauncher != null) {
				PInfo defaultLauncherInfo = mInstalledPackages
						.getApplicationInfoByPackage(defaultLauncher);
				mProfile = new Profile();
				mProfile.setType(ProfileType.APPLICATION);
				mProfile.setTitle(defaultLauncherInfo.getApplicationName());
				mProfile.setAppPackage(defaultLauncherInfo
						.getApplicationPackage());
				mProfile.setAppIcon(defaultLauncherInfo.getIcon());
				mProfile.setOn(true);
				mProfilesTableHandler.insert(mProfile);
			}

			// Create a default general profile
			mProfile = new Profile();
			mProfile.setType(ProfileType.GENERAL);
			mProfile.setTitle("\u5e38\u89c4");
			mProfile.setOn(true);
			mProfilesTableHandler.insert(mProfile);

			// The flag is cleared only after both inserts, so an exception while seeding leaves it
			// set and seeding runs again on the next start.
			mPrefs.setFirstApplicationRun(false);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// This will cache the installed applications
				mInstalledPackages.getInstalledApps(true);
			}
		}).start();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).imageDownloader(
				new IconImageLoader(this)).build();
		ImageLoader.getInstance().init(config);
	}
}
