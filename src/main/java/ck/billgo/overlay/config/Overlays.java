/*
 * Defines the integer codes for overlay kinds, clock hour format and temperature unit, plus two
 * static lookups keyed by the overlay kind code. Both lookups switch over the same eight kind
 * codes, so a new kind needs a case in each of them. Preferences stores the hour format and
 * temperature unit as booleans and turns them back into the codes in HoursFormat and
 * TemperatureUnit on read.
 */
package ck.billgo.overlay.config;

public class Overlays {
    public class OverlayType {
        public static final int WIDGET     = 0;
        public static final int CLOCK_DATE = 1;
        public static final int BATTERY    = 2;
        public static final int WEATHER    = 3;
        public static final int MISSED_CALL = 4;
        public static final int UNREAD_SMS = 5;
        public static final int CAMERA = 6;
        public static final int SHORTCUT = 7;
    }

    public class HoursFormat {
        public static final int TWELVE_HOURS     = 0;
        public static final int TWENTY_FOUR_HOURS = 1;
    }

    /**
     * Preferences stores true for CELCIUS and false for FAHRENHEIT, and reads an unset value as
     * CELCIUS.
     */
    public class TemperatureUnit {
        public static final int FAHRENHEIT = 0;
        public static final int CELCIUS    = 1;
    }

    /**
     * Each known kind code gets a fixed display label. Any other value, such as 8 or -1, matches
     * no case and the method returns null, so callers must check for it.
     */
    public static String getOverlayStringType(int type) {
        String overlayName = null;
        switch (type) {
            case OverlayType.WIDGET:
                overlayName = "小部件";
                break;
            case OverlayType.CLOCK_DATE:
                overlayName = "时钟";
                break;
            case OverlayType.BATTERY:
                overlayName = "电池";
                break;
            case OverlayType.WEATHER:
                overlayName = "天气";
                break;
            case OverlayType.MISSED_CALL:
                overlayName = "未接电话";
                break;
            case OverlayType.CAMERA:
                overlayName = "相机";
                break;
            case OverlayType.UNREAD_SMS:
                overlayName = "未读信息";
                break;
            case OverlayType.SHORTCUT:
                overlayName = "快捷方式";
                break;
        }
        return overlayName;
    }

    /**
     * Only WIDGET and CAMERA yield true. Every other known code yields false, and so does any
     * unknown code, because the variable starts false.
     */
    public static boolean isResizeAllowedForType(int type) {
        boolean isResizeAllowed = false;
        switch (type) {
            case OverlayType.WIDGET:
                isResizeAllowed = true;
                break;
            case OverlayType.CLOCK_DATE:
                isResizeAllowed = false;
                break;
            case OverlayType.BATTERY:
                isResizeAllowed = false;
                break;
            case OverlayType.WEATHER:
                isResizeAllowed = false;
                break;
            case OverlayType.MISSED_CALL:
                isResizeAllowed = false;
                break;
            case OverlayType.UNREAD_SMS:
                isResizeAllowed = false;
                break;
            case OverlayType.CAMERA:
                isResizeAllowed = true;
                break;
            case OverlayType.SHORTCUT:
                isResizeAllowed = false;
        }
        return isResizeAllowed;
    }
}
