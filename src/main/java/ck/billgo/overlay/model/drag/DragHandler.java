/*
 * Runs a drag of a bitmap copy of a view and reports to an OnDragCallback when the copy enters,
 * leaves or is dropped inside a drop target to the right. onInterceptTouchEvent must see the
 * ACTION_DOWN first, because it reads the display size and stores the touch-down point that
 * startDrag uses to place the floating DragView. Once startDrag sets mIsDragging, onTouchEvent
 * moves the DragView and tracks entry by its x position. On up or cancel it reports the outcome
 * and calls endDrag, which removes the DragView and shows the origin view again.
 */
package ck.billgo.overlay.model.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import ck.billgo.overlay.model.Utils;
import ck.billgo.overlay.view.drag.DragView;

public class DragHandler {

    private OnDragCallback mOnDragCallback;

    /**
     * All three methods are called on the callback without a null check, so setOnDragCallback must
     * run before any drag starts or ends.
     */
    public interface OnDragCallback {

        abstract void onEnteredDropTarget();

        abstract void onExitedDropTarget();

        abstract void onDroppedWithinDropTarget(int[] location, int overlayType);
    }

    public void setOnDragCallback(OnDragCallback onDragCallback) {
        mOnDragCallback = onDragCallback;
    }

    int timerTime;
    float oldX, oldY, newX, newY;

    public static int DRAG_ACTION_MOVE = 0;

    private Context mContext;

    private View mOriginView;
    private IBinder mWindowToken;
    private DisplayMetrics mDisplayMetrics;
    private InputMethodManager mInputMethodManager;
    private boolean mIsDragging;
    private int mCurrentDraggedOverlayType;
    private int mMotionDownX;
    private int mMotionDownY;

    private DragView mDragView;

    /**
     * The value that the x position from DragView.getPosition must exceed to enter the drop
     * target.
     */
    private int mDropTargetBeginning;

    private boolean mHasEnteredDropTarget;

    public DragHandler(Context context) {
        mContext = context;
        mDisplayMetrics = new DisplayMetrics();
    }

    public void setDropTargetBeginning(int dropTargetBeginning) {
        mDropTargetBeginning = dropTargetBeginning;
    }

