/*
 * Checks that ImageDownloader fetches an image once and that two callers share one pending
 * request. Later calls are served from its cache until that entry or the whole cache is dropped,
 * and a failure is never cached. The download helper waits until a new callback lands in got and
 * returns it, and server.hits counts the requests that reached the network.
 */
package jp.synotia.sdk.framework.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import jp.synotia.sdk.framework.util.Task;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
	private final TestServer server = new TestServer();
	private final ImageDownloader downloader = ImageDownloader.getInstance();
	/**
	 * Callbacks append here off the test thread, so the list must take concurrent writes.
	 */
	private final List<Object[]> got = new CopyOnWriteArrayList<>();

	public ImageDownloaderTest() throws Exception {
	}

	@After
	public void stop() {
		server.close();
	}

	private Object[] download(String url) throws Exception {
		// Records the count before asking, so the wait ends only on this call's callback.
		int before = got.size();
		downloader.downloadImage(url, (u, data, status) -> got.add(new Object[] { u, data, status }));
		TestServer.until(() -> got.size() > before);
		return got.get(got.size() - 1);
	}

	@Test
	public void anImageIsDownloadedOnceThenServedFromTheCacheUntilDropped() throws Exception {
		server.reply("/face.png", 200, HttpRequestTest.png(8, 5));
		String url = server.url("/face.png");
		// Not waited on, so the next download is asked while this one is still pending.
		downloader.downloadImage(url, (u, data, status) -> got.add(new Object[] { u, data, status }));
		Object[] first = download(url); // asked again while the first is pending: one request serves both
		TestServer.until(() -> got.size() == 2);
		assertEquals(2, got.size());
		assertEquals(1, server.hits.get());
		Bitmap bitmap = (Bitmap) first[1];
		assertEquals(8, bitmap.getWidth());
		assertEquals(5, bitmap.getHeight());
		assertNull(first[2]);
		// Same Bitmap instance and no new hit: the second answer came from the cache.
		assertSame(bitmap, download(url)[1]);
		assertEquals(1, server.hits.get());

		assertTrue(downloader.removeCache(url));
		// False the second time because the entry is already gone.
		assertFalse(downloader.removeCache(url));
		download(url);
		assertEquals(2, server.hits.get());
		downloader.clearCache();
		download(url);
		assertEquals(3, server.hits.get());
	}

	@Test
	public void aFailedDownloadReportsItsStatusAndIsNotCached() throws Exception {
		server.reply("/gone.png", 404, "no image");
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from bytes that are no image
		Object[] result = download(server.url("/gone.png"));
		assertNull(result[1]);
		assertEquals(404, ((Task.ErrorStatus) result[2]).getErrorCode());
		download(server.url("/gone.png"));
		// A second hit shows the 404 result was not cached.
		assertEquals(2, server.hits.get());
	}
}
