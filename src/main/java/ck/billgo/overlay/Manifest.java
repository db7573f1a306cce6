/*
 * Defines the app's custom permission name as a string constant.
 */
package ck.billgo.overlay;

public final class Manifest {

    public static final class permission {
        public static final String RESPOND = "ck.billgo.overlay.permission.RESPOND";
    }
}
