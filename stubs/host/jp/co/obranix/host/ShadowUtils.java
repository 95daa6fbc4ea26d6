// Stands in for the native engine (libgame): Utils' native methods, answered from the engine's settings (EngineSettings).
package jp.co.obranix.host;

import java.nio.charset.StandardCharsets;

import jp.co.obranix.framework.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowUtils {
	@Implementation
	protected static String getUIDNDK() {
		Journal.record("getUIDNDK");
		return EngineSettings.get("getUIDNDK");
	}

	@Implementation
	protected static String getSystemStringNDK(byte[] hash) {
		Journal.record("getSystemStringNDK", hash);
		String v = EngineSettings.get(new String(hash, StandardCharsets.UTF_8));
		return v == null ? "" : v;
	}

	@Implementation
	protected static String getSystemUrlNDK(int category) {
		Journal.record("getSystemUrlNDK", category);
		String v = EngineSettings.get("getSystemUrlNDK." + category);
		return v == null ? "" : v;
	}

	// a site is accessible when it is under one of the engine's sites
	@Implementation
	protected static boolean isAccessibleSite(byte[] site) {
		Journal.record("isAccessibleSite", site);
		String url = new String(site, StandardCharsets.UTF_8);
		for (String s : EngineSettings.list("isAccessibleSite")) {
			if (!s.isEmpty() && url.startsWith(s)) {
				return true;
			}
		}
		return false;
	}

	@Implementation
	protected static String[] getOfferwallSeatingNDK() {
		Journal.record("getOfferwallSeatingNDK");
		return EngineSettings.list("getOfferwallSeatingNDK");
	}
}
