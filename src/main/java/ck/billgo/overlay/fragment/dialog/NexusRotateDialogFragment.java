/*
 * Shows a non-cancelable hint that the screen can be turned to the other orientation, then rotates
 * a device picture a quarter turn. onCreateDialog picks the orientation word from the argument,
 * shows the dialog and schedules showDeviceAnimation 1.5 seconds later on a Handler.
 */
package ck.billgo.overlay.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import ck.billgo.overlay.R;
import ck.billgo.overlay.config.Consts;

/**
 * Alert dialog hinting that the screen can be rotated
 *
 */
public class NexusRotateDialogFragment extends DialogFragment {
	private Activity mActivity;
	private LayoutInflater mInflater;
	private View dialogLayout;
	private AlertDialog mAlert;
	private ImageView nexusImage;
	
	/**
	 * Creates and returns a new NexusRotateDialogFragment instance
	 */
	public static NexusRotateDialogFragment create() {
		return new NexusRotateDialogFragment();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mActivity = getActivity();
		mInflater = LayoutInflater.from(mActivity);
		
		// Landscape takes the first word. Any other value, including a missing argument read as 0,
		// takes the second.
		int orient = getArguments().getInt(Consts.CURRENT_SCREEN_ORIENTATION);
		String rotate;
		if(orient == Configuration.ORIENTATION_LANDSCAPE){
			rotate = "竖屏";
		}else{
			rotate = "横屏";
		}
		dialogLayout = mInflater.inflate(R.layout.nexus_rotate_dialog, null);
		nexusImage = (ImageView) dialogLayout.findViewById(R.id.nexus_rotate_dialog_image);
		
		// With setCancelable(false), back presses and outside taps do nothing. Only OK closes the
		// dialog, because its empty listener leaves AlertDialog's default dismiss in place.
		mAlert = new AlertDialog.Builder(mActivity)
		.setTitle(getString(R.string.did_you_know))
		.setMessage(String.format( getString(R.string.did_you_know_rotate), rotate))
		.setView(dialogLayout)
		.setCancelable(false)
		
		// Add action buttons
		.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		})
		.create();
		
		mAlert.show();
		
		// The Handler binds to the calling thread's looper, the main thread for onCreateDialog, so
		// the runnable touches nexusImage on that thread after 1500 ms.
		Handler handler = new Handler();
	    Runnable runnable = new Runnable() {
	        public void run() {
	            showDeviceAnimation();
	        }          
	     };
	     handler.postDelayed(runnable, 1500);
		
		return mAlert;
	}
	
	private void showDeviceAnimation() {
		// Turns from 0 to 90 degrees around the image centre (0.5 of its own width and height) in
		// one linear 1000 ms pass; fillAfter holds the final 90 degree pose instead of snapping
		// back.
		final RotateAnimation animationLoading = new RotateAnimation(0, 90,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animationLoading.setDuration(1000);
		animationLoading.setRepeatCount(0);
		animationLoading.setFillAfter(true);
		animationLoading.setInterpolator(mActivity,
				android.R.anim.linear_interpolator);
		nexusImage.startAnimation(animationLoading);
	}
}
