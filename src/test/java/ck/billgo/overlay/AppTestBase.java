/*
 * Shared base for the app tests. Its accessors reach the app's preferences and its table handler
 * singletons, and await polls a condition while running the main looper. shownOverlays reads the
 * overlay windows from the shadow window manager. The insert helpers write profiles and overlays
 * with fixed geometry that tests compare against. The install helpers add fake packages and
 * launcher activities. After each test, dropSingletons closes the database and sets the static
 * instances to null through reflection, so the next test builds them again.
 */
package ck.billgo.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.database.DatabaseHandler;
import ck.billgo.overlay.database.OverlaysTableHandler;
import ck.billgo.overlay.database.ProfilesTableHandler;
import ck.billgo.overlay.model.InstalledPackages;
import ck.billgo.overlay.model.WeatherRetriever;
import ck.billgo.overlay.model.dto.Overlay;
import ck.billgo.overlay.model.dto.Profile;
import ck.billgo.overlay.view.OverlayHolder;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Runs each test on a fresh OverlaysApp: the app's process-wide singletons outlive a Robolectric
 * test, so they are dropped after each one, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	protected ProfilesTableHandler profiles() {
		return ProfilesTableHandler.getInstance(app());
	}

	protected OverlaysTableHandler overlays() {
		return OverlaysTableHandler.getInstance(app());
	}

	/**
	 * Runs the main looper every 100 ms while other threads work, until the condition holds or
	 * the tries run out; returns whether it holds.
	 */
	protected static boolean await(int tries, Callable<Boolean> condition) throws Exception {
		// The condition is checked once before any waiting, so zero tries means a single check.
		// With 40 tries the wait is up to about four seconds.
		boolean met = condition.call();
		for (int i = 0; i < tries && !met; i++) {
			Thread.sleep(100);
			idle();
			met = condition.call();
		}
		return met;
	}

	/** The overlay windows on screen. */
	protected ArrayList<OverlayHolder> shownOverlays() {
		// Overlay windows are added through the window manager, so its shadow lists them alongside
		// any other window views.
		ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
		ArrayList<OverlayHolder> holders = new ArrayList<OverlayHolder>();
		for (View view : windows.getViews()) {
			if (view instanceof OverlayHolder) {
				holders.add((OverlayHolder) view);
			}
		}
		return holders;
	}

	protected static void idle() {
		// Runs only tasks that are already due. Delayed tasks wait until the clock moves on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Profile insertProfile(String title, int type, String appPackage, boolean on) {
		Profile profile = new Profile();
		profile.setTitle(title);
		profile.setType(type);
		profile.setAppPackage(appPackage);
		profile.setOn(on);
		// insert returns the new row id, and it is stored on the profile so tests can link
		// overlays to it.
		profile.setId(profiles().insert(profile));
		return profile;
	}

	protected Overlay insertOverlay(int profileId, int type) {
		Overlay overlay = new Overlay(type);
		overlay.setType(type);
		overlay.setProfileId(profileId);
		// Every inserted overlay is 120 by 90 at (30, 40). BoardTest adds its drags and resizes to
		// these numbers.
		overlay.setWidth(120);
		overlay.setHeight(90);
		overlay.setLocationX(30);
		overlay.setLocationY(40);
		overlay.setId(overlays().insert(overlay));
		return overlay;
	}

	/**
	 * Installs an app with an icon; the app reads its installed apps once, so this starts that
	 * cache anew, as a restart would.
	 */
	protected void installApp(String packageName, String label, boolean system) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(app().getPackageManager()).installPackage(info);
		shadowOf(app().getPackageManager()).setApplicationIcon(packageName,
				new BitmapDrawable(app().getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// The installed-apps instance is dropped after the package is added, so its next use reads
		// the new list.
		drop(InstalledPackages.class, "sInstance");
	}

	/** Installs an activity that answers ACTION_MAIN in these categories. */
	protected void addMainActivity(ComponentName activity, String... categories) throws Exception {
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
		// The filter answers ACTION_MAIN plus each given category. For example, HOME and DEFAULT
		// make the activity look like a launcher.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		for (String category : categories) {
			filter.addCategory(category);
		}
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	/**
	 * Looks up a static field by name and sets it to null. If a singleton field is renamed, this
	 * throws and every test fails in teardown.
	 */
	private static void drop(Class<?> owner, String singleton) throws Exception {
		Field field = owner.getDeclaredField(singleton);
		field.setAccessible(true);
		field.set(null, null);
	}

	@After
	public void dropSingletons() throws Exception {
		// The database helper is closed before its handler singletons are dropped, so the next
		// test opens the database anew.
		DatabaseHandler.dbHelper.close();
		drop(DatabaseHandler.class, "sDatabaseHandler");
		drop(ProfilesTableHandler.class, "sProfilesTableHandler");
		drop(OverlaysTableHandler.class, "sOverlaysTableHandler");
		drop(Preferences.class, "mInstance");
		drop(InstalledPackages.class, "sInstance");
		drop(WeatherRetriever.class, "mWeatherRetriever");
		ImageLoader.getInstance().destroy();
		// The pro flag is static, so it is reset here to keep one test's purchase from reaching
		// the next.
		OverlaysApp.isProPurchased = false;
	}
}
