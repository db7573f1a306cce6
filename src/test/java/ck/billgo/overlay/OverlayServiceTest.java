/*
 * Runs OverlayService under Robolectric against prepared data and checks the overlay windows it
 * shows and how they react. Each test stores profiles and overlays through the base class helpers,
 * starts the service with start and inspects shownOverlays. start creates the service, delivers
 * one start command and idles the looper. shown finds a holder by overlay type and text reads its
 * label. DeviceProvider backs the call log and SMS content URIs with an in-memory SQLite database,
 * so counts can be set and then changed. The weather tests point the app at a local HTTP server,
 * either a separate Java process or a ServerSocket in the test, and give the device a last known
 * location.
 */
package ck.billgo.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import ck.billgo.overlay.config.Overlays;
import ck.billgo.overlay.model.Utils;
import ck.billgo.overlay.model.dto.Overlay;
import ck.billgo.overlay.model.dto.ResultWeather;
import ck.billgo.overlay.service.OverlayService;
import ck.billgo.overlay.view.OverlayHolder;
import ck.billgo.overlay.view.overlays.CameraView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;

public class OverlayServiceTest extends AppTestBase {

	/** The call log and SMS inbox of the device, as SQLite tables named by the URI's first segment. */
	public static class DeviceProvider extends ContentProvider {
		/**
		 * Created with a null path, the database lives only in memory for this provider's
		 * lifetime, and tests must create its tables before anything queries them.
		 */
		final SQLiteDatabase db = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only the first path segment picks the table, so CallLog.Calls.CONTENT_URI, whose
			// path is /calls, reads table calls. Grouping and having are never applied.
			return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			db.insert(uri.getPathSegments().get(0), null, values);
			// Notifying the change lets an observer in the service recount; without it the
			// missed-call count later stays at 1.
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private ServiceController<OverlayService> start(Intent intent) {
		// startId 1 marks the first command; idling runs the work posted during onCreate and
		// onStartCommand before the test looks at the windows.
		ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class, intent).create().startCommand(0, 1);
		idle();
		return service;
	}

	private OverlayHolder shown(int type) {
		// Returns the first shown holder whose overlay has the given type, or null when none is
		// shown, which the removal test relies on.
		for (OverlayHolder holder : shownOverlays()) {
			if (holder.getOverlayData().getType() == type) {
				return holder;
			}
		}
		return null;
	}

	private static String text(OverlayHolder holder) {
		// Casts the overlay view to a ViewGroup and reads the TextView at child index 1, which
		// holds for each overlay type read through here.
		return ((TextView) ((ViewGroup) holder.getOverlayView()).getChildAt(1)).getText().toString();
	}

	private Overlay overlay(int profileId, int type, int format) {
		// The overlay is stored first with insertOverlay's defaults, then the format is written by
		// a separate update.
		Overlay overlay = insertOverlay(profileId, type);
		overlay.setFormat(format);
		overlays().update(overlay);
		return overlay;
	}

