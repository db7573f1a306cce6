/*
 * Gives typed read and write access to the app's default SharedPreferences through one lazily
 * created shared instance, so callers deal in booleans, ints and codes instead of key strings.
 * Each getter falls back to a fixed default when nothing is stored under its key, and each setter
 * writes one key and saves it with commit(). The temperature unit and hour format are kept as
 * booleans and turned into Overlays codes on read. The notification mode is a string matched
 * against string resources, which is why the instance holds a Context. Obtain the instance with
 * from() before calling anything else.
 */
package ck.billgo.overlay.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ck.billgo.overlay.R;

@SuppressWarnings("JavaDoc")
public class Preferences {
    /**
     * Set by the first from() call and returned by every later one for the life of the process.
     */
    private static Preferences mInstance = null;

    // Keys
    private final String KEY_FIRST_APPLICATION_RUN       = "prefs_first_application_run";
    private final String KEY_NEXUS_DIALOG_SHOWN          = "prefs_nexus_dialog_shown";
    private final String KEY_GENERAL_PROFILES_STATE      = "prefs_general_profiles_state";
    private final String KEY_APPLICATION_PROFILES_STATE  = "prefs_application_profiles_state";
    private final String KEY_GENERAL_PROFILE_EXIST       = "prefs_general_profile_exist";
    private final String KEY_APPLICATION_PROFILE_EXIST   = "prefs_application_profile_exist";
    private final String KEY_PRO_APPLICATION_INSTALLED   = "prefs_pro_application_installed";
    private final String KEY_PRO_APPLICATION_PURCHASED   = "prefs_pro_application_purchased";
    private final String KEY_TUTORIAL_SEEN               = "prefs_tutorial_seen";
    private final String KEY_CLICKABLE                   = "prefs_clickable";
    private final String KEY_CLICK_ACTION                = "prefs_click_action";
    private final String KEY_TEXT_SIZE                   = "prefs_text_size";
    private final String KEY_TEXT_COLOR                  = "prefs_text_color";
    private final String KEY_BACKGROUND_COLOR            = "prefs_background_color";
    private final String KEY_TRANSPARENCY                = "prefs_transparency";
    private final String KEY_SHOW_ICON                   = "prefs_show_icon";
    private final String KEY_TEMPERATURE_UNIT            = "prefs_temperature_unit";
    private final String KEY_HOURS_FORMAT                = "prefs_hours_format";
    private final String KEY_SHOW_LABEL                  = "prefs_show_text";
    private final String KEY_ICON_SIZE                   = "prefs_icon_size";
    private final String KEY_APPLICATION_THEME           = "prefs_theme";
    private final String KEY_START_ON_BOOT               = "prefs_start_on_boot";
    private final String KEY_SHOW_NOTIFICATION           = "prefs_show_notification_new";
    private final String KEY_NOTIFICATION_ACTION         = "prefs_notification_action";
    private final String KEY_ALLOW_EDIT                  = "prefs_service_edit";
    private final String KEY_ERROR_REPORT                = "prefs_error_report";
    private final String KEY_WEATHER_SERVICE_URL         = "prefs_weather_service_url";

    // Default parameters
    private final boolean DEF_BOOLEAN_VALUE_TRUE          = true;
    private final boolean DEF_BOOLEAN_VALUE_FALSE         = false;
    /**
     * Default for the notification mode. isShowServiceNotification turns it into
     * NOTIFICATION_TYPE_ALWAYS unless it equals one of the two resource strings checked there.
     */
    private final String  DEF_APPLICATION_THEME           = "prefs_theme_holo_light_dark";
    private final String  DEF_SHOW_NOTIFICATION            = "prefs_show_notification_always";
    private final String  DEF_WEATHER_SERVICE_URL          = "http://free.worldweatheronline.com/feed/weather.ashx";

    // Variables
    private Context           context;
    private SharedPreferences mPrefs = null;

