// Stands in for the native engine (libgame): AudioPlayer's native sound callbacks. Each call goes to the Journal.
package jp.co.obranix.host;

import jp.co.obranix.framework.AudioPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioPlayer.class)
public class ShadowAudioPlayer {
	@Implementation protected static void onResumeNDK() { Journal.record("AudioPlayer.onResumeNDK"); }
	@Implementation protected static void onSuspendNDK() { Journal.record("AudioPlayer.onSuspendNDK"); }
}
