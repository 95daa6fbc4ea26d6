// Stands in for the native engine (libgame): GLView's native GL callbacks. Each call goes to the Journal;
// on each GL tick the engine draws a frame and swaps it, as libgame does through GLView.swapBuffers.
package jp.co.obranix.host;

import jp.co.obranix.framework.GLView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@Implements(GLView.class)
public class ShadowGLView extends ShadowSurfaceView {
	@Implementation
	protected static void onGLTimerNDK() {
		Journal.record("onGLTimerNDK");
		ReflectionHelpers.callStaticMethod(GLView.class, "swapBuffers");
	}

	@Implementation protected static void onCreateGLNDK(int width, int height) { Journal.record("onCreateGLNDK", width, height); }
	@Implementation protected static void onDestroyGLNDK() { Journal.record("onDestroyGLNDK"); }
}
