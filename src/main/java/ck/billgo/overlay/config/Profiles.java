/*
 * Defines integer codes for profile type, for how a profile was started and for what an action
 * does to it, plus a label lookup for the action codes.
 */
package ck.billgo.overlay.config;

public class Profiles {
    public class ProfileType {
        public static final int GENERAL     = 0;
        public static final int APPLICATION = 1;
        /**
         * Negative, so it cannot collide with GENERAL or APPLICATION.
         */
        public static final int ALL         = -1;
    }

    public class StartType {
        public static final int TASKER      = 0;
        public static final int APPLICATION = 1;
        public static final int SHORTCUT    = 2;
    }

    public class ActionType {
        public static final int ON     = 0;
        public static final int OFF    = 1;
        public static final int TOGGLE = 2;
    }

    /**
     * ON, OFF and TOGGLE get fixed labels. Any other code returns the empty string, not null,
     * unlike Overlays.getOverlayStringType.
     */
    public static String getActionType(int profileValue) {
        String actionType = "";
        switch (profileValue) {
            case ActionType.ON:
                actionType = "打开";
                break;
            case ActionType.OFF:
                actionType = "关闭";
                break;
            case ActionType.TOGGLE:
                actionType = "切换";
                break;
        }
        return actionType;
    }
}