    public void startDrag(View view, int overlayDragType, int dragAction) {
        mWindowToken = view.getWindowToken();
        mOriginView = view;
        mCurrentDraggedOverlayType = overlayDragType;

        // When Utils.getViewBitmap returns null, no drag starts and the origin view stays visible.
        Bitmap viewBitmap = Utils.getViewBitmap(view);
        if (viewBitmap != null) {
            int[] screenLocation = new int[2];
            mOriginView.getLocationOnScreen(screenLocation);

            int screenX = screenLocation[0];
            int screenY = screenLocation[1];

            startDrag(viewBitmap, screenX, screenY, 0, 0, viewBitmap.getWidth(), viewBitmap.getHeight(), dragAction);
            viewBitmap.recycle();

            // A move drag hides the origin so only the floating copy shows; endDrag makes the
            // origin visible again.
            if (dragAction == DRAG_ACTION_MOVE) {
                mOriginView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void startDrag(Bitmap bmp, int screenX, int screenY, int textureLeft, int textureTop, int textureWidth, int textureHeight, int dragAction) {
        if (mInputMethodManager == null) {
            mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        mInputMethodManager.hideSoftInputFromWindow(mWindowToken, 0);

        // The offset of the touch-down point inside the view, passed to DragView as its
        // registration point: a touch at (300, 500) on a view placed at (250, 420) gives (50, 80).
        int registrationX = mMotionDownX - screenX;
        int registrationY = mMotionDownY - screenY;

        mIsDragging = true;

        // Initialize the new view
        DragView dragView = new DragView(mContext, bmp, registrationX, registrationY, textureLeft, textureTop, textureWidth, textureHeight);
        mDragView = dragView;

        dragView.show(mWindowToken, mMotionDownX, mMotionDownY);

        // A drag starts counted as inside the drop target, so onEnteredDropTarget fires at once;
        // leaving then depends on the exit test in onTouchEvent.
        if (!mHasEnteredDropTarget) {
            mHasEnteredDropTarget = true;
            mOnDragCallback.onEnteredDropTarget();
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // Metrics are refreshed on each down before clamping, so the clamp bounds follow the
            // current display size.
            recordScreenSize();
        }

        final int screenX = clamp((int) ev.getRawX(), 0, mDisplayMetrics.widthPixels);
        final int screenY = clamp((int) ev.getRawY(), 0, mDisplayMetrics.heightPixels);

        switch (action) {
            case MotionEvent.ACTION_DOWN:

                mMotionDownX = screenX;
                mMotionDownY = screenY;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mHasEnteredDropTarget) {
                    mHasEnteredDropTarget = false;
                    mOnDragCallback.onExitedDropTarget();
                }
                endDrag();
                break;
        }

        // Returns true only while a drag is running, so the gesture is intercepted only during a
        // drag.
        return mIsDragging;
    }

    /**
     * Returns true if this handler is currently handling touch events.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mIsDragging) {
            return false;
        }

        final int action = ev.getAction();
        final int screenX = clamp((int) ev.getRawX(), 0, mDisplayMetrics.widthPixels);
        final int screenY = clamp((int) ev.getRawY(), 0, mDisplayMetrics.heightPixels);

        switch (action) {
            case MotionEvent.ACTION_DOWN:

                mMotionDownX = screenX;
                mMotionDownY = screenY;
                oldX = ev.getX();
                oldY = ev.getY();
                timerTime = (int) System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                //calculate speed
                newX = ev.getX();
                newY = ev.getY();
                float velocity = (float) Math.sqrt((newX - oldX) * (newX - oldX) + (newY - oldY) * (newY - oldY));
                timerTime = (int) (System.currentTimeMillis() - timerTime);
                velocity = velocity / timerTime;

                // The drop is reported before endDrag because endDrag sets mDragView to null and
                // the drop position comes from it.
                if (mHasEnteredDropTarget) {
                    mHasEnteredDropTarget = false;
                    mOnDragCallback.onDroppedWithinDropTarget(mDragView.getPosition(), mCurrentDraggedOverlayType);
                }

                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel reports leaving the target instead of a drop.
                if (mHasEnteredDropTarget) {
                    mHasEnteredDropTarget = false;
                    mOnDragCallback.onExitedDropTarget();
                }
                endDrag();
                break;
            case MotionEvent.ACTION_MOVE:

                mDragView.move((int) ev.getRawX(), (int) ev.getRawY());

                final int xPositionOfDragView = mDragView.getPosition()[0];

                if (mHasEnteredDropTarget) {
                    // Entry and exit use different bounds: with mDropTargetBeginning at 400,
                    // moving to x 401 enters, coming back to 300 stays inside, and only an x of 5
                    // or less exits.
                    if (xPositionOfDragView <= 5) {
                        mHasEnteredDropTarget = false;
                        mOnDragCallback.onExitedDropTarget();
                    }
                } else {
                    if (xPositionOfDragView > mDropTargetBeginning) {
                        mHasEnteredDropTarget = true;
                        mOnDragCallback.onEnteredDropTarget();
                    }
                }

                break;
        }

        return true;
    }

    private void endDrag() {
        // Only the first call after a drag does anything, so an up handled by both
        // onInterceptTouchEvent and onTouchEvent ends the drag only once.
        if (mIsDragging) {
            mIsDragging = false;

            if (mOriginView != null) {
                mOriginView.setVisibility(View.VISIBLE);
            }

            if (mDragView != null) {
                mDragView.remove();
                mDragView = null;
            }
        }
    }

    private void recordScreenSize() {
        final Display d = ((WindowManager) mContext.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        d.getMetrics(mDisplayMetrics);
    }

    /**
     * Keeps a value within [min, max): with max 1080, an input of 1080 becomes 1079 and an input
     * of -3 becomes 0.
     */
    private int clamp(int val, int min, int max) {
        if (val < min) {
            return min;
        } else if (val >= max) {
            return max - 1;
        }
        return val;
    }

}
