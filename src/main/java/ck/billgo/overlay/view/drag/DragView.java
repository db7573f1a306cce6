/*
 * Copies a region of the given bitmap at construction and shows it as a sub-panel window over the
 * caller's window. show adds the window, move repositions it and remove takes it away. show must
 * come first, because move and getPosition read the layout params it creates.
 */
package ck.billgo.overlay.view.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * A copy of the dragged bitmap in its own window, kept under the finger at the registration
 * point.
 */
public class DragView extends View {
	private final WindowManager mWindowManager;
	private final Bitmap mBitmap;
	/**
	 * The offset inside the copy that stays under the finger; the window's top-left corner is the
	 * touch point minus this.
	 */
	private final int mRegistrationX;
	private final int mRegistrationY;
	private WindowManager.LayoutParams mLayoutParams;

	public DragView(Context context, Bitmap bitmap, int registrationX, int registrationY,
			int textureLeft, int textureTop, int textureWidth, int textureHeight) {
		super(context);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mRegistrationX = registrationX;
		mRegistrationY = registrationY;
		// A copy, because the caller recycles its bitmap once the drag has started.
		mBitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		// Example: left 10, top 20, size 50×40 copies source columns 10 to 59 and rows 20 to 59
		// into a 50×40 bitmap at 0,0.
		new Canvas(mBitmap).drawBitmap(bitmap, new Rect(textureLeft, textureTop,
				textureLeft + textureWidth, textureTop + textureHeight),
				new Rect(0, 0, textureWidth, textureHeight), null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures to the copy's size, so WRAP_CONTENT in show makes the window exactly as big as
		// the bitmap.
		setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, 0, 0, null);
	}

	public void show(IBinder windowToken, int touchX, int touchY) {
		mLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				touchX - mRegistrationX, touchY - mRegistrationY,
				WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);
		// Left-top gravity makes x and y offsets from the screen's top-left corner.
		mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		// A sub-panel is attached to its parent window by this token; without a valid one, addView
		// fails.
		mLayoutParams.token = windowToken;
		mWindowManager.addView(this, mLayoutParams);
	}

	public void move(int touchX, int touchY) {
		mLayoutParams.x = touchX - mRegistrationX;
		mLayoutParams.y = touchY - mRegistrationY;
		mWindowManager.updateViewLayout(this, mLayoutParams);
	}

	/**
	 * The on-screen top-left corner of the dragged copy.
	 */
	public int[] getPosition() {
		return new int[] { mLayoutParams.x, mLayoutParams.y };
	}

	public void remove() {
		mWindowManager.removeView(this);
	}
}
