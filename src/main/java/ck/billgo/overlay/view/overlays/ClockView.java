/*
 * The receiver is registered only while the view is attached, so a detached clock gets no updates.
 * On attach the text is redrawn at once instead of waiting for the next minute.
 */
package ck.billgo.overlay.view.overlays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ck.billgo.overlay.config.Overlays;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * CLOCK_DATE: the time, 24 h or 12 h by the overlay's format, and the date; kept current while
 * shown.
 */
public class ClockView extends BaseOverlayView {
	private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showData();
		}
	};

	public ClockView(Context context) {
		super(context, 0);
	}

	@Override
	protected void showData() {
		// With no Overlay yet, or with any other format, the 12-hour form is used, for example
		// 3:05 PM instead of 15:05.
		boolean twentyFour = mOverlay != null
				&& mOverlay.getFormat() == Overlays.HoursFormat.TWENTY_FOUR_HOURS;
		Date now = new Date();
		String time = new SimpleDateFormat(twentyFour ? "HH:mm" : "h:mm a", Locale.getDefault()).format(now);
		mText.setText(time + "\n" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(now));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// TIME_TICK arrives every minute and only to receivers registered in code; the other two
		// actions cover manual clock and time-zone changes.
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		getContext().registerReceiver(mTimeReceiver, filter);
		showData();
	}

	@Override
	protected void onDetachedFromWindow() {
		getContext().unregisterReceiver(mTimeReceiver);
		super.onDetachedFromWindow();
	}
}
