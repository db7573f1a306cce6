/*
 * Replaces the base row with a full-size SurfaceView and ties the camera to that surface. The
 * camera is opened and previews once the surface exists, and is released when the surface goes or
 * the view is detached.
 */
package ck.billgo.overlay.view.overlays;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ck.billgo.overlay.log.OLog;
import ck.billgo.overlay.model.dto.Overlay;

/**
 * CAMERA: the live preview of the device camera, released when the view leaves the window. Its
 * size is the overlay's own (it can be resized), so updateView does not re-measure it.
 */
public class CameraView extends BaseOverlayView implements SurfaceHolder.Callback {
	private static final String TAG = CameraView.class.getSimpleName();
	private final SurfaceView mSurfaceView;
	private Camera mCamera;

	public CameraView(Context context) {
		super(context, 0);
		// Drops the base icon and text views, so text size and showData have nothing to draw into
		// here.
		removeAllViews();
		mSurfaceView = new SurfaceView(context);
		mSurfaceView.getHolder().addCallback(this);
		addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void updateView(Overlay overlay) {
		mOverlay = overlay;
	}

	@Override
	protected void showData() {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			OLog.e(TAG, "Camera preview failed", e);
			// Any failure, such as a camera that is already in use, releases whatever was opened,
			// so the next surface can try again.
			release();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		release();
	}

	@Override
	protected void onDetachedFromWindow() {
		release();
		super.onDetachedFromWindow();
	}

	private void release() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			// Set to null so that a second release, from surfaceDestroyed and then
			// onDetachedFromWindow, does nothing.
			mCamera = null;
		}
	}
}
