// Stands in for the AppDriver ad server, on 127.0.0.1.
package net.jalnedor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obranix.host.Forms;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the AppDriver ad server: the hosts DOMAIN_APPDRIVER, DOMAIN_APPDRIVER_SANDBOX and DOMAIN_GYRO of
 * net/jalnedor/appdriver/sdk/appdriver.properties (http://127.0.0.1/appdriver/, /sandbox/ and /gyro/). It listens on
 * 127.0.0.1 on a free port; the test-time settings (net.jalnedor.appdriver.sdk.appdriver) give the SDK that port.
 * It takes the SDK's GET requests, /{domain}/{version}.{site id}{endpoint}?{params}&digest=…, keeps each one, and
 * answers from it: 400 without a digest or a required parameter (a purchase record's, on either server; an advertisement
 * for achievements and the other Gyro calls); the switch check (z), achievements (a), purchases and Gyro calls (t, gyro z)
 * and scheme tracking (n) answer 200; the campaign list (li) answers the campaigns added
 * for its cross_media_id with an expiry an hour on; the pages the views load (i offer wall, r campaign, c click,
 * xi cross wall, si interstitial) answer an HTML page made from the parameters; anything else 404.
 * failWith(status) makes it answer that status to everything, as a failing server would.
 */
public final class AdServer {

	/** One request the server took. */
	public static final class Hit {
		public final String domain;
		public final int siteId;
		public final String endpoint;
		public final Map<String, String> params;

		Hit(String domain, int siteId, String endpoint, Map<String, String> params) {
			this.domain = domain;
			this.siteId = siteId;
			this.endpoint = endpoint;
			this.params = params;
		}

		public boolean is(String domain, String endpoint) {
			return this.domain.equals(domain) && this.endpoint.equals(endpoint);
		}

		@Override
		public String toString() {
			return domain + "/" + siteId + endpoint + params;
		}
	}

	private static final Pattern PATH = Pattern.compile("/(appdriver|sandbox|gyro)/[^/.]+\\.(\\d+)([a-z]+)");

	private static HttpServer server_;

	private static final List<Hit> hits_ = new ArrayList<Hit>();

	private static final Map<String, JSONArray> campaigns_ = new ConcurrentHashMap<String, JSONArray>();

	private static volatile int failure_ = 0;

	private AdServer() {
	}

	/** Starts the server once and forgets what it took, its campaigns and any failure; returns its port. */
	public static synchronized int start() {
		port();
		synchronized (hits_) {
			hits_.clear();
		}
		campaigns_.clear();
		failure_ = 0;
		return server_.getAddress().getPort();
	}

	/** The server's port, starting it if it is not running. */
	public static synchronized int port() {
		if (server_ == null) {
			try {
				server_ = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server_.createContext("/", AdServer::handle);
			server_.start();
		}
		return server_.getAddress().getPort();
	}

	/** From now on every request is answered with this HTTP status (0: work again). */
	public static void failWith(int status) {
		failure_ = status;
	}

	/** Adds a campaign (its id, and the package of the app it advertises) to the list of a cross media id. */
	public static void addCampaign(int crossMediaId, String campaignId, String pkg) {
		try {
			campaigns_.computeIfAbsent(String.valueOf(crossMediaId), k -> new JSONArray()).put(new JSONObject().put("c", campaignId).put("u", pkg));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Every request taken so far, in order. */
	public static List<Hit> hits() {
		synchronized (hits_) {
			return new ArrayList<Hit>(hits_);
		}
	}

	/** The first request taken that matches, waiting up to 5 s for it; null if none came. */
	public static Hit await(Predicate<Hit> match) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		synchronized (hits_) {
			while (true) {
				for (Hit hit : hits_) {
					if (match.test(hit)) {
						return hit;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				hits_.wait(left);
			}
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Forms.parse(exchange.getRequestURI().getRawQuery());
		Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
		int status = 200;
		String type = "text/plain";
		String body = "ok";
		Hit hit = null;
		if (path.matches()) {
			hit = new Hit(path.group(1), Integer.parseInt(path.group(2)), path.group(3), Collections.unmodifiableMap(params));
			boolean known = hit.domain.equals("gyro") ? Arrays.asList("t", "z").contains(hit.endpoint)
					: Arrays.asList("z", "a", "t", "n", "li", "i", "r", "c", "xi", "si").contains(hit.endpoint);
			String missing = params.containsKey("digest") ? missing(hit) : "digest";
			if (failure_ != 0) {
				status = failure_;
				body = "server error";
			} else if (!known) {
				status = 404;
				body = "no such api";
			} else if (missing != null) {
				status = 400;
				body = "no " + missing;
			} else if (hit.endpoint.equals("li")) {
				try {
					JSONArray list = campaigns_.get(params.get("cross_media_id"));
					body = new JSONObject().put("cross_media_id", params.get("cross_media_id"))
							.put("expired_time", System.currentTimeMillis() / 1000 + 3600)
							.put("list", list == null ? new JSONArray() : list).toString();
				} catch (JSONException e) {
					throw new IOException(e);
				}
				type = "application/json";
			} else if (page(hit.endpoint) != null) {
				StringBuilder html = new StringBuilder("<html><body><h1>AppDriver ").append(page(hit.endpoint)).append("</h1>");
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (!e.getKey().equals("digest")) {
						html.append("<p>").append(e.getKey()).append(": ").append(e.getValue().replace("<", "&lt;")).append("</p>");
					}
				}
				body = html.append("</body></html>").toString();
				type = "text/html";
			}
		} else {
			status = 404;
			body = "no such path";
		}
		if (hit != null) { // kept once its answer is settled
			synchronized (hits_) {
				hits_.add(hit);
				hits_.notifyAll();
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static String page(String endpoint) {
		switch (endpoint) {
		case "i":
			return "offer wall";
		case "r":
			return "campaign";
		case "c":
			return "click";
		case "xi":
			return "cross wall";
		case "si":
			return "interstitial";
		default:
			return null;
		}
	}

	/** The first parameter the endpoint needs that the request lacks, or null. */
	private static String missing(Hit hit) {
		String[] needs;
		if (hit.endpoint.equals("t") && (!hit.domain.equals("gyro") || hit.params.containsKey("transaction"))) {
			// a purchase record, AppDriver's or Gyro's (Gyro's monthly-in shares its endpoint, with an advertisement)
			needs = new String[] { "transaction", "product", "price", "quantity" };
		} else if (hit.domain.equals("gyro") || hit.endpoint.equals("a")) {
			needs = new String[] { "advertisement" };
		} else if (hit.endpoint.equals("z")) {
			needs = new String[] { "app" };
		} else if (hit.endpoint.equals("li") || hit.endpoint.equals("xi") || hit.endpoint.equals("si")) {
			needs = new String[] { "cross_media_id" };
		} else {
			needs = new String[] { "media_id" };
		}
		for (String need : needs) {
			if (hit.params.get(need) == null || hit.params.get(need).isEmpty()) {
				return need;
			}
		}
		return null;
	}
}
