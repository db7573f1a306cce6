package ck.billgo.overlay.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import ck.billgo.overlay.R;
import ck.billgo.overlay.activity.ProfileOverlaysActivity;
import ck.billgo.overlay.config.Consts;
import ck.billgo.overlay.config.Overlays;
import ck.billgo.overlay.config.Overlays.OverlayType;
import ck.billgo.overlay.log.OLog;
import ck.billgo.overlay.model.DragManager;
import ck.billgo.overlay.model.TouchMode;
import ck.billgo.overlay.model.dto.Overlay;
import ck.billgo.overlay.service.OverlayService;

import java.lang.reflect.Field;

/**
 * Holds one overlay view plus its edit buttons. A press held 500 ms without moving puts it in
 * operation mode, which shows the buttons and routes their touches to the DragManager.
 */
public class OverlayHolder extends FrameLayout implements View.OnTouchListener,
		View.OnClickListener {
	/********************************************************* Static fields */
	private static final String TAG = OverlayHolder.class.getSimpleName();
	public static final int MIN_OVERLAY_DP_SIZE = 60;
	public static final int MIN_DISTANCE_INTERRUPT = 10;

	/****************************************************** Instance fields */
	private ImageButton mButtonRemove; // remove button
	private ImageButton mButtonResize; // resize button
	private ImageButton mButtonSettings; // setting button'
	private ImageButton mButtonCancel; // cancel button'
	private View mSizingView; // view for sizing the overlay
	private FrameLayout mOverlayContainer; // layout to hold th overlya view
	private Overlay mOverlayData; // data model
	private View mOverlayView; // view for layout
	private boolean mIsInOperationState; // indicates whether the layout is in
											// the state of operation ( remove,
											// resize )
	private boolean mIsButtonRemoveClickedOnce = false; // is remove button
														// clicked once
	private float mLastX, mLastY; // last X and last Y value for long click
									// simulation
	private Handler mLongClickHandler; // used to schedule long click
	private boolean mIsFakeLongClickOccured;
	private DragManager mDragManager; // sizes and moves the overlay

	// resize mode
	private TouchMode mTouchMode; // touch mode
	private Vibrator mVibrator; // used to give haptic reaction To long click
	// callbacks
	private OverlayHolderCallback mOverlayHolderCallback;
	private Context mContext; // context
	private boolean mInterruptOnClick; // is touch down interrupted from onclick
										// call
	private int mInterruptX; // x position of touch down
	private int mInterruptY; // y position of touch down

	/************************************************************ Interfaces */
	/**
	 * Used for callbacks
	 * 
	 */
	public interface OverlayHolderCallback {
		// invoked when the settings button is clicked
		void onButtonSettingsClick(OverlayHolder overlayHolder);

		// invoked when remove button clicked
		void onButtonRemoveClick(OverlayHolder overlayHolder);

		// invoked when entered operation mode (remove, resize)
		public void onEnteredOperationMode(OverlayHolder overlayHolder);
	}

	/**************************************************************** Methods */
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param dragManager
	 */
	public OverlayHolder(Context context, DragManager dragManager) {
		this(context, null, dragManager);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attributeSet
	 */
	public OverlayHolder(Context context, AttributeSet attributeSet) {
		// This constructor skips initComponents, so no layout is inflated and no fields are set.
		super(context, attributeSet);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attributeSet
	 * @param dragManager
	 */
	public OverlayHolder(Context context, AttributeSet attributeSet,
			DragManager dragManager) {
		super(context, attributeSet);
		mContext = context;
		initComponents();
		mDragManager = dragManager;

		mVibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		// The Handler is bound to the constructing thread's Looper, so the simulated long click
		// runs on that thread.
		mLongClickHandler = new Handler();
	}

	/**
	 * Initialize view components
	 */
	private void initComponents() {
		inflate(getContext(), R.layout.overlay_holder, this);
		mButtonSettings = (ImageButton) findViewById(R.id.overlay_holder_button_setting);
		mButtonResize = (ImageButton) findViewById(R.id.overlay_holder_button_resize);
		mButtonRemove = (ImageButton) findViewById(R.id.overlay_holder_button_remove);
		mButtonCancel = (ImageButton) findViewById(R.id.overlay_holder_button_cancel);
		mSizingView = findViewById(R.id.overlay_sizing_view);
		mOverlayContainer = (FrameLayout) findViewById(R.id.overlay_holder_view_overlay_container);

		mButtonResize.setOnTouchListener(this);
		mButtonRemove.setOnTouchListener(this);
		mButtonSettings.setOnTouchListener(this);
		mSizingView.setOnTouchListener(this);
		mButtonCancel.setOnTouchListener(this);
		mButtonCancel.setOnClickListener(this);

		mButtonRemove.setOnClickListener(this);
		mButtonSettings.setOnClickListener(this);
		mOverlayContainer.setOnClickListener(this);
	}

	/**
	 * Handles the onClick events which are not ment to make the view be in
	 * resize mode, in such case either interrupt the click or enable operation
	 * mode
	 */
	@Override
	public void onClick(View view) {
		// do nothing if onClick is invoked from onTouch
		if (mInterruptOnClick) {
			// Swallows exactly one click: the one that ends a button drag flagged in onTouch.
			mInterruptOnClick = false;
			return;
		}

		// Note: bad hack in case the overlay click is needed
		if ((mContext instanceof OverlayService) && !mIsInOperationState
				&& view == mOverlayContainer && mOverlayData.isClickable()
				&& mOverlayData.getClickAction() != null) {

			try {
				// For type 7 the click action is a URI, and only the text before the first
				// "<<<@>>>" is parsed. Other types treat it as a package name.
				if (mOverlayData.getType() == OverlayType.SHORTCUT) {
					Intent shortcutIntent = Intent.parseUri(mOverlayData
							.getClickAction().split(Consts.SEPARATOR)[0], 0);
					// NEW_TASK is needed because the context here is a Service, not an Activity.
					shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(shortcutIntent);
				} else {
					PackageManager manager = mContext.getPackageManager();
					// A package with no launcher activity yields null, and the resulting exception
					// is caught below.
					Intent intent = manager.getLaunchIntentForPackage(mOverlayData
							.getClickAction());
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			} catch (Exception e) {
				OLog.e(TAG, "Problem starting activity", e);
			}
		}

		// This runs even after a click launch. Clicking the container in operation mode leaves
		// that mode.
		if (view == mButtonRemove) {
			handleRemove();
		} else if (view == mButtonSettings) {
			exitRemoveMode();
			mOverlayHolderCallback.onButtonSettingsClick(this);
		} else if (mIsInOperationState) {
			// exit the operating mode
			setOperationModeEnabled(false);
		}
	}

	/**
	 * Make the remove button move to plain mode.
	 */
	private void exitRemoveMode() {
		mIsButtonRemoveClickedOnce = false;
		mButtonRemove.setImageResource(R.drawable.ic_action_delete);
	}

	/**
	 * Double click to remove: First press for approval mode second press for
	 * removal Handles the onClick for the remove Button
	 */
	private void handleRemove() {
		// Removal needs two clicks: the first shows the approve icon, the second calls back.
		if (mIsButtonRemoveClickedOnce) {
			mIsButtonRemoveClickedOnce = false;
			mOverlayHolderCallback.onButtonRemoveClick(this);
		} else {
			mButtonRemove.setImageResource(R.drawable.ic_action_approve);
			mIsButtonRemoveClickedOnce = true;
		}
	}

	/**
	 * On general touch event
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// hope this will be consummed by draglayer;
			result = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_MOVE:
			handleCommonEvent(event);
		// UP, CANCEL and MOVE deliberately fall through to the superclass call.
		default:
			result = super.onTouchEvent(event);
		}
		return result;
	}

	/**
	 * Schedules a simulated long click on touch down and cancels it on up, on cancel or
	 * when the finger moves away
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The initial true intercepts the gesture. This holds for the event right after a
		// user-triggered simulated long click, whose flag is cleared so only one event is taken.
		boolean result = true;
		// prevent infinite chain
		if (mIsFakeLongClickOccured) {
			mIsFakeLongClickOccured = false;
			// do nothing - let the parent handle it
		} else if (mIsInOperationState) {
			result = super.onInterceptTouchEvent(event);
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getRawX();
				mLastY = event.getRawY();
				mLongClickHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						OverlayHolder.this.onFakeLongClickOccurrence(true);
					}
				}, Consts.LONG_CLICK_INTERVAL);
				result = super.onInterceptTouchEvent(event);
				break;
			case MotionEvent.ACTION_UP:
				handleCommonEvent(event);
				if ((mContext instanceof ProfileOverlaysActivity)
						&& (mOverlayData.getType() == OverlayType.WIDGET)) {
					// do not pass profile drag event
					result = true;
					// Inside ProfileOverlaysActivity, a type 0 overlay's release is intercepted
					// here rather than passed on.
					break;
				}
			// Falls through from UP, calling handleCommonEvent again. That is harmless because UP
			// only clears state.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_MOVE:
				handleCommonEvent(event);
			default:
				result = super.onInterceptTouchEvent(event);
			}
		}
		return result;
	}

	/**
	 * Handles common even operations for move, up and cancel actions
	 * 
	 * @param event
	 */
	private void handleCommonEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsFakeLongClickOccured = false;
			// Clears every pending runnable on this handler, which only ever holds the long click.
			mLongClickHandler.removeCallbacksAndMessages(null);
			break;
		case MotionEvent.ACTION_MOVE:
			float differenceX = Math.abs(mLastX - event.getRawX());
			float differenceY = Math.abs(mLastY - event.getRawY());

			// Drift is measured from the last small step, not from DOWN. Example: from (100,100)
			// to (104,103) updates the anchor; then (110,103) differs by 6 and cancels.
			if (differenceX > Consts.LONG_CLICK_DISTANCE_INTERRUPT
					|| differenceY > Consts.LONG_CLICK_DISTANCE_INTERRUPT) {
				mLongClickHandler.removeCallbacksAndMessages(null);
			} else {
				mLastX = event.getRawX();
				mLastY = event.getRawY();
			}
			break;
		}
	}

	/**
	 * Invoked when fake long click occurred
	 * 
	 * @param isUserTouch
	 */
	public void onFakeLongClickOccurrence(boolean isUserTouch) {
		// The callback must be set before the first long click, or this throws.
		mOverlayHolderCallback.onEnteredOperationMode(this);
		// True makes the next intercepted event be consumed once.
		mIsFakeLongClickOccured = isUserTouch;
		mVibrator.vibrate(Consts.LONG_CLICK_VIBRATION_DURATION);
		setOperationModeEnabled(true);
	}

	/**
	 * Handle touch on buttons
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean result = false;
		// only interpret the touch events when in long click mode
		if (!mIsInOperationState) {
			// Outside operation mode, events go to this holder's own onTouchEvent, not the touched
			// child's.
			result = super.onTouchEvent(event);
		} else {
			switch (view.getId()) {
			// which action is now being performed - resije mode or drag mode
			case R.id.overlay_sizing_view:
				exitRemoveMode();
				mTouchMode = TouchMode.DRAG;
				break;
			case R.id.overlay_holder_button_cancel:
			case R.id.overlay_holder_button_remove:
			case R.id.overlay_holder_button_setting:
				// Pressing a button and moving drags the overlay.
				mTouchMode = TouchMode.DRAG;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mInterruptX = (int) event.getRawX();
					mInterruptY = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_MOVE:
					// Moving over 10 px from DOWN marks the button's pending click to be
					// swallowed. Example: DOWN at (200,300), MOVE to (212,300).
					if (!mInterruptOnClick
							&& (Math.abs(event.getRawX() - mInterruptX) > MIN_DISTANCE_INTERRUPT || Math
									.abs(event.getRawY() - mInterruptY) > MIN_DISTANCE_INTERRUPT)) {
						exitRemoveMode();
						mInterruptOnClick = true;
					}
					break;
				}
				break;
			case R.id.overlay_holder_button_resize:
				mTouchMode = TouchMode.RESIZE;
				exitRemoveMode();
				break;
			}

			// translate the expressed touch action from user to resizing or
			// dragging
			if (mTouchMode == TouchMode.RESIZE) {
				result = mDragManager.handleResizeEvent(this, event);
			} else if (mTouchMode == TouchMode.DRAG) {
				result = mDragManager.handleDragEvent(this, event);
			}
		}
		return result;
	}

	/**
	 * Enables the appearance like in edit mode: Buttons of overlay are
	 * displayed and they can be clicked by the user
	 * 
	 * @param enabled
	 */
	public void setOperationModeEnabled(boolean enabled) {
		if (enabled) {
			// show all buttons
			// resize only when the current overlay supports it
			if (Overlays.isResizeAllowedForType(mOverlayData.getType())) {
				// The settings button is shown only inside ProfileOverlaysActivity.
				mButtonResize.setVisibility(View.VISIBLE);
			}

			if ((mContext != null && (mContext instanceof ProfileOverlaysActivity))) {
				mButtonSettings.setVisibility(View.VISIBLE);
			}

			mButtonRemove.setVisibility(View.VISIBLE);
			mSizingView.setVisibility(View.VISIBLE);
			mButtonCancel.setVisibility(View.VISIBLE);
			mIsInOperationState = true;
		} else {
			mButtonResize.setVisibility(View.GONE);
			mButtonSettings.setVisibility(View.GONE);
			mButtonRemove.setVisibility(View.GONE);
			mSizingView.setVisibility(View.GONE);
			mButtonCancel.setVisibility(View.GONE);
			mIsInOperationState = false;
		}
		// Each mode change also resets the two-step remove confirmation.
		exitRemoveMode();
	}

	/**
	 * Getters
	 * 
	 * @return
	 */
	public Overlay getOverlayData() {
		return mOverlayData;
	}

	public View getOverlayView() {
		return mOverlayView;
	}

	/**
	 * Adds the overlay "view" with "data"
	 * 
	 * @param view
	 * @param ovelayData
	 */
	public void addOverlay(View view, Overlay ovelayData) {
		mOverlayView = view;
		mOverlayContainer.addView(mOverlayView);
		// The data must be set before invalidate, which reads it.
		mOverlayData = ovelayData;
		invalidate();
	}

	/**
	 * Assigns new data to this overlay
	 * 
	 * @param overlayData
	 */
	public void setOverlayData(Overlay overlayData) {
		// Alpha and color are not reapplied until the next invalidate.
		mOverlayData = overlayData;
	}

	/**
	 * Applies the transparency and background color of the overlay data
	 * before redrawing
	 */
	@Override
	public void invalidate() {
		// Transparency is a percentage: 75 gives alpha 0.75.
		mOverlayContainer.setAlpha(mOverlayData.getTransparency() / 100f);
		mOverlayContainer.setBackgroundColor(mOverlayData
				.getBackgroundColor());
		super.invalidate();
	}

	public void setCallback(OverlayHolderCallback overlayHoldeCallback) {
		mOverlayHolderCallback = overlayHoldeCallback;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setHasWindowFocus(true);
	}

	private void setHasWindowFocus(boolean hasFocus) {
		try {
			// Sets the framework's private window-focus flag through reflection. If the fields are
			// missing, the error is only printed.
			Field mAttachInfo = View.class.getDeclaredField("mAttachInfo");
			mAttachInfo.setAccessible(true);
			Object attachInfoObj = mAttachInfo.get(OverlayHolder.this);
			if (attachInfoObj != null) {
				Field windowFocus = attachInfoObj.getClass().getDeclaredField(
						"mHasWindowFocus");
				windowFocus.setAccessible(true);
				windowFocus.setBoolean(attachInfoObj, hasFocus);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

}