    private Preferences(Context context) {
        this.context = context;
        this.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The Context passed on the first call is the one kept. The argument of every later call is
     * ignored, because the existing instance is returned unchanged.
     */
    public static Preferences from(Context context) {
        if (mInstance == null) {
            mInstance = new Preferences(context);
        }

        return mInstance;
    }

    public boolean isFirstApplicationRun() {
        // Reads true until setFirstApplicationRun(false) has been stored.
        return mPrefs.getBoolean(KEY_FIRST_APPLICATION_RUN, DEF_BOOLEAN_VALUE_TRUE);

    }

    public boolean wasTutorialSeen() {
        return mPrefs.getBoolean(KEY_TUTORIAL_SEEN, DEF_BOOLEAN_VALUE_FALSE);
    }

    public boolean wasNexusDialogShown() {
        return mPrefs.getBoolean(KEY_NEXUS_DIALOG_SHOWN, DEF_BOOLEAN_VALUE_FALSE);
    }

    public boolean isProApplicationInstalled() {
        return mPrefs.getBoolean(KEY_PRO_APPLICATION_INSTALLED, DEF_BOOLEAN_VALUE_FALSE);

    }

    public boolean isProApplicationPurchased() {
        return mPrefs.getBoolean(KEY_PRO_APPLICATION_PURCHASED, DEF_BOOLEAN_VALUE_FALSE);
    }

    public boolean getGeneralProfilesState() {
        // Defaults to true, so general profiles count as enabled until setGeneralProfilesState
        // stores false.
        return mPrefs.getBoolean(KEY_GENERAL_PROFILES_STATE, DEF_BOOLEAN_VALUE_TRUE);

    }

    // Service: Application Profiles
    public boolean getApplicationProfilesState() {
        return mPrefs.getBoolean(KEY_APPLICATION_PROFILES_STATE, DEF_BOOLEAN_VALUE_TRUE);
    }

    // Service: General profiles exists
    public boolean hasAtLeastOneGeneralProfile() {
        // Defaults to true, so before the matching setter has run this reports that a profile
        // exists.
        return mPrefs.getBoolean(KEY_GENERAL_PROFILE_EXIST, DEF_BOOLEAN_VALUE_TRUE);

    }

    // Service: Application profiles exists
    public boolean hasAtLeastOneApplicationProfile() {
        return mPrefs.getBoolean(KEY_APPLICATION_PROFILE_EXIST, DEF_BOOLEAN_VALUE_TRUE);

    }

    // Application theme
    public String getApplicationTheme() {
        return mPrefs.getString(KEY_APPLICATION_THEME, DEF_APPLICATION_THEME);
    }

    public boolean isStartAppOnBoot(){
        return mPrefs.getBoolean(KEY_START_ON_BOOT, DEF_BOOLEAN_VALUE_TRUE);
    }

    // Service: Show notification
    public int isShowServiceNotification() {
        // The stored string is compared with two resource strings. A match on the visible one
        // gives 1 and a match on the never one gives 2. Anything else, including the default,
        // gives 0 (ALWAYS).
        String notificationPreference = mPrefs.getString(KEY_SHOW_NOTIFICATION, DEF_SHOW_NOTIFICATION);
        int    result                 = Consts.NotificationType.NOTIFICATION_TYPE_ALWAYS;
        if (notificationPreference.equals(context.getString(R.string.prefs_key_show_notification_visible))) {
            result = Consts.NotificationType.NOTIFICATION_TYPE_VISIBLE;
        } else if (notificationPreference.equals(context.getString(R.string.prefs_key_show_notification_never))) {
            result = Consts.NotificationType.NOTIFICATION_TYPE_NEVER;
        }

        return result;
    }

    // Service: Get action associated with notification
    public String getServiceNotificationAction() {
        // Falls back to Consts.SERVICE_NOTIFICATION_ACTION_OPEN_APP when no action is stored.
        return mPrefs.getString(KEY_NOTIFICATION_ACTION, Consts.SERVICE_NOTIFICATION_ACTION_OPEN_APP);
    }

    // Service: Is edit mode allowed
    public boolean isEditModeAllowed() {
        return mPrefs.getBoolean(KEY_ALLOW_EDIT, DEF_BOOLEAN_VALUE_TRUE);
    }

    // Service: Is error reporting allowed
    public boolean isErrorReportingAllowed() {
        return mPrefs.getBoolean(KEY_ERROR_REPORT, DEF_BOOLEAN_VALUE_TRUE);
    }

    // Global: Is overlay clickable
    public boolean isOverlayClickable() {
        return mPrefs.getBoolean(KEY_CLICKABLE, true);
    }

    public String getOverlayClickAction() {
        // Returns null when no click action is stored, so callers must handle a missing action.
        return mPrefs.getString(KEY_CLICK_ACTION, null);
    }

    public int getOverlayTextSize() {
        return mPrefs.getInt(KEY_TEXT_SIZE, 16);
    }

    public int getOverlayTextColor() {
        // The hex literal exceeds the positive int range, so the default is a negative int. Text
        // and background share this default, so with neither set both read back the same value.
        return mPrefs.getInt(KEY_TEXT_COLOR, 0xff6699cc);
    }

    public int getOverlayBackgroundColor() {
        return mPrefs.getInt(KEY_BACKGROUND_COLOR, 0xff6699cc);
    }

    public int getOverlayTransparency() {
        // Default is 20. Neither this getter nor setOverlayTransparency bounds the stored number.
        return mPrefs.getInt(KEY_TRANSPARENCY, 20);
    }

    public boolean isOverlayShowIcon() {
        return mPrefs.getBoolean(KEY_SHOW_ICON, true);

    }

    // Weather
    public int getOverlayTemperatureUnit() {
        // A stored true, or nothing stored, reads as CELCIUS; a stored false reads as FAHRENHEIT.
        boolean value = mPrefs.getBoolean(KEY_TEMPERATURE_UNIT, true);
        if (!value) {
            return Overlays.TemperatureUnit.FAHRENHEIT;
        } else {
            return Overlays.TemperatureUnit.CELCIUS;
        }
    }

    public String getWeatherServiceUrl() {
        return mPrefs.getString(KEY_WEATHER_SERVICE_URL, DEF_WEATHER_SERVICE_URL);
    }

    public int getOverlayHoursFormat() {
        // Same scheme as the temperature unit: true or unset gives TWENTY_FOUR_HOURS, and false
        // gives TWELVE_HOURS.
        boolean value = mPrefs.getBoolean(KEY_HOURS_FORMAT, true);
        if (!value) {
            return Overlays.HoursFormat.TWELVE_HOURS;
        } else {
            return Overlays.HoursFormat.TWENTY_FOUR_HOURS;
        }
    }

    public boolean isOverlayShowText() {
        return mPrefs.getBoolean(KEY_SHOW_LABEL, true);
    }

    public int getOverlayIconSize() {
        return mPrefs.getInt(KEY_ICON_SIZE, 48);
    }

    public void setFirstApplicationRun(boolean enabled) {
        // commit() writes synchronously before returning. Its success flag is not passed back, and
        // every setter below works the same way.
        mPrefs.edit().putBoolean(KEY_FIRST_APPLICATION_RUN, enabled).commit();
    }

    public void setTutorialSeen(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_TUTORIAL_SEEN, enabled).commit();
    }

