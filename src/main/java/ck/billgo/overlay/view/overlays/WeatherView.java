/*
 * Shows weather as text in three states: loading, no data, or the temperature with its
 * description. setLoadingView sets the loading flag and redraws at once. setWeatherDetails clears
 * the flag, keeps the result and runs updateView with the overlay, so the stored overlay decides
 * the unit shown.
 */
package ck.billgo.overlay.view.overlays;

import android.content.Context;

import ck.billgo.overlay.R;
import ck.billgo.overlay.config.Overlays;
import ck.billgo.overlay.model.dto.Overlay;
import ck.billgo.overlay.model.dto.ResultWeather;

/**
 * WEATHER: the temperature in the overlay's unit and the description.
 */
public class WeatherView extends BaseOverlayView {
	private boolean mLoading;
	private ResultWeather mWeather;

	public WeatherView(Context context) {
		super(context, R.drawable.ic_overlay_weather);
	}

	public void setLoadingView() {
		mLoading = true;
		showData();
	}

	public void setWeatherDetails(ResultWeather weather, Overlay overlay) {
		mLoading = false;
		mWeather = weather;
		updateView(overlay);
	}

	@Override
	protected void showData() {
		// Loading is checked first, so a result stored earlier is hidden while a new one loads.
		if (mLoading) {
			mText.setText(R.string.overlay_loading);
		} else if (mWeather == null) {
			mText.setText(R.string.overlay_no_weather);
		} else if (mOverlay != null && mOverlay.getFormat() == Overlays.TemperatureUnit.FAHRENHEIT) {
			mText.setText(mWeather.getDegreesFahrenheit() + "°F\n" + mWeather.getWeatherDescription());
		} else {
			mText.setText(mWeather.getDegreesCelcius() + "°C\n" + mWeather.getWeatherDescription());
		}
	}
}
