/*
 * Lazily created singleton that builds a weather query URL from a location and the service URL
 * stored in Preferences. The request goes to GetTask along with a single-thread executor. A
 * successful body is parsed into a ResultWeather and passed to the caller's listener; a failure
 * passes GetTask's exception through unchanged.
 */
package ck.billgo.overlay.model;

import android.content.Context;
import android.location.Location;

import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.model.dto.Result;
import ck.billgo.overlay.model.dto.ResultWeather;
import ck.billgo.overlay.model.rest.GetTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class WeatherRetriever {

	/**
	 * The first context given to from is kept for the instance's whole lifetime; contexts passed
	 * on later calls are ignored.
	 */
	private static WeatherRetriever mWeatherRetriever = null;
	HttpClient httpclient = null;
	ExecutorService mExcecutor = null;
	Context mContext = null;

	private WeatherRetriever(Context context) {
		mContext = context;
		// Numero de hilos para ejecutar un solo evento. Un get
		mExcecutor = Executors.newFixedThreadPool(1);
	}

	public static WeatherRetriever from(Context context) {
		if (mWeatherRetriever == null) {
			mWeatherRetriever = new WeatherRetriever(context);
		}
		return mWeatherRetriever;
	}

	/**
	 * onSuccess receives an already parsed Result, while onFailure receives whatever exception
	 * GetTask reports.
	 */
	public interface OnResultListener {
		public void onSuccess(Result result);
		
		public void onFailure(Exception e);
	}

	public void getWeatherByCoordinates(Location location,
			final OnResultListener callback) {
		// The query puts latitude and longitude comma-separated in q. For example, 40.4 and -3.7
		// give "?q=40.4,-3.7&format=json&num_of_days=2…", asking for two days.
		HttpGet getRequest = new HttpGet(
				Preferences.from(mContext).getWeatherServiceUrl() + "?q="
						+ location.getLatitude() + ","
						+ location.getLongitude()
						+ "&format=json&num_of_days=2&key=YOUR_WEATHER_API_KEY");
		GetTask get = new GetTask(mContext, getRequest);
		get.exec(mExcecutor, new GetTask.PostCallback() {
			@Override
			public void onSuccess(String body) {
				// Parsing runs inside GetTask's success callback, before the caller's listener is
				// invoked.
				Result result = new ResultWeather();
				result.parseResponse(body);
				callback.onSuccess(result);
			}

			@Override
			public void onFailure(Exception e) {
				callback.onFailure(e);
			}
		});

	}

}