    public void setNexusDialogShown(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_NEXUS_DIALOG_SHOWN, enabled).commit();
    }

    public void setProApplicationInstalled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_PRO_APPLICATION_INSTALLED, enabled).commit();
    }

    public void setProApplicationPurchased(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_PRO_APPLICATION_PURCHASED, enabled).commit();
    }

    public void setGeneralProfilesState(boolean state) {
        mPrefs.edit().putBoolean(KEY_GENERAL_PROFILES_STATE, state).commit();
    }

    public void setApplicationProfilesState(boolean state) {
        mPrefs.edit().putBoolean(KEY_APPLICATION_PROFILES_STATE, state).commit();
    }

    public void setHasAtLeastOneGeneralProfile(boolean state) {
        mPrefs.edit().putBoolean(KEY_GENERAL_PROFILE_EXIST, state).commit();
    }

    public void setHasAtLeastOneApplicationProfile(boolean state) {
        mPrefs.edit().putBoolean(KEY_APPLICATION_PROFILE_EXIST, state).commit();
    }

    public void setOverlayClickable(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_CLICKABLE, enabled).commit();
    }

    public void setOverlayClickAction(String action) {
        // Under SharedPreferences rules, passing null removes the key, after which
        // getOverlayClickAction returns null again.
        mPrefs.edit().putString(KEY_CLICK_ACTION, action).commit();
    }

    public void setOverlayTextSize(int textSize) {
        mPrefs.edit().putInt(KEY_TEXT_SIZE, textSize).commit();
    }

    public void setOverlayTextColor(int textColor) {
        mPrefs.edit().putInt(KEY_TEXT_COLOR, textColor).commit();
    }

    public void setOverlayBackgroundColor(int backgroundColor) {
        mPrefs.edit().putInt(KEY_BACKGROUND_COLOR, backgroundColor).commit();
    }

    public void setOverlayTransparency(int transparency) {
        mPrefs.edit().putInt(KEY_TRANSPARENCY, transparency).commit();
    }

    public void setOverlayShowIcon(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_SHOW_ICON, enabled).commit();
    }

    public void setOverlayTemperatureUnit(int unit) {
        // Any code other than CELCIUS, including an invalid one such as 5, is stored as false and
        // reads back as FAHRENHEIT.
        if (unit == Overlays.TemperatureUnit.CELCIUS) {
            mPrefs.edit().putBoolean(KEY_TEMPERATURE_UNIT, true).commit();
        } else {
            mPrefs.edit().putBoolean(KEY_TEMPERATURE_UNIT, false).commit();
        }
    }

    public void setOverlayHoursFormat(int format) {
        // Any code other than TWENTY_FOUR_HOURS is stored as false, so an invalid format such as 7
        // reads back as TWELVE_HOURS.
        if (format == Overlays.HoursFormat.TWENTY_FOUR_HOURS) {
            mPrefs.edit().putBoolean(KEY_HOURS_FORMAT, true).commit();
        } else {
            mPrefs.edit().putBoolean(KEY_HOURS_FORMAT, false).commit();
        }
    }

    public void setOverlayShowText(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_SHOW_LABEL, enabled).commit();
    }

    public void setOverlayIconSize(int iconSize) {
        mPrefs.edit().putInt(KEY_ICON_SIZE, iconSize).commit();
    }
}
