/*
 * Tests the profile board where overlays are laid out. Touches are sent through the activity from
 * where a view stood at the DOWN event, and hold lets the long-press delay pass. The tests drag a
 * preview from the side menu onto the board, then move, resize and remove a stored overlay through
 * its holder. Widget and shortcut drops are driven through their picker activities by faking each
 * result. The last test slides the side menu away and back. Each result is checked in the overlays
 * table and in the holders on the drag layer.
 */
package ck.billgo.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ck.billgo.overlay.activity.ProfileOverlaysActivity;
import ck.billgo.overlay.config.Preferences;
import ck.billgo.overlay.model.dto.Overlay;
import ck.billgo.overlay.model.dto.Profile;
import ck.billgo.overlay.view.OverlayHolder;
import ck.billgo.overlay.view.overlays.BaseOverlayView;
import ck.billgo.overlay.view.overlays.CameraView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;

public class BoardTest extends AppTestBase {
	/**
	 * The open board and the time and place of the last DOWN, shared by touch so later MOVE and UP
	 * events belong to the same gesture.
	 */
	private Activity board;
	private long downTime;
	private final int[] downAt = new int[2];

	private ProfileOverlaysActivity open(Profile profile, boolean edit) {
		// The profile id and the edit-mode flag go in as extras. The looper is idled after setup
		// so the posted layout work has run.
		board = Robolectric.buildActivity(ProfileOverlaysActivity.class, new Intent()
				.putExtra(ProfileOverlaysActivity.PROFILE_ID_EXTRA, profile.getId())
				.putExtra(ProfileOverlaysActivity.START_IN_EDIT_MODE_EXTRA, edit)).setup().get();
		idle();
		return (ProfileOverlaysActivity) board;
	}

