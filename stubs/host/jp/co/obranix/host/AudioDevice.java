// Stands in for the device's media playback and sound loading (Android's native MediaPlayer and SoundPool) under
// Robolectric: the device reads the media it is given, plays a WAV file for its length and refuses anything else,
// and reports each sound it loads back through the pool's own event handler, as the native SoundPool does.
package jp.co.obranix.host;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class AudioDevice {

	private static final List<Player> players_ = new ArrayList<Player>();
	private static final List<Pool> pools_ = new ArrayList<Pool>();
	private static Application application_;

	private AudioDevice() {
	}

	/** Every media player the game gave a playable data source, oldest first. */
	public static synchronized List<Player> players() {
		forgetOtherTests();
		return new ArrayList<Player>(players_);
	}

	/** The streams the game's sound pools are playing now. */
	public static synchronized List<Stream> streams() {
		forgetOtherTests();
		List<Stream> list = new ArrayList<Stream>();
		for (Pool pool : pools_) {
			list.addAll(pool.streams_.values());
		}
		return list;
	}

	// what an earlier test's application played is not on this device
	private static void forgetOtherTests() {
		if (application_ != RuntimeEnvironment.getApplication()) {
			application_ = RuntimeEnvironment.getApplication();
			players_.clear();
			pools_.clear();
		}
	}

	/** One sound a pool is playing. */
	public static final class Stream {
		public final int soundId;
		public final int millis;
		public final int loop;
		public float volume;

		Stream(int soundId, int millis, int loop, float volume) {
			this.soundId = soundId;
			this.millis = millis;
			this.loop = loop;
			this.volume = volume;
		}
	}

	/** The media player: the data source is read and must be a WAV file, which then plays for its length. */
	@Implements(MediaPlayer.class)
	public static class Player extends ShadowMediaPlayer {

		/** What MediaPlayer.create(context, resid) does on a device: a player prepared on the raw resource. */
		@Implementation
		protected static MediaPlayer create(Context context, int resid) {
			try {
				int millis = millis(readAll(context.getResources().openRawResource(resid)));
				if (millis < 0) {
					return null;
				}
				String uri = "android.resource://" + context.getPackageName() + "/" + resid;
				addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(millis, 0));
				MediaPlayer mp = new MediaPlayer();
				mp.setDataSource(uri);
				mp.prepare();
				return mp;
			} catch (IOException | RuntimeException e) {
				return null;
			}
		}

		@Implementation
		@Override
		protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
			int millis = millis(read(fd, offset, length));
			if (millis < 0) {
				throw new IOException("not a WAV file");
			}
			addMediaInfo(DataSource.toDataSource(fd, offset, length), new MediaInfo(millis, 0));
			super.setDataSource(fd, offset, length);
		}

		@Override
		public void doSetDataSource(DataSource dataSource) {
			super.doSetDataSource(dataSource);
			synchronized (AudioDevice.class) {
				forgetOtherTests();
				players_.add(this);
			}
		}
	}

	/** The sound pool: loads a WAV file, reports the load to the pool's listener, and plays it as a stream. */
	@Implements(SoundPool.class)
	public static class Pool {
		private static final int SAMPLE_LOADED = 1;
		private static final int DECODE_MS = 1;

		@RealObject private SoundPool pool_;
		private final Map<Integer, Integer> sounds_ = new HashMap<Integer, Integer>();
		private final Map<Integer, Stream> streams_ = new HashMap<Integer, Stream>();
		private int lastSoundId_;
		private int lastStreamId_;

		@Implementation
		protected int native_setup(int maxStreams, Object weakRef, String opPackageName) {
			synchronized (AudioDevice.class) {
				forgetOtherTests();
				pools_.add(this);
			}
			return 0;
		}

		/** What SoundPool.load(context, resId, priority) does on a device: loads the raw resource's bytes. */
		@Implementation
		protected int load(Context context, int resId, int priority) {
			int millis;
			try {
				millis = millis(readAll(context.getResources().openRawResource(resId)));
			} catch (IOException | RuntimeException e) {
				return 0;
			}
			return loaded(millis);
		}

		@Implementation
		protected int _load(FileDescriptor fd, long offset, long length, int priority) {
			int millis;
			try {
				millis = millis(read(fd, offset, length));
			} catch (IOException e) {
				millis = -1;
			}
			return loaded(millis);
		}

		/**
		 * Keeps a sound the device could decode, and reports the load as the native pool does: from its decoder thread,
		 * a moment (DECODE_MS) after load returned, through the handler of the looper that set the listener.
		 */
		private int loaded(int millis) {
			final int id;
			synchronized (AudioDevice.class) {
				id = ++lastSoundId_;
				if (millis >= 0) {
					sounds_.put(id, millis);
				}
			}
			final int status = millis >= 0 ? 0 : 1;
			Thread decoder = new Thread(() -> {
				try {
					Thread.sleep(DECODE_MS);
				} catch (InterruptedException e) {
					return;
				}
				ReflectionHelpers.callInstanceMethod(pool_, "postEventFromNative",
						ClassParameter.from(int.class, SAMPLE_LOADED), ClassParameter.from(int.class, id),
						ClassParameter.from(int.class, status), ClassParameter.from(Object.class, null));
			}, "SoundPoolDecoder");
			decoder.setDaemon(true);
			decoder.start();
			return id;
		}

		@Implementation
		protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
			synchronized (AudioDevice.class) {
				Integer millis = sounds_.get(soundID);
				if (millis == null) {
					return 0;
				}
				int id = ++lastStreamId_;
				streams_.put(id, new Stream(soundID, millis, loop, leftVolume));
				return id;
			}
		}

		@Implementation
		protected void _setVolume(int streamID, float leftVolume, float rightVolume) {
			synchronized (AudioDevice.class) {
				Stream s = streams_.get(streamID);
				if (s != null) {
					s.volume = leftVolume;
				}
			}
		}

		@Implementation
		protected void stop(int streamID) {
			synchronized (AudioDevice.class) {
				streams_.remove(streamID);
			}
		}

		@Implementation
		protected boolean unload(int soundID) {
			synchronized (AudioDevice.class) {
				return sounds_.remove(soundID) != null;
			}
		}

		@Implementation
		protected void native_release() {
			synchronized (AudioDevice.class) {
				streams_.clear();
				sounds_.clear();
				pools_.remove(this);
			}
		}
	}

	/** Reads the bytes from offset up to length (or the end of the file) without moving the descriptor. */
	static byte[] read(FileDescriptor fd, long offset, long length) throws IOException {
		FileChannel ch = new FileInputStream(fd).getChannel();
		ByteBuffer buf = ByteBuffer.allocate((int) Math.max(0, Math.min(length, ch.size() - offset)));
		while (buf.hasRemaining() && ch.read(buf, offset + buf.position()) > 0) {
		}
		return buf.array();
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** The playing time of a WAV file in ms, or -1 when the data is none the device can play. */
	static int millis(byte[] d) {
		ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
		if (d.length < 12 || !tag(d, 0, "RIFF") || !tag(d, 8, "WAVE")) {
			return -1;
		}
		int byteRate = 0;
		for (int p = 12; p + 8 <= d.length; ) {
			long size = b.getInt(p + 4) & 0xffffffffL;
			if (tag(d, p, "fmt ") && p + 20 <= d.length) {
				byteRate = b.getInt(p + 16);
			} else if (tag(d, p, "data") && byteRate > 0) {
				return (int) (size * 1000L / byteRate);
			}
			if (p + 8 + size > d.length) {
				break;
			}
			p += (int) (8 + ((size + 1) & ~1L));
		}
		return -1;
	}

	private static boolean tag(byte[] d, int p, String tag) {
		return new String(d, p, 4, StandardCharsets.US_ASCII).equals(tag);
	}
}
