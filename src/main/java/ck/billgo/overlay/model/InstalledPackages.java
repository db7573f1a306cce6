/*
 * A singleton bound to the application context, so a passed activity is not kept. The first
 * getInstalledApps call reads every application once, puts the same PInfo objects into the full
 * list and the non-system list, and sorts both by label. Later calls return the cached lists, so
 * apps installed afterwards are not seen. getApplicationInfoByPackage asks the PackageManager
 * every time and, unlike the lists, fills in the icon.
 */
package ck.billgo.overlay.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import ck.billgo.overlay.model.dto.PInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The installed applications, read once through the PackageManager and cached, sorted by name.
 */
public class InstalledPackages {
	private static InstalledPackages sInstance = null;
	private final Context mContext;
	private final PackageManager mPackageManager;
	/**
	 * Both are null until the first getInstalledApps call and are then set together. A null
	 * mAllApps means nothing is cached yet.
	 */
	private ArrayList<PInfo> mAllApps;
	private ArrayList<PInfo> mUserApps;

	private InstalledPackages(Context context) {
		mContext = context;
		mPackageManager = context.getPackageManager();
	}

	public static synchronized InstalledPackages from(Context context) {
		if (sInstance == null) {
			sInstance = new InstalledPackages(context.getApplicationContext());
		}
		return sInstance;
	}

	public synchronized ArrayList<PInfo> getInstalledApps(boolean showSystemApps) {
		if (mAllApps == null) {
			mAllApps = new ArrayList<PInfo>();
			mUserApps = new ArrayList<PInfo>();
			// Flag 0 returns the basic ApplicationInfo, which is enough for the label, the package
			// and the FLAG_SYSTEM test.
			for (ApplicationInfo info : mPackageManager.getInstalledApplications(0)) {
				PInfo app = toPInfo(info);
				mAllApps.add(app);
				if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					mUserApps.add(app);
				}
			}
			// Collator orders by the default locale's rules, so accents and letter case do not
			// sort names the way String.compareTo would.
			final Collator collator = Collator.getInstance();
			Comparator<PInfo> byName = new Comparator<PInfo>() {
				@Override
				public int compare(PInfo a, PInfo b) {
					return collator.compare(a.getApplicationName(), b.getApplicationName());
				}
			};
			Collections.sort(mAllApps, byName);
			Collections.sort(mUserApps, byName);
		}
		// The cached lists themselves are returned, so a caller that changes one changes it for
		// every later caller.
		return showSystemApps ? mAllApps : mUserApps;
	}

	public ArrayList<PInfo> getAllApps() {
		return getInstalledApps(true);
	}

	public ArrayList<PInfo> getUserInstalledApps() {
		return getInstalledApps(false);
	}

	/**
	 * Returns null for a package that is not installed.
	 */
	public PInfo getApplicationInfoByPackage(String packageName) {
		try {
			ApplicationInfo info = mPackageManager.getApplicationInfo(packageName, 0);
			PInfo app = toPInfo(info);
			app.setIcon(toBitmapDrawable(mPackageManager.getApplicationIcon(info)));
			return app;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The package of the default home activity, or null when there is none (no home app, or
	 * several without a default, when the system's chooser answers).
	 */
	public String getDefaultLauncherApplication() {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = mPackageManager.resolveActivity(home,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo == null || resolveInfo.activityInfo == null
				|| "android".equals(resolveInfo.activityInfo.packageName)) {
			return null;
		}
		return resolveInfo.activityInfo.packageName;
	}

	private PInfo toPInfo(ApplicationInfo info) {
		PInfo app = new PInfo();
		app.setApplicationName(String.valueOf(mPackageManager.getApplicationLabel(info)));
		app.setApplicationPackage(info.packageName);
		return app;
	}

	private BitmapDrawable toBitmapDrawable(Drawable drawable) {
		// A bitmap icon is returned as it is. Any other drawable, such as a vector or adaptive
		// icon, is drawn into a new ARGB bitmap at its intrinsic size.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return (BitmapDrawable) drawable;
		}
		// A drawable with no intrinsic size reports -1, and the floor of 1 keeps createBitmap from
		// failing on a size of zero or less.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return new BitmapDrawable(mContext.getResources(), bitmap);
	}
}
