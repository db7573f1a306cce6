/*
 * Static helpers used across the app: reading cursor values (integer flags and image blobs),
 * converting between drawables and PNG byte arrays, screen size and dp-to-pixel conversion, and
 * capturing a view as a bitmap. It also decides which background services to start from
 * Preferences and the profile and overlay tables, builds the service notification, and checks for
 * the paired pro package. Weather results are saved to and loaded from an app-private file, and
 * the file's age is reported in hours. Most methods take a Context and read Preferences. The only
 * shared mutable state is sStatusbarHeight, which setStatusbarHeight fills asynchronously and
 * which stays 0 until that posted runnable runs.
 */
package ck.billgo.overlay.model;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import ck.billgo.overlay.R;
import ck.billgo.overlay.activity.MainActivity;
import ck.billgo.overlay.config.Consts;
import ck.billgo.overlay.config.Consts.NotificationType;
import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.config.Profiles.ProfileType;
import ck.billgo.overlay.database.OverlaysTableHandler;
import ck.billgo.overlay.database.ProfilesTableHandler;
import ck.billgo.overlay.log.OLog;
import ck.billgo.overlay.model.dto.Overlay;
import ck.billgo.overlay.model.dto.Profile;
import ck.billgo.overlay.model.dto.ResultWeather;
import ck.billgo.overlay.service.OverlayService;
import ck.billgo.overlay.service.RunningApplicationService;
import ck.billgo.overlay.view.OverlayHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Utils {

	/**
	 * Status bar height in pixels, written only inside the runnable posted by setStatusbarHeight,
	 * so a read before that runnable executes sees 0.
	 */
	public static int sStatusbarHeight;

	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * Retrieves boolean value from cursor DB
	 * 
	 * @param cursor
	 * @param columnName
	 * @return
	 */
	public static boolean getBoolean(Cursor cursor, String columnName) {
		boolean value = false;
		// Only the stored integer 1 maps to true; 0, 2 or any other value gives false.
		if (cursor.getInt(cursor.getColumnIndex(columnName)) == 1) {
			value = true;
		}
		return value;
	}

	/**
	 * Retrieves and saves statusbar height
	 * 
	 * @param activity
	 */
	public static void setStatusbarHeight(final Activity activity) {
		LinearLayout lySpin = new LinearLayout(activity);
		lySpin.setOrientation(LinearLayout.VERTICAL);
		// The measurement is posted rather than run inline, so it happens after the current call
		// returns instead of during it.
		lySpin.post(new Runnable() {
			@Override
			public void run() {
				Rect r = new Rect();
				Window w = activity.getWindow();
				w.getDecorView().getWindowVisibleDisplayFrame(r);
				// The top edge of the visible display frame is taken as the status bar height; a
				// frame starting at y=75 stores 75.
				sStatusbarHeight = r.top;
				int contentViewTop = w.findViewById(
						android.R.id.content).getTop();
				// The title bar height is only logged, never stored or returned.
				int titleBarHeight = contentViewTop - sStatusbarHeight;
				OLog.d(TAG, "TitleBarHeight: " + titleBarHeight
						+ ", StatusBarHeight: " + sStatusbarHeight);
			}
		});
	}

	/**
	 * Retrieves the screen dimensions
	 * 
	 * @param context
	 * @return array with screen dimensions
	 */
	public static int[] getScreenDimentions(Context context) {
		// Index 0 holds the width and index 1 the height, both in pixels from the default
		// display's metrics.
		int[] screenSize = new int[2];
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay()
				.getMetrics(displayMetrics);
		screenSize[0] = displayMetrics.widthPixels;
		screenSize[1] = displayMetrics.heightPixels;
		return screenSize;
	}

	/**
	 * Converts dps to pixels
	 * 
	 * @param dpToConvert
	 * @return
	 */
	public static int dpToPixels(Context context, int dpToConvert) {
		Resources r = context.getResources();
		// applyDimension scales the dp value by the display density, so 10 dp at density 1.5 gives
		// 15.0.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpToConvert, r.getDisplayMetrics());
		// The cast truncates toward zero, so 10 dp at density 1.33 gives 13.3 and then 13.
		int pixelsDpToConvert = (int) px;
		return pixelsDpToConvert;
	}

	/**
	 * Evaluates if overlays pro is installed
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isProInstalled(final Context context) {
		PackageManager manager = context.getPackageManager();
		Preferences mPrefs = Preferences.from(context);
		// A signature match means the pro package is installed and signed with the same
		// certificate as this app.
		if (manager.checkSignatures(context.getPackageName(),
				"ck.billgo.overlay.pro") == PackageManager.SIGNATURE_MATCH) {
			mPrefs.setProApplicationInstalled(true);
			// If pro is installed but not yet recorded as purchased, a broadcast asks the pro
			// package to validate. FLAG_INCLUDE_STOPPED_PACKAGES lets it reach the pro app even
			// when it has never been launched.
			if (!mPrefs.isProApplicationPurchased()) {
				context.sendBroadcast(new Intent(
						"ck.billgo.overlay.pro.REQUEST_VALIDATION")
						.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
			}
			return true;
		} else {
			// Both flags are cleared, so a removed pro package also loses its purchased state.
			mPrefs.setProApplicationInstalled(false);
			mPrefs.setProApplicationPurchased(false);
			return false;
		}
	}

	/**
	 * Starts the services from the beginning
	 * 
	 * @param context
	 */
	public static void startServicesCheck(final Context context) {
		Preferences mPrefs = Preferences.from(context);
		// With the ALWAYS notification type, both services start without checking profiles or
		// overlays.
		if (mPrefs.isShowServiceNotification() == NotificationType.NOTIFICATION_TYPE_ALWAYS) {
			OLog.d(TAG, "Starting both services.");
			context.startService(new Intent(context,
					RunningApplicationService.class));
			context.startService(new Intent(context, OverlayService.class));
		}
		// Otherwise start each service only if it has enabled profiles and overlays
		else {
			ProfilesTableHandler profilesTableHandler = ProfilesTableHandler
					.getInstance(context);
			OverlaysTableHandler overlayTableHandler = OverlaysTableHandler
					.getInstance(context);

			// Both start conditions below also require this overlay list to be non-empty.
			ArrayList<Overlay> overlaysList = overlayTableHandler
					.queryByProfileId(-1);
			// The enabled application profiles guard RunningApplicationService; the enabled general
			// profiles guard OverlayService.
			ArrayList<Profile> enabledApplicationProfiles = profilesTableHandler
					.getEnabledProfiles(ProfileType.APPLICATION);
			if (mPrefs.getApplicationProfilesState()
					&& enabledApplicationProfiles.size() > 0
					&& overlaysList.size() > 0) {
				OLog.d(TAG, "Starting RunningApplicationService");
				context.startService(new Intent(context,
						RunningApplicationService.class));
			}
			ArrayList<Profile> enabledGeneralProfiles = profilesTableHandler
					.getEnabledProfiles(ProfileType.GENERAL);
			if (overlaysList.size() > 0 && mPrefs.getGeneralProfilesState()
					&& enabledGeneralProfiles.size() > 0) {
				OLog.d(TAG, "Starting OverlayService");
				context.startService(new Intent(context, OverlayService.class));
			}
		}
	}

	/**
	 * Retrieves the version code of the current version
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		// An UnsupportedOperationException falls back to version code 1. Any other failure,
		// including a missing package, is rethrown unchecked.
		try {
			PackageInfo pInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return (pInfo.versionCode);
		} catch (UnsupportedOperationException e) {
			return (1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Retrieves the screen shot bitmap of a view
	 * 
	 * @param v
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap getViewBitmap(View v) {
		// Focus and pressed state are cleared first so the capture does not show those highlight
		// states.
		v.clearFocus();
		v.setPressed(false);

		// The original caching flag and background colour are saved here and restored after the
		// capture.
		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);

		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);

		// A non-zero background colour means an existing cache may have been drawn over that
		// colour, so it is discarded. The cache is then rebuilt with the colour set to 0.
		if (color != 0) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cacheBitmap = v.getDrawingCache();
		// A separate bitmap is made so the result does not depend on the drawing cache, which is
		// destroyed right after.
		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);

		return bitmap;
	}

	/**
	 * Used for converting Drawable in the form of a Byte Array, to a Bitmap,
	 * and from a Bitmap to drawable to be use in imageview or imagebuttons
	 * 
	 * @param cursor
	 * @param columnName
	 * @return
	 */
	public static Drawable convertByteArrayToDrawable(Context context,
			Cursor cursor, String columnName) {
		Drawable draw = null;
		byte[] byteArrayToBeCOnvertedIntoBitMap = cursor.getBlob(cursor
				.getColumnIndex(columnName));
		// A null blob yields a null drawable rather than an empty one.
		if (byteArrayToBeCOnvertedIntoBitMap != null) {
			Bitmap bitMapImage = BitmapFactory.decodeByteArray(
					byteArrayToBeCOnvertedIntoBitMap, 0,
					byteArrayToBeCOnvertedIntoBitMap.length);
			draw = new BitmapDrawable(context.getResources(), bitMapImage);
		}
		return draw;
	}

	/**
	 * Used for converting Drawable to ByteArray format and storing in a Data
	 * Base.
	 * 
	 * @param drawable
	 * @return
	 */
	public static byte[] convertDrawableToByteArray(Drawable drawable) {
		byte[] data = null;
		if (drawable != null) {

			// The cast requires a BitmapDrawable; any other Drawable subclass throws
			// ClassCastException. A null drawable returns null.
			BitmapDrawable bitDw = ((BitmapDrawable) drawable);
			Bitmap bitmap = bitDw.getBitmap();

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			data = stream.toByteArray();
		}

		return data;
	}

	/**
	 * Retrieves the notification depending on the user's preferences
	 * 
	 * @param context
	 * @param forceNoNotification
	 * @return
	 */
	public static Notification getNotification(Context context,
			boolean forceNoNotification) {
		Notification notification;
		// A blank notification (icon 0, no text) is built when the preference is neither ALWAYS
		// nor VISIBLE, or when forceNoNotification is true. Otherwise a tappable notification that
		// opens MainActivity is built.
		if (!(Preferences.from(context).isShowServiceNotification() == NotificationType.NOTIFICATION_TYPE_ALWAYS
				|| Preferences.from(context).isShowServiceNotification() == NotificationType.NOTIFICATION_TYPE_VISIBLE)
				|| forceNoNotification) {
			notification = new Notification(0, null, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_NO_CLEAR;
		} else {
			notification = new Notification(R.drawable.ic_launcher, null,
					System.currentTimeMillis());
			Intent notificationIntent = new Intent(context, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);
			// NO_CLEAR and ONGOING_EVENT keep the user from dismissing the notification while the
			// service runs.
			notification.flags |= Notification.FLAG_FOREGROUND_SERVICE
					| Notification.FLAG_NO_CLEAR
					| Notification.FLAG_ONGOING_EVENT;
			notification.setLatestEventInfo(context,
					context.getString(R.string.app_name),
					context.getString(R.string.service_notification_message),
					contentIntent);
		}

		return notification;
	}

	/**
	 * Evaluates if an application is running in foreground
	 */
	public static boolean isAppInForeground(Context context) {
		// Get the Activity Manager
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Get a list of running tasks, we are only interested in the last one,
		// the top most so we give a 1 as parameter so we only get the topmost.
		List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);

		// Get the info we need for comparison.
		ComponentName componentInfo = task.get(0).topActivity;

		// Only the single topmost task returned by getRunningTasks(1) is examined. The result is
		// true only if that task's top activity belongs to this app's package.
		String packageName = componentInfo.getPackageName();

		if (packageName.equals(context.getPackageName())) {
			return true;
		}
		return false;
	}

	/**
	 * Retrieves the theme of the application
	 * 
	 * @return
	 */
	public static int getApplicationTheme(Context context) {
		Preferences mPrefs = Preferences.from(context);
		// Light Holo with a dark action bar is the default. Only an exact match with the
		// dark-theme key switches to Theme_Holo.
		int theme = android.R.style.Theme_Holo_Light_DarkActionBar;
		if (mPrefs.getApplicationTheme().equals(
				context.getString(R.string.prefs_key_theme_holo_dark))) {
			theme = android.R.style.Theme_Holo;
		}
		return theme;
	}

	/**
	 * Writes the whole result with Java serialization into an app-private file, replacing earlier
	 * contents. An IOException is logged and swallowed, so the caller gets no failure signal.
	 */
	public static void saveWeatherInformation(Context context,
			ResultWeather weatherResult) {
		try {
			FileOutputStream fos = context.openFileOutput(Consts.WEATHER_INFORMATION_FILENAME,
					Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(weatherResult);
			os.close();
		} catch (IOException e) {
			OLog.e(TAG, "Error saving weather information", e);
		}
	}

	/**
	 * Returns null on any failure, including a file that has never been saved or a stored object
	 * that can no longer be deserialized.
	 */
	public static ResultWeather loadWeatherInformation(Context context) {
		try {
			FileInputStream fis = context.openFileInput(Consts.WEATHER_INFORMATION_FILENAME);
			ObjectInputStream is = new ObjectInputStream(fis);
			ResultWeather weatherResult = (ResultWeather) is.readObject();
			is.close();
			return weatherResult;
		} catch (ClassNotFoundException e) {
			OLog.e(TAG, "Error loading weather information");
		} catch (Exception e) {
			OLog.e(TAG, "Error loading weather information");
		}
		return null;
	}

	/**
	 * Gives the saved file's age in whole hours, truncated, so 90 minutes gives 1. A value of -1
	 * means no weather file exists yet.
	 */
	public static long getWeatherTimeSinceUpdate(Context context) {
		long hours = -1;
		File file = context.getFileStreamPath(Consts.WEATHER_INFORMATION_FILENAME);
		if(file.exists()){
			long time = System.currentTimeMillis() - file.lastModified();
			hours = TimeUnit.MILLISECONDS.toHours(time);
		}
		return hours;
	}

	/**
	 * Scans every running service, using Integer.MAX_VALUE as the limit, and matches
	 * OverlayService by fully qualified class name.
	 */
	public static boolean isOverlayServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (OverlayService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Extracts shortcut icon depending on which version the icon is
	 */
	public static Drawable getIconByIntent(Context context, Intent data) {
		// Tries the shortcut bitmap extra first, then a resource reference resolved through the
		// target package's Resources. If neither yields an icon, the default activity icon is
		// used.
		Drawable icon = null;
		Bitmap bitmap = data
				.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		if (bitmap != null) {
			return new BitmapDrawable(context.getResources(), bitmap);
		} else {
			Parcelable extra = data
					.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if (extra != null && extra instanceof Intent.ShortcutIconResource) {
				try {
					Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra;
					PackageManager packageManager = context
							.getPackageManager();
					Resources resources = packageManager
							.getResourcesForApplication(
									iconResource.packageName);
					// With null type and package, getIdentifier needs resourceName fully qualified
					// and returns 0 if nothing matches. getDrawable(0) then throws, which the
					// catch below logs.
					final int id = resources.getIdentifier(
							iconResource.resourceName, null, null);
					icon = resources.getDrawable(id);
				} catch (Exception e) {
					OLog.e(TAG, "Could not load shortcut icon: "
							+ extra);
				}
			}
		}
		if (icon == null) {
			icon = context.getPackageManager()
					.getDefaultActivityIcon();
		}
		return icon;
	}

	/**
	 * Re-measures the overlay view after changes have been made to it
	 * 
	 * @param overlayView
	 * @param overlayData
	 */
	public static void reMeasureOverlay(final View overlayView,
			final Overlay overlayData) {
		// measure(0, 0) passes UNSPECIFIED specs, so the view reports its natural content size
		// before padding is added.
		overlayView.measure(0, 0);
		int width = overlayView.getMeasuredWidth()
				+ overlayView.getPaddingRight()
				+ overlayView.getPaddingLeft();
		// Each side is raised to the overlay minimum. For example, a minimum that converts to 48
		// px lifts a 30 px width to 48.
		if (width < Utils.dpToPixels(overlayView.getContext(), OverlayHolder.MIN_OVERLAY_DP_SIZE)) {
			width = Utils.dpToPixels(overlayView.getContext(), OverlayHolder.MIN_OVERLAY_DP_SIZE);
		}
		int height = overlayView.getMeasuredHeight()
				+ overlayView.getPaddingTop()
				+ overlayView.getPaddingBottom();
		if (height < Utils.dpToPixels(overlayView.getContext(), OverlayHolder.MIN_OVERLAY_DP_SIZE)) {
			height = Utils.dpToPixels(overlayView.getContext(), OverlayHolder.MIN_OVERLAY_DP_SIZE);
		}
		// The same size is written for portrait and landscape, overwriting any separate landscape
		// size.
		overlayData.setWidth(width);
		overlayData.setWidthLand(width);
		overlayData.setHeight(height);
		overlayData.setHeightLand(height);
	}

}