	@Test
	public void theEnabledGeneralProfilesShowEachOverlayByItsType() throws Exception {
		// Calls holds two rows of type 3, one of them new, and one of type 1; inbox holds two rows
		// with read 0. The expected counts of 1 and 2 mean only type 3 rows with new 1 count as
		// missed, and read 0 rows as unread.
		DeviceProvider device = new DeviceProvider();
		device.db.execSQL("create table calls (type integer, new integer)");
		device.db.execSQL("create table inbox (read integer)");
		device.db.execSQL("insert into calls values (3, 1), (3, 0), (1, 1)");
		device.db.execSQL("insert into inbox values (0), (0), (1)");
		// Registering one provider for both authorities sends both to the same database, with the
		// table picked by path.
		ShadowContentResolver.registerProviderInternal("call_log", device);
		ShadowContentResolver.registerProviderInternal("sms", device);
		// attachInfo gives the provider the context that insert needs for getContentResolver.
		device.attachInfo(app(), null);
		int on = profiles().query(0).get(0).getId();
		// This profile is stored off, so its clock overlay must not appear; the enabled profile's
		// seven overlays are all that is shown.
		int off = insertProfile("关闭的", 0, null, false).getId();
		overlay(on, Overlays.OverlayType.CLOCK_DATE, Overlays.HoursFormat.TWENTY_FOUR_HOURS);
		overlay(on, Overlays.OverlayType.BATTERY, 0);
		overlay(on, Overlays.OverlayType.MISSED_CALL, 0);
		overlay(on, Overlays.OverlayType.UNREAD_SMS, 0);
		overlay(on, Overlays.OverlayType.CAMERA, 0);
		Overlay shortcut = new Overlay(7);
		shortcut.setType(7);
		shortcut.setProfileId(on);
		// The click action joins an intent URI and a label with the <<<@>>> marker; the label is
		// the text the shortcut shows, and a click starts the intent.
		shortcut.setClickAction(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:inbox")).toUri(0) + "<<<@>>>收件箱");
		shortcut.setIcon(new android.graphics.drawable.BitmapDrawable(app().getResources(),
				android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888)));
		overlays().insert(shortcut);
		insertOverlay(off, Overlays.OverlayType.CLOCK_DATE);

		// Registering a provider and binding a widget id to it lets the service build a host view
		// for the widget overlay, which appears as type 0.
		AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
		provider.provider = new ComponentName("org.example.clock", "org.example.clock.Widget");
		shadowOf(AppWidgetManager.getInstance(app())).addInstalledProvider(provider);
		int widgetId = new AppWidgetHost(app(), R.id.APPWIDGET_HOST_ID).allocateAppWidgetId();
		shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(widgetId, provider.provider);
		Overlay widget = insertOverlay(on, Overlays.OverlayType.WIDGET);
		widget.setWidgetId(widgetId);
		overlays().update(widget);

		ServiceController<OverlayService> controller = start(new Intent(app(), OverlayService.class));
		OverlayService service = controller.get();

		assertEquals(7, shownOverlays().size());
		// Only the HH:mm prefix is compared, so whatever the clock shows after the time stays
		// unchecked.
		assertTrue(text(shown(1)).startsWith(new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date())));
		assertEquals("1", text(shown(4)));
		assertEquals("2", text(shown(5)));
		assertEquals("收件箱", text(shown(7)));
		assertEquals(View.VISIBLE, ((ViewGroup) shown(7).getOverlayView()).getChildAt(0).getVisibility());
		shown(7).findViewById(R.id.overlay_holder_view_overlay_container).performClick();
		assertEquals(Uri.parse("mailto:inbox"), shadowOf(app()).getNextStartedActivity().getData());

