package ck.billgo.overlay.tasker;

import android.app.Activity;

/**
 * Base of the Tasker/Locale plug-in edit screen.
 */
public abstract class AbstractPluginActivity extends Activity {
}
