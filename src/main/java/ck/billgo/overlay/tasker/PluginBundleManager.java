package ck.billgo.overlay.tasker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import ck.billgo.overlay.log.OLog;
import ck.billgo.overlay.model.Utils;

/**
 * Builds and checks the plug-in bundle passed through the host. Both sides depend on exactly these
 * two keys.
 */
public final class PluginBundleManager {
	/**
	 * Type: {@code String}.
	 * <p>
	 * String message holding the profile id and action.
	 */
	public static final String BUNDLE_EXTRA_STRING_MESSAGE = "ck.billgo.overlay.extra.STRING_MESSAGE"; //$NON-NLS-1$
	/**
	 * Type: {@code int}.
	 * <p>
	 * versionCode of the plug-in that saved the Bundle.
	 */
	public static final String BUNDLE_EXTRA_INT_VERSION_CODE = "ck.billgo.overlay.extra.INT_VERSION_CODE"; //$NON-NLS-1$
	
	/**
	 * @param bundle bundle to inspect
	 * @return {@code true} if the Bundle is valid, {@code false} if the bundle is invalid.
	 */
	public static boolean isBundleValid(final Bundle bundle)
	{
		// getBundleExtra gives null when the host sent no plug-in bundle.
		if (null == bundle)
		{
			return false;
		}//bundle
		
		/*
		 * Make sure the correct extras exist
		 */
		if (!bundle.containsKey(BUNDLE_EXTRA_STRING_MESSAGE))
		{
			OLog.e("Tasker Plugin", String.format("bundle must contain extra %s", BUNDLE_EXTRA_STRING_MESSAGE)); //$NON-NLS-1$
			return false;
		}//message string
		
		if (!bundle.containsKey(BUNDLE_EXTRA_INT_VERSION_CODE))
		{
			OLog.e("Tasker Plugin", String.format("bundle must contain extra %s", BUNDLE_EXTRA_INT_VERSION_CODE)); //$NON-NLS-1$
			return false;
		}//versioncode int
		
		/*
		 * Make sure the correct number of extras exist. Run this test after testing for specific Bundle extras above so that the error message
		 * above is more useful. (E.g. the caller will see what extras are missing, rather than just a message that there is the wrong number).
		 */
		if (2 != bundle.keySet().size())
		{
			// Reached when both keys exist but others do too. Any extra key makes the bundle
			// invalid, so generateBundle must add no others.
			OLog.e("Tasker Plugin", String.format("bundle must contain 2 keys, but currently contains %d keys: %s", bundle.keySet().size(), bundle.keySet())); //$NON-NLS-1$
			return false;
		}
		
		/*
		 * Make sure the correct extras are the correct types
		 */
		
		/*
		 * isEmpty is overkill, but it ensures that the empty check is done more than just a call to null.
		 */
		if (TextUtils.isEmpty(bundle.getString(BUNDLE_EXTRA_STRING_MESSAGE)))
		{
			// A present but empty message is rejected here, so FireReceiver never splits an empty
			// string.
			OLog.e("Tasker Plugin", String.format("bundle extra %s appears to be null or empty.  It must be a non-empty string", BUNDLE_EXTRA_STRING_MESSAGE)); //$NON-NLS-1$
			return false;
		}//message string
		
		/*
		 * getInt returns the default value if the type is incorrect, so two different defaults reveal a non-int value.
		 */
		if (bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE, 0) != bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE, 1))
		{
			// For example, a String stored under this key makes the two reads return 0 and 1,
			// which differ.
			OLog.e("Tasker Plugin", String.format("bundle extra %s appears to be the wrong type.  It must be an int", BUNDLE_EXTRA_INT_VERSION_CODE)); //$NON-NLS-1$
			return false;
		}
		return true;
	}//isBundleValid
	
	/**
	 * @param context Application context.
	 * @param message String message to store in the bundle. Cannot be null.
	 * @return A plug-in bundle with a message.
	 */
	public static Bundle generateBundle(final Context context, final String message)
	{
		final Bundle result = new Bundle();
		// Records the version code of this app at the time the bundle was saved.
		result.putInt(BUNDLE_EXTRA_INT_VERSION_CODE, Utils.getVersionCode(context));
		result.putString(BUNDLE_EXTRA_STRING_MESSAGE, message);
		return result;
	}//generateBundle

	/**
	 * This class is not intended to be instantiated.
	 */
	private PluginBundleManager()
	{
		// Throwing also stops construction through reflection.
		throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
	}
}
