// Stands in for the game's own server (the engine settings U:apiSrv / U:webSrv) on 127.0.0.1, on a free port.
// In-app purchase (GameActivity.exchangeMoney, URL category 6): it takes the AES body (key IAP:key, 256 bit)
// "uid=…&purch=<url-encoded purchase data>&sig=<signature>", checks the signature with the app's licence key (the
// Play store stand-in's), and credits the item's coins once per order to that uid. It answers the JSON
// {result, worth, money}: result 0 credited now, 1 this order was credited before, 2 bad signature, 3 unknown item,
// 4 a body it cannot read; worth is the item's price (0 when nothing is credited), money the uid's coins after it.
// Purchase traces (Utils.traceInAppBilling, URL category 5): it takes the XOR-obfuscated text and keeps it decoded.
package jp.co.obranix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.obranix.framework.crypto.AES;

import org.json.JSONObject;

public final class GameServer {
	/** Paths of the purchase exchange (URL category 6) and the purchase trace (URL category 5). */
	public static final String EXCHANGE = "iap/exchange", TRACE = "iap/trace";

	// the key Utils.traceInAppBilling obfuscates with
	private static final byte[] TRACE_KEY = "XOR_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

	// the items on sale: sku -> {price in yen, coins}
	private static final Map<String, int[]> ITEMS = new HashMap<String, int[]>();
	static {
		ITEMS.put("item1", new int[] { 120, 100 });
		ITEMS.put("item2", new int[] { 600, 550 });
	}

	private static HttpServer server_;
	private static String iapKey_;
	private static final Map<String, Integer> money_ = new HashMap<String, Integer>();
	private static final Set<String> orders_ = new HashSet<String>();
	private static final List<String> traces_ = new ArrayList<String>();

	private GameServer() {
	}

	/** Starts the server (once), with the purchase key it shares with the app, forgetting what it took; returns its url, ending in '/'. */
	public static synchronized String start(String iapKey) throws IOException {
		if (server_ == null) {
			server_ = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server_.createContext("/" + EXCHANGE, GameServer::exchange);
			server_.createContext("/" + TRACE, GameServer::trace);
			server_.start();
		}
		iapKey_ = iapKey;
		money_.clear();
		orders_.clear();
		traces_.clear();
		return "http://127.0.0.1:" + server_.getAddress().getPort() + "/";
	}

	/** Stops the server: nothing answers at its url any more. */
	public static synchronized void stop() {
		if (server_ != null) {
			server_.stop(0);
			server_ = null;
		}
	}

	/** The coins the server holds for this uid. */
	public static synchronized int money(String uid) {
		Integer m = money_.get(uid);
		return m == null ? 0 : m;
	}

	/** The purchase traces it took, decoded, in order. */
	public static synchronized List<String> traces() {
		return new ArrayList<String>(traces_);
	}

	private static void exchange(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String answer;
		synchronized (GameServer.class) {
			int result, worth = 0, money = 0;
			try {
				Map<String, String> form = new HashMap<String, String>();
				byte[] raw = new AES(iapKey_.getBytes(), AES.KeyBitSize.KEY_256_BIT).decrypt(body);
				for (String pair : new String(raw, StandardCharsets.UTF_8).split("&")) {
					int eq = pair.indexOf('=');
					form.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
				String uid = form.get("uid");
				// purch comes url-encoded, sig as it is
				String purch = URLDecoder.decode(form.get("purch"), "UTF-8");
				Signature s = Signature.getInstance("SHA1withRSA");
				s.initVerify(PlayStore.licenceKey());
				s.update(purch.getBytes(StandardCharsets.UTF_8));
				JSONObject p = new JSONObject(purch);
				int[] item = ITEMS.get(p.getString("productId"));
				money = money(uid);
				if (!s.verify(Base64.getDecoder().decode(form.get("sig")))) {
					result = 2;
				} else if (item == null) {
					result = 3;
				} else {
					worth = item[0];
					result = orders_.add(p.getString("orderId")) ? 0 : 1;
					if (result == 0) {
						money += item[1];
						money_.put(uid, money);
					}
				}
			} catch (Exception e) {
				result = 4;
			}
			answer = String.format("{\"result\":%d,\"worth\":%d,\"money\":%d}", result, worth, money);
		}
		reply(ex, answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void trace(HttpExchange ex) throws IOException {
		byte[] bin = ex.getRequestBody().readAllBytes();
		for (int i = 0; i < bin.length; i++) {
			bin[i] = (byte) (bin[i] ^ TRACE_KEY[i % TRACE_KEY.length]);
		}
		synchronized (GameServer.class) {
			traces_.add(new String(bin, StandardCharsets.UTF_8));
		}
		reply(ex, new byte[0]);
	}

	private static void reply(HttpExchange ex, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
