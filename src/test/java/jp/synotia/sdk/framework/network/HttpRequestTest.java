/*
 * Exercises HttpRequest against TestServer: GET query encoding, POST form bodies, multipart
 * uploads, redirects and error bodies. It also runs requestAsync with each content loader and each
 * way of passing a handler or executor. fetch runs a request synchronously, checks the status and
 * returns the body as text. The async tests gather callback results in concurrent maps and wait
 * with TestServer.until, because the callbacks are posted to the main looper.
 */
package jp.synotia.sdk.framework.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import jp.synotia.sdk.framework.util.Task;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	/**
	 * A new server per test, since JUnit creates an instance per test method; stop closes it
	 * afterwards.
	 */
	private final TestServer server = new TestServer();

	/**
	 * Declared because the field initializer can throw IOException, which every constructor must
	 * then declare.
	 */
	public HttpRequestTest() throws Exception {
	}

	@After
	public void stop() {
		server.close();
	}

	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", os);
		return os.toByteArray();
	}

	/**
	 * The finally closes the response even when the status assertion fails.
	 */
	private String fetch(HttpRequest request, int status) throws Exception {
		HttpResponse response = request.request();
		try {
			assertEquals(status, response.getStatusCode());
			return response.getContent(new StringContentLoader());
		} finally {
			response.close();
		}
	}

	@Test
	public void aGetSendsItsParamsInTheQueryWithTheAddedHeaders() throws Exception {
		server.reply("/ok", 200, "ゲーム");
		HttpRequest request = HttpRequestFactory.create(server.url("/ok"));
		request.addParam("user", "a b&c");
		request.addHeader("X-One", "1");
		request.addHeaders(Map.of("X-Two", "2"));
		assertEquals("ゲーム", fetch(request, 200));
		assertEquals("GET", server.method);
		// The space becomes %20 rather than + and the & is escaped, so the value stays a single
		// parameter.
		assertEquals("user=a%20b%26c", server.query);
		assertEquals("1", server.headers.getFirst("X-One"));
		assertEquals("2", server.headers.getFirst("X-Two"));
	}

	@Test
	public void aPostSendsItsParamsInTheBody() throws Exception {
		server.reply("/ok", 200, "done");
		HttpRequest request = HttpRequestFactory.create(server.url("/ok"));
		request.setMethod("post");
		request.addParams(Map.of("id", "7", "name", "a b"));
		assertEquals("done", fetch(request, 200));
		assertEquals("POST", server.method);
		// A POST carries its params only in the body, leaving no query.
		assertNull(server.query);
		// Compared as sets because Map.of gives no iteration order.
		assertEquals(new HashSet<>(Arrays.asList("id=7", "name=a%20b")), new HashSet<>(Arrays.asList(server.body.split("&"))));
		assertTrue(server.headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
	}

	@Test
	public void anUploadSendsItsPartsAndParamsAsMultipart() throws Exception {
		server.reply("/up", 201, "stored");
		HttpRequest request = HttpRequestFactory.create(server.url("/up"));
		request.addParam("kind", "icon");
		request.addUploadData("file", "/sdcard/pics/face.png", new ByteArrayInputStream("PNGDATA".getBytes()), "image/png");
		assertEquals("stored", fetch(request, 201));
		assertEquals("POST", server.method);
		String boundary = server.headers.getFirst("Content-Type").replace("multipart/form-data; boundary=", "");
		// Expected layout: the plain param part comes first, and the file part uses only the last
		// segment of the path as its filename. Lines end in CRLF and the closing boundary has a
		// trailing --.
		assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\nicon\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"face.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\nPNGDATA\r\n--" + boundary + "--\r\n", server.body);
	}

	@Test
	public void redirectsAreFollowedUnlessTurnedOff() throws Exception {
		server.reply("/old", 302, "", "/new").reply("/new", 200, "moved here");
		assertEquals("moved here", fetch(HttpRequestFactory.create(server.url("/old")), 200));
		HttpRequest request = HttpRequestFactory.create(server.url("/old"));
		request.setFollowRedirects(false);
		HttpResponse response = request.request();
		assertEquals(302, response.getStatusCode());
		// TestServer writes Location as an absolute URL, so it equals server.url.
		assertEquals(server.url("/new"), response.getHeaders().get("Location").get(0));
		response.close();
	}

	@Test
	public void anErrorStatusGivesTheErrorBody() throws Exception {
		server.reply("/gone", 410, "{\"error\":\"expired\"}");
		HttpResponse response = HttpRequestFactory.create(server.url("/gone")).request();
		assertEquals(410, response.getStatusCode());
		// The phrase comes from the server's status line for 410.
		assertEquals("Gone", response.getResponsePhrase());
		assertEquals("expired", response.getContent(new JsonContentLoader()).getString("error"));
		response.close();
	}

	@Test
	public void requestAsyncDeliversEachLoadersResultOnTheMainThread() throws Exception {
		server.reply("/text", 200, "テキスト").reply("/json", 200, "{\"a\":1}").reply("/list", 200, "[1,2]")
				.reply("/bytes", 200, new byte[] { 1, 2, 3 }).reply("/img", 200, png(6, 4));
		Map<String, Object> got = new ConcurrentHashMap<>();
		Map<String, Boolean> onMain = new ConcurrentHashMap<>();
		// Records each loader's result and whether its callback ran on the main looper; the put
		// comes after the assertions, so a failing callback leaves its key missing and the later
		// checks fail.
		class Keep<T> implements HttpRequest.OnFinishedRequestListener<T> {
			final String key;

			Keep(String key) {
				this.key = key;
			}

			@Override
			public void onFinishedRequest(HttpResponse response, T data, Task.ErrorStatus errorStatus) {
				assertNull(errorStatus);
				assertEquals(200, response.getStatusCode());
				onMain.put(key, Looper.myLooper() == Looper.getMainLooper());
				got.put(key, data);
			}
		}
		HttpRequestFactory.create(server.url("/text")).requestAsync(new Handler(Looper.getMainLooper()),
				new StringContentLoader(), new Keep<String>("text"));
		ExecutorService executor = Executors.newSingleThreadExecutor();
		HttpRequestFactory.create(server.url("/json")).requestAsync(executor,
				new JsonContentLoader(), new Keep<JSONObject>("json"));
		// Runnable::run as the executor runs each task on the thread that hands it over.
		HttpRequestFactory.create(server.url("/list")).requestAsync(Runnable::run, new JsonContentLoader(),
				new Keep<JSONObject>("list"));
		HttpRequestFactory.create(server.url("/bytes")).requestAsync(new ByteArrayContentLoader(), new Keep<byte[]>("bytes"));
		HttpRequestFactory.create(server.url("/img")).requestAsync(new ImageContentLoader(), new Keep<Bitmap>("img"));
		TestServer.until(() -> got.size() == 5);
		executor.shutdown();
		assertEquals("テキスト", got.get("text"));
		assertEquals(1, ((JSONObject) got.get("json")).getInt("a"));
		// A top-level JSON array comes back wrapped in an object under the key array.
		assertEquals(2, ((JSONObject) got.get("list")).getJSONArray("array").getInt(1));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) got.get("bytes"));
		assertEquals(6, ((Bitmap) got.get("img")).getWidth());
		assertEquals(4, ((Bitmap) got.get("img")).getHeight());
		// Every callback must reach the main looper, whichever handler or executor was passed.
		assertEquals(Map.of("text", true, "json", true, "list", true, "bytes", true, "img", true), onMain);
	}

	@Test
	public void requestAsyncReportsAnErrorStatusAndAnUnreachableServer() throws Exception {
		server.reply("/missing", 404, "not an image");
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from bytes that are no image
		int closedPort;
		// Binding port 0 and closing at once leaves a port with nothing listening, so the
		// connection is refused.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closedPort = s.getLocalPort();
		}
		Map<String, Object[]> got = new ConcurrentHashMap<>();
		HttpRequestFactory.create(server.url("/missing")).requestAsync(Runnable::run, new ImageContentLoader(),
				(response, data, status) -> got.put("404", new Object[] { response.getStatusCode(), data, status }));
		HttpRequestFactory.create("http://127.0.0.1:" + closedPort + "/").requestAsync(Runnable::run, new StringContentLoader(),
				(response, data, status) -> got.put("down", new Object[] { response, data, status }));
		TestServer.until(() -> got.size() == 2);
		assertEquals(404, got.get("404")[0]);
		// The 404 body is not an image, so the loader yields null while the status carries the
		// code and phrase.
		assertNull(got.get("404")[1]);
		assertEquals(404, ((Task.ErrorStatus) got.get("404")[2]).getErrorCode());
		assertEquals("Not Found", ((Task.ErrorStatus) got.get("404")[2]).getErrorMessage());
		// With no connection there is no response at all, only an error status with the exception
		// code.
		assertNull(got.get("down")[0]);
		assertNull(got.get("down")[1]);
		assertEquals(Task.ERROR_EXCEPTION, ((Task.ErrorStatus) got.get("down")[2]).getErrorCode());
	}
}
