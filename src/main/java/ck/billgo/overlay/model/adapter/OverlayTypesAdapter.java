/*
 * Feeds a list of overlay previews, one row for each overlay type from OverlayViewFactory, and
 * turns a long press on a row into a drag run by the shared DragHandler. Each row holds the
 * preview as its first child plus a text label. A touch-down schedules a delayed task on
 * mLongClickHandler that vibrates and hands the preview and its type to DragHandler.startDrag,
 * while moving too far, lifting or cancelling removes that task first. mLastX and mLastY are
 * shared by all rows and hold the raw position of the last event seen.
 */
package ck.billgo.overlay.model.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ck.billgo.overlay.R;
import ck.billgo.overlay.config.Consts;
import ck.billgo.overlay.config.Overlays;
import ck.billgo.overlay.model.OverlayViewFactory;
import ck.billgo.overlay.model.Utils;
import ck.billgo.overlay.model.drag.DragHandler;

import java.util.ArrayList;

public class OverlayTypesAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Integer> mOverlayTypes;
    private OverlayViewFactory mOverlayViewFactory;
    private DragHandler mDragHandler;
    private float mLastX, mLastY;
    private Handler mLongClickHandler;
    private Vibrator mVibrator;

    public OverlayTypesAdapter(Context context, DragHandler dragHandler, OverlayViewFactory overlayViewFactory) {
        this.mContext = context;
        this.mOverlayViewFactory = overlayViewFactory;
        this.mDragHandler = dragHandler;

        mOverlayViewFactory = new OverlayViewFactory(mContext);
        mOverlayTypes = mOverlayViewFactory.getOverlayTypes();
        mLongClickHandler = new Handler();
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public int getCount() {
        return mOverlayTypes.size();
    }

    public Object getItem(int position) {
        return mOverlayTypes.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout overlayListItem = (LinearLayout) convertView;

        if (overlayListItem == null) {
            // Each row is a fifth of the second value from Utils.getScreenDimentions; a value of
            // 1920 gives rows 384 pixels tall.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.getScreenDimentions(mContext)[1] / 5);
            overlayListItem = (LinearLayout) View.inflate(mContext, R.layout.overlay_list_item, null);
            overlayListItem.setLayoutParams(params);
        } else {
            // Index 0 must hold the preview: the old one is dropped here, the new one is inserted
            // at 0 below, and the long-press task reads getChildAt(0) to find what to drag.
            overlayListItem.removeViewAt(0); // remove the old overlay preview
        }

        TextView textInfo = (TextView) overlayListItem.findViewById(R.id.overlay_list_item_text_info);
        textInfo.setText(Overlays.getOverlayStringType(mOverlayTypes.get(position)));

        View view = mOverlayViewFactory.createPreviewFromType(mOverlayTypes.get(position));

        LinearLayout.LayoutParams overlayViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        overlayListItem.addView(view, 0, overlayViewParams);

        overlayListItem.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                switch (event.getAction()) {
                    // Returning true on down makes the row receive the later move, up and cancel
                    // events of the same gesture.
                    case MotionEvent.ACTION_DOWN:
                        mLastX = event.getRawX();
                        mLastY = event.getRawY();

                        // long press starts dragging the preview
                        mLongClickHandler.postDelayed(new Runnable() {

                            public void run() {
                                mVibrator.vibrate(Consts.LONG_CLICK_VIBRATION_DURATION);
                                mDragHandler.startDrag(((LinearLayout) view).getChildAt(0),
                                        mOverlayTypes.get(position),
                                        DragHandler.DRAG_ACTION_MOVE);
                            }
                        }, Consts.LONG_CLICK_INTERVAL);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = Math.abs(mLastX - event.getRawX());
                        float deltaY = Math.abs(mLastY - event.getRawY());

                        // Distance is measured from the previous event, not from the down point,
                        // so steps that are each under the limit never cancel the long press; with
                        // a limit of 10, three moves of 8 pixels leave it pending.
                        if ((deltaX > Consts.LONG_CLICK_DISTANCE_INTERRUPT
                                || deltaY > Consts.LONG_CLICK_DISTANCE_INTERRUPT)) { // Moved!
                            // Passing null clears every pending task on the shared handler,
                            // including tasks posted for other rows.
                            mLongClickHandler.removeCallbacksAndMessages(null);
                        }

                        mLastX = event.getRawX();
                        mLastY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mLongClickHandler.removeCallbacksAndMessages(null);
                        break;
                }
                // Returning false for move, up and cancel lets the row's own onTouchEvent see them
                // as well.
                return false;
            }
        });

        return overlayListItem;
    }

    /**
     * Every row is reported as disabled, so the list treats none of them as clickable, and
     * interaction goes only through the touch listener.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }


}
