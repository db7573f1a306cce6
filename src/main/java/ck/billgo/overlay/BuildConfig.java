package ck.billgo.overlay;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
