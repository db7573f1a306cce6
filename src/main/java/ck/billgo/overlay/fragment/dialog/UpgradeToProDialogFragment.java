/*
 * Shows a non-cancelable dialog offering the pro version. An image button in its layout opens the
 * pro package's store page through a market-scheme intent, and the single button, labelled cancel,
 * only closes the dialog.
 */
package ck.billgo.overlay.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import ck.billgo.overlay.R;

/**
 * Alert dialog offering the pro version
 *
 */
public class UpgradeToProDialogFragment extends DialogFragment {
	private Activity mActivity;
	private LayoutInflater mInflater;
	private View dialogLayout;
	private AlertDialog mAlert;
	private ImageButton overlaysProImage;
	
	/**
	 * Creates and returns a new UpgradeToProDialogFragment instance
	 */
	public static UpgradeToProDialogFragment create() {
		return new UpgradeToProDialogFragment();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mActivity = getActivity();
		mInflater = LayoutInflater.from(mActivity);
		
		dialogLayout = mInflater.inflate(R.layout.upgrade_to_pro_dialog, null);
		overlaysProImage = (ImageButton) dialogLayout.findViewById(R.id.upgrade_to_pro_image);
		overlaysProImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Needs an installed app that handles the market scheme; with none, startActivity
				// throws ActivityNotFoundException.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ck.billgo.overlay.pro")));
			}
		});
		mAlert = new AlertDialog.Builder(mActivity)
		.setTitle(getString(R.string.upgrade_to_pro_title))
		.setView(dialogLayout)
		.setCancelable(false)
		.setPositiveButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		})
		.create();
		
		mAlert.show();
		
		return mAlert;
	}
}
