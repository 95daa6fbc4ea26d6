/*
 * Runs a local HTTP server for the network tests. reply maps a path to a status, a body and an
 * optional redirect target. The single handler answers every request from that map, counting each
 * one and saving its method, query, headers and body for the test to check. until lets tests wait
 * for callbacks by idling the Robolectric main looper between short sleeps.
 */
package jp.synotia.sdk.framework.network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** A small HTTP server on 127.0.0.1 for the tests: answers each path as told, and keeps the last request. */
final class TestServer implements Closeable {
	final HttpServer server;
	final AtomicInteger hits = new AtomicInteger();
	/**
	 * Written by the server's handler thread and read by the test thread, hence volatile.
	 */
	volatile String method, query, body;
	volatile Headers headers;
	private final Map<String, Object[]> replies = new ConcurrentHashMap<>();

	TestServer() throws IOException {
		// Port 0 takes any free port; url reads back the real one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			method = ex.getRequestMethod();
			query = ex.getRequestURI().getRawQuery();
			headers = ex.getRequestHeaders();
			// ISO-8859-1 maps each byte to one char, so binary parts such as an upload keep their
			// bytes.
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			// Unregistered paths get 404.
			Object[] r = replies.getOrDefault(ex.getRequestURI().getPath(), new Object[] { 404, "no such path".getBytes() });
			if (r.length > 2) {
				ex.getResponseHeaders().set("Location", url((String) r[2]));
			}
			byte[] b = (byte[]) r[1];
			// An empty body, like the redirect's, has length 0, which HttpExchange sends as a
			// chunked body.
			ex.sendResponseHeaders((Integer) r[0], b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
	}

	/** path answers status and body; a third value is a path to redirect to */
	TestServer reply(String path, int status, Object body, String... location) {
		byte[] b = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes(StandardCharsets.UTF_8);
		replies.put(path, location.length > 0 ? new Object[] { status, b, location[0] } : new Object[] { status, b });
		return this;
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** drives the main looper until done (a few seconds at most) */
	static void until(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 10 ms give about five seconds; on timeout it just returns, and the
		// caller's assertions fail.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
