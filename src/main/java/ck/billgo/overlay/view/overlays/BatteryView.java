/*
 * Keeps the last level and charging state given by its two setters, each of which redraws through
 * updateView; showData builds the text from these.
 */
package ck.billgo.overlay.view.overlays;

import android.content.Context;

import ck.billgo.overlay.R;
import ck.billgo.overlay.model.dto.Overlay;

/**
 * BATTERY: the battery level, marked while charging.
 */
public class BatteryView extends BaseOverlayView {
	private int mPercentage = -1;
	private boolean mCharging;

	public BatteryView(Context context) {
		super(context, R.drawable.ic_overlay_battery);
	}

	public void setCharging(Overlay overlay, int percentage) {
		show(overlay, percentage, true);
	}

	public void updateBatteryPercentage(Overlay overlay, int percentage) {
		show(overlay, percentage, false);
	}

	private void show(Overlay overlay, int percentage, boolean charging) {
		mCharging = charging;
		mPercentage = percentage;
		updateView(overlay);
	}

	@Override
	protected void showData() {
		// A level of -1 (the start value) or any other negative shows as --%. A charging 80 shows
		// as the overlay_charging string filled with "80%".
		String level = mPercentage < 0 ? "--%" : mPercentage + "%";
		mText.setText(mCharging ? getContext().getString(R.string.overlay_charging, level) : level);
	}
}
