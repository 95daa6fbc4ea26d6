// Stands in for the native engine (libgame): VideoActivity's native callbacks. Each call goes to the Journal.
package jp.co.obranix.host;

import jp.co.obranix.framework.VideoActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(VideoActivity.class)
public class ShadowVideoActivity extends ShadowActivity {
	@Implementation protected static void onResumeNDK() { Journal.record("VideoActivity.onResumeNDK"); }
	@Implementation protected static void onSuspendNDK() { Journal.record("VideoActivity.onSuspendNDK"); }
}
