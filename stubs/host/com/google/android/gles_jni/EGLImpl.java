// Stands in for the GPU: the renderer. Android's EGL (EGLContext.getEGL()) is native, and Robolectric cannot shadow it
// (javax.microedition.khronos is loaded outside its sandbox), so this class takes its place on the test classpath.
// It answers the EGL calls GLView makes with one display, one config (RGBA 8888, depth 24, OpenGL ES 1/2), contexts
// and window surfaces; a swap waits for the next frame of a 60 Hz screen.
package com.google.android.gles_jni;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
	private static final long FRAME_MS = 1000 / 60;
	private static final int EGL_OPENGL_ES_BIT = 1;
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final int[] CONFIG = {
		EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8, EGL_DEPTH_SIZE, 24, EGL_STENCIL_SIZE, 8,
		EGL_RENDERABLE_TYPE, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT,
	};

	private final EGLDisplay display_ = new EGLDisplayImpl(1);
	private final EGLConfig config_ = new EGLConfigImpl(1);
	private boolean initialized_;
	private long nextHandle_ = 1;
	private final Set<EGLContext> contexts_ = new HashSet<>();
	private final Set<EGLSurface> surfaces_ = new HashSet<>();
	private EGLContext currentContext_ = EGL_NO_CONTEXT;
	private EGLSurface current_ = EGL_NO_SURFACE;
	private long lastSwap_;
	private int error_ = EGL_SUCCESS;

	private boolean fail(int error) {
		error_ = error;
		return false;
	}

	private boolean ready(EGLDisplay display) {
		if (!display_.equals(display)) {
			return fail(EGL_BAD_DISPLAY);
		}
		return initialized_ || fail(EGL_NOT_INITIALIZED);
	}

	private static int attrib(int name) {
		for (int i = 0; i < CONFIG.length; i += 2) {
			if (CONFIG[i] == name) {
				return CONFIG[i + 1];
			}
		}
		return -1;
	}

	public synchronized EGLDisplay eglGetDisplay(Object displayId) {
		return displayId == EGL_DEFAULT_DISPLAY ? display_ : EGL_NO_DISPLAY;
	}

	public synchronized boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		if (!display_.equals(display)) {
			return fail(EGL_BAD_DISPLAY);
		}
		initialized_ = true;
		if (majorMinor != null && majorMinor.length >= 2) {
			majorMinor[0] = 1;
			majorMinor[1] = 4;
		}
		return true;
	}

	// the one config matches a request for at most what it has
	public synchronized boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
		if (!ready(display)) {
			return false;
		}
		boolean match = true;
		int i = 0;
		for (; attribList != null && i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2) {
			// Attributes the one config lacks, such as EGL_SURFACE_TYPE, are skipped as if
			// matched, unlike real EGL, which checks every attribute it knows.
			int has = attrib(attribList[i]);
			if (attribList[i] == EGL_RENDERABLE_TYPE) {
				match &= (attribList[i + 1] & ~has) == 0;
			} else if (has >= 0) {
				match &= attribList[i + 1] <= has;
			}
		}
		if (attribList == null || i >= attribList.length || attribList[i] != EGL_NONE) {
			return fail(EGL_BAD_ATTRIBUTE);
		}
		numConfig[0] = match ? 1 : 0;
		if (match && configs != null && configSize > 0) {
			configs[0] = config_;
		}
		return true;
	}

	public synchronized boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
		if (!ready(display)) {
			return false;
		}
		numConfig[0] = 1;
		if (configs != null && configSize > 0) {
			configs[0] = config_;
		}
		return true;
	}

	public synchronized boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		if (!ready(display)) {
			return false;
		}
		if (config != config_) {
			return fail(EGL_BAD_CONFIG);
		}
		// Only the attributes listed in CONFIG answer; real EGL also reports others, such as
		// EGL_CONFIG_ID, for a valid config.
		int v = attrib(attribute);
		if (v < 0) {
			return fail(EGL_BAD_ATTRIBUTE);
		}
		value[0] = v;
		return true;
	}

	public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
		if (!ready(display)) {
			return EGL_NO_CONTEXT;
		}
		if (config != config_) {
			fail(EGL_BAD_CONFIG);
			return EGL_NO_CONTEXT;
		}
		// shareContext and attribList are ignored, so no sharing or client version is recorded,
		// unlike real EGL.
		EGLContext c = new EGLContextImpl(nextHandle_++);
		contexts_.add(c);
		return c;
	}

	public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
		if (!ready(display)) {
			return EGL_NO_SURFACE;
		}
		if (config != config_) {
			fail(EGL_BAD_CONFIG);
			return EGL_NO_SURFACE;
		}
		if (nativeWindow == null) {
			fail(EGL_BAD_NATIVE_WINDOW);
			return EGL_NO_SURFACE;
		}
		EGLSurface s = new EGLSurfaceImpl(nextHandle_++);
		surfaces_.add(s);
		return s;
	}

	// this screen has windows only
	public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
		fail(EGL_BAD_MATCH);
		return EGL_NO_SURFACE;
	}

	public synchronized EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
		fail(EGL_BAD_NATIVE_PIXMAP);
		return EGL_NO_SURFACE;
	}

	public synchronized boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
		return fail(EGL_BAD_NATIVE_PIXMAP);
	}

	public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		if (!ready(display)) {
			return false;
		}
		if (EGL_NO_CONTEXT.equals(context)) {
			currentContext_ = EGL_NO_CONTEXT;
			current_ = EGL_NO_SURFACE;
			return true;
		}
		if (!contexts_.contains(context)) {
			return fail(EGL_BAD_CONTEXT);
		}
		if (!surfaces_.contains(draw) || !surfaces_.contains(read)) {
			return fail(EGL_BAD_SURFACE);
		}
		// One current context for the whole object, unlike real EGL, where the current context
		// belongs to the calling thread.
		currentContext_ = context;
		current_ = draw;
		return true;
	}

	public synchronized EGLContext eglGetCurrentContext() {
		return currentContext_;
	}

	public synchronized EGLDisplay eglGetCurrentDisplay() {
		return EGL_NO_CONTEXT.equals(currentContext_) ? EGL_NO_DISPLAY : display_;
	}

	public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
		// readdraw is ignored, so the draw surface is returned for EGL_READ too; real EGL returns
		// the read surface.
		return current_;
	}

	// a frame is shown at the screen's next refresh
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		long wait;
		synchronized (this) {
			if (!ready(display)) {
				return false;
			}
			if (!surfaces_.contains(surface) || !surface.equals(current_)) {
				return fail(EGL_BAD_SURFACE);
			}
			long now = System.currentTimeMillis();
			wait = Math.max(0, lastSwap_ + FRAME_MS - now);
			lastSwap_ = now + wait;
		}
		try {
			Thread.sleep(wait);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

	public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		if (!ready(display)) {
			return false;
		}
		if (!surfaces_.remove(surface)) {
			return fail(EGL_BAD_SURFACE);
		}
		if (surface.equals(current_)) {
			current_ = EGL_NO_SURFACE;
		}
		return true;
	}

	public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		if (!ready(display)) {
			return false;
		}
		if (!contexts_.remove(context)) {
			return fail(EGL_BAD_CONTEXT);
		}
		if (context.equals(currentContext_)) {
			currentContext_ = EGL_NO_CONTEXT;
		}
		return true;
	}

	public synchronized boolean eglTerminate(EGLDisplay display) {
		if (!display_.equals(display)) {
			return fail(EGL_BAD_DISPLAY);
		}
		initialized_ = false;
		contexts_.clear();
		surfaces_.clear();
		currentContext_ = EGL_NO_CONTEXT;
		current_ = EGL_NO_SURFACE;
		return true;
	}

	public synchronized boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		if (!ready(display)) {
			return false;
		}
		if (!contexts_.contains(context)) {
			return fail(EGL_BAD_CONTEXT);
		}
		// Every attribute is refused, while real EGL answers EGL_CONFIG_ID for a context.
		return fail(EGL_BAD_ATTRIBUTE);
	}

	public synchronized boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		if (!ready(display)) {
			return false;
		}
		if (!surfaces_.contains(surface)) {
			return fail(EGL_BAD_SURFACE);
		}
		// Width, height and the rest are refused, unlike real EGL, which reports them for a window
		// surface.
		return fail(EGL_BAD_ATTRIBUTE);
	}

	public synchronized String eglQueryString(EGLDisplay display, int name) {
		if (!ready(display)) {
			return null;
		}
		switch (name) {
		case EGL_VENDOR:
			return "tb24bmb renderer stand-in";
		case EGL_VERSION:
			return "1.4";
		case EGL_EXTENSIONS:
			return "";
		default:
			fail(EGL_BAD_PARAMETER);
			return null;
		}
	}

	public synchronized boolean eglReleaseThread() {
		currentContext_ = EGL_NO_CONTEXT;
		current_ = EGL_NO_SURFACE;
		return true;
	}

	public synchronized boolean eglWaitGL() {
		return true;
	}

	public synchronized boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}

	public synchronized int eglGetError() {
		int e = error_;
		error_ = EGL_SUCCESS;
		return e;
	}
}
