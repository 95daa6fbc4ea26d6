/*
 * Drives NoahMovieFragmentActivity under Robolectric. It must slide in its video fragment and play
 * the URL muted with its title and notice. It reports a stop or a completion to NoahServer with
 * the video, user and game user ids, and shows an error dialog on a server or playback failure. It
 * also toggles sound, full screen and pause, and picks a screen orientation from its extras. setUp
 * registers the video and starts the server, start builds the activity, and idle and until advance
 * the paused main looper so timers and media callbacks run; every close ends in assertResult.
 */
package jp.synotia.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.co.obranix.host.MediaDevice;
import jp.co.obranix.tb24bmb.R;
import jp.synotia.host.NoahServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NoahMovieFragmentActivityTest {
	private static final String URL = "http://127.0.0.1/noah/v1.mp4";

	private NoahMovieFragmentActivity activity;

	@Before
	public void setUp() throws Exception {
		// The 3000 given here comes back as the duration in the reports.
		MediaDevice.insert(URL, 3000);
		NoahServer.start();
		// g1 comes back in each report as game_user_id.
		Noah.setGUID("g1");
	}

	private void start(int orientation, int gameOrientation) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoahMovieFragmentActivity.class)
				.putExtra("video_id", "v1").putExtra("title", "Title").putExtra("video_url", URL)
				.putExtra("notice", "Notice").putExtra("uid", "u1").putExtra("orientation", orientation)
				.putExtra("game_orientation", gameOrientation);
		// setup() takes the activity through create, start and resume, so its views and fragment
		// exist on return.
		activity = Robolectric.buildActivity(NoahMovieFragmentActivity.class, intent).setup().get();
	}

	private static void idle(long ms) {
		// Advances the paused looper's clock, running every task that falls due within that time.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** drives the UI while the reports go to the server on their thread */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		// A 10-second real-time limit; each round gives the UI 50 ms of looper time and the server
		// thread 5 ms of real time, and the final assert fails the test if the condition never
		// held.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			idle(50);
			Thread.sleep(5);
		}
		assertTrue(condition.getAsBoolean());
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private List<ImageButton> controls() {
		List<ImageButton> buttons = new ArrayList<ImageButton>();
		ViewGroup surface = view(R.id.jp_synotia_sdk_video_surface_layout);
		// Only ImageButton children count, in child order, so the indexes used below depend on the
		// layout order.
		for (int i = 0; i < surface.getChildCount(); i++) {
			if (surface.getChildAt(i) instanceof ImageButton) {
				buttons.add((ImageButton) surface.getChildAt(i));
			}
		}
		return buttons; // volume, full screen
	}

	private void assertResult(boolean completed) {
		assertTrue(activity.isFinishing());
		assertEquals(1001, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("v1", result.getStringExtra("video_id"));
		// The default is the opposite of the expected value, so a missing extra fails instead of
		// passing.
		assertEquals(completed, result.getBooleanExtra("video_comp_result", !completed));
	}

	@Test
	public void playsTheVideoMutedWithItsTitleAndNotice() {
		start(0, 0);
		View root = activity.getFragmentManager().findFragmentByTag("NoahVideoFragment").getView();
		// The fragment's root starts with a slide animation when shown.
		assertTrue(root.getAnimation() instanceof TranslateAnimation);
		// One second of looper time lets the player prepare and start.
		idle(1000);
		ShadowMediaPlayer player = shadowOf(MediaDevice.player());
		assertEquals(DataSource.toDataSource(URL), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// A left volume of 0 means the video starts muted.
		assertEquals(0f, player.getLeftVolume(), 0f);
		assertEquals(View.VISIBLE, view(R.id.jp_synotia_sdk_video_surface_layout).getVisibility());
		assertEquals("Title", ((TextView) view(R.id.jp_synotia_sdk_text_header)).getText().toString());
		assertEquals("Notice", ((TextView) view(R.id.jp_synotia_sdk_text_under)).getText().toString());
	}

	@Test
	public void closingBeforeTheEndReportsTheStopAndGivesFalse() throws Exception {
		start(0, 0);
		// 1.5 s into a 3 s video, so the reported position must fall strictly between 0 and 3000.
		idle(1500);
		view(R.id.jp_synotia_sdk_close_button).performClick();
		Map<String, String> report = NoahServer.take();
		assertEquals("video_stop", report.get("action"));
		assertEquals("v1", report.get("video_id"));
		assertEquals("u1", report.get("uid"));
		assertEquals("g1", report.get("game_user_id"));
		assertEquals("3000", report.get("duration"));
		int position = Integer.parseInt(report.get("position"));
		assertTrue(position > 0 && position < 3000);
		// The activity finishes only after a delay; 600 ms of looper time covers it here and after
		// every close below.
		idle(600);
		assertResult(false);
	}

	@Test
	public void playingToTheEndReportsTheCompletionAndGivesTrue() throws Exception {
		start(0, 0);
		// The whole 3 s video plays out through until's idling before the activity finishes
		// itself.
		until(() -> activity.isFinishing());
		Map<String, String> report = NoahServer.take();
		assertEquals("video_complete", report.get("action"));
		assertEquals("v1", report.get("video_id"));
		assertEquals("g1", report.get("game_user_id"));
		assertResult(true);
	}

	@Test
	public void aFailingServerGivesTheErrorDialogWhoseOkClosesWithFalse() throws Exception {
		NoahServer.failWith(500);
		start(0, 0);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.jp_synotia_sdk_video_err_message), shadowOf(dialog).getMessage().toString());
		// The activity waits for the dialog's OK before finishing.
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(600);
		assertResult(false);
	}

	@Test
	public void aPlaybackErrorGivesTheErrorDialogAndReportsAStopNotACompletion() throws Exception {
		// Duration 3000 and preparation delay PREPARE_MS, with an error scheduled 1000 ms in;
		// registering it under the URL's data source makes the player use it.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, MediaDevice.PREPARE_MS);
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), info);
		start(0, 0);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(600);
		assertEquals("video_stop", NoahServer.take().get("action"));
		assertResult(false);
	}

	@Test
	public void aRecreatedActivityKeepsItsOneVideo() {
		start(0, 0);
		// Recreation must not add the fragment a second time, so one back-stack entry remains.
		activity = Robolectric.buildActivity(NoahMovieFragmentActivity.class, activity.getIntent()).setup().recreate().get();
		assertNotNull(activity.getFragmentManager().findFragmentByTag("NoahVideoFragment"));
		assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void controlsToggleSoundFullScreenAndPlaybackAndBackCloses() throws Exception {
		start(0, 0);
		idle(1000);
		ShadowMediaPlayer player = shadowOf(MediaDevice.player());
		ImageButton volume = controls().get(0);
		ImageButton fullscreen = controls().get(1);
		volume.performClick();
		// One click unmutes to full volume and the next mutes again.
		assertEquals(1f, player.getLeftVolume(), 0f);
		volume.performClick();
		assertEquals(0f, player.getLeftVolume(), 0f);

		View surface = view(R.id.jp_synotia_sdk_video_surface_layout);
		// Kept to check that leaving full screen restores the width.
		int width = surface.getLayoutParams().width;
		// Full screen turns the surface 90 degrees and widens it, shows the backdrop and hides the
		// close button; a second click undoes all of it.
		fullscreen.performClick();
		assertEquals(View.VISIBLE, view(R.id.jp_synotia_sdk_video_fullscreen_backcolor_layout).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.jp_synotia_sdk_close_button).getVisibility());
		assertEquals(90f, surface.getRotation(), 0f);
		assertTrue(surface.getLayoutParams().width > width);
		fullscreen.performClick();
		assertEquals(View.INVISIBLE, view(R.id.jp_synotia_sdk_video_fullscreen_backcolor_layout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.jp_synotia_sdk_close_button).getVisibility());
		assertEquals(0f, surface.getRotation(), 0f);
		assertEquals(width, surface.getLayoutParams().width);

		View video = ((ViewGroup) surface).getChildAt(0);
		// Tapping the video pauses it and a second tap resumes.
		video.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		video.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		// Back behaves like close: a stop report and a false result.
		activity.onBackPressed();
		assertEquals("video_stop", NoahServer.take().get("action"));
		idle(600);
		assertResult(false);
	}

	private float videoRatio() {
		ViewGroup.LayoutParams video = view(R.id.jp_synotia_sdk_video_surface_layout).getLayoutParams();
		// Height over width: a wide 16:9 video gives 9/16 = 0.5625 and a tall one 16/9 ≈ 1.78.
		return (float) video.height / video.width;
	}

	@Test
	public void orientationZeroIsWideOneIsTallAndTheGameOrientationIsKept() {
		// Game orientation codes 0 to 3 map to the four fixed orientations in order; 9 is unknown
		// and falls back to the screen's own, portrait here.
		int[] game = { 0, 1, 2, 3, 9 };
		int[] requested = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT /* the screen's */ };
		for (int i = 0; i < game.length; i++) {
			start(0, game[i]);
			assertEquals(requested[i], activity.getRequestedOrientation());
		}
		idle(1000);
		assertEquals(9f / 16, videoRatio(), 0.02f);
		start(1, 0);
		idle(1000);
		assertEquals(16f / 9, videoRatio(), 0.02f);
		// 4 to 6: the display's rotation
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		start(0, 4);
		// With the display turned 90 degrees, code 4 asks for landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	@Config(qualifiers = "land")
	public void onALandscapeScreenOrientationOneAsksForPortraitAndAnUnknownGameOrientationKeepsLandscape() {
		// On a landscape screen, orientation 1 with game orientation 1 asks for portrait, while
		// the unknown 9 keeps the screen's landscape.
		start(1, 1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		start(0, 9);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}
}
