/*
 * Each showData runs a fresh query and shows the cursor's row count. A ContentObserver on the URI,
 * registered while the view is attached, calls it again on every change.
 */
package ck.billgo.overlay.view.overlays;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

/**
 * MISSED_CALL and UNREAD_SMS: the number of rows of a device provider that match a selection,
 * followed while shown; 0 where the device has no such provider.
 */
public class CountView extends BaseOverlayView {
	private final Uri mUri;
	private final String mSelection;
	private final String[] mSelectionArgs;
	/**
	 * The Handler is created on the constructing thread, which for a view is the UI thread, so
	 * onChange and the text update run there.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			showData();
		}
	};

	public CountView(Context context, int iconResource, Uri uri, String selection, String[] selectionArgs) {
		super(context, iconResource);
		mUri = uri;
		mSelection = selection;
		mSelectionArgs = selectionArgs;
	}

	@Override
	protected void showData() {
		int count = 0;
		try {
			// A null projection fetches all columns, only to count the rows.
			Cursor cursor = getContext().getContentResolver().query(mUri, null, mSelection, mSelectionArgs, null);
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
		} catch (RuntimeException e) {
			// no such provider, or no permission to read it
		}
		mText.setText(String.valueOf(count));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Passing true also reports changes to URIs under mUri.
		getContext().getContentResolver().registerContentObserver(mUri, true, mObserver);
		showData();
	}

	@Override
	protected void onDetachedFromWindow() {
		getContext().getContentResolver().unregisterContentObserver(mObserver);
		super.onDetachedFromWindow();
	}
}
