/*
 * Maps an OverlayType int to a new view. createViewFromType makes the live view, and
 * createPreviewFromType builds the side-menu preview from it, drawn once from a default Overlay of
 * that type. getOverlayTypes lists every int from WIDGET to SHORTCUT, so it relies on the type
 * constants being consecutive.
 */
package ck.billgo.overlay.model;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;

import ck.billgo.overlay.R;
import ck.billgo.overlay.config.Overlays.OverlayType;
import ck.billgo.overlay.model.dto.Overlay;
import ck.billgo.overlay.view.overlays.BaseOverlayView;
import ck.billgo.overlay.view.overlays.BatteryView;
import ck.billgo.overlay.view.overlays.CameraView;
import ck.billgo.overlay.view.overlays.ClockView;
import ck.billgo.overlay.view.overlays.CountView;
import ck.billgo.overlay.view.overlays.ShortcutView;
import ck.billgo.overlay.view.overlays.WeatherView;

import java.util.ArrayList;

/**
 * Builds the view of each overlay type, and the previews the board's side menu shows.
 */
public class OverlayViewFactory {
	private final Context mContext;

	public OverlayViewFactory(Context context) {
		mContext = context;
	}

	public ArrayList<Integer> getOverlayTypes() {
		ArrayList<Integer> types = new ArrayList<Integer>();
		for (int type = OverlayType.WIDGET; type <= OverlayType.SHORTCUT; type++) {
			types.add(type);
		}
		return types;
	}

	/**
	 * The view of types 1 to 7; the app widget (type 0) is an AppWidgetHostView made by the
	 * callers, and gets null here.
	 */
	public View createViewFromType(int type) {
		switch (type) {
		case OverlayType.CLOCK_DATE:
			return new ClockView(mContext);
		case OverlayType.BATTERY:
			return new BatteryView(mContext);
		case OverlayType.WEATHER:
			return new WeatherView(mContext);
		case OverlayType.MISSED_CALL:
			// Counts new missed calls in the call log, with the type value passed as a selection
			// argument rather than written into the text.
			return new CountView(mContext, R.drawable.ic_overlay_missed_call, CallLog.Calls.CONTENT_URI,
					CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = 1",
					new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE) });
		case OverlayType.UNREAD_SMS:
			// Counts inbox messages whose read column is 0. This selection has no placeholders, so
			// null is passed for its arguments.
			return new CountView(mContext, R.drawable.ic_overlay_sms, Uri.parse("content://sms/inbox"),
					"read = 0", null);
		case OverlayType.CAMERA:
			return new CameraView(mContext);
		case OverlayType.SHORTCUT:
			return new ShortcutView(mContext);
		default:
			// Covers WIDGET and any unknown int, so callers must check for null.
			return null;
		}
	}

	/**
	 * The small view the side menu shows and drags: the type's own view with its default colours,
	 * a plain square of its own colour for the widget and the camera.
	 */
	public View createPreviewFromType(int type) {
		// These two get no live preview: no view is made here for the widget, and the camera view
		// would open the device camera.
		if (type == OverlayType.WIDGET || type == OverlayType.CAMERA) {
			GradientDrawable square = new GradientDrawable();
			// A fixed colour per type tells the widget square from the camera square.
			square.setColor(type == OverlayType.WIDGET ? 0xff3f51b5 : 0xff8e24aa);
			int size = Utils.dpToPixels(mContext, 48);
			square.setSize(size, size);
			ImageView preview = new ImageView(mContext);
			preview.setImageDrawable(square);
			return preview;
		}
		BaseOverlayView view = (BaseOverlayView) createViewFromType(type);
		if (type == OverlayType.SHORTCUT) {
			((ShortcutView) view).setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher));
		}
		// The preview's text is at most 14 sp and the shortcut's label is left to the row's name,
		// so each preview fits its row with the name under it.
		Overlay preview = new Overlay(type);
		preview.setTextSize(Math.min(preview.getTextSize(), 14));
		preview.setShowLabel(false);
		// updateView also fits the overlay's stored size to the content, so the preview takes the
		// size of what it shows.
		view.updateView(preview);
		return view;
	}
}
