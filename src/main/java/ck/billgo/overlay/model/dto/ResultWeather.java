/*
 * Reads a weather JSON response and keeps the current temperature in both scales as strings, a
 * numeric condition code and a text description. parseResponse walks into data, then the first
 * current_condition entry, then the first weatherDesc entry, assigning fields as it goes; the
 * getters return whatever that left, and the setters allow filling the object without parsing.
 */
package ck.billgo.overlay.model.dto;

import ck.billgo.overlay.log.OLog;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultWeather extends Result implements Serializable {
	private final String TAG = ResultWeather.class.getSimpleName();
	
	private final String PARAM_RESULT = "data";
	private final String PARAM_CURRENT_CONDITIONS = "current_condition";
	private final String PARAM_VALUE = "value";
	
	private final String PARAM_CELCIUS = "temp_C";
	private final String PARAM_FAHRENHEIT = "temp_F";
	private final String PARAM_DESCRIPTION_ARRAY = "weatherDesc";
	private final String PARAM_CODE = "weatherCode";
	
	
	private String degreesCelcius;
	private String degreesFahrenheit;
	private String weatherDescription;
	private int weatherCode;
	private static final long serialVersionUID = 569661437897116730L;

	@Override
	public void parseResponse(String response) {
		OLog.i(TAG, "Weather response: " + response);
		JSONObject result = null;
		JSONObject data = null;
		JSONArray currentConditions = null;
		try {
			// Example:
			// {"data":{"current_condition":[{"temp_C":"12","temp_F":"54","weatherCode":200,"weatherDesc":[{"value":"Rain"}]}]}}
			// yields 12, 54, 200 and Rain.
			result = new JSONObject(response);
			data = result.getJSONObject(PARAM_RESULT);
			currentConditions = data.getJSONArray(PARAM_CURRENT_CONDITIONS);
			// Only index 0 is read; any further entries in the array are ignored.
			JSONObject currentConditionsObj = (JSONObject) currentConditions.get(0);
			degreesCelcius = currentConditionsObj.getString(PARAM_CELCIUS);
			degreesFahrenheit = currentConditionsObj.getString(PARAM_FAHRENHEIT);
			weatherCode = currentConditionsObj.getInt(PARAM_CODE);
			JSONArray descriptionArray = currentConditionsObj.getJSONArray(PARAM_DESCRIPTION_ARRAY);
			weatherDescription = ((JSONObject) descriptionArray.get(0)).getString(PARAM_VALUE);
		} catch (JSONException e) {
			// A missing key stops parsing at that point: fields assigned before it keep their new
			// values, the rest keep their earlier ones, and no error reaches the caller.
			OLog.e(TAG, "Error parsing weather JSON", e);
		}
	}

	public String getDegreesCelcius() {
		return degreesCelcius;
	}

	public void setDegreesCelcius(String degreesCelcius) {
		this.degreesCelcius = degreesCelcius;
	}

	public String getDegreesFahrenheit() {
		return degreesFahrenheit;
	}

	public void setDegreesFahrenheit(String degreesFahrenheit) {
		this.degreesFahrenheit = degreesFahrenheit;
	}

	public String getWeatherDescription() {
		return weatherDescription;
	}

	public void setWeatherDescription(String weatherDescription) {
		this.weatherDescription = weatherDescription;
	}

	public int getWeatherCode() {
		return weatherCode;
	}

	public void setWeatherCode(int weatherCode) {
		this.weatherCode = weatherCode;
	}
}
