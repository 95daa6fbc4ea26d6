/*
 * Tests the launch and lifecycle of GameActivity: the order of the engine's start calls and
 * timers, deep links, the orientation cover, input forwarding, pause and resume, loss of the GL
 * surface, termination and the UI interval. The journal helper picks the named calls out of
 * Journal in call order and turns them into strings that are compared with the expected sequences.
 */
package jp.co.obranix.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import jp.co.obranix.host.Game;
import jp.co.obranix.host.Journal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * The order follows the journal, not the order of the names given. Names never called add
	 * nothing.
	 */
	private static List<String> journal(String... names) {
		List<String> l = new ArrayList<>();
		for (Journal.Call c : Journal.calls()) {
			if (Arrays.asList(names).contains(c.name)) {
				l.add(c.toString());
			}
		}
		return l;
	}

	@Test
	public void launchStartsTheEngineThenItsTimers() {
		GameActivity a = Game.launch();
		// RootActivity finishes once it has started GameActivity.
		assertTrue(RootActivity.instance.isFinishing());
		View window = a.getWindow().getDecorView();
		String size = window.getWidth() + ", " + window.getHeight();
		// The engine starts in this order: onCreateNDK with the files dir plus "/", the release
		// and the model; the gyro flag; GL creation and start with the window size; then a resume
		// with an empty link.
		assertEquals(Arrays.asList("onCreateNDK(\"" + a.getFilesDir() + "/\", \"" + Build.VERSION.RELEASE + "\", \"" + Build.MODEL + "\", AssetManager)",
				"setEnableGyro(false)", "onCreateGLNDK(" + size + ")", "onStartNDK(" + size + ")", "onResumeNDK(\"\")"),
				journal("onCreateNDK", "setEnableGyro", "onCreateGLNDK", "onStartNDK", "onResumeNDK"));
		assertEquals(a.getAssets(), Journal.last("onCreateNDK").args[3]);
		Game.until(() -> {
			List<String> l = journal("onResumeNDK", "onUITimerNDK", "onGLTimerNDK");
			// Only timer calls after the resume count, and each timer must have fired at least
			// twice.
			l = l.subList(l.indexOf("onResumeNDK(\"\")"), l.size());
			return Collections.frequency(l, "onUITimerNDK()") >= 2 && Collections.frequency(l, "onGLTimerNDK()") >= 2;
		});
	}

	@Test
	public void deepLinkReachesTheEngineAndASecondStartHandsItOver() {
		Game.launch("tb24bmb://game/stage/1");
		assertArrayEquals(new Object[] { "stage/1" }, Journal.last("onResumeNDK").args);
		// A second start with a new link finishes at once, and the running game's resume gets the
		// new link.
		RootActivity second = Game.open("tb24bmb://game/stage/2");
		assertTrue(second.isFinishing());
		assertArrayEquals(new Object[] { "stage/2" }, Journal.last("onResumeNDK").args);
	}

	@Test
	public void wrongOrientationCoversTheScreenUntilTurned() {
		// Started in portrait, the game shows a cover image and withholds onStartNDK. Turning to
		// landscape starts the engine and removes the cover.
		GameActivity a = Game.start(null, Configuration.ORIENTATION_PORTRAIT);
		Game.tick(1000);
		ImageView cover = ReflectionHelpers.getField(a, "orientationView_");
		assertNotNull(cover.getParent());
		assertNotNull(cover.getDrawable());
		assertEquals(0, Journal.count("onStartNDK"));
		Game.turn(Configuration.ORIENTATION_LANDSCAPE);
		Game.until(() -> Journal.count("onStartNDK") == 1);
		assertNull(cover.getParent());
	}

	@Test
	public void touchesAndKeysReachTheEngineOnlyWhileItRuns() {
		GameActivity a = Game.start(null, Configuration.ORIENTATION_LANDSCAPE);
		// Input sent before onStartNDK does not reach the engine, so only the later touches and
		// keys are recorded.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		Game.until(() -> Journal.count("onStartNDK") == 1);
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, -5, 30, 0));
		// Negative coordinates reach the engine as 0: (-5, 30) becomes (0, 30), and (40, -1)
		// becomes (40, 0).
		a.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 40, -1, 0));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		// 21 is KEYCODE_DPAD_LEFT.
		assertEquals(Arrays.asList("onTouchDownNDK(0, 10, 20)", "onTouchMoveNDK(0, 0, 30)", "onTouchUpNDK(0, 40, 0)",
				"onKeyDownNDK(21)", "onKeyUpNDK(21)"),
				journal("onTouchDownNDK", "onTouchMoveNDK", "onTouchUpNDK", "onKeyUpNDK", "onKeyDownNDK"));
	}

	@Test
	public void pauseSuspendsAndResumeClearsTheLink() {
		Game.launch("tb24bmb://game/stage/1");
		Game.pause();
		// Pausing suspends the engine and then the audio player, in that order.
		assertEquals(Arrays.asList("onSuspendNDK()", "AudioPlayer.onSuspendNDK()"), journal("onSuspendNDK", "AudioPlayer.onSuspendNDK"));
		Game.resume();
		// The link is delivered on the first resume only, and the next resume gets "".
		assertEquals(Arrays.asList("onResumeNDK(\"stage/1\")", "onResumeNDK(\"\")"), journal("onResumeNDK"));
	}

	@Test
	public void aSurfaceTakenBackStopsTheGLTimerUntilANewOneComes() {
		GameActivity a = Game.launch();
		GLView gl = ReflectionHelpers.getField(a, "gl_");
		SurfaceHolder h = gl.getHolder();
		// Calling surfaceDestroyed directly plays the system taking the surface back.
		gl.surfaceDestroyed(h);
		// once the callback returns, the GPU draws on it no more
		assertEquals(EGL10.EGL_NO_SURFACE, ((EGL10) EGLContext.getEGL()).eglGetCurrentSurface(EGL10.EGL_DRAW));
		int n = Journal.count("onGLTimerNDK");
		// No GL timer call happens while there is no surface.
		Game.run(200);
		assertEquals(n, Journal.count("onGLTimerNDK"));
		gl.surfaceCreated(h);
		gl.surfaceChanged(h, PixelFormat.RGBA_8888, gl.getWidth(), gl.getHeight());
		// A new surface restarts the GL timer, which must fire more than twice.
		Game.until(() -> Journal.count("onGLTimerNDK") > n + 2);
	}

	@Test
	public void theGameEndsAfterASurfaceTheGPUCannotTake() throws Exception {
		GameActivity a = Game.launch();
		final GLView gl = ReflectionHelpers.getField(a, "gl_");
		EGL10 egl = (EGL10) EGLContext.getEGL();
		// the GPU is lost: the next surface change cannot make its window surface
		egl.eglTerminate(egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY));
		gl.surfaceChanged(gl.getHolder(), PixelFormat.RGBA_8888, 100, 100);
		Game.run(100);
		// stuck records whether the helper thread had to free the end after 5 s.
		final boolean[] stuck = new boolean[1];
		Thread gpu = new Thread(() -> {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
			// let the end go on (EGL made anew), so that the test can end
			stuck[0] = true;
			// Clearing hasEGL_ lets the blocked end go on.
			ReflectionHelpers.setField(gl, "hasEGL_", false);
		});
		gpu.start();
		Game.stop();
		// If Game.stop returns without waiting, the interrupt wakes the sleeping thread, which
		// returns without setting stuck.
		gpu.interrupt();
		gpu.join();
		assertFalse("the end waited for the failed surface change", stuck[0]);
	}

	@Test
	public void terminateEndsTheEngineAndTheActivity() {
		GameActivity a = Game.launch();
		// terminate ends the engine, then destroys it, finishes the activity and clears the
		// instance.
		Utils.terminate();
		Game.tick(100);
		assertEquals(Arrays.asList("onEndNDK()", "onDestroyNDK()"), journal("onEndNDK", "onDestroyNDK"));
		assertTrue(a.isFinishing());
		assertNull(GameActivity.getInstance());
	}

	@Test
	public void uiIntervalSetsTheRunningTickWithAFloorOfOne() {
		Game.launch();
		// The first tick lets the new interval take effect before the journal is cleared. Interval
		// 10 then gives 10 UI timer calls in 100 ms.
		GameActivity.setUIInterval(10);
		Game.tick(66);
		Journal.clear();
		Game.tick(100);
		assertEquals(10, Journal.count("onUITimerNDK"));
		// An interval of 0 is raised to 1, so 20 ms gives 20 calls.
		GameActivity.setUIInterval(0);
		Game.tick(10);
		Journal.clear();
		Game.tick(20);
		assertEquals(20, Journal.count("onUITimerNDK"));
	}
}
