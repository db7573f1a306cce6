/*
 * updateView is the entry point: it stores the Overlay, applies its style and then has the
 * subclass's showData fill the text. Subclasses may call showData again when their own data
 * changes. The icon and the text sit in a centred row with 4 dp of padding.
 */
package ck.billgo.overlay.view.overlays;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ck.billgo.overlay.model.Utils;
import ck.billgo.overlay.model.dto.Overlay;

/**
 * Base of the in-house overlay views: an optional icon beside a text, drawn from the view's own
 * data with the overlay's text size, text colour, show-icon flag and format.
 */
public abstract class BaseOverlayView extends LinearLayout {
	protected final ImageView mIcon;
	protected final TextView mText;
	protected Overlay mOverlay;

	public BaseOverlayView(Context context, int iconResource) {
		super(context);
		setGravity(Gravity.CENTER);
		int padding = Utils.dpToPixels(context, 4);
		setPadding(padding, padding, padding, padding);
		mIcon = new ImageView(context);
		// A value of 0 means no icon, so the ImageView stays empty and updateView hides it even
		// when the overlay asks for an icon.
		if (iconResource != 0) {
			mIcon.setImageResource(iconResource);
		}
		mText = new TextView(context);
		mText.setGravity(Gravity.CENTER);
		addView(mIcon);
		addView(mText);
	}

	/**
	 * Applies the overlay's own values, then fits its stored width and height to the content.
	 */
	public void updateView(Overlay overlay) {
		mOverlay = overlay;
		mText.setTextSize(overlay.getTextSize());
		mText.setTextColor(overlay.getTextColor());
		mIcon.setVisibility(overlay.isShowIcon() && mIcon.getDrawable() != null ? VISIBLE : GONE);
		showData();
		// Runs last, after the text is set, so the fitted size includes the new content.
		Utils.reMeasureOverlay(this, overlay);
	}

	/**
	 * Shows the view's own data in mText, following mOverlay's format where it has one.
	 */
	protected abstract void showData();
}
