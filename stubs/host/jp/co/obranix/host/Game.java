// Stands in for the device and its user, and is the launcher: starts RootActivity the way Android does, gives GLView
// its surface with the window's size, turns the screen, and drives the main looper (GameActivity's UI timer).
package jp.co.obranix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import jp.co.obranix.framework.EventQueue;
import jp.co.obranix.framework.GLView;
import jp.co.obranix.framework.GameActivity;
import jp.co.obranix.framework.RootActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launched game, for the start command (Launcher) and the tests.
 *
 * <p>How other stand-ins plug in:
 * <ul>
 * <li>At each launch, before RootActivity starts, every class of this package ({@code jp.co.obranix.host}) with a
 *     static {@code register()} or {@code register(Application)} gets it called, in the order of the class names:
 *     the Play-billing stand-in (PlayStore) installs itself there; a server stand-in may start there.
 * <li>A server stand-in listens on 127.0.0.1, port 0, and tells its port: {@code EngineSettings.port("gameServer", port)}.
 *     Settings in {@code stubs/host/engine.properties} name it as {@code {port:gameServer}}, e.g.
 *     {@code U:apiSrv=http://127.0.0.1:{port:gameServer}/}; or a test sets a value itself with EngineSettings.set. Names: {@code gameServer} (U:apiSrv, U:webSrv),
 *     {@code appDriver} (the AppDriver ad server), {@code noah} (the Noah server).
 * <li>After each test the game is put away ({@link #stop}), the journal cleared and the settings read again
 *     (GameApplication), so each test starts clean.
 * </ul>
 */
public final class Game {
	private static final long WAIT_MS = 10000;

	private static ActivityController<RootActivity> root_;
	private static ActivityController<GameActivity> game_;
	private static boolean started_;
	private static boolean resumed_;
	private static boolean destroyed_;
	private static Thread glThread_;

	private Game() {
	}

	/** Launches the game, without a deep link. */
	public static GameActivity launch() {
		return launch(null);
	}

	/** Launches the game (with a deep link, or null) and drives it until the engine got onStartNDK. */
	public static GameActivity launch(String deepLinkUri) {
		GameActivity a = start(deepLinkUri, declaredOrientation());
		until(() -> Journal.count("onStartNDK") > 0);
		return a;
	}

	/** Starts RootActivity (with a deep link, or null) on a screen of that orientation, and GameActivity from it; no tick yet. */
	public static GameActivity start(String deepLinkUri, int orientation) {
		stop();
		Journal.clear();
		EngineSettings.reset();
		plugIn();
		turn(orientation);

		Application app = RuntimeEnvironment.getApplication();
		Intent i = deepLinkUri == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUri));
		i.setComponent(new ComponentName(app, RootActivity.class));
		root_ = Robolectric.buildActivity(RootActivity.class, i).create().start().postCreate(null).resume();
		Intent next = shadowOf(root_.get()).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("RootActivity started nothing");
		}
		root_.pause();
		game_ = Robolectric.buildActivity(GameActivity.class, next).create();
		destroyed_ = false;
		connect(game_.get());
		game_.start().postCreate(null).resume().visible();
		started_ = true;
		resumed_ = true;
		root_.stop();
		if (root_.get().isFinishing()) {
			root_.destroy();
		}
		return game_.get();
	}

	/** The running GameActivity (null when none). */
	public static GameActivity activity() {
		return game_ == null || destroyed_ ? null : game_.get();
	}

	/** Advances the main looper (GameActivity's UI timer) by that much. */
	public static void tick(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	/** Lets the game run for that long, in real time (the GL thread runs in real time). */
	public static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		drive(() -> System.currentTimeMillis() >= end);
	}

	/** Lets the game run, in real time, until that is true; fails after 10 seconds. */
	public static void until(BooleanSupplier done) {
		if (!drive(done)) {
			String j = Journal.print();
			throw new AssertionError("the game did not get there; the journal ends:\n" + j.substring(Math.max(0, j.length() - 2000)));
		}
	}

	private static boolean drive(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + WAIT_MS;
		long last = System.currentTimeMillis();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
			long now = System.currentTimeMillis();
			tick(Math.max(1, now - last));
			last = now;
		}
		return true;
	}

	/** The user sends the game to the background. */
	public static void pause() {
		game_.pause().stop();
		resumed_ = false;
		started_ = false;
	}

	/** The user brings the game back; drives it until the engine got onResumeNDK again. */
	public static void resume() {
		int n = Journal.count("onResumeNDK");
		game_.restart().start().resume();
		started_ = true;
		resumed_ = true;
		until(() -> Journal.count("onResumeNDK") > n);
	}

	/** A second start of RootActivity (e.g. a deep link) while the game runs; drives the game until it is back. */
	public static RootActivity open(String deepLinkUri) {
		int n = Journal.count("onResumeNDK");
		Application app = RuntimeEnvironment.getApplication();
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUri)).setComponent(new ComponentName(app, RootActivity.class));
		game_.pause();
		ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, i).create();
		if (root.get().isFinishing()) {
			root.destroy();
		}
		game_.resume();
		until(() -> Journal.count("onResumeNDK") > n);
		return root.get();
	}

	/** The device turns its screen (Configuration.ORIENTATION_*); the running game gets the new configuration. */
	public static void turn(int orientation) {
		RuntimeEnvironment.setQualifiers(orientation == Configuration.ORIENTATION_PORTRAIT ? "+port" : "+land");
		if (activity() != null) {
			GameActivity before = game_.get();
			game_.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
			if (game_.get() != before) {
				connect(game_.get());
			}
		}
	}

	/** Puts the game away: ends GameActivity as Android would, waits for its GL thread, and clears the static state. */
	public static void stop() {
		if (game_ != null && !destroyed_) {
			final Thread gl = glThread_;
			if (gl != null && !gl.isAlive()) {
				// GLView.onDestroy would wait for it for ever
				game_ = null;
				stop();
				throw new AssertionError("the GL thread died");
			}
			// a suspended GL thread sleeps a second at a time: wake it, so that it sees its end at once
			Thread waker = new Thread(() -> {
				while (gl != null && gl.isAlive() && !Thread.currentThread().isInterrupted()) {
					gl.interrupt();
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return;
					}
				}
			});
			waker.setDaemon(true);
			waker.start();
			try {
				destroy();
			} finally {
				waker.interrupt();
			}
		}
		if (root_ != null && !root_.get().isDestroyed()) {
			root_.get().finish();
			root_.pause().stop().destroy();
		}
		root_ = null;
		game_ = null;
		glThread_ = null;
		ReflectionHelpers.setStaticField(RootActivity.class, "isRunning", false);
		RootActivity.instance = null;
		ReflectionHelpers.setStaticField(GameActivity.class, "activity_", null);
		GameActivity.linkParameter = "";
		EventQueue.clear();
	}

	private static void destroy() {
		if (resumed_) {
			game_.pause();
		}
		if (started_) {
			game_.stop();
		}
		resumed_ = false;
		started_ = false;
		destroyed_ = true;
		game_.destroy();
	}

	// Android ends an activity that finished
	private static void settle() {
		if (game_ != null && !destroyed_ && game_.get().isFinishing()) {
			destroy();
		}
	}

	// the device gives GLView a surface when it is shown in the window, and takes it back when it leaves
	private static void connect(GameActivity a) {
		final GLView gl = ReflectionHelpers.getField(a, "gl_");
		if (gl == null) {
			return;
		}
		glThread_ = ReflectionHelpers.getField(gl, "thread_");
		gl.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			private boolean hasSurface_;

			@Override
			public void onViewAttachedToWindow(View v) {
				new Handler(Looper.getMainLooper()).post(() -> {
					if (gl.isAttachedToWindow() && !hasSurface_) {
						hasSurface_ = true;
						surface(gl, true);
					}
				});
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				if (hasSurface_) {
					hasSurface_ = false;
					surface(gl, false);
				}
			}
		});
	}

	private static void surface(GLView gl, boolean created) {
		ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView)Shadow.extract(gl)).getFakeSurfaceHolder();
		View window = gl.getRootView();
		int w = window.getWidth();
		int ht = window.getHeight();
		if (w <= 0 || ht <= 0) {
			w = gl.getResources().getDisplayMetrics().widthPixels;
			ht = gl.getResources().getDisplayMetrics().heightPixels;
		}
		for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) {
			if (created) {
				cb.surfaceCreated(h);
				cb.surfaceChanged(h, PixelFormat.RGBA_8888, w, ht);
			} else {
				cb.surfaceDestroyed(h);
			}
		}
	}

	private static int declaredOrientation() {
		try {
			Application app = RuntimeEnvironment.getApplication();
			ActivityInfo ai = app.getPackageManager().getActivityInfo(new ComponentName(app, GameActivity.class), 0);
			if (ai.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				return Configuration.ORIENTATION_PORTRAIT;
			}
		} catch (Exception e) {
		}
		return Configuration.ORIENTATION_LANDSCAPE;
	}

	// every class of this package with a static register() or register(Application) (see above)
	private static void plugIn() {
		try {
			URL url = Game.class.getResource("Game.class");
			if (url == null || !"file".equals(url.getProtocol())) {
				return;
			}
			String[] names = new File(url.toURI()).getParentFile().list();
			Arrays.sort(names);
			for (String n : names) {
				if (!n.endsWith(".class") || n.contains("$")) {
					continue;
				}
				Class<?> c = Class.forName(Game.class.getPackage().getName() + "." + n.substring(0, n.length() - 6), false, Game.class.getClassLoader());
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals("register") && Modifier.isStatic(m.getModifiers())) {
						Class<?>[] p = m.getParameterTypes();
						if (p.length == 0 || (p.length == 1 && p[0] == Application.class)) {
							m.setAccessible(true);
							m.invoke(null, p.length == 0 ? new Object[0] : new Object[] { RuntimeEnvironment.getApplication() });
						}
					}
				}
			}
		} catch (ReflectiveOperationException | java.net.URISyntaxException e) {
			throw new IllegalStateException("plugging in the stand-ins: " + e, e);
		}
	}
}
