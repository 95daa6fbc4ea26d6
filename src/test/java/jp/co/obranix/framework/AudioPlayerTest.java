/*
 * Covers AudioPlayer's background music and sound effect paths in the two modes chosen by the
 * SYS:BGM and SYS:SE engine settings. In async mode, calls only record a request, and nothing
 * reaches the audio device until Game.tick advances the UI timer. In sync mode, calls made on the
 * GL thread through onGL take effect before they return. The wav helper builds silent clips of a
 * chosen length, and AudioDevice lists the media players and effect streams that actually reached
 * the device.
 */
package jp.co.obranix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.obranix.host.AudioDevice;
import jp.co.obranix.host.EngineSettings;
import jp.co.obranix.host.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

	/** A silent WAV file (8 kHz, 8 bit, mono) that plays for ms. */
	static byte[] wav(int ms) {
		// 8000 one-byte samples a second make 8 bytes per millisecond, so wav(1000) carries 8000
		// data bytes.
		int n = 8 * ms;
		// The canonical PCM WAV header is 44 bytes, and its numeric fields are little-endian.
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		// 36 + n is the RIFF chunk size, the file length minus its first 8 bytes. It is followed
		// by a 16-byte fmt chunk (PCM format 1, one channel, 8000 Hz, byte rate 8000, block align
		// 1, 8 bits) and the data size n.
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		// In unsigned 8-bit PCM, 128 is the midpoint, so every sample is silence.
		Arrays.fill(b.array(), 44, 44 + n, (byte) 128);
		return b.array();
	}

	/** Launches the game with the engine's SYS:BGM and SYS:SE (a launch reads the settings anew, so they are set as GameActivity is made). */
	static GameActivity launch(final String bgm, final String se) {
		// Before-create callbacks run ahead of GameActivity's onCreate, so the settings are in
		// place when the launch reads them.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPreCreated(Activity a, Bundle b) {
				EngineSettings.set("SYS:BGM", bgm);
				EngineSettings.set("SYS:SE", se);
			}
			@Override public void onActivityCreated(Activity a, Bundle b) {}
			@Override public void onActivityStarted(Activity a) {}
			@Override public void onActivityResumed(Activity a) {}
			@Override public void onActivityPaused(Activity a) {}
			@Override public void onActivityStopped(Activity a) {}
			@Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			@Override public void onActivityDestroyed(Activity a) {}
		});
		return Game.launch();
	}

	/** Runs r on the GL thread, where the engine calls from, while the UI thread's looper goes on. */
	static void onGL(Runnable r) {
		// A TypeUsers event carries the runnable to the GL thread's queue, and isFinished flips
		// once it has run.
		GLEvent e = new GLEvent(GLEvent.TypeUsers);
		e.r = r;
		EventQueue.postGLEvent(e);
		long end = System.currentTimeMillis() + 10000;
		while (!e.isFinished) {
			if (System.currentTimeMillis() > end) {
				// let a sync load that waits for ever go, so that the game can be put away
				for (Object se : (Object[]) ReflectionHelpers.getStaticField(AudioPlayer.class, "ses_")) {
					ReflectionHelpers.setField(se, "isLoaded", true);
				}
				fail("the GL thread is stuck");
			}
			// Idling the main looper on each turn lets UI-thread work run while the GL thread is
			// busy, and yield gives the GL thread time; the loop gives up after ten seconds.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	private static List<ShadowMediaPlayer> playing() {
		List<ShadowMediaPlayer> list = new ArrayList<ShadowMediaPlayer>();
		for (ShadowMediaPlayer p : AudioDevice.players()) {
			// Only players that are really playing count; prepared or stopped players are left
			// out.
			if (p.isReallyPlaying()) {
				list.add(p);
			}
		}
		return list;
	}

	@Test
	public void bgmInAsyncModeRunsOnTheUITimerAndLoopsFromItsLoopBegin() {
		GameActivity game = launch("async", "async");
		assertTrue(AudioPlayer.loadBGM(1, wav(1000)));
		// The arguments are id, loop count and loop begin in seconds; the volume set afterwards
		// still reaches the player created on the next tick.
		AudioPlayer.playBGM(1, 1, 0.5f);
		AudioPlayer.setBGMVolume(1, 0.25f);
		assertTrue(AudioPlayer.isPlayingBGM(1));
		assertEquals(0.25f, AudioPlayer.getBGMVolume(1), 0);
		// In async mode nothing reaches the device before a tick, even though isPlayingBGM already
		// reports true.
		assertTrue(AudioDevice.players().isEmpty());
		Game.tick(70);
		ShadowMediaPlayer bgm = playing().get(0);
		assertEquals(0.25f, bgm.getLeftVolume(), 0);
		// Loading from bytes writes the clip into the files directory, and unloading removes it
		// again.
		assertTrue(new File(game.getFilesDir(), "lmr_snd/1.bgm").exists());
		// one loop: the end goes back to 0.5 s once, then the music stops
		int start = bgm.getCurrentPositionRaw();
		// Ticking 1010 - start carries playback 10 ms past the 1000 ms end, so the player has
		// jumped back to the 0.5 s loop begin. With start = 70, for example, the tick is 940 ms.
		Game.tick(1010 - start);
		assertTrue(bgm.isReallyPlaying());
		assertTrue(bgm.getCurrentPositionRaw() >= 500 && bgm.getCurrentPositionRaw() < 600);
		// Another 600 ms passes the end again from about 510 ms, and with no loop left the music
		// stops.
		Game.tick(600);
		assertFalse(AudioPlayer.isPlayingBGM(1));
		assertTrue(playing().isEmpty());
		// -1 loops until stopped
		AudioPlayer.playBGM(1, -1, 0f);
		Game.tick(3500);
		assertEquals(1, playing().size());
		AudioPlayer.stopBGM(1);
		// stopBGM makes isPlayingBGM false at once, while the player itself stops only on the next
		// tick.
		assertFalse(AudioPlayer.isPlayingBGM(1));
		Game.tick(70);
		assertTrue(playing().isEmpty());
		AudioPlayer.unloadBGM(1);
		Game.tick(70);
		assertFalse(new File(game.getFilesDir(), "lmr_snd/1.bgm").exists());
	}

	@Test
	public void bgmInSyncModePlaysEachSchemeAtOnceAndPausesWithTheGame() throws Exception {
		GameActivity game = launch("sync", "sync");
		File file = new File(game.getFilesDir(), "music/a.wav");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(wav(300));
		}
		final boolean[] loaded = new boolean[5];
		onGL(() -> {
			// The file, resource and asset schemes load, while a missing asset and an http url
			// return false; only the three loaded ids are played.
			loaded[0] = AudioPlayer.loadBGM(0, "file://music/a.wav");
			loaded[1] = AudioPlayer.loadBGM(1, "resource://beep.wav");
			loaded[2] = AudioPlayer.loadBGM(2, "asset://beep.wav");
			loaded[3] = AudioPlayer.loadBGM(3, "asset://none.wav");
			loaded[4] = AudioPlayer.loadBGM(4, "http://127.0.0.1/beep.wav");
			for (int i = 0; i < 3; i++) {
				AudioPlayer.playBGM(i, -1, 0f);
			}
		});
		// The results can be read right after onGL returns because sync mode loads before it
		// returns.
		assertTrue(loaded[0] && loaded[1] && loaded[2]);
		assertFalse(loaded[3] || loaded[4]);
		assertEquals(3, playing().size());
		Game.tick(1000);
		assertEquals(3, playing().size());
		// Pausing the game stops all three players, and resuming restarts the same three.
		Game.pause();
		assertTrue(playing().isEmpty());
		Game.resume();
		assertEquals(3, playing().size());
	}

	private static AudioDevice.Stream stream() {
		// Each effect test expects exactly one live stream; this asserts that and returns it.
		List<AudioDevice.Stream> streams = AudioDevice.streams();
		assertEquals(1, streams.size());
		return streams.get(0);
	}

	@Test
	public void seInAsyncModeRunsOnTheUITimer() {
		launch("async", "async");
		assertTrue(AudioPlayer.loadSE(0, wav(100)));
		assertTrue(AudioPlayer.loadSE(1, "asset://beep.wav"));
		// A missing asset is refused at load time, even in async mode.
		assertFalse(AudioPlayer.loadSE(2, "asset://none.wav"));
		Game.tick(70);
		AudioPlayer.playSE(1, 2);
		// playSE only records the request; the stream appears after the next tick with the clip's
		// 250 ms length and the loop count of 2.
		assertTrue(AudioDevice.streams().isEmpty());
		Game.tick(70);
		AudioDevice.Stream se = stream();
		assertEquals(250, se.millis);
		assertEquals(2, se.loop);
		// the volume reaches the playing effect
		AudioPlayer.setSEVolume(1, 0.5f);
		assertEquals(0.5f, AudioPlayer.getSEVolume(1), 0);
		Game.tick(70);
		assertEquals(0.5f, se.volume, 0);
		AudioPlayer.stopSE(1);
		// Stopping removes the stream on the next tick; after unloadSE, a play of that id starts
		// nothing.
		Game.tick(70);
		assertTrue(AudioDevice.streams().isEmpty());
		AudioPlayer.unloadSE(1);
		AudioPlayer.playSE(1, 0);
		// ids outside 0..255 are refused
		AudioPlayer.playSE(256, 0);
		AudioPlayer.setSEVolume(-1, 0.5f);
		Game.tick(70);
		assertTrue(AudioDevice.streams().isEmpty());
		// An id out of range reads back as volume 0.
		assertEquals(0f, AudioPlayer.getSEVolume(-1), 0);
	}

	@Test
	public void seInSyncModeLoadsBeforeItReturnsEvenAfterThePoolIsRenewed() {
		GameActivity game = launch("sync", "sync");
		// a url the pool cannot open leaves its slot unloaded: the load returns all the same
		new File(game.getFilesDir(), "music").mkdirs();
		// The load returns even though the slot stays unloaded; if it waited, onGL would fail
		// after ten seconds.
		onGL(() -> AudioPlayer.loadSE(2, "file://music"));
		onGL(() -> {
			AudioPlayer.loadSE(0, "resource://beep.wav");
			AudioPlayer.playSE(0, -1);
		});
		// A loop count of -1 passes through unchanged to the device stream.
		assertEquals(-1, stream().loop);
		// the 256th load renews the pool (its 255 loads are used up): the effects load again into the new one
		onGL(() -> {
			for (int i = 0; i < 255; i++) {
				AudioPlayer.loadSE(1, wav(10));
			}
			// Effect 0 still plays its 250 ms clip after the pool is renewed, which shows it was
			// reloaded into the new pool.
			AudioPlayer.playSE(0, 0);
		});
		assertEquals(250, stream().millis);
	}
}
