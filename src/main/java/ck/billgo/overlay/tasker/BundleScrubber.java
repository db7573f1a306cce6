package ck.billgo.overlay.tasker;

import android.content.Intent;
import android.os.Bundle;

/**
 * Class for scrubbing {@link Bundle}s and {@link Intent}s of illegal state.
 * <p>
 * If the contents of a {@link Bundle} cannot be deserialized, then the {@link Bundle} is illegal and will be cleared.
 * 
 */
public final class BundleScrubber {

    /**
     * Scrub the extras of an {@link Intent}.
     * 
     * @param intent Scrub any {@link Bundle}s found by looking at the extras of {@code intent}.
     * @return {@code true} if a Bundle was cleared and {@code false} otherwise.
     */
    public static boolean scrub(final Intent intent) {
        // A null Intent counts as nothing cleared.
        return (null == intent) ? false : scrub(intent.getExtras());
    }

    /**
     * Scrubs a {@link Bundle}. If its contents cannot be deserialized, then the {@link Bundle}
     * will be cleared.
     * 
     * @param bundle A Bundle to scrub.
     * @return {@code true} if a Bundle was cleared and {@code false} otherwise.
     */
    public static boolean scrub(final Bundle bundle) {
        boolean cleared = false;

        // A null bundle is left alone and reports false.
        if (null != bundle) {
            // Any exception while unparceling counts as malformed, not only class-not-found.
            try {

                /*
                 * Take note, the following logic relies on a side effect of the Bundle class. When the Bundle reads
                 * its extras, it will try to deserialize them. That operation is where a malformed Parcelable
                 * will lead to an exception.
                 */
                bundle.containsKey(null);
            } catch (final Exception e) {
                // Clearing drops every extra, including readable ones, so callers see an empty
                // bundle rather than a partial one.
                bundle.clear();
                cleared = true;
            }
        }//bundle

        return cleared;
    }
}