		// One more call of type 3 with new 1 raises the missed count from 1 to 2 through the
		// provider's change notification.
		app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values("type", 3, "new", 1));
		idle();
		assertEquals("2", text(shown(4)));

		// A sticky battery broadcast with level 45 of scale 100, plugged to AC, is shown as the
		// percentage followed by the charging text.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		idle();
		assertEquals("45% 充电中", text(shown(2)));

		// The fake surface doesn't call surfaceCreated on its own here, so the test calls each
		// registered callback; the camera view starts the preview only after that.
		SurfaceView surface = (SurfaceView) ((CameraView) shown(6).getOverlayView()).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder surfaceHolder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : surfaceHolder.getCallbacks()) {
			callback.surfaceCreated(surfaceHolder);
		}
		// mCamera is private, so reflection fetches the Camera to check the preview now and its
		// release after destroy.
		Field cameraField = CameraView.class.getDeclaredField("mCamera");
		cameraField.setAccessible(true);
		Camera camera = (Camera) cameraField.get(shown(6).getOverlayView());
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(shown(0).getOverlayView() instanceof AppWidgetHostView);

		// With the notification preference left at its default, the foreground notification uses
		// the launcher icon.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.drawable.ic_launcher, notification.icon);

		// Destroying the service releases the camera and removes every overlay window.
		controller.destroy();
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(0, shownOverlays().size());
	}

	private void touch(View view, int action, int x, int y) {
		// One event whose down time and event time are both the current uptime, with metaState 0.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void aClickOpensTheClickActionAndLongPressEditsAreStored() throws Exception {
		ComponentName music = new ComponentName("org.example.music", "org.example.music.Main");
		// The clock's click action is a bare package name, resolved to that package's launcher
		// activity, so the music main activity is registered in that category.
		addMainActivity(music, Intent.CATEGORY_LAUNCHER);
		int on = profiles().query(0).get(0).getId();
		Overlay clock = overlay(on, Overlays.OverlayType.CLOCK_DATE, 1);
		clock.setClickAction("org.example.music");
		overlays().update(clock);
		Overlay battery = overlay(on, Overlays.OverlayType.BATTERY, 0);
		start(new Intent(app(), OverlayService.class));
		OverlayHolder holder = shown(1);

		holder.findViewById(R.id.overlay_holder_view_overlay_container).performClick();
		assertEquals(music, shadowOf(app()).getNextStartedActivity().getComponent());

		View done = holder.findViewById(R.id.overlay_holder_button_cancel);
		// A press the system cancels is no long press.
		touch(holder, MotionEvent.ACTION_DOWN, 10, 10);
		touch(holder, MotionEvent.ACTION_CANCEL, 10, 10);
		// 600 ms of idle would pass the long-press timeout, yet the edit buttons stay gone, so the
		// cancel dropped the pending long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.GONE, done.getVisibility());
		longPress(holder);
		assertEquals(View.VISIBLE, done.getVisibility());
		View sizing = holder.findViewById(R.id.overlay_sizing_view);
		// Dragging the sizing handle from (30,30) to (70,55) moves it by 40 and 25: on release the
		// stored x grows by 40 and the window's layout y by 25.
		touch(sizing, MotionEvent.ACTION_DOWN, 30, 30);
		touch(sizing, MotionEvent.ACTION_MOVE, 50, 40);
		touch(sizing, MotionEvent.ACTION_UP, 70, 55);
		assertEquals(clock.getLocationX() + 40, overlays().queryByOverlayId(clock.getId()).getLocationX(), 0.5);
		assertEquals((int) clock.getLocationY() + 25, ((WindowManager.LayoutParams) shown(1).getLayoutParams()).y);
		tap(done);
		assertEquals(View.GONE, done.getVisibility());

		OverlayHolder second = shown(2);
		longPress(second);
		// After two taps on remove only the clock stays stored for the profile, and no battery
		// window is shown.
		tap(second.findViewById(R.id.overlay_holder_button_remove));
		tap(second.findViewById(R.id.overlay_holder_button_remove));
		assertEquals(1, overlays().queryByProfileId(on).size());
		assertEquals(null, shown(2));
	}

	private void longPress(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 10, 10);
		// Holding the pointer down for 600 ms exceeds the long-press timeout, so the holder's
		// long-press handling runs before the up event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		touch(view, MotionEvent.ACTION_UP, 10, 10);
		idle();
	}

	private void tap(View button) {
		// Down and up at the same point with no wait between them count as a click, not a long
		// press.
		touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		touch(button, MotionEvent.ACTION_UP, 1, 1);
		idle();
	}

	@Test
	public void withoutANotificationTheServiceStopsWhenNothingIsShown() {
		// With the notification preference set to never, the service still goes to the foreground,
		// with icon 0. After a broadcast with action 1 for the default profile nothing is shown,
		// and the service stops itself.
		prefs().edit().putString("prefs_show_notification_new", "prefs_show_notification_never").commit();
		OverlayService service = start(new Intent(app(), OverlayService.class)).get();
		assertEquals(0, shadowOf(service).getLastForegroundNotification().icon);

		int on = profiles().query(0).get(0).getId();
		service.sendBroadcast(new Intent(OverlayService.ACTION_TASKER_GENERAL_PROFILE_CHANGED)
				.putExtra(OverlayService.EXTRA_PROFILE_ID, on).putExtra(OverlayService.EXTRA_PROFILE_ACTION, 1));
		idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void taskerAndShortcutRequestsTurnAProfileOnOffOrOver() {
		// The work profile is stored off; the start intent carries action 0 for it, which shows
		// its two overlays.
		int work = insertProfile("工作", 0, null, false).getId();
		insertOverlay(work, Overlays.OverlayType.BATTERY);
		insertOverlay(work, Overlays.OverlayType.CLOCK_DATE);
		ServiceController<OverlayService> controller = start(new Intent(app(), OverlayService.class)
				.putExtra(OverlayService.EXTRA_START_TYPE, 0).putExtra(OverlayService.EXTRA_PROFILE_ID, work)
				.putExtra(OverlayService.EXTRA_PROFILE_ACTION, 0));
		OverlayService service = controller.get();
		assertEquals(2, shownOverlays().size());

		// Each pair is the action sent, alternating between the two broadcasts, and the shown
		// count expected after it. Traced from two shown: 0 keeps 2, 2 turns them off and then on
		// again, 1 gives 0 both times, -1 gives 2 and a last 0 keeps 2.
		int[][] requests = { { 0, 2 }, { 2, 0 }, { 2, 2 }, { 1, 0 }, { 1, 0 }, { -1, 2 }, { 0, 2 } };
		String[] actions = { OverlayService.ACTION_TASKER_GENERAL_PROFILE_CHANGED, OverlayService.ACTION_SHORTCUT_GENERAL_PROFILE_CHANGED };
		for (int i = 0; i < requests.length; i++) {
			service.sendBroadcast(new Intent(actions[i % 2]).putExtra(OverlayService.EXTRA_PROFILE_ID, work)
					.putExtra(OverlayService.EXTRA_PROFILE_ACTION, requests[i][0]));
			idle();
			// The request index in the message tells which step failed.
			assertEquals("request " + i, requests[i][1], shownOverlays().size());
		}

		// A second start, from a shortcut for another profile, does its own request and keeps
		// the shown overlays in hand.
		int home = insertProfile("家", 0, null, false).getId();
		insertOverlay(home, Overlays.OverlayType.CLOCK_DATE);
		controller.withIntent(new Intent(app(), OverlayService.class).putExtra(OverlayService.EXTRA_START_TYPE, 2)
				.putExtra(OverlayService.EXTRA_PROFILE_ID, home).putExtra(OverlayService.EXTRA_PROFILE_ACTION, 0)).startCommand(0, 2);
		idle();
		// Three is work's two plus home's clock, so the new start added to what was shown instead
		// of replacing it.
		assertEquals(3, shownOverlays().size());
		service.sendBroadcast(new Intent(actions[0]).putExtra(OverlayService.EXTRA_PROFILE_ID, work)
				.putExtra(OverlayService.EXTRA_PROFILE_ACTION, 1));
		idle();
		// Turning work off with action 1 removes only its two windows and leaves home's clock.
		assertEquals(1, shownOverlays().size());
	}

	/** Points the app at a weather service on this machine and gives the device a location. */
	private void askWeatherAt(int port) {
		// The coordinates 31.2 and 121.5 become the last known network location, and both location
		// permissions are granted so the app may read it.
		prefs().edit().putString("prefs_weather_service_url", "http://127.0.0.1:" + port + "/weather").commit();
		Location shanghai = new Location(LocationManager.NETWORK_PROVIDER);
		shanghai.setLatitude(31.2);
		shanghai.setLongitude(121.5);
		shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, shanghai);
	}

	@Test
	public void weatherComesFromTheServiceInTheOverlaysUnitAndThenFromTheCache() throws Exception {
		// The stub server runs as a single-file Java program and prints its port on its first
		// output line, which is parsed here.
		Process server = new ProcessBuilder("java", "stubs/weather/WeatherServer.java", "0").start();
		try {
			int port = Integer.parseInt(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().trim());
			askWeatherAt(port);
			int on = profiles().query(0).get(0).getId();
			overlay(on, Overlays.OverlayType.WEATHER, Overlays.TemperatureUnit.FAHRENHEIT);

			ServiceController<OverlayService> first = start(new Intent(app(), OverlayService.class));
			// The answer shows in Fahrenheit as the overlay's format asks, and a time since update
			// of 0 shows the cache was just written.
			await(100, () -> text(shown(3)).contains("°"));
			assertEquals("48°F\n多云", text(shown(3)));
			assertEquals(0, Utils.getWeatherTimeSinceUpdate(app()));
			first.destroy();
		} finally {
			// The process is stopped in finally so it doesn't outlive a failed assertion.
			server.destroy();
		}

		// With the server gone, the second service can only get the same text from the cached
		// weather.
		ServiceController<OverlayService> second = start(new Intent(app(), OverlayService.class));
		await(50, () -> text(shown(3)).contains("°"));
		assertEquals("48°F\n多云", text(shown(3)));
		second.destroy();
	}

	@Test
	public void aCacheOlderThanTwoHoursIsNotShownAndWithoutALocationThereIsNoWeather() throws Exception {
		// The cache is backdated 3 hours (10,800,000 ms) through the file's modification time,
		// which getWeatherTimeSinceUpdate reports as 3. Being older than two hours it isn't shown,
		// and with no location set the overlay ends on the no-data text instead of the loading
		// text.
		ResultWeather cached = new ResultWeather();
		cached.setDegreesCelcius("21");
		cached.setWeatherDescription("晴");
		Utils.saveWeatherInformation(app(), cached);
		app().getFileStreamPath("weatherInformation").setLastModified(System.currentTimeMillis() - 3 * 3600 * 1000);
		assertEquals(3, Utils.getWeatherTimeSinceUpdate(app()));
		overlay(profiles().query(0).get(0).getId(), Overlays.OverlayType.WEATHER, Overlays.TemperatureUnit.CELCIUS);

		ServiceController<OverlayService> service = start(new Intent(app(), OverlayService.class));
		await(50, () -> !text(shown(3)).equals("加载中…"));
		assertEquals("无天气数据", text(shown(3)));
		service.destroy();
	}

	/** Reads a request to its end and answers it. */
	private static void answer(Socket request, String response) throws Exception {
		// Reading to the blank line takes in the request headers; the response is written raw as
		// UTF-8, and closing the socket marks its end, as HTTP/1.0 without Content-Length allows.
		BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
		while (!in.readLine().isEmpty()) {
		}
		request.getOutputStream().write(response.getBytes("UTF-8"));
		request.close();
	}

	@Test
	public void aFailedWeatherRequestIsRepeatedLaterAndAnAnswerAfterTheStopTouchesNoWindow() throws Exception {
		// Binds to loopback on a free port with a backlog of 10, so the weather requests can be
		// accepted one at a time.
		try (ServerSocket weatherService = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			askWeatherAt(weatherService.getLocalPort());
			overlay(profiles().query(0).get(0).getId(), Overlays.OverlayType.WEATHER, Overlays.TemperatureUnit.CELCIUS);
			ServiceController<OverlayService> service = start(new Intent(app(), OverlayService.class));
			weatherService.setSoTimeout(10000);
			// The body claims gzip but isn't, so the first fetch fails.
			answer(weatherService.accept(), "HTTP/1.0 200 OK\r\nContent-Encoding: gzip\r\n\r\ngarbled");

			// For one second no further request may arrive, and the timeout is the passing
			// outcome.
			weatherService.setSoTimeout(1000);
			try {
				weatherService.accept();
				fail("the failed request was repeated at once");
			} catch (SocketTimeoutException e) {
				// no request while waiting
			}
			// Advancing the main looper 15 minutes runs the scheduled retry, whose request is then
			// accepted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
			weatherService.setSoTimeout(10000);
			Socket repeated = weatherService.accept();

			// The retry is answered only after the service is destroyed; the cache is still
			// updated (time since update 0), and the final idle runs any posted work to show it
			// fails on no window.
			service.destroy();
			answer(repeated, "HTTP/1.0 200 OK\r\n\r\n{}");
			assertTrue(await(50, () -> Utils.getWeatherTimeSinceUpdate(app()) == 0));
			Thread.sleep(100);
			idle();
		}
	}

	/**
	 * Builds the two-column rows that the call-log insert passes to DeviceProvider.
	 */
	private static ContentValues values(String key1, int value1, String key2, int value2) {
		ContentValues values = new ContentValues();
		values.put(key1, value1);
		values.put(key2, value2);
		return values;
	}
}
