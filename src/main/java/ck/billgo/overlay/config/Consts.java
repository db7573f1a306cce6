/*
 * Gathers the constant values other classes share: key names for passing data between screens, two
 * notification action values, broadcast action strings, timing thresholds and a few small code
 * groups. All fields are static final constants and hold no state. Strings and primitives set from
 * constant expressions are inlined into the classes that read them, so a change here only reaches
 * code that is recompiled.
 */
package ck.billgo.overlay.config;

public class Consts {
    public static final String TAG = "Overlays";

    public static final int     SERVICE_NOTIFICATION_ID             = 147;
    /**
     * Preferences.getServiceNotificationAction returns SERVICE_NOTIFICATION_ACTION_OPEN_APP when
     * no action is stored, so it is the effective default of these two values.
     */
    public static final String  SERVICE_NOTIFICATION_ACTION_OPEN_APP = "prefs_notification_action_value_open_app";
    public static final String  SERVICE_NOTIFICATION_ACTION_TOGGLE   = "prefs_notification_action_value_open_toggle";
    public static final boolean DEBUG_STATUS                          = false;

    public static final String OVERLAY_TYPE_ID               = "overlayTypeId";
    public static final String OVERLAY_ID                    = "overlayId";
    public static final String OVERLAY_CLICK_ACTION_ARGUMENT = "overlayClickActionKey";
    public static final String OVERLAY_OBJECT_KEY_ARGUMENT   = "overlayObjectKey";

    public static final String PROFILE_EDIT_ARGUMENT       = "profileEditKey";
    public static final String PROFILE_OBJECT_KEY_ARGUMENT = "profileObjectKey";
    public static final String PROFILE_TYPE_ARGUMENT       = "profileTypeKey";

    // Broadcasts to the main screen: reload the profile lists, or come back in the new theme
    public static final String PROFILE_SAVED_INTENT       = "com.applay.overylay.config.Consts.PROFILE_SAVED_INTENT";
    public static final String RESTART_APPLICATION_INTENT = "com.applay.overylay.config.Consts.RESTART_APPLICATION_INTENT";

    // Communication between the Overlays and Overlays Pro application
    public static final String OTHER_PACKAGE                   = "ck.billgo.overlay.pro";
    /**
     * Built by concatenation at compile time, so it reads OTHER_PACKAGE followed by
     * ".REQUEST_VALIDATION" and follows any change to OTHER_PACKAGE.
     */
    public static final String REQUEST_PRO_KEY_VALIDATION      = OTHER_PACKAGE + ".REQUEST_VALIDATION";

    /**
     * 2 * 60 * 60 * 1000 = 7,200,000, which is two hours if read as milliseconds and stays well
     * inside int range.
     */
    public final static int  WEATHER_UPDATE_INTERVAL         = 2 * 60 * 60 * 1000;
    public static final long LONG_CLICK_VIBRATION_DURATION  = 50;
    public static final int  LONG_CLICK_INTERVAL            = 500;
    public static final float LONG_CLICK_DISTANCE_INTERRUPT = 5;

    // Different preferences activity fragment types
    public static final int    PREFERENCES_ACTIVITY_GENERAL_PREFERENCES = 0;
    public static final int    PREFERENCES_ACTIVITY_OVERLAY_PREFERENCES = 1;
    public static final String PREFERENCES_ACTIVITY_FRAGMENT_ID         = "preferencesActivityFragmentId";

    // Other values
    public static final String TASKER_ACTION_TYPE             = "taskerActionType";
    public static final String CURRENT_SCREEN_ORIENTATION     = "currentScreenOrientation";
    public static final String WEATHER_INFORMATION_FILENAME   = "weatherInformation";
    /**
     * A value joined with this token only splits back correctly if none of its parts contains the
     * token itself.
     */
    public static final String SEPARATOR                      = "<<<@>>>";

    // Other classes
    public class NotificationType {
        /**
         * Preferences.isShowServiceNotification maps the stored notification setting to one of
         * these three codes, falling back to NOTIFICATION_TYPE_ALWAYS.
         */
        public static final int NOTIFICATION_TYPE_ALWAYS  = 0;
        public static final int NOTIFICATION_TYPE_VISIBLE = 1;
        public static final int NOTIFICATION_TYPE_NEVER = 2;
    }
}
