// Stands in for the native engine (libgame): its settings, read from the plain file stubs/host/engine.properties.
package jp.co.obranix.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The engine's answers to Utils.getSystemStringNDK (key = the setting's name) and to its other getters
 * (key = the native method's name, e.g. {@code getUIDNDK}, {@code getSystemUrlNDK.6}).
 * A value may name a server stand-in's port as {@code {port:NAME}}; the server tells it with {@link #port}.
 */
public final class EngineSettings {
	private static final Pattern PORT = Pattern.compile("\\{port:([^}]*)\\}");
	private static final Map<String, Integer> ports_ = new HashMap<>();
	private static Properties settings_ = load();

	private EngineSettings() {
	}

	private static Properties load() {
		// key=value a line, split at the first '=' (the keys hold ':', which Properties.load would take for a separator)
		Properties p = new Properties();
		try {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("user.dir"), "stubs", "host", "engine.properties"), StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				if (!line.startsWith("#") && eq > 0) {
					p.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("stubs/host/engine.properties: " + e);
		}
		return p;
	}

	/** The file's settings again, without the overrides of {@link #set} (each launch does this). */
	public static synchronized void reset() {
		settings_ = load();
	}

	/** Overrides one setting until the next launch. */
	public static synchronized void set(String key, String value) {
		settings_.setProperty(key, value);
	}

	/** A server stand-in on 127.0.0.1 tells its port: {@code {port:name}} in a value becomes it. */
	public static synchronized void port(String name, int port) {
		ports_.put(name, port);
	}

	/** The setting, its ports filled in, or null when the engine has none. */
	public static synchronized String get(String key) {
		String v = settings_.getProperty(key);
		if (v == null) {
			return null;
		}
		Matcher m = PORT.matcher(v);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Integer port = ports_.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(port == null ? m.group() : port.toString()));
		}
		return m.appendTail(sb).toString();
	}

	/** The setting as a comma-separated list (none: empty). */
	static String[] list(String key) {
		String v = get(key);
		return v == null || v.isEmpty() ? new String[0] : v.split(",", -1);
	}
}
