/*
 * Applies a license validation reply: when the action matches, it records whether the pro purchase
 * is allowed in both the static OverlaysApp.isProPurchased flag and stored preferences, then logs
 * the policy reason or error code.
 */
package ck.billgo.overlay.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ck.billgo.overlay.OverlaysApp;
import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.log.OLog;

public class LicenseRequestReceiver extends BroadcastReceiver {
	private final String VALIDATION_ACTION = "ck.billgo.overlay.action.VALIDATION_RESPONSE";
	private Preferences mPrefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Preferences are fetched again on every broadcast rather than kept from an earlier one.
		mPrefs = Preferences.from(context); 
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		if (action.equals(VALIDATION_ACTION)) {
			OLog.i("LicenseRequestReceiver", "Validation response arrived");
			// A missing allowed extra counts as false, which clears the purchase flag.
			boolean allowed = extras.getBoolean("allowed", false);
			if (allowed) {
				int policyReason = extras.getInt("policyReason", -1);
				OLog.i("LicenseRequestReceiver", "Purchase valid, policy reason: " + policyReason);
				OverlaysApp.isProPurchased = true;
				mPrefs.setProApplicationPurchased(true);
			} else {
				mPrefs.setProApplicationPurchased(false);
				OverlaysApp.isProPurchased = false;
				// A denial with a policyReason is logged as such; without one the reply is treated
				// as an error and its errorCode, or -1, is logged.
				if (extras != null && extras.containsKey("policyReason")) {
					int policyReason = extras.getInt("policyReason", -1);
					OLog.i("LicenseRequestReceiver", "Purchase NOT valid, policy reason: " + policyReason);
				} else {
					int errorCode = extras.getInt("errorCode", -1);
					OLog.i("LicenseRequestReceiver", "Validation Error, error code: " + errorCode);
				}
			}
		}
	}
}
