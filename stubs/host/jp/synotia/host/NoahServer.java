// Stands in for the Noah server (BuildConfig.SSL_HOST), on 127.0.0.1.
package jp.synotia.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.obranix.host.Forms;
import jp.synotia.sdk.VideoApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Noah server (BuildConfig.SSL_HOST, https://and.synotia.jp/api.php) that the movie ad player
 * reports to through jp.synotia.sdk.VideoApiClient. It listens on 127.0.0.1 on a free port, and start() points
 * VideoApiClient at it (system property jp.synotia.sdk.host).
 * It takes the player's form POSTs: action video_stop (video_id, uid, game_user_id, position, duration) or
 * video_complete (video_id, uid, game_user_id), keeps each report it took, and answers a JSON body made from it;
 * 400 when a field is missing or not a number, 404 for another action. failWith(status) makes it answer that
 * status to everything, as a failing server would.
 */
public final class NoahServer {

	private static HttpServer server_;

	private static final BlockingQueue<Map<String, String>> reports_ = new LinkedBlockingQueue<Map<String, String>>();

	private static volatile int failure_ = 0;

	private NoahServer() {
	}

	/** Starts the server once, forgets what it took and any failure, and points VideoApiClient at it; returns its url. */
	public static synchronized String start() throws IOException {
		if (server_ == null) {
			server_ = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server_.createContext("/api.php", NoahServer::handle);
			server_.start();
		}
		reports_.clear();
		failure_ = 0;
		String url = "http://127.0.0.1:" + server_.getAddress().getPort() + "/api.php";
		System.setProperty(VideoApiClient.HOST_PROPERTY, url);
		return url;
	}

	/** From now on every request is answered with this HTTP status (0: work again). */
	public static void failWith(int status) {
		failure_ = status;
	}

	/** The next report the server took, waiting up to 5 s for it; null if none came. */
	public static Map<String, String> take() throws InterruptedException {
		return reports_.poll(5, TimeUnit.SECONDS);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status;
		JSONObject body = new JSONObject();
		try {
			Map<String, String> form = Forms.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (failure_ != 0) {
				status = failure_;
				body.put("error", "server error");
			} else if (!"POST".equals(exchange.getRequestMethod())) {
				status = 405;
				body.put("error", "POST only");
			} else {
				String action = String.valueOf(form.get("action"));
				String[] fields;
				switch (action) {
				case "video_stop":
					fields = new String[] { "video_id", "uid", "game_user_id", "position", "duration" };
					break;
				case "video_complete":
					fields = new String[] { "video_id", "uid", "game_user_id" };
					break;
				default:
					fields = null;
					break;
				}
				String missing = fields == null ? null : missing(form, fields);
				if (fields == null) {
					status = 404;
					body.put("error", "unknown action " + action);
				} else if (missing != null) {
					status = 400;
					body.put("error", "bad " + missing);
				} else {
					status = 200;
					reports_.add(form);
					body.put("result", "ok").put("action", action).put("video_id", form.get("video_id"))
							.put("uid", form.get("uid")).put("game_user_id", form.get("game_user_id"));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static String missing(Map<String, String> form, String[] fields) {
		for (String field : fields) {
			String value = form.get(field);
			if (value == null || (!field.equals("game_user_id") && value.isEmpty())) {
				return field;
			}
			if ((field.equals("position") || field.equals("duration")) && !value.matches("-?\\d+")) {
				return field;
			}
		}
		return null;
	}
}
