// Stands in, in runs and tests, for the shipped AppDriver settings (appdriver.properties), pointing them at the ad-server stand-in.
package net.jalnedor.appdriver.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import net.jalnedor.host.AdServer;

/**
 * Stands in, in runs and tests, for the shipped settings net/jalnedor/appdriver/sdk/appdriver.properties that
 * PropertyReader reads: ResourceBundle finds a class of the bundle's name before its file. It answers every key from
 * that file, and the server domains (DOMAIN_*, http://127.0.0.1/…) with the port of the ad-server stand-in
 * (net.jalnedor.host.AdServer), which it starts when it is not running.
 */
public class appdriver extends ResourceBundle {

	private final Properties file_ = new Properties();

	public appdriver() {
		try (InputStream in = appdriver.class.getResourceAsStream("appdriver.properties")) {
			file_.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	protected Object handleGetObject(String key) {
		String value = file_.getProperty(key);
		if (value != null && key.startsWith("DOMAIN_")) {
			// Unlike a plain properties bundle, which returns the file's value as written, this
			// adds AdServer's port and starts that server if needed.
			value = value.replace("//127.0.0.1/", "//127.0.0.1:" + AdServer.port() + "/");
		}
		return value;
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.enumeration(file_.stringPropertyNames());
	}
}
