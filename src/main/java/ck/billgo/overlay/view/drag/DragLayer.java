/*
 * A frame layout that hands every touch decision, both interception and handling, to a
 * DragHandler, and swallows no key events.
 */
package ck.billgo.overlay.view.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import ck.billgo.overlay.model.drag.DragHandler;

public class DragLayer extends FrameLayout {
	private DragHandler mDragHandler;
	
	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	/**
	 * Call before any touch arrives, because both touch methods call the handler without a null
	 * check.
	 */
	public void setDragHandler(DragHandler dragHandler) {
		mDragHandler = dragHandler;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Skips the superclass, so key events never reach child views and are reported as
		// unhandled.
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragHandler.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mDragHandler.onTouchEvent(ev);
	}
}
