/*
 * Runs FileCache against the Robolectric application's files directory. It checks that a stream is
 * copied whole into a named file, that the copy yields null when the source throws, that cache
 * files are named from the key's MD5 hash plus the calling thread's id, and that clearing the
 * cache deletes only this thread's files. Every test builds its own FileCache over the application
 * context.
 */
package com.dortara.effect.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Process;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final FileCache cache = new FileCache(context);

	@Test
	public void copyStreamToFileStoresTheBytes() throws Exception {
		byte[] data = new byte[2500];
		for (int i = 0; i < data.length; i++) {
			// Multiplying by 31 and truncating to a byte spreads varied values over all 2500 bytes
			// (i = 9 gives 279, stored as 23), so a copy that drops, repeats or reorders any chunk
			// fails the array comparison.
			data[i] = (byte) (i * 31);
		}
		// The value copyStreamToFile returns is closed before the file is read back through
		// getFileStreamPath under the same name.
		cache.closeQuietly(cache.copyStreamToFile("effect.hapt", new BufferedInputStream(new ByteArrayInputStream(data))));
		assertArrayEquals(data, Files.readAllBytes(context.getFileStreamPath("effect.hapt").toPath()));
		// a slow source, which has nothing available before each read, is copied whole too
		cache.closeQuietly(cache.copyStreamToFile("slow.hapt", new BufferedInputStream(new InputStream() {
			private final InputStream in = new ByteArrayInputStream(data);

			// Only the single-byte read is overridden, so every bulk read falls back to
			// InputStream's default byte-at-a-time loop over the wrapped array.
			@Override
			public int read() throws IOException {
				return in.read();
			}
		})));
		assertArrayEquals(data, Files.readAllBytes(context.getFileStreamPath("slow.hapt").toPath()));
	}

	@Test
	public void copyStreamToFileGivesNullWhenTheSourceFails() {
		assertNull(cache.copyStreamToFile("broken.hapt", new BufferedInputStream(new InputStream() {
			private int left = 100;

			@Override
			public int read() throws IOException {
				// left-- tests before it decrements, so the first 100 reads return 7 and the 101st
				// throws; the expected null shows a failing source yields no partial result.
				if (left-- <= 0) {
					throw new IOException("connection reset");
				}
				return 7;
			}
		})));
	}

	@Test
	public void getCacheFileNamesTheFileByTheKeysHash() throws Exception {
		// %032x left-pads the hex digest to 32 digits, since BigInteger drops leading zeros; the
		// key is ASCII, so any ASCII-compatible default charset gives the same bytes.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("fx/hit.ivt".getBytes())));
		// The expected name is the hash, an underscore, the thread id from Process.myTid() and
		// then dat.hapt, inside getFilesDir().
		assertEquals(new File(context.getFilesDir(), md5 + "_" + Process.myTid() + "dat.hapt"), cache.getCacheFile("fx/hit.ivt"));
	}

	@Test
	public void clearCacheDeletesThisThreadsCacheFilesAndNoOthers() throws Exception {
		File mine1 = cache.getCacheFile("a");
		File mine2 = cache.getCacheFile("b");
		String hash = cache.hashKey("a");
		// another thread's cache file, whose thread id ends in this one's, and a file that is no cache file
		File other = new File(context.getFilesDir(), hash.substring(0, hash.indexOf('_') + 1) + "1" + Process.myTid() + "dat.hapt");
		File plain = new File(context.getFilesDir(), "save.dat");
		for (File f : new File[] { mine1, mine2, other, plain }) {
			// createNewFile returns false when the file already exists, so this also proves the
			// four names are fresh and distinct.
			assertTrue(f.createNewFile());
		}
		cache.clearCache();
		assertFalse(mine1.exists());
		assertFalse(mine2.exists());
		assertTrue(other.exists());
		assertTrue(plain.exists());
	}
}
