/*
 * Shows floating overlay windows through WindowManager: app widgets, shortcuts, battery views and
 * weather views, built from stored overlay rows that are grouped by profile. Each start request is
 * read for its source (Tasker, an application profile, a shortcut, or none), and one profile's
 * overlays are shown or removed. While the service runs, broadcasts to the inner receiver do the
 * same and also deliver battery levels and orientation changes. Every shown window is an
 * OverlayHolder in mOverlays, the shared list that adding, removing, relayout, battery updates and
 * weather refresh all walk. Weather results reach the views through a Handler created in onCreate.
 */
package ck.billgo.overlay.service;

import android.app.Service;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import ck.billgo.overlay.R;
import ck.billgo.overlay.activity.PreferencesActivity;
import ck.billgo.overlay.config.Consts;
import ck.billgo.overlay.config.Consts.NotificationType;
import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.config.Overlays.OverlayType;
import ck.billgo.overlay.config.Profiles;
import ck.billgo.overlay.config.Profiles.ActionType;
import ck.billgo.overlay.config.Profiles.ProfileType;
import ck.billgo.overlay.config.Profiles.StartType;
import ck.billgo.overlay.database.OverlaysTableHandler;
import ck.billgo.overlay.database.ProfilesTableHandler;
import ck.billgo.overlay.log.OLog;
import ck.billgo.overlay.model.DirtyTable;
import ck.billgo.overlay.model.DragManager;
import ck.billgo.overlay.model.OverlayViewFactory;
import ck.billgo.overlay.model.Utils;
import ck.billgo.overlay.model.WeatherRetriever;
import ck.billgo.overlay.model.dto.Battery;
import ck.billgo.overlay.model.dto.Overlay;
import ck.billgo.overlay.model.dto.Profile;
import ck.billgo.overlay.model.dto.Result;
import ck.billgo.overlay.model.dto.ResultWeather;
import ck.billgo.overlay.receiver.BatteryReceiver;
import ck.billgo.overlay.view.OverlayHolder;
import ck.billgo.overlay.view.overlays.BaseOverlayView;
import ck.billgo.overlay.view.overlays.BatteryView;
import ck.billgo.overlay.view.overlays.ShortcutView;
import ck.billgo.overlay.view.overlays.WeatherView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives OverlayHolder callbacks (remove, settings, operation mode, edit) and DragManager
 * callbacks for every window it creates.
 */