	/** A touch at dx, dy from where the view stood at the last DOWN. */
	private void touch(int action, View view, int dx, int dy) {
		// The view's place is read only at DOWN, so later offsets stay measured from that point
		// even after the view has moved.
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = SystemClock.uptimeMillis();
			view.getLocationInWindow(downAt);
		}
		board.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
				downAt[0] + dx, downAt[1] + dy, 0));
	}

	private static void hold() {
		// 600 ms goes past the 500 ms default long-press timeout, so a held DOWN turns into a long
		// press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/**
	 * Only the OverlayHolder children of the drag layer are kept, in layer order.
	 */
	private ArrayList<OverlayHolder> holders() {
		ArrayList<OverlayHolder> holders = new ArrayList<OverlayHolder>();
		ViewGroup layer = (ViewGroup) board.findViewById(R.id.profile_overlays_drag_layer);
		for (int i = 0; i < layer.getChildCount(); i++) {
			if (layer.getChildAt(i) instanceof OverlayHolder) {
				holders.add((OverlayHolder) layer.getChildAt(i));
			}
		}
		return holders;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
	public void anOverlayDraggedFromTheSideMenuIsCreatedWhereItIsDropped() {
		Profile profile = insertProfile("工作", 0, null, true);
		open(profile, false);
		ListView menu = (ListView) board.findViewById(R.id.profile_overlays_side_menu_list);
		// The side menu offers eight overlay types.
		assertEquals(8, menu.getAdapter().getCount());
		for (int i = 0; i < menu.getChildCount(); i++) { // each preview leaves room for its name
			TextView name = (TextView) menu.getChildAt(i).findViewById(R.id.overlay_list_item_text_info);
			// The row index is the failure message, so a failing row is named.
			assertTrue(i + "", name.getHeight() >= name.getLineHeight());
		}
		// Row 1 is the clock preview. It is stored as type 1.
		View clockRow = menu.getChildAt(1);
		assertTrue(((ViewGroup) clockRow).getChildAt(0) instanceof BaseOverlayView);

		// The DOWN at (10, 10) on the row and the hold start the drag. Two moves and an UP at
		// (200, 100) drop it on the board.
		touch(MotionEvent.ACTION_DOWN, clockRow, 10, 10);
		hold();
		touch(MotionEvent.ACTION_MOVE, clockRow, 150, 60);
		touch(MotionEvent.ACTION_MOVE, clockRow, 200, 100);
		touch(MotionEvent.ACTION_UP, clockRow, 200, 100);
		idle();

		ArrayList<Overlay> stored = overlays().queryByProfileId(profile.getId());
		assertEquals(1, stored.size());
		assertEquals(1, stored.get(0).getType());
		// The dropped overlay must land right of x 120.
		assertTrue(stored.get(0).getLocationX() > 120);
		assertEquals(1, holders().size());
		assertEquals(stored.get(0).getId(), holders().get(0).getOverlayData().getId());
		// the rotation hint, once
		assertNotNull(((ProfileOverlaysActivity) board).getFragmentManager().findFragmentByTag("dialog"));
		assertTrue(Preferences.from(app()).wasNexusDialogShown());
	}

	@Test
	public void storedOverlaysAreMovedResizedAndRemoved() {
		Profile profile = insertProfile("工作", 0, null, true);
		Overlay camera = insertOverlay(profile.getId(), 6);
		// The camera is moved to x 140 so it does not sit on the other overlay, which stays at
		// (30, 40).
		camera.setLocationX(140);
		overlays().update(camera);
		insertOverlay(profile.getId(), 2);
		open(profile, true);
		assertEquals(2, holders().size());
		OverlayHolder holder = holders().get(1);
		assertTrue(holder.getOverlayView() instanceof CameraView);

		// long-press: operation mode
		touch(MotionEvent.ACTION_DOWN, holder, 20, 20);
		hold();
		touch(MotionEvent.ACTION_UP, holder, 20, 20);
		idle();
		View sizing = holder.findViewById(R.id.overlay_sizing_view);
		assertEquals(View.VISIBLE, sizing.getVisibility());

		// DOWN at +5,+5 and UP at +55,+45 move the overlay by 50 and 40, so the camera goes from
		// (140, 40) to (190, 80). The 0.5 tolerance is needed because the locations compare as
		// floating point values.
		touch(MotionEvent.ACTION_DOWN, sizing, 5, 5);
		touch(MotionEvent.ACTION_MOVE, sizing, 30, 25);
		touch(MotionEvent.ACTION_UP, sizing, 55, 45);
		Overlay moved = overlays().queryByOverlayId(camera.getId());
		assertEquals(camera.getLocationX() + 50, moved.getLocationX(), 0.5);
		assertEquals(camera.getLocationY() + 40, moved.getLocationY(), 0.5);

		idle();
		View resize = holder.findViewById(R.id.overlay_holder_button_resize);
		// The resize grows the size by the drag distance: 40 and 20, so 120 by 90 becomes 160 by
		// 110.
		touch(MotionEvent.ACTION_DOWN, resize, 5, 5);
		touch(MotionEvent.ACTION_MOVE, resize, 45, 25);
		touch(MotionEvent.ACTION_UP, resize, 45, 25);
		Overlay resized = overlays().queryByOverlayId(camera.getId());
		assertEquals(camera.getWidth() + 40, resized.getWidth());
		assertEquals(camera.getHeight() + 20, resized.getHeight());

		View remove = holder.findViewById(R.id.overlay_holder_button_remove);
		// The first click on remove deletes nothing and the second one does, so removal takes two
		// clicks.
		remove.performClick();
		assertEquals(2, overlays().queryByProfileId(profile.getId()).size());
		remove.performClick();
		assertEquals(1, overlays().queryByProfileId(profile.getId()).size());
		assertEquals(1, holders().size());
	}

	@Test
	public void widgetAndShortcutGoThroughTheirPickers() {
		Profile profile = insertProfile("工作", 0, null, true);
		ProfileOverlaysActivity activity = open(profile, false);
		// A fake installed widget provider whose minimum size of 200 by 100 is expected to become
		// the overlay's size.
		AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
		provider.provider = new ComponentName("org.example.clock", "org.example.clock.Widget");
		provider.minWidth = 200;
		provider.minHeight = 100;
		shadowOf(AppWidgetManager.getInstance(app())).addInstalledProvider(provider);

		// Dropping type 0 opens the widget picker with an allocated widget id, which is bound and
		// returned as the pick result.
		activity.onDroppedWithinDropTarget(new int[] { 10, 20 }, 0);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
		int widgetId = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(widgetId, provider.provider);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));

		// Dropping type 7 opens an activity picker. The test returns a shortcut creator, which the
		// app must start, and that creator returns the shortcut's intent, name and icon.
		activity.onDroppedWithinDropTarget(new int[] { 10, 200 }, 7);
		ShadowActivity.IntentForResult pickShortcut = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK_ACTIVITY, pickShortcut.intent.getAction());
		Intent creator = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName("org.example.mail", "org.example.mail.Shortcut");
		shadowOf(activity).receiveResult(pickShortcut.intent, Activity.RESULT_OK, creator);
		ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(creator.getComponent(), create.intent.getComponent());
		Intent inbox = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:inbox"));
		shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, inbox).putExtra(Intent.EXTRA_SHORTCUT_NAME, "收件箱")
				.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));

		ArrayList<Overlay> stored = overlays().queryByProfileId(profile.getId());
		assertEquals(2, stored.size());
		// The widget overlay keeps the picked id and takes the provider's minimum width of 200.
		assertEquals(widgetId, stored.get(0).getWidgetId());
		assertEquals(200, stored.get(0).getWidth());
		// The click action is stored as the shortcut intent's URI, then the separator string, then
		// the shortcut name.
		assertEquals(inbox.toUri(0) + "<<<@>>>收件箱", stored.get(1).getClickAction());
		assertNotNull(stored.get(1).getIcon());
		assertEquals(2, holders().size());
	}

	@Test
	public void theSideMenuSlidesAwayAndBack() {
		open(insertProfile("工作", 0, null, true), false);
		View menu = board.findViewById(R.id.profile_overlays_layout_side_menu);
		View button = board.findViewById(R.id.profile_overlays_side_menu_button);
		// A DOWN on the button slides the menu left by the list's width through a negative left
		// margin. The next DOWN brings it back to 0.
		touch(MotionEvent.ACTION_DOWN, button, 5, 5);
		assertEquals(-board.findViewById(R.id.profile_overlays_side_menu_list).getLayoutParams().width,
				((ViewGroup.MarginLayoutParams) menu.getLayoutParams()).leftMargin);
		touch(MotionEvent.ACTION_UP, button, 5, 5);
		touch(MotionEvent.ACTION_DOWN, button, 5, 5);
		assertEquals(0, ((ViewGroup.MarginLayoutParams) menu.getLayoutParams()).leftMargin);
	}
}
