/*
 * On any intent it receives, without checking the action, it logs and then calls
 * Utils.startServicesCheck with the receiving context.
 */
package ck.billgo.overlay.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ck.billgo.overlay.log.OLog;
import ck.billgo.overlay.model.Utils;

public class BootReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
		OLog.i("BootReceiver", "Boot completed");
		Utils.startServicesCheck(context);
    }
}
