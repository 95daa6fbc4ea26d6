/*
 * Exercises the device services the game reaches through GameActivity, Utils and Plugin:
 * vibration, video playback, location, the rotation sensor, the cheat-device check, intents to
 * other apps and device information. Each test launches the game with Game.launch and makes an
 * engine-facing static call. It then advances the main looper with Game.tick or Game.until and
 * checks either the shadowed system service or the engine callbacks recorded in Journal. The video
 * tests go through openVideo and then closeVideo, which pause the game while the video activity is
 * in front and resume it after, in the order Android uses.
 */
package jp.co.obranix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.UUID;

import jp.co.obranix.host.EngineSettings;
import jp.co.obranix.host.Game;
import jp.co.obranix.host.Journal;
import jp.co.obranix.plugin.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	@Test
	public void theEngineStartsAndStopsTheVibrator() {
		GameActivity game = Game.launch();
		// The shadow wraps the same Vibrator instance the activity asks for, so its state reflects
		// what the engine calls did.
		ShadowVibrator vibrator = shadowOf((Vibrator)game.getSystemService(Context.VIBRATOR_SERVICE));
		// Each call is followed by a tick so that any work the call posts to the looper runs
		// before the vibrator is checked.
		GameActivity.startVib();
		Game.tick(100);
		assertTrue(vibrator.isVibrating());
		GameActivity.stopVib();
		Game.tick(100);
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void aVideoFromTheFilesDirPlaysAndTheEngineHearsItsEnd() {
		GameActivity game = Game.launch();
		GameActivity.playVideo("file://op.mp4", true, false, "");
		Game.tick(100);
		ActivityController<VideoActivity> video = openVideo(game);
		ShadowVideoView view = shadowOf(find(video.get(), VideoView.class));
		assertEquals(new File(game.getFilesDir(), "op.mp4").getPath(), view.getVideoPath());
		// The shadow only records the listeners, so they are called by hand to drive prepare and
		// completion. A prepared video must be started.
		view.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
		// Completion finishes the video activity, but the engine does not hear onFinishVideo yet.
		// It gets exactly one only after closeVideo has resumed the game.
		view.getOnCompletionListener().onCompletion(null);
		assertTrue(video.get().isFinishing());
		assertEquals(0, Journal.count("onFinishVideo"));
		closeVideo(video);
		assertEquals(1, Journal.count("VideoActivity.onResumeNDK"));
		assertEquals(1, Journal.count("VideoActivity.onSuspendNDK"));
		assertEquals(1, Journal.count("onFinishVideo"));

		// on a locked screen the video waits to be shown; paused or gone, it waits no more
		ShadowKeyguardManager keyguard = shadowOf((KeyguardManager)game.getSystemService(Context.KEYGUARD_SERVICE));
		// The keyguard shadow's restricted input mode stands for a locked screen, so the video
		// activity holds back its VideoView.
		keyguard.setInRestrictedInputMode(true);
		GameActivity.playVideo("file://op.mp4", true, false, "");
		Game.tick(100);
		video = openVideo(game);
		// Pausing before the unlock means the next tick must not add the VideoView. It appears
		// only after resume, as the checks that follow show.
		video.pause();
		keyguard.setInRestrictedInputMode(false);
		Game.tick(1000);
		assertNull(find(video.get(), VideoView.class));
		video.resume();
		Game.tick(1000);
		assertNotNull(find(video.get(), VideoView.class));
		// Relocking, cycling pause and resume, and then destroying while still locked shows the
		// waiting activity can be torn down. Game.resume brings the game back, because closeVideo
		// is not used here.
		keyguard.setInRestrictedInputMode(true);
		video.pause().resume();
		video.pause().stop().destroy();
		keyguard.setInRestrictedInputMode(false);
		Game.tick(1000);
		Game.resume();
	}

	@Test
	public void aRawVideoAsksBeforeItIsSkippedAndOtherPathsCloseAtOnce() {
		GameActivity game = Game.launch();
		GameActivity.playVideo("resource://beep.wav", true, true, "Skip?|Really");
		Game.tick(100);
		ActivityController<VideoActivity> video = openVideo(game);
		VideoView view = find(video.get(), VideoView.class);
		int raw = game.getResources().getIdentifier("beep", "raw", game.getPackageName());
		assertEquals("android.resource://jp.co.obranix.tb24bmb/" + raw, shadowOf(view).getVideoPath());
		shadowOf(view).getOnPreparedListener().onPrepared(null);
		// Tapping the root view while playing pauses the video and shows an overlay. The overlay's
		// message is the given text with the '|' turned into a line break.
		tap(view.getRootView());
		ViewGroup layout = (ViewGroup)view.getParent();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(view).getCurrentVideoState());
		assertEquals("Skip?\nReally", ((TextView)layout.getChildAt(2)).getText().toString());
		// Overlay children by index: 2 holds the message, 3 skips and 4 goes on. Going on restarts
		// the video and removes every overlay child, leaving only the VideoView.
		tap(layout.getChildAt(4));	// go on
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
		assertEquals(1, layout.getChildCount());
		tap(view.getRootView());
		// A second tap on the root brings the overlay back, so index 3 is the skip button again.
		tap(layout.getChildAt(3));	// skip
		assertTrue(video.get().isFinishing());
		closeVideo(video);
		assertEquals(1, Journal.count("onFinishVideo"));

		for (String path : new String[] { "asset://op.mp4", "op.mp4" }) {
			GameActivity.playVideo(path, true, false, "");
			Game.tick(100);
			video = openVideo(game);
			assertTrue(path, video.get().isFinishing());
			closeVideo(video);
		}
		assertEquals(3, Journal.count("onFinishVideo"));
	}

	@Test
	public void gpsFixesReachTheEngineUntilStopGPS() {
		GameActivity game = Game.launch();
		ShadowLocationManager locations = shadowOf((LocationManager)game.getSystemService(Context.LOCATION_SERVICE));
		// Only GPS is enabled, so the listener must be registered on the GPS provider for the fix
		// below to arrive.
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		GameActivity.startGPS();
		Game.tick(100);
		// fix takes longitude first, and the journal shows the engine receiving (longitude,
		// latitude) in that order.
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 139.75, 35.5));
		Game.tick(10);
		assertEquals("updateGlobalPositoinNDK(139.75, 35.5)", Journal.last("updateGlobalPositoinNDK").toString());
		GameActivity.stopGPS();
		Game.tick(100);
		// stopGPS removes every location listener, so the second fix is not delivered and the
		// count stays at one.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 1, 2));
		Game.tick(10);
		assertEquals(1, Journal.count("updateGlobalPositoinNDK"));
	}

	@Test
	public void gpsPrefersTheNetworkAndReportsNoProviderAndMockLocations() {
		GameActivity game = Game.launch();
		ShadowLocationManager locations = shadowOf((LocationManager)game.getSystemService(Context.LOCATION_SERVICE));
		// With both providers enabled, only the network provider gets a listener.
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		GameActivity.startGPS();
		Game.tick(100);
		assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both providers disabled, startGPS registers nothing and reports error 2 to the
		// engine.
		GameActivity.startGPS();
		Game.tick(100);
		assertEquals("notifyLocationErrorNDK(2)", Journal.last("notifyLocationErrorNDK").toString());
		assertTrue(locations.getLocationUpdateListeners().isEmpty());

		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Turning on the mock-location setting makes startGPS report error 3 and register nothing,
		// even though GPS is enabled.
		Settings.Secure.putInt(game.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
		GameActivity.startGPS();
		Game.tick(100);
		assertEquals("notifyLocationErrorNDK(3)", Journal.last("notifyLocationErrorNDK").toString());
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void rotationVectorEventsReachTheEngineWhileTheGyroRuns() {
		Game.launch();
		// The gyro flag is decided at launch: with no rotation-vector sensor it is false, and
		// after adding one, a relaunch reports true.
		assertEquals("setEnableGyro(false)", Journal.last("setEnableGyro").toString());
		ShadowSensorManager sensors = shadowOf((SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		sensors.addSensor(rotation);
		Game.launch();
		assertEquals("setEnableGyro(true)", Journal.last("setEnableGyro").toString());
		GameActivity.startGyro();
		Game.tick(100);
		// a quarter turn about the vertical axis
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] { 0, 0, (float)Math.sqrt(0.5), (float)Math.sqrt(0.5) }).build());
		// The quaternion (0, 0, √½, √½) is a 90° turn about z. The engine's second argument comes
		// out as -π/2 and the other two as 0, each within 1e-5.
		Journal.Call c = Journal.last("onUpdateGyro");
		assertEquals(0, (Float)c.args[0], 1e-5);
		assertEquals(-Math.PI / 2, (Float)c.args[1], 1e-5);
		assertEquals(0, (Float)c.args[2], 1e-5);

		// While the gyro is started, pausing unregisters the sensor listener and resuming
		// registers exactly one again. stopGyro then removes it.
		Game.pause();
		assertTrue(sensors.getListeners().isEmpty());
		Game.resume();
		assertEquals(1, sensors.getListeners().size());
		GameActivity.stopGyro();
		Game.tick(100);
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void eachStartReportsACheatDeviceAndTheKillDialogEndsTheGame() {
		GameActivity game = Game.launch();
		// The check runs in the background, so the test waits until the first report arrives. With
		// nothing suspicious installed, it reports false.
		Game.until(() -> Journal.count("sendCheatDeviceReport") == 1);
		assertEquals("sendCheatDeviceReport(false)", Journal.last("sendCheatDeviceReport").toString());
		// Installing this package makes the next check, run again on pause and resume, report
		// true.
		install("eu.chainfire.supersu");
		// With isAutoKill "false", a positive report shows no dialog, even 500 ms later.
		EngineSettings.set("S:CheatDialog/isAutoKill", "false");
		Game.pause();
		Game.resume();
		Game.until(() -> Journal.count("sendCheatDeviceReport") == 2);
		assertEquals("sendCheatDeviceReport(true)", Journal.last("sendCheatDeviceReport").toString());
		Game.tick(500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With isAutoKill "true", the next positive check shows an alert. Its neutral button
		// finishes the game, and Game.activity becomes null.
		EngineSettings.set("S:CheatDialog/isAutoKill", "true");
		Game.pause();
		Game.resume();
		Game.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog kill = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("警告", shadowOf(kill).getTitle().toString());
		kill.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Game.tick(10);
		assertTrue(game.isFinishing());
		assertNull(Game.activity());
	}

	@Test
	public void otherAppsOpenThroughTheirIntents() {
		GameActivity game = Game.launch();
		// Market links are built on webSrv as "web/market?o=<app or
		// review>&id=<package>&os=<release>&p=a".
		EngineSettings.set("U:webSrv", "http://127.0.0.1:8/");
		String os = "&os=" + Build.VERSION.RELEASE + "&p=a";
		Utils.gotoMarket("jp.example.other");
		assertIntent(game, Intent.ACTION_VIEW, "http://127.0.0.1:8/web/market?o=app&id=jp.example.other" + os);
		Utils.gotoReviewPage("jp.example.other");
		assertIntent(game, Intent.ACTION_VIEW, "http://127.0.0.1:8/web/market?o=review&id=jp.example.other" + os);
		assertFalse(Utils.isInstalled("jp.example.other"));
		// launch falls back to the market page while the package is not installed. Once it is
		// installed, launch views the given URI instead.
		Utils.launch("jp.example.other", "other://top");
		assertIntent(game, Intent.ACTION_VIEW, "http://127.0.0.1:8/web/market?o=app&id=jp.example.other" + os);
		install("jp.example.other");
		assertTrue(Utils.isInstalled("jp.example.other"));
		Utils.launch("jp.example.other", "other://top");
		assertIntent(game, Intent.ACTION_VIEW, "other://top");
		Utils.launchMailer("support@example.jp", "件名", "本文");
		// launchMailer sends a SENDTO intent to the mailto address, with the subject and body as
		// extras.
		Intent mail = assertIntent(game, Intent.ACTION_SENDTO, "mailto:support@example.jp");
		assertEquals("件名", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("本文", mail.getStringExtra(Intent.EXTRA_TEXT));
		Utils.launchNativeBrowser("http://127.0.0.1:8/news");
		assertIntent(game, Intent.ACTION_VIEW, "http://127.0.0.1:8/news");
		Utils.launchPositioningSetting();
		// Both settings intents carry no data. The positioning one also carries the default
		// category.
		assertTrue(assertIntent(game, Settings.ACTION_LOCATION_SOURCE_SETTINGS, null).hasCategory(Intent.CATEGORY_DEFAULT));
		Utils.launchDebugModeSetting();
		assertIntent(game, "com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS", null);
	}

	@Test
	public void deviceInfoComesFromTheDevice() {
		GameActivity game = Game.launch();
		// The ID and the serial are set through the secure settings and a reflected static field,
		// and Plugin returns them unchanged.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M123ABC");
		ShadowBuild.setModel("SO-02L");
		assertEquals("9774d56d682e549c", Plugin.getAndroidId());
		assertEquals("R58M123ABC", Plugin.getSerialId());
		assertEquals("SO-02L", Plugin.getModelName());
		assertEquals(Build.VERSION.SDK_INT, Plugin.getApiLevel());

		// registerStats takes total, free and available blocks (1000, 300, 200). getFreeStorage
		// returns available blocks times BLOCK_SIZE, so it is 200 × BLOCK_SIZE, not 300 ×
		// BLOCK_SIZE.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 200);
		assertEquals(200L * ShadowStatFs.BLOCK_SIZE, Utils.getFreeStorage());
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 123456789L;
		ShadowActivityManager am = shadowOf((ActivityManager)game.getSystemService(Context.ACTIVITY_SERVICE));
		am.setMemoryInfo(memory);
		// getFreeMemory returns availMem from the activity manager's memory info.
		assertEquals(123456789L, Utils.getFreeMemory());

		// genUUID's result, made into a String, survives parsing and reprinting as a UUID, so it
		// is in canonical form. A second call gives a different value.
		String uuid = new String(Utils.genUUID());
		assertEquals(uuid, UUID.fromString(uuid).toString());
		assertNotEquals(uuid, new String(Utils.genUUID()));
		assertEquals("jp.co.obranix.tb24bmb", Utils.getPackageName());
		Utils.setClipboardText("招待コード AB12");
		ClipboardManager clipboard = (ClipboardManager)game.getSystemService(Context.CLIPBOARD_SERVICE);
		// The text set by setClipboardText is the first item of the primary clip.
		assertEquals("招待コード AB12", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	// Android starts the activity the game asked for over it, and brings the game back when that one finishes
	private static ActivityController<VideoActivity> openVideo(GameActivity game) {
		// The game's start request is read from the shadow rather than run, and the video
		// controller is built from that intent. The game is paused first, as it would be when
		// another activity covers it.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		Game.pause();
		ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		// The controller reports window focus to the video activity once it is in front, and a
		// tick then lets posted work run.
		video.windowFocusChanged(true);
		Game.tick(100);
		return video;
	}

	/**
	 * Pausing the video, then resuming the game, then stopping and destroying the video follows
	 * Android's order when a covering activity finishes. onFinishVideo reaches the engine only
	 * after this.
	 */
	private static void closeVideo(ActivityController<VideoActivity> video) {
		video.pause();
		Game.resume();
		video.stop().destroy();
	}

	private static <T extends View> T find(android.app.Activity a, Class<T> type) {
		// The search starts from the window's decor view, so the whole view tree is covered.
		return find(a.getWindow().getDecorView(), type);
	}

	/**
	 * Depth-first search: the root is checked first, then the children in order. It returns the
	 * first view of the type, or null if there is none.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			T found = find(((ViewGroup)v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// a tap in the middle of the view
	private static void tap(View v) {
		// Down and up share one timestamp and use coordinates in the view's own space. The tick
		// lets the resulting click handlers run.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2, v.getHeight() / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.getWidth() / 2, v.getHeight() / 2, 0));
		Game.tick(10);
	}

	private static Location fix(String provider, double longitude, double latitude) {
		// Longitude comes before latitude in this method's arguments.
		Location l = new Location(provider);
		l.setLongitude(longitude);
		l.setLatitude(latitude);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private static void install(String pkg) {
		// A bare PackageInfo with only the name is enough for the shadow package manager to report
		// the package as installed.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static Intent assertIntent(GameActivity game, String action, String data) {
		// Takes and removes the next started intent, then checks its action and its data string;
		// null means no data. If nothing was started, i is null and the next line throws.
		Intent i = shadowOf(game).getNextStartedActivity();
		assertEquals(action, i.getAction());
		assertEquals(data, i.getDataString());
		return i;
	}
}
