/*
 * Handles Tasker/Locale fire-setting broadcasts by turning a saved plug-in message into a profile
 * request for OverlayService. It checks the action, scrubs and validates the bundle, then splits
 * the message into a profile id and an action index. It sends the request as a broadcast if the
 * service runs, or starts the service with it otherwise.
 */
package ck.billgo.overlay.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ck.billgo.overlay.config.Consts;
import ck.billgo.overlay.config.Profiles.StartType;
import ck.billgo.overlay.log.OLog;
import ck.billgo.overlay.model.Utils;
import ck.billgo.overlay.service.OverlayService;

import java.util.Locale;

public final class FireReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        /*
         * Always be strict on input parameters! A malicious third-party app could send a malformed Intent.
         */
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            OLog.e("FireReceiver", String.format(Locale.US, "Received unexpected Intent action %s", intent.getAction()));
            return;
        }//if
        /*
         * Clear the extras if they cannot be deserialized, then make sure the plug-in bundle holds the expected
         * extras before reading it.
         */
        BundleScrubber.scrub(intent);
        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        // The inner bundle is scrubbed too, because it is unparceled apart from the outer extras.
        BundleScrubber.scrub(bundle);
        if (PluginBundleManager.isBundleValid(bundle)) {
            String str = bundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE);
            // String.split treats the separator as a regular expression and drops trailing empty
            // strings. A message made only of separators therefore gives an empty array.
            String[] strs = str.split(Consts.SEPARATOR);
            if (strs.length == 0) {
                OLog.e("FireReceiver", "Tasker profile message has no profile id");
                return;
            }
            // A message with only an id gets action -1. For example, "12" becomes {"12", "-1"};
            // fields after the second are ignored.
            if (strs.length == 1) {
                String id = strs[0];
                strs = new String[] { id, "-1" };
            }
            OLog.i("FireReceiver", "Tasker profile requested, id: " + strs[0] + " with action: " + strs[1]);
            int id;
            int action;
            try {
                // Both parts must be integers. A message built by ChooseProfileActivity holds the
                // profile id and the chosen dialog index: 0 on, 1 off, 2 toggle.
                id = Integer.valueOf(strs[0]);
                action = Integer.valueOf(strs[1]);
            } catch (NumberFormatException e) {
                OLog.e("FireReceiver", "Tasker profile message is not numeric");
                return;
            }
            // An id of -1 is ignored, so nothing is sent or started.
            if (id != -1)
                if (Utils.isOverlayServiceRunning(context)) {
                    Intent generalProfileIntent = new Intent(OverlayService.ACTION_TASKER_GENERAL_PROFILE_CHANGED);
                    generalProfileIntent.putExtra(OverlayService.EXTRA_PROFILE_ID, id);
                    generalProfileIntent.putExtra(OverlayService.EXTRA_PROFILE_ACTION, action);
                    context.sendBroadcast(generalProfileIntent);
                } else {
                    Intent serviceIntent = new Intent(context, OverlayService.class);
                    serviceIntent.putExtra(OverlayService.EXTRA_START_TYPE, StartType.TASKER);
                    serviceIntent.putExtra(OverlayService.EXTRA_PROFILE_ID, id);
                    serviceIntent.putExtra(OverlayService.EXTRA_PROFILE_ACTION, action);
                    context.startService(serviceIntent);
                }
        }
    }
}
