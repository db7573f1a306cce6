/*
 * Shows a shortcut overlay as an icon stacked over an optional label in a vertical layout. setIcon
 * puts the drawable in at once, while setLabel only stores the text. updateView makes the icon a
 * square sized from the overlay's icon size and then runs the base update. showData writes the
 * stored label and hides it when the overlay turns labels off.
 */
package ck.billgo.overlay.view.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import ck.billgo.overlay.model.Utils;
import ck.billgo.overlay.model.dto.Overlay;

/**
 * SHORTCUT: the shortcut's icon, sized by the overlay's icon size in dp, and its label when the
 * overlay shows it.
 */
public class ShortcutView extends BaseOverlayView {
	private String mLabel;

	public ShortcutView(Context context) {
		super(context, 0);
		setOrientation(LinearLayout.VERTICAL);
	}

	public void setIcon(Drawable icon) {
		mIcon.setImageDrawable(icon);
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	@Override
	public void updateView(Overlay overlay) {
		// The dp value becomes pixels for both width and height, so the icon is always square. For
		// example, 48 dp on a density of 2.0 gives 96 by 96 pixels.
		int iconSize = Utils.dpToPixels(getContext(), overlay.getIconSize());
		mIcon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
		super.updateView(overlay);
	}

	@Override
	protected void showData() {
		mText.setText(mLabel);
		// GONE rather than INVISIBLE, so a hidden label takes no room under the icon.
		mText.setVisibility(mOverlay.isShowLabel() ? VISIBLE : GONE);
	}
}
