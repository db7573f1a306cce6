/*
 * Both touch paths run through handleEvent. ACTION_DOWN records the finger and the holder's start
 * position and size, each later MOVE or UP applies the offset from that start, and an UP past the
 * tap distance stores the result. The board constructor leaves the WindowManager null, so layout
 * goes through setLayoutParams. The service constructor sets it and also brings an edited holder
 * to the front. The orientation flag decides which Overlay fields get written.
 */
package ck.billgo.overlay.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import ck.billgo.overlay.model.dto.Overlay;
import ck.billgo.overlay.service.OverlayService;
import ck.billgo.overlay.view.OverlayHolder;

/**
 * Moves and resizes an overlay holder with the finger: on the board through its FrameLayout
 * margins, in the service through its window's layout. When a move or resize ends the new
 * values are written to the holder's Overlay, for the current orientation, and the callback
 * stores them.
 */
public class DragManager {

	/**
	 * Called after a finished move or resize has changed the holder's Overlay.
	 */
	public interface DragManagerCallback {
		void onOverlayEdited(OverlayHolder overlayHolder);
	}

	private WindowManager mWindowManager;
	private OverlayService mOverlayService;
	private DragManagerCallback mDragManagerCallback;
	/**
	 * Read from the configuration at construction and changed only by updateOrientation.
	 */
	private boolean mIsLandscape;
	private final int mMinSize;
	/**
	 * Raw screen coordinates of ACTION_DOWN. They are raw, not view-relative, because the view
	 * itself moves during the drag.
	 */
	private float mDownX, mDownY;
	/**
	 * The holder's position and size at ACTION_DOWN. Each event applies the whole offset to these
	 * rather than adding steps, so the int casts do not pile up rounding.
	 */
	private int mStartX, mStartY, mStartWidth, mStartHeight;

	public DragManager(Activity activity) {
		// The cast selects the private Context constructor instead of calling this one again.
		this((Context) activity);
	}

	public DragManager(WindowManager windowManager, OverlayService overlayService) {
		this((Context) overlayService);
		mWindowManager = windowManager;
		mOverlayService = overlayService;
	}

	private DragManager(Context context) {
		mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		mMinSize = Utils.dpToPixels(context, OverlayHolder.MIN_OVERLAY_DP_SIZE);
	}

	public void setDragManagerCallback(DragManagerCallback dragManagerCallback) {
		mDragManagerCallback = dragManagerCallback;
	}

	public void updateOrientation(boolean landscape) {
		mIsLandscape = landscape;
	}

	public boolean handleDragEvent(OverlayHolder overlayHolder, MotionEvent event) {
		return handleEvent(overlayHolder, event, false);
	}

	public boolean handleResizeEvent(OverlayHolder overlayHolder, MotionEvent event) {
		return handleEvent(overlayHolder, event, true);
	}

	private boolean handleEvent(OverlayHolder overlayHolder, MotionEvent event, boolean resize) {
		// The same params object is changed in place and handed back, and its type decides whether
		// x/y or margins are used.
		ViewGroup.LayoutParams params = overlayHolder.getLayoutParams();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getRawX();
			mDownY = event.getRawY();
			mStartX = getX(params);
			mStartY = getY(params);
			mStartWidth = params.width;
			mStartHeight = params.height;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Example: down at raw (100, 200), now at (130, 190), start at (40, 60): a drag puts
			// the holder at (70, 50). A resize turns 120×80 into 150×70, with neither side going
			// below mMinSize.
			int dx = (int) (event.getRawX() - mDownX);
			int dy = (int) (event.getRawY() - mDownY);
			if (resize) {
				params.width = Math.max(mMinSize, mStartWidth + dx);
				params.height = Math.max(mMinSize, mStartHeight + dy);
			} else {
				setPosition(params, mStartX + dx, mStartY + dy);
			}
			// A window added through the WindowManager is relaid out only through
			// updateViewLayout, while a view in the board's FrameLayout takes setLayoutParams.
			if (mWindowManager != null) {
				mWindowManager.updateViewLayout(overlayHolder, params);
			} else {
				overlayHolder.setLayoutParams(params);
			}
			// A press that moves no more than a click may is a tap on a button, not an edit.
			if (event.getAction() == MotionEvent.ACTION_UP && (Math.abs(dx) > OverlayHolder.MIN_DISTANCE_INTERRUPT
					|| Math.abs(dy) > OverlayHolder.MIN_DISTANCE_INTERRUPT)) {
				storeOverlay(overlayHolder, params, resize);
			}
			break;
		}
		// The touched view goes on with its own handling, so a tap on a button is still a click.
		return false;
	}

	/**
	 * Only the fields for this edit type and the current orientation are written, so a portrait
	 * move leaves the landscape position and both sizes untouched.
	 */
	private void storeOverlay(OverlayHolder overlayHolder, ViewGroup.LayoutParams params, boolean resize) {
		Overlay overlay = overlayHolder.getOverlayData();
		if (resize && mIsLandscape) {
			overlay.setWidthLand(params.width);
			overlay.setHeightLand(params.height);
		} else if (resize) {
			overlay.setWidth(params.width);
			overlay.setHeight(params.height);
		} else if (mIsLandscape) {
			overlay.setLocationXLand(getX(params));
			overlay.setLocationYLand(getY(params));
		} else {
			overlay.setLocationX(getX(params));
			overlay.setLocationY(getY(params));
		}
		if (mOverlayService != null) {
			mOverlayService.bringToFront(overlayHolder);
		}
		if (mDragManagerCallback != null) {
			mDragManagerCallback.onOverlayEdited(overlayHolder);
		}
	}

	/**
	 * Params that are not WindowManager.LayoutParams are cast to FrameLayout.LayoutParams, so any
	 * other type would throw ClassCastException.
	 */
	private int getX(ViewGroup.LayoutParams params) {
		return params instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) params).x
				: ((FrameLayout.LayoutParams) params).leftMargin;
	}

	private int getY(ViewGroup.LayoutParams params) {
		return params instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) params).y
				: ((FrameLayout.LayoutParams) params).topMargin;
	}

	private void setPosition(ViewGroup.LayoutParams params, int x, int y) {
		if (params instanceof WindowManager.LayoutParams) {
			((WindowManager.LayoutParams) params).x = x;
			((WindowManager.LayoutParams) params).y = y;
		} else {
			((FrameLayout.LayoutParams) params).leftMargin = x;
			((FrameLayout.LayoutParams) params).topMargin = y;
		}
	}
}
