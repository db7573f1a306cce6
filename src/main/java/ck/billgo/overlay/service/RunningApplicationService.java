/*
 * Watches which app is in the foreground and switches overlay profiles to match it. onCreate loads
 * the enabled application profiles once and schedules PackageListenerTask on a Timer thread every
 * second. The task matches the top package against those profiles. It tracks the current and last
 * matched profile in shared fields, so it can tell OverlayService when a profiled app opens or
 * closes, and starts that service if it isn't running. onDestroy cancels the timer.
 */
package ck.billgo.overlay.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import ck.billgo.overlay.config.Consts;
import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.config.Profiles.ProfileType;
import ck.billgo.overlay.config.Profiles.StartType;
import ck.billgo.overlay.database.ProfilesTableHandler;
import ck.billgo.overlay.log.OLog;
import ck.billgo.overlay.model.Utils;
import ck.billgo.overlay.model.dto.Profile;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RunningApplicationService extends Service {
	private static final String TAG = RunningApplicationService.class.getSimpleName();
	private Context context;
	private Timer mTimer;
	private ProfilesTableHandler mProfilesTableHandler;
	private ArrayList<Profile> mProfiles;
	private Preferences mPrefs;
	/**
	 * Marker package name meaning no enabled profile matched the foreground app; the last package
	 * starts with this value, so nothing is closed before a first match.
	 */
	private final String NO_ENABLED_PROFILE_IS_RUNNING = "NoProfileIsRunning";
	private int runningProfileId = -1;
	/**
	 * True between an enable and the matching disable; it stops repeat broadcasts on every
	 * one-second tick while the same app stays in front.
	 */
	private boolean isProfileRunning = false;
	private String currentRunningProfilePackage = NO_ENABLED_PROFILE_IS_RUNNING,
			lastRunningProfilePackage = NO_ENABLED_PROFILE_IS_RUNNING;
	private int lastRunningProfileId = -1;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns no binder, so the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		OLog.i(TAG, "created");
		context = getApplicationContext();
		mProfilesTableHandler = ProfilesTableHandler.getInstance(context);
		mProfiles = mProfilesTableHandler.getEnabledProfiles(ProfileType.APPLICATION);
		mPrefs = Preferences.from(context);
		mTimer = new Timer();
		// Runs the first check at once, then every 1000 ms on the Timer's own thread. mProfiles is
		// not reloaded here, so the list stays as it was in onCreate.
		mTimer.schedule(new PackageListenerTask(), 0, 1000);
		startForeground(Consts.SERVICE_NOTIFICATION_ID, Utils.getNotification(context, true));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Tells OverlayService that profile id was switched on or off.
	 */
	private void sendBroadcast(int id, boolean enabled) {
		Intent intent = new Intent(OverlayService.ACTION_APP_PROFILE_STATUS_CHANGED);
		intent.putExtra(OverlayService.EXTRA_STATUS_ENABLED, enabled);
		intent.putExtra(OverlayService.EXTRA_PROFILE_ID, id);
		sendBroadcast(intent);
	}

	/**
	 * Linear search for the first profile whose app package equals packageName; returns -1 when
	 * the list or the name is null, or nothing matches.
	 */
	private int getProfileLocationByPackage(String packageName) {
		if (mProfiles != null && packageName != null)
			for (int i = 0; i < mProfiles.size(); i++)
				if (mProfiles.get(i).getAppPackage().equals(packageName))
					return i;
		return -1;
	}

	private class PackageListenerTask extends TimerTask {
		@Override
		@SuppressWarnings("deprecation")
		public void run() {
			// if profiles are enabled
			if (mPrefs.getApplicationProfilesState()) {
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				// The first in the list of RunningTasks is always the foreground task. Newer
				// platforms list only this app's own tasks, so the list may be empty; the next
				// run looks again.
				List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
				if (tasks.isEmpty()) {
					return;
				}
				String packageName = tasks.get(0).topActivity.getPackageName();
				int profileLocation = getProfileLocationByPackage(packageName);
				if (mProfiles != null && profileLocation != -1) {
					currentRunningProfilePackage = packageName;
					runningProfileId = mProfiles.get(profileLocation).getId();
					if (!isProfileRunning)
						OLog.i(TAG,
								packageName + " is Running and has an enabled profile. Last Running profile: "
										+ lastRunningProfilePackage);
				} else {
					currentRunningProfilePackage = NO_ENABLED_PROFILE_IS_RUNNING;
					runningProfileId = -1;
					if (isProfileRunning)
						OLog.i(TAG, packageName + " is Running and has NO enabled profile.");
				}

				// Closes the last profile when the foreground moved off it. Example: app A (id 5)
				// was open and the launcher comes up; runningProfileId is -1, which differs from
				// 5, so 5 is disabled. If app B (id 7) comes up instead, 5 is disabled here and 7
				// is enabled below on the same tick.
				if (isProfileRunning && lastRunningProfileId != runningProfileId
						&& !lastRunningProfilePackage.equals(NO_ENABLED_PROFILE_IS_RUNNING)
						&& currentRunningProfilePackage != lastRunningProfilePackage) {
					isProfileRunning = false;
					sendBroadcast(lastRunningProfileId, false);
					OLog.i(TAG, lastRunningProfilePackage + " Running profile application is now closed.");
				}
				// Holds only on a tick where a profile matched, so profileLocation is a valid
				// index on the next lines.
				if (packageName.equals(currentRunningProfilePackage) && !isProfileRunning) {
					isProfileRunning = true;
					lastRunningProfilePackage = currentRunningProfilePackage;
					lastRunningProfileId = runningProfileId = mProfiles.get(profileLocation).getId();
					// If the service already runs, a broadcast switches the profile; otherwise the
					// service is started with the profile id and APPLICATION start type.
					if (Utils.isOverlayServiceRunning(context))
						sendBroadcast(runningProfileId, true);
					else
						context.startService(new Intent(context, OverlayService.class)
								.putExtra(OverlayService.EXTRA_START_TYPE, StartType.APPLICATION)
								.putExtra(OverlayService.EXTRA_PROFILE_ID, runningProfileId));
					OLog.i(TAG, packageName + " Running profile application is now open.");
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			// Cancelling stops future ticks; purge drops the cancelled task from the timer's
			// queue.
			mTimer.cancel();
			mTimer.purge();
		}
	}
}
