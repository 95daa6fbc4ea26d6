// Stands in for the game's own server (the engine settings U:apiSrv / U:webSrv) on 127.0.0.1, on a free port.
// In-app purchase (GameActivity.exchangeMoney, URL category 6): it takes the AES body (key IAP:key, 256 bit)
// "uid=…&purch=<url-encoded purchase data>&sig=<signature>", checks the signature with the app's licence key (the
// Play store stand-in's), and credits the item's coins once per order to that uid. It answers the JSON
// {result, worth, money}: result 0 credited now, 1 this order was credited before, 2 bad signature, 3 unknown item,
// 4 a body it cannot read; worth is the item's price (0 when nothing is credited), money the uid's coins after it.
// Purchase traces (Utils.traceInAppBilling, URL category 5): it takes the XOR-obfuscated text and keeps it decoded.
// Profiles (ProfileView, see Profiles below): the name check (URL category 3) and the profile update (URL category 4).
package jp.co.obranix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

	/** At each launch (Game): starts with the engine's purchase key, and tells the engine settings its port ("gameServer"). */
	static void register() throws IOException {
		start(EngineSettings.get("IAP:key"));
		EngineSettings.port("gameServer", server_.getAddress().getPort());
	}

	/** Starts the server (once), with the purchase key it shares with the app, forgetting what it took; returns its url, ending in '/'. */
	public static synchronized String start(String iapKey) throws IOException {
		if (server_ == null) {
			server_ = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server_.createContext("/" + EXCHANGE, GameServer::exchange);
			server_.createContext("/" + TRACE, GameServer::trace);
			server_.createContext("/" + Profiles.CHECK, Profiles::check);
			server_.createContext("/" + Profiles.UPDATE, Profiles::update);
			server_.start();
		}
		iapKey_ = iapKey;
		money_.clear();
		orders_.clear();
		traces_.clear();
		Profiles.clear();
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

	/**
	 * The players' profiles (uid -> name, gender). Every value comes url-encoded.
	 * Name check (category 3), "uid=…&name=…": {result} 0 free, 1 held by another uid, -32 holds an NG word.
	 * Update (category 4), "uid=…&nme=…&gdr=…&chggdr=0|1&key=md5(uid:nme:gdr:chggdr:salt)": {result, nme (url-encoded), gdr}
	 * with the profile the uid holds after it: 0 set, 1 name held by another uid, -32 NG word, 2 the uid set its profile
	 * before (a profile is set once), -1 a wrong key or a missing field.
	 */
	public static final class Profiles {
		public static final String CHECK = "api/nickname", UPDATE = "api/profile";
		private static final String SALT = "YOUR_PROFILE_API_SALT";
		private static final String[] NG_WORDS = { "admin", "運営" };
		private static final Map<String, String> names_ = new HashMap<String, String>();
		private static final Map<String, Integer> genders_ = new HashMap<String, Integer>();

		private Profiles() {
		}

		/** Puts a player on the server, as if it had set its profile. */
		public static synchronized void put(String uid, String name, int gender) {
			names_.put(uid, name);
			genders_.put(uid, gender);
		}

		/** The name this uid holds, or null. */
		public static synchronized String name(String uid) {
			return names_.get(uid);
		}

		/** The gender this uid holds, 0 when none. */
		public static synchronized int gender(String uid) {
			Integer g = genders_.get(uid);
			return g == null ? 0 : g;
		}

		static synchronized void clear() {
			names_.clear();
			genders_.clear();
		}

		private static int judge(String uid, String name) {
			for (String w : NG_WORDS) {
				if (name.toLowerCase().contains(w)) {
					return -32;
				}
			}
			for (Map.Entry<String, String> e : names_.entrySet()) {
				if (e.getValue().equals(name) && !e.getKey().equals(uid)) {
					return 1;
				}
			}
			return 0;
		}

		private static void check(HttpExchange ex) throws IOException {
			Map<String, String> q = query(ex);
			int result;
			synchronized (Profiles.class) {
				result = q.get("uid") == null || q.get("name") == null ? -1 : judge(q.get("uid"), q.get("name"));
			}
			reply(ex, ("{\"result\":" + result + "}").getBytes(StandardCharsets.UTF_8));
		}

		private static void update(HttpExchange ex) throws IOException {
			Map<String, String> q = query(ex);
			String answer;
			synchronized (Profiles.class) {
				String uid = q.get("uid"), nme = q.get("nme"), gdr = q.get("gdr"), chggdr = q.get("chggdr");
				int result;
				if (uid == null || nme == null || gdr == null || chggdr == null
						|| !md5(uid + ":" + nme + ":" + gdr + ":" + chggdr + ":" + SALT).equals(q.get("key"))) {
					result = -1;
				} else if (names_.containsKey(uid)) {
					result = 2;
				} else {
					result = judge(uid, nme);
					if (result == 0) {
						put(uid, nme, Integer.parseInt(gdr));
					}
				}
				String name = names_.containsKey(uid) ? names_.get(uid) : "";
				// the url-encoded name needs no JSON escape
				answer = String.format("{\"result\":%d,\"nme\":\"%s\",\"gdr\":%d}", result, URLEncoder.encode(name, "UTF-8"), gender(uid));
			}
			reply(ex, answer.getBytes(StandardCharsets.UTF_8));
		}

		private static Map<String, String> query(HttpExchange ex) {
			return Forms.parse(ex.getRequestURI().getRawQuery());
		}

		private static String md5(String s) {
			try {
				StringBuilder hex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
					hex.append(String.format("%02x", b & 0xff));
				}
				return hex.toString();
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
