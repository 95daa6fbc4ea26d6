// Part of the server stand-ins (game server, AppDriver ad server, Noah server): reads the forms they receive.
package jp.co.obranix.host;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Forms {
	private Forms() {
	}

	/** An url-encoded form (a query or a POST body; null: none), its names and values decoded, in order. */
	public static Map<String, String> parse(String query) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}