public class OverlayService extends Service implements OverlayHolder.OverlayHolderCallback,
		DragManager.DragManagerCallback {

	/**
	 * Every action and extra name below is built by prefixing TAG, so renaming the class changes
	 * those strings; senders must use these constants rather than literals.
	 */
	public static final String TAG = OverlayService.class.getSimpleName();

	public static final String BATTERY_PERCENTAGE_INTENT = TAG + "_BATTERY_PERCENTAGE_INTENT";

	public static final String BATTERY_PERCENTAGE_DATA = TAG + "_BATTERY_PERCENTAGE_DATA";

	public static final String BATTERY_CHARGING_DATA = TAG + "_BATTERY_CHARGING_DATA";

	public static final String ACTION_APP_PROFILE_STATUS_CHANGED = TAG + "_APPLICATION_PROFILE_CHANGED";

	public static final String ACTION_TASKER_GENERAL_PROFILE_CHANGED = TAG + "_ACTION_TASKER_GENERAL_PROFILE_CHANGED";

	public static final String ACTION_SHORTCUT_GENERAL_PROFILE_CHANGED = TAG + "_ACTION_SHORTCUT_GENERAL_PROFILE_CHANGED";
	
	public static final String EXTRA_STATUS_ENABLED = TAG + "_EXTRA_STATUS_ENABLED";

	public static final String EXTRA_PROFILE_ID = TAG + "_EXTRA_PROFILE_ID";

	public static final String EXTRA_PROFILE_ACTION = TAG + "EXTRA_PROFILE_ACTION";

	/**
	 * An int extra holding a StartType value; without it, a start shows the general profiles.
	 */
	public static final String EXTRA_START_TYPE = TAG + "_START_TYPE";

	/**
	 * Compared with equals in the handler callback; it is the only message the handler acts on.
	 */
	private static final String WEATHER_UPDATED_MESSAGE = "weatherUpdatedMessage";

	/**
	 * 15 × 60 × 1000 = 900000 ms between a failed weather fetch and its retry.
	 */
	private static final long WEATHER_RETRY_DELAY = 15 * 60 * 1000; // 15 minutes

	private Context context;
	private WindowManager mWindowManager;
	private AppWidgetManager mAppWidgetManager;
	private AppWidgetHost mAppWidgetHost;
	private OverlayViewFactory mOverlayViewFactory;
	private BatteryReceiver mBatteryReceiver;
	private IntentFilter mBatteryReceiverFilter;
	private ServiceReceiver mServiceReceiver;
	private IntentFilter mServiceReceiverFilter;
	private ProfilesTableHandler mProfilesTableHandler;
	private ArrayList<OverlayHolder> mOverlays;
	private ArrayList<Profile> mEnabledGeneralProfiles;
	private DragManager mDragManager;
	private DisplayMetrics mDisplayMetrics;
	private Preferences mPrefs;
	/**
	 * The last known location that getGPS found for the most recent weather fetch.
	 */
	private Location location;
	/**
	 * While true, getWeather starts no network fetch and can only serve the cache; see
	 * completeWeatherOverlayCreate for how a second weather overlay uses this.
	 */
	private boolean isGettingWeather = false;
	/**
	 * The latest weather result handed to weather views; it is null when no location could be
	 * found.
	 */
	private ResultWeather mResultWeather;
	/**
	 * Created by the first weather overlay; once it is non-null, periodic weather checks are
	 * already scheduled.
	 */
	private Timer weatherTimerTask;
	private Handler mHandler;

	/**
	 * A value of -1 in these fields means no id or action was supplied.
	 */
	private int currentTaskerActionType = -1;
	private int currentTaskerProfileId = -1;
	private int currentApplicationProfileId = -1;
	private int currentShortcutProfileId = -1;
	private int currentShortcutActionType = -1;
	
	/**
	 * Only one of these flags is true after a start, and it picks which request path runs.
	 */
	private boolean isStartedByTasker = false;
	private boolean isStartedByApplication = false;
	private boolean isStartedByShortcut = false;

	/**
	 * Selects the portrait or landscape geometry fields for newly created windows; the
	 * configuration broadcast keeps it current.
	 */
	private int mOrientation;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients can only start this service.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// The handler is built on onCreate's thread, the main thread, so weather view updates run
		// there. Any message's obj is cast to String.
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				String message = (String) msg.obj;
				if (message.equals(WEATHER_UPDATED_MESSAGE)) {
					updateWeatherViews();
				}
				return true;
			}
		});
		mPrefs = Preferences.from(context);
		mServiceReceiver = new ServiceReceiver();
		mServiceReceiverFilter = new IntentFilter();
		mServiceReceiverFilter.addAction(BATTERY_PERCENTAGE_INTENT);
		mServiceReceiverFilter.addAction(ACTION_APP_PROFILE_STATUS_CHANGED);
		mServiceReceiverFilter.addAction(ACTION_TASKER_GENERAL_PROFILE_CHANGED);
		mServiceReceiverFilter.addAction(ACTION_SHORTCUT_GENERAL_PROFILE_CHANGED);
		mServiceReceiverFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		// From Tiramisu on, the receiver is registered as not exported, so other apps cannot send
		// these actions to it; older releases take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mServiceReceiver, mServiceReceiverFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mServiceReceiver, mServiceReceiverFilter);
		}
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The drag manager moves the same windows this service adds, so it shares the window
		// manager.
		mDragManager = new DragManager(mWindowManager, this);
		mDragManager.setDragManagerCallback(this);
		mAppWidgetManager = AppWidgetManager.getInstance(context);
		mAppWidgetHost = new AppWidgetHost(context, R.id.APPWIDGET_HOST_ID);
		mOverlayViewFactory = new OverlayViewFactory(this);
		// The service enters the foreground in onCreate, before any start request is processed.
		startForeground(Consts.SERVICE_NOTIFICATION_ID, Utils.getNotification(context, false));
		// Captures the starting orientation; it is used before any configuration broadcast
		// arrives.
		mOrientation = getResources().getConfiguration().orientation;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Display metrics are refreshed on every start command.
		mDisplayMetrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
		mProfilesTableHandler = ProfilesTableHandler.getInstance(context);
		// Enabled general profiles are reloaded on every start, so table changes take effect at
		// the next start.
		mEnabledGeneralProfiles = mProfilesTableHandler.getEnabledProfiles(ProfileType.GENERAL);
		// A later start keeps the overlays already shown, so they can still be removed.
		if (mOverlays == null) {
			mOverlays = new ArrayList<OverlayHolder>();
		}

		// Each start is handled by its own request alone.
		isStartedByTasker = isStartedByApplication = isStartedByShortcut = false;
		// A null intent, such as a restarted sticky service receives, skips this block and falls
		// to the general-profile branch.
		if (intent != null && intent.hasExtra(EXTRA_START_TYPE)) {
			int startType = intent.getIntExtra(EXTRA_START_TYPE, -1);
			// An unknown start type leaves every flag false, which gives the same result as a
			// start with no type.
			switch (startType) {
				case StartType.TASKER:
					currentTaskerProfileId = intent.getIntExtra(
							OverlayService.EXTRA_PROFILE_ID, -1);
					currentTaskerActionType = intent.getIntExtra(
							OverlayService.EXTRA_PROFILE_ACTION, -1);

					// A missing profile id (-1) leaves the flag false, so the start is treated as
					// a plain general start.
					isStartedByTasker = (currentTaskerProfileId != -1);
					break;
				case StartType.APPLICATION:
					currentApplicationProfileId = intent.getIntExtra(
							OverlayService.EXTRA_PROFILE_ID, -1);
					isStartedByApplication = (currentApplicationProfileId != -1);
					break;
				case StartType.SHORTCUT:
					currentShortcutProfileId = intent.getIntExtra(
							OverlayService.EXTRA_PROFILE_ID, -1);
					currentShortcutActionType = intent.getIntExtra(
							OverlayService.EXTRA_PROFILE_ACTION, -1);

					isStartedByShortcut = (currentShortcutProfileId != -1);
					break;
			}
		}

		// Tasker takes priority over application, then shortcut, then general profiles; each start
		// runs only one of these paths.
		if (isStartedByTasker) {
			handleTaskerRequest(currentTaskerProfileId);
		} else if (isStartedByApplication) {
			handleApplicationProfileOverlays(true, currentApplicationProfileId);
		} else if (isStartedByShortcut) {
			handleShortcutRequest(currentShortcutProfileId);
		} else if (mPrefs.getGeneralProfilesState() &&
				mEnabledGeneralProfiles != null && mEnabledGeneralProfiles.size() > 0) {
			// General overlays appear only when the general-profiles preference is on and at least
			// one general profile is enabled.
			handleGeneralProfileOverlays();
		}

		// Hosted widgets receive updates only after startListening; onDestroy stops it.
		mAppWidgetHost.startListening();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Creates one window per stored row of the profile. It returns true only if at least one row
	 * exists; a null or empty result returns false and creates nothing.
	 */
	private boolean pullOverlaysFromDatabase(int profileId) {
		OverlaysTableHandler overlaysTableHandler = OverlaysTableHandler.getInstance(context);
		ArrayList<Overlay> overlays = overlaysTableHandler.queryByProfileId(profileId);

		if (overlays != null && overlays.size() > 0) {
			for (Overlay mOverlay : overlays) {
				createOverlayView(mOverlay);
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds the view for the row's type, wraps it in a holder, sizes and places it for the
	 * current orientation, and starts battery or weather support. It then registers the holder and
	 * adds the window.
	 */
	private void createOverlayView(Overlay overlayData) {
		OverlayHolder overlayHolder = new OverlayHolder(this, mDragManager);

		int overlayType = overlayData.getType();
		if (overlayType == OverlayType.WIDGET) {
			int appWidgetId = overlayData.getWidgetId();
			AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
			// The host view is bound to the stored widget id, which has to be allocated in this
			// same host id.
			AppWidgetHostView hostView =
					mAppWidgetHost.createView(getApplicationContext(),
							appWidgetId, appWidgetInfo);
			hostView.setAppWidget(appWidgetId, appWidgetInfo);
			overlayHolder.addOverlay(hostView, overlayData);
		} else if (overlayType == OverlayType.SHORTCUT) {
			View shortcutView = mOverlayViewFactory.createViewFromType(overlayType);
			
			// The click action is split on the separator, and index 1 is the label, so the stored
			// action must contain at least two parts.
			String[] intentData = overlayData.getClickAction().split(
					Consts.SEPARATOR);
			((ShortcutView) shortcutView).setIcon(overlayData.getIcon());
			((ShortcutView) shortcutView).setLabel(intentData[1]);
			((BaseOverlayView) shortcutView).updateView(overlayData);
			overlayHolder.addOverlay(shortcutView, overlayData);
		} else {
			View overlayView = mOverlayViewFactory.createViewFromType(overlayType);
			((BaseOverlayView) overlayView).updateView(overlayData);
			overlayHolder.addOverlay(overlayView, overlayData);
		}
		
		// With FLAG_NOT_TOUCHABLE set, the overlay ignores touches and passes them to the windows
		// below; a clickable overlay keeps only FLAG_NOT_FOCUSABLE.
		WindowManager.LayoutParams parameters = new WindowManager.LayoutParams();
		/*
		 *  FLAG_NOT_FOCUSABLE - Android will not request a focus.
		 *  FLAG_NOT_TOUCHABLE - touches pass through to the windows below.
		 */
		parameters.flags = overlayData.isClickable() ?
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE :
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		// A system-alert window draws above other apps and needs the overlay-drawing permission.
		parameters.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		parameters.format = PixelFormat.RGBA_8888;
		// With LEFT|TOP gravity, x and y are offsets from the screen's top-left corner.
		parameters.gravity = Gravity.LEFT | Gravity.TOP;

		// Geometry follows mOrientation; for example, with width 300 and widthLand 500, the window
		// is 500 wide when created in landscape.
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			parameters.width = overlayData.getWidth();
			parameters.height = overlayData.getHeight();
			// Stored locations are floats and the cast truncates them toward zero, so 12.7 becomes
			// 12.
			parameters.x = (int) overlayData.getLocationX();
			parameters.y = (int) overlayData.getLocationY();
		} else {
			parameters.width = overlayData.getWidthLand();
			parameters.height = overlayData.getHeightLand();
			parameters.x = (int) overlayData.getLocationXLand();
			parameters.y = (int) overlayData.getLocationYLand();
		}

		overlayHolder.setCallback(this);

		// The holder goes into the list before battery setup so that updateBatteryOverlays finds
		// it. Its window is added only at the end, so refreshOverlayHolder sees no layout params
		// yet and skips the relayout.
		mOverlays.add(overlayHolder);
		// A weather view shows its loading state until a weather message reaches
		// updateWeatherViews.
		if (overlayHolder.getOverlayView() instanceof WeatherView) {
			((WeatherView) overlayHolder.getOverlayView()).setLoadingView();
			completeWeatherOverlayCreate();
		} else if (overlayHolder.getOverlayView() instanceof BatteryView) {

			completeBatteryOverlayCreate();

			// The receiver's stored battery data seeds the new view immediately instead of waiting
			// for the next battery broadcast.
			if (mBatteryReceiver != null) {
				Battery battery = mBatteryReceiver.getBatteryData();
				updateBatteryOverlays(battery.getPercentage(), battery.isCharging());
			}
		}
		// The window is added last, after its view content and support are ready.
		mWindowManager.addView(overlayHolder, parameters);
	}

	/**
	 * Removing and re-adding the window places it above this service's other overlay windows and
	 * keeps its layout params, so it keeps its position and size. With a single overlay there is
	 * nothing to cover, so nothing happens.
	 */
	public void bringToFront(OverlayHolder overlayHolder) {
		if (mOverlays.size() > 1) {
			mWindowManager.removeView(overlayHolder);
			mWindowManager.addView(overlayHolder, overlayHolder.getLayoutParams());
		}
	}

	/**
	 * Windows are created profile by profile in the order of the enabled list.
	 */
	private void handleGeneralProfileOverlays() {
		for (int i = 0; i < mEnabledGeneralProfiles.size(); i++) {
			pullOverlaysFromDatabase(mEnabledGeneralProfiles.get(i).getId());
		}
	}

	// Action types: 0 enables, 1 disables, 2 or none toggles the profile
	private void handleTaskerRequest(int taskerProfileId) {
		// A profile counts as running when any shown holder carries its id.
		boolean isCurrentDefaultProfileRunning = isProfileRunning(taskerProfileId);

		// For example, ON for profile 7 while profile 7 is already shown does nothing, and OFF for
		// a profile that is not shown does nothing.
		if (currentTaskerActionType != -1) {
			if (currentTaskerActionType != ActionType.TOGGLE) {
				if (currentTaskerActionType == ActionType.ON) {
					if (!isCurrentDefaultProfileRunning) {
						pullOverlaysFromDatabase(taskerProfileId);
					}
				} else if (currentTaskerActionType == ActionType.OFF) {
					if (isCurrentDefaultProfileRunning) {
						removeOverlaysByProfileId(taskerProfileId);
					}
				}
			} else {
				if (isCurrentDefaultProfileRunning) {
					removeOverlaysByProfileId(taskerProfileId);
				} else {
					handleTaskerToggleProfile(taskerProfileId);
				}
			}
		} else {
			if (isCurrentDefaultProfileRunning) {
				removeOverlaysByProfileId(taskerProfileId);
			} else {
				handleTaskerToggleProfile(taskerProfileId);
			}
		}

		// After any change, the service may stop itself if no overlay remains.
		stopServiceIfNoOverlays();
	}

	/**
	 * The current Tasker profile id is updated only when the profile actually had rows to show.
	 */
	private void handleTaskerToggleProfile(int taskerProfileId) {
		boolean createProfileOverlays = pullOverlaysFromDatabase(taskerProfileId);
		if (createProfileOverlays) {
			currentTaskerProfileId = taskerProfileId;
		}
	}

	// Action types: 0 enables, 1 disables, 2 or none toggles the profile
	private void handleShortcutRequest(int shortcutProfileId) {
		// Follows the same decision table as the Tasker path, but reads the shortcut action field.
		boolean isCurrentDefaultProfileRunning = isProfileRunning(shortcutProfileId);

		if (currentShortcutActionType != -1) {
			if (currentShortcutActionType != ActionType.TOGGLE) {
				if (currentShortcutActionType == ActionType.ON) {
					if (!isCurrentDefaultProfileRunning) {
						pullOverlaysFromDatabase(shortcutProfileId);
					}
				} else if (currentShortcutActionType == ActionType.OFF) {
					if (isCurrentDefaultProfileRunning) {
						removeOverlaysByProfileId(shortcutProfileId);
					}
				}
			} else {
				if (isCurrentDefaultProfileRunning) {
					removeOverlaysByProfileId(shortcutProfileId);
				} else {
					handleShortcutToggleProfile(shortcutProfileId);
				}
			}
		} else {
			if (isCurrentDefaultProfileRunning) {
				removeOverlaysByProfileId(shortcutProfileId);
			} else {
				handleShortcutToggleProfile(shortcutProfileId);
			}
		}

		stopServiceIfNoOverlays();
	}

	/**
	 * The current shortcut profile id is updated only when rows for the profile were found and
	 * shown.
	 */
	private void handleShortcutToggleProfile(int shortcutProfileId) {
		boolean createProfileOverlays = pullOverlaysFromDatabase(shortcutProfileId);
		if (createProfileOverlays) {
			currentShortcutProfileId = shortcutProfileId;
		}
	}

	/**
	 * When the application is launched, this creates every stored row of the profile without
	 * checking whether it is already shown. Otherwise it removes that profile's windows.
	 */
	private void handleApplicationProfileOverlays(boolean isApplicationLaunched,
			int profileID) {
		if (isApplicationLaunched) {
			OverlaysTableHandler mOverlaysTableHandler = OverlaysTableHandler.getInstance(context);
			ArrayList<Overlay> overlays = mOverlaysTableHandler.queryByProfileId(profileID);
			for (Overlay mOverlay:overlays) {
				createOverlayView(mOverlay);
			}
		} else {
			if (mOverlays != null && mOverlays.size() > 0) {
				removeOverlaysByProfileId(profileID);
			}
		}

		// The stop check runs one second later on the calling thread's looper. The service stops
		// only if the list is still empty at that moment.
		Handler handler = new Handler();
		Runnable checkStop = new Runnable() {
			@Override
			public void run() {
				stopServiceIfNoOverlays();
			}
		};
		handler.postDelayed(checkStop, 1000);
	}

	/**
	 * Iterator.remove is used because removing from the list inside a for-each loop would throw
	 * ConcurrentModificationException. Each window is detached before its entry is dropped.
	 */
	private void removeOverlaysByProfileId(int profileID) {
		Iterator<OverlayHolder> mOverlaysIterator = mOverlays.iterator();
		while (mOverlaysIterator.hasNext()) {
			OverlayHolder holder = mOverlaysIterator.next();
			Overlay overlayData = holder.getOverlayData();
			if (overlayData.getProfileId() == profileID) {
				mWindowManager.removeView(holder);
				mOverlaysIterator.remove();
			}
		}
	}

	/**
	 * A linear scan that stops at the first holder whose row has the profile id.
	 */
	private boolean isProfileRunning(int profileId) {
		boolean isRunning = false;
		for (int i = 0; i < mOverlays.size(); i++) {
			Overlay mOverlay = mOverlays.get(i).getOverlayData();
			if (mOverlay.getProfileId() == profileId) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * The service stays alive with no overlays when the notification preference is set to always
	 * show.
	 */
	private void stopServiceIfNoOverlays() {
		if (mOverlays != null && mOverlays.size() <= 0
				&& mPrefs.isShowServiceNotification() != NotificationType.NOTIFICATION_TYPE_ALWAYS) {
			stopSelf();
		}
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread, the same thread as the
	 * start commands and the weather handler.
	 */
	public class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BATTERY_PERCENTAGE_INTENT)) {
				boolean charging = intent.getBooleanExtra(BATTERY_CHARGING_DATA, false);
				// If the percentage extra is missing, -1 is passed to the battery views.
				int batteryPct = intent.getIntExtra(BATTERY_PERCENTAGE_DATA, -1);
				updateBatteryOverlays(batteryPct, charging);
			} else if (action.equals(ACTION_APP_PROFILE_STATUS_CHANGED)) {
				int profileID = intent.getIntExtra(OverlayService.EXTRA_PROFILE_ID, -1);
				boolean enabled = intent.getBooleanExtra(OverlayService.EXTRA_STATUS_ENABLED, false);

				OLog.i(TAG, "ACTION_APP_PROFILE_STATUS_CHANGED, profileId: " + profileID + " enabled: " + enabled);

				// An enabled status creates the profile's windows; a disabled one removes them.
				handleApplicationProfileOverlays(enabled, profileID);

			} else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
				// Any orientation other than landscape, including an undefined one, is handled as
				// portrait.
				if (getResources().getConfiguration().orientation ==
						Configuration.ORIENTATION_LANDSCAPE) {

					OLog.d(TAG, "Orientation = LANDSCAPE");
					mOrientation = Configuration.ORIENTATION_LANDSCAPE;

					// Each window is moved and resized to its stored landscape geometry. The
					// holder's params and the window manager's layout are both updated.
					for (OverlayHolder overlayHolder : mOverlays) {
						WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayHolder.getLayoutParams();
						params.x = (int) overlayHolder.getOverlayData().getLocationXLand();
						params.y = (int) overlayHolder.getOverlayData().getLocationYLand();
						params.width = overlayHolder.getOverlayData().getWidthLand();
						params.height = overlayHolder.getOverlayData().getHeightLand();
						overlayHolder.setLayoutParams(params);
						mWindowManager.updateViewLayout(overlayHolder, params);
					}
				} else {
					OLog.d(TAG, "Orientation = PORTRAIT");
					mOrientation = Configuration.ORIENTATION_PORTRAIT;
					for (OverlayHolder overlayHolder : mOverlays) {
						WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayHolder.getLayoutParams();
						params.x = (int) overlayHolder.getOverlayData().getLocationX();
						params.y = (int) overlayHolder.getOverlayData().getLocationY();
						params.width = overlayHolder.getOverlayData().getWidth();
						params.height = overlayHolder.getOverlayData().getHeight();
						overlayHolder.setLayoutParams(params);
						mWindowManager.updateViewLayout(overlayHolder, params);
					}
				}
				// The drag manager is told whether landscape is now active.
				mDragManager.updateOrientation(mOrientation == Configuration.ORIENTATION_LANDSCAPE);
			} else if (action.equals(ACTION_TASKER_GENERAL_PROFILE_CHANGED)) {
				int taskerProfileId = intent.getIntExtra(EXTRA_PROFILE_ID, -1);
				// handleTaskerRequest reads the action from this field, so it must be stored
				// before the call.
				currentTaskerActionType = intent.getIntExtra(EXTRA_PROFILE_ACTION, -1);

				OLog.i(TAG, "Tasker profile requested by broadcast, id: " + taskerProfileId +
						" with action: " + Profiles.getActionType(currentTaskerActionType));

				handleTaskerRequest(taskerProfileId);
			} else if (action.equals(ACTION_SHORTCUT_GENERAL_PROFILE_CHANGED)){
				int shorcutProfileId = intent.getIntExtra(EXTRA_PROFILE_ID, -1);
				// handleShortcutRequest reads this field in the same way, so it is set before the
				// call.
				currentShortcutActionType = intent.getIntExtra(EXTRA_PROFILE_ACTION, -1);

				OLog.i(TAG, "Tasker profile requested by broadcast, id: " + shorcutProfileId +
						" with action: " + Profiles.getActionType(currentShortcutActionType));

				handleShortcutRequest(shorcutProfileId);
			}
		}
	}

	/**
	 * While charging, the view takes the charging state with the percentage; otherwise only the
	 * percentage is updated. Each battery overlay is then relaid out. A row of the BATTERY type is
	 * assumed to hold a BatteryView.
	 */
	private void updateBatteryOverlays(int percentage, boolean isCharging) {
		for (OverlayHolder overlayHolder : mOverlays) {
			Overlay overlayData = overlayHolder.getOverlayData();
			if (overlayData.getType() == OverlayType.BATTERY) {
				if (isCharging) {
					((BatteryView) overlayHolder.getOverlayView()).
					setCharging(overlayData, percentage);
				} else {
					((BatteryView) overlayHolder.getOverlayView()).
					updateBatteryPercentage(overlayData, percentage);
				}
				refreshOverlayHolder(overlayHolder);
			}
		}
	}

	/**
	 * The battery receiver is registered only once, by the first battery overlay, and onDestroy
	 * unregisters it.
	 */
	private void completeBatteryOverlayCreate() {
		if (mBatteryReceiver == null) {
			mBatteryReceiver = new BatteryReceiver();
			mBatteryReceiverFilter = new IntentFilter();
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
			// as soon as it is registered.
			mBatteryReceiverFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			mBatteryReceiverFilter.addAction(Intent.ACTION_POWER_CONNECTED);
			mBatteryReceiverFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			registerReceiver(mBatteryReceiver, mBatteryReceiverFilter);
		}
	}

	/**
	 * The first weather overlay starts a timer that runs at once and then every
	 * WEATHER_UPDATE_INTERVAL; each run clears the fetch flag and checks the weather. Later
	 * weather overlays set the flag instead, so getWeather can only load the cache. With a
	 * 5-hour-old cache, neither of its branches runs, and the new view waits for the next timer
	 * run.
	 */
	private void completeWeatherOverlayCreate() {
		if (weatherTimerTask == null) {
			weatherTimerTask = new Timer();
			weatherTimerTask.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					isGettingWeather = false;
					getWeather();
					OLog.i(TAG, "2 Hours interval - checking if weather requires update");
				}
			}, 0, Consts.WEATHER_UPDATE_INTERVAL);
		} else {
			isGettingWeather = true;
			getWeather();
		}

	}

	private void getWeather() {
		// A value of -1 means no weather has been saved yet.
		long hoursSinceUpdate = Utils.getWeatherTimeSinceUpdate(context);
		boolean requiresUpdate;

		// For example, 1 hour since the update uses the cache, while 3 hours or -1 requires a
		// network update.
		if (hoursSinceUpdate != -1 && hoursSinceUpdate < 2) {
			requiresUpdate = false;
		} else {
			requiresUpdate = true;
		}
		if (!isGettingWeather && requiresUpdate) {
			isGettingWeather = true;
			OLog.i(TAG, "Weather cache empty or requires update. Updating.");
			// With no location, views receive a null result. The flag stays set, so only the next
			// timer run, which clears it first, tries again.
			location = getGPS();
			if (location == null) {
				mResultWeather = null;
				sendWeatherMessage();
			} else {
				WeatherRetriever weatherRetiever = WeatherRetriever.from(this);
				weatherRetiever.getWeatherByCoordinates(location, new WeatherRetriever.OnResultListener() {

					@Override
					public void onSuccess(Result result) {
						OLog.i(TAG, "Weather received");
						isGettingWeather = false;
						// The result is saved so that later calls within two hours can be served
						// by the cache branch.
						mResultWeather = (ResultWeather) result;
						Utils.saveWeatherInformation(context, mResultWeather);
						sendWeatherMessage();
					}

					@Override
					public void onFailure(Exception e) {
						// The flag is cleared, and another fetch starts after a wait on the main
						// looper.
						isGettingWeather = false;
						OLog.i(TAG, "Failed receiving Weather!");
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								getWeather();
							}
						}, WEATHER_RETRY_DELAY);
					}
				});
			}
		} else if (!requiresUpdate) {
			OLog.i(TAG, "Weather loaded from cache. Last update: " + hoursSinceUpdate + " hours ago.");
			// The cache branch loads the saved result and sends it to the views without any
			// network use.
			isGettingWeather = false;
			mResultWeather = Utils.loadWeatherInformation(context);
			sendWeatherMessage();
		}
	}

	/**
	 * Uses the last known network location first and falls back to the last known GPS location; no
	 * new fix is requested. It returns null when neither exists or when the lookup throws, for
	 * example a SecurityException without location permission.
	 */
	private Location getGPS() {
		Location location = null;
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			Location net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (net_loc == null) {
				Location gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (gps_loc != null) {
					location = gps_loc;
				}
			} else {
				location = net_loc;
			}
		} catch (SecurityException e) {
			OLog.e(TAG, "Getting location failed", e);
		} catch (Exception e) {
			OLog.e(TAG, "Getting location failed", e);
		}
		return location;
	}

	/**
	 * Runs on the handler's thread. Each weather view receives the current result, possibly null,
	 * together with its own overlay row.
	 */
	private void updateWeatherViews() {
		for (int i = 0; i < mOverlays.size(); i++) {
			OverlayHolder overlayHolder = mOverlays.get(i);
			View view = overlayHolder.getOverlayView();
			if (view instanceof WeatherView) {
				((WeatherView) view).setWeatherDetails(mResultWeather, mOverlays.get(i).getOverlayData());
				refreshOverlayHolder(overlayHolder);
			}
		}
	}

	/**
	 * Holders whose window is not yet added have null params and are skipped. The width and height
	 * come from the portrait fields in any orientation.
	 */
	private void refreshOverlayHolder(OverlayHolder overlayHolder) {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayHolder.getLayoutParams();
		if (params != null) {
			Overlay overlayData = overlayHolder.getOverlayData();
			overlayHolder.setOverlayData(overlayData);
			params.width = overlayData.getWidth();
			params.height = overlayData.getHeight();
			mWindowManager.updateViewLayout(overlayHolder, params);
		}
	}

	/**
	 * Weather updates go through mHandler, so the views change on its thread even when this is
	 * called from the timer or a fetch callback.
	 */
	private void sendWeatherMessage() {
		Message msg = new Message();
		msg.obj = WEATHER_UPDATED_MESSAGE;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onButtonRemoveClick(OverlayHolder overlayHolder) {
		OverlaysTableHandler overlaysHandler = OverlaysTableHandler.getInstance(context);
		overlaysHandler.delete(overlayHolder.getOverlayData().getId());
		// A widget overlay's id is freed in the host with it.
		if (overlayHolder.getOverlayData().getType() == OverlayType.WIDGET) {
			mAppWidgetHost.deleteAppWidgetId(overlayHolder.getOverlayData().getWidgetId());
		}
		mOverlays.remove(overlayHolder);
		mWindowManager.removeView(overlayHolder);
	}

	@Override
	public void onButtonSettingsClick(OverlayHolder overlayHolder) {
		// The overlay reaches the activity as a string key into DirtyTable. FLAG_ACTIVITY_NEW_TASK
		// is needed to start an activity from a service context.
		String key = DirtyTable.getInstance().put(overlayHolder.getOverlayData());
		Intent intent = new Intent(this, PreferencesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Consts.PREFERENCES_ACTIVITY_FRAGMENT_ID, Consts.PREFERENCES_ACTIVITY_OVERLAY_PREFERENCES);
		intent.putExtra(Consts.OVERLAY_OBJECT_KEY_ARGUMENT, key);
		intent.putExtra(Consts.OVERLAY_TYPE_ID, overlayHolder.getOverlayData().getType());
		startActivity(intent);
	}

	@Override
	public void onEnteredOperationMode(OverlayHolder overlayHolderInOperation) {
		// Switching other holders off leaves at most one holder in operation mode at a time.
		for (OverlayHolder overlayHolder : mOverlays) {
			if (overlayHolder != overlayHolderInOperation) {
				overlayHolder.setOperationModeEnabled(false);
			}
		}
	}

	@Override
	public void onOverlayEdited(OverlayHolder overlayHolder) {
		OverlaysTableHandler overlaysHandler = OverlaysTableHandler.getInstance(context);
		// Writes the holder's current row, including edited geometry, back to the overlays table.
		overlaysHandler.update(overlayHolder.getOverlayData());
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so no later broadcast acts on the windows being
		// removed. Each removal is wrapped in a try block so one failure does not skip the rest.
		super.onDestroy();

		if (mBatteryReceiver != null) {
			unregisterReceiver(mBatteryReceiver);
		}

		if (mServiceReceiver != null) {
			unregisterReceiver(mServiceReceiver);
		}

		if (mWindowManager != null) {
			for (OverlayHolder overlayHolder : mOverlays) {
				try {
					mWindowManager.removeView(overlayHolder);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Weather and battery updates that come later find no window to update.
			mOverlays.clear();
		}
		// Drops queued weather messages and pending fetch retries so none run after the service is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);

		if (weatherTimerTask != null) {
			// Cancelling discards all scheduled runs; a run already in progress still finishes.
			weatherTimerTask.purge();
			weatherTimerTask.cancel();
		}

		mAppWidgetHost.stopListening();
		// The foreground notification is removed with the foreground state.
		stopForeground(true);
	}

}
