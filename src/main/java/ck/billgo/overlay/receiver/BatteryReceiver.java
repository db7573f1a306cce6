/*
 * Tracks battery level and charging state from system broadcasts and forwards changes to
 * OverlayService. State lives in this instance, so getBatteryData reflects only broadcasts it has
 * received.
 */
package ck.billgo.overlay.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import ck.billgo.overlay.log.OLog;
import ck.billgo.overlay.model.dto.Battery;
import ck.billgo.overlay.service.OverlayService;

public class BatteryReceiver extends BroadcastReceiver {
	private final String TAG = BatteryReceiver.class.getSimpleName();
	public static final String BATTERY_CHANGED_INTENT = Intent.ACTION_BATTERY_CHANGED;
	public static final String BATTERY_CHARGING_INTENT = Intent.ACTION_POWER_CONNECTED;
	public static final String BATTERY_DISCHARGING_INTENT = Intent.ACTION_POWER_DISCONNECTED;
	private int batteryPercent;
	private boolean isBatteryCharging = false;
	


	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Power connect and disconnect intents carry none of these extras, so the -1 defaults
		// apply there, but only the battery-changed branch uses the result.
		int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean battCharging = false;
		if (plugged > 0) {
			battCharging = true;
		}
		// Division is in float and the cast truncates: level 45 of scale 50 gives 90.0 and so 90,
		// and 199 of 200 gives 99.5 and so 99.
		float ratio = (float)rawlevel / scale * 100.0f;
		int percentage = (int) ratio;
		if (action.equals(BATTERY_CHANGED_INTENT)) { //battery status update
			// The fields start at 0 and false, so a first reading of 0 percent while unplugged
			// sends nothing.
			if (percentage != batteryPercent || battCharging != isBatteryCharging) {
				OLog.i(TAG, "Sending battery data to OverlayService. Battery level: " + percentage + " isCharging: " + battCharging);
				batteryPercent = percentage;
				isBatteryCharging = battCharging;
				context.sendBroadcast(new Intent(OverlayService.BATTERY_PERCENTAGE_INTENT)
					.putExtra(OverlayService.BATTERY_PERCENTAGE_DATA, batteryPercent)
					.putExtra(OverlayService.BATTERY_CHARGING_DATA, isBatteryCharging));
			}
		} else if (action.equals(BATTERY_CHARGING_INTENT)) {
			OLog.i(TAG, "received BATTERY_CHARGING_INTENT");
			// These branches change the flag without broadcasting; the next battery-changed intent
			// then compares against it.
			isBatteryCharging = true;
		} else if (action.equals(BATTERY_DISCHARGING_INTENT)) {
			OLog.i(TAG, "received BATTERY_DISCHARGING_INTENT");
			isBatteryCharging = false;
		}
	}



	public Battery getBatteryData() {
		Battery battery = new Battery();
		battery.setCharging(isBatteryCharging);
		battery.setPercentage(batteryPercent);
		return battery;
	}
}
