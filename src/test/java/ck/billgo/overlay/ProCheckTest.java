/*
 * Checks that pro status cannot be gained by name or by a stored flag alone. A package named like
 * the pro app, with an arbitrary signature, is installed, and the stored purchase flag is set.
 * Neither makes `isProInstalled` true, and the flag reads false afterwards. A validation broadcast
 * answering not allowed clears both the static `OverlaysApp.isProPurchased` and the stored
 * preference.
 */
package ck.billgo.overlay;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.model.Utils;

import org.junit.Test;

public class ProCheckTest extends AppTestBase {

	@Test
	public void withoutTheSignedProAppThereIsNoPro() {
		assertFalse(OverlaysApp.isProPurchased);
		assertFalse(Utils.isProInstalled(app()));

		PackageInfo pro = new PackageInfo();
		pro.packageName = "ck.billgo.overlay.pro";
		// The test only needs this signature to differ from the one the pro check accepts, so any
		// bytes other than that signature would serve.
		pro.signatures = new Signature[] { new Signature("0102") };
		shadowOf(app().getPackageManager()).installPackage(pro);
		Preferences.from(app()).setProApplicationPurchased(true);
		assertFalse(Utils.isProInstalled(app()));
		assertFalse(Preferences.from(app()).isProApplicationPurchased());
	}

	@Test
	public void aRefusingValidationAnswerClearsThePurchase() {
		Preferences.from(app()).setProApplicationPurchased(true);
		OverlaysApp.isProPurchased = true;
		app().sendBroadcast(new Intent("ck.billgo.overlay.action.VALIDATION_RESPONSE")
				.putExtra("allowed", false).putExtra("policyReason", 561));
		// `sendBroadcast` only queues delivery on the main looper under Robolectric, so the
		// assertions must wait until `idle()` has let the receiver run.
		idle();
		assertFalse(OverlaysApp.isProPurchased);
		assertFalse(Preferences.from(app()).isProApplicationPurchased());
	}
}
