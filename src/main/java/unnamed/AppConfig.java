package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings as key=value pairs: the application's config.prop, an account's properties, or the
 * reply of the software manager (one key=value a line).
 */
public class AppConfig {

	private final Map<String, String> values = Collections.synchronizedMap(new HashMap<String, String>());

	public AppConfig() {
	}

	/** settings from text with one key=value a line */
	public AppConfig(String text) {
		parse(text);
	}

	private void parse(String text) {
		if (text == null) {
			return;
		}
		for (String line : text.split("\\r?\\n|\\r")) {
			String l = line.trim();
			if (l.isEmpty() || l.startsWith("#") || l.startsWith("!")) {
				continue;
			}
			int eq = l.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			values.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
		}
	}

	/** reads the settings file at path into this config (a file that can't be read adds nothing) */
	public AppConfig load(String path) {
		try {
			parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			System.err.println("Settings file " + path + " could not be read: " + e);
		}
		return this;
	}

	/** the settings as text, one key=value a line, in the form the constructor reads */
	public String getResponseText() {
		StringBuilder text = new StringBuilder();
		synchronized (values) {
			for (Map.Entry<String, String> e : values.entrySet()) {
				text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			}
		}
		return text.toString();
	}

	/** the value of key, or null when it is not set */
	public String getProperty(String key) {
		return values.get(key);
	}

	public void setProperty(String key, String value) {
		values.put(key, value);
	}

	/** the value of key as a number; 0 when it is not set or not a number */
	public int getIntProperty(String key) {
		String v = getProperty(key);
		if (v == null) {
			return 0;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(v.trim());
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	public int getInt(String key) { return getIntProperty(key); }

	/** true when the value of key is true, 1, yes or on */
	public boolean getBoolean(String key) {
		String v = getProperty(key);
		if (v == null) {
			return false;
		}
		v = v.trim();
		return v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on");
	}

	public boolean getBoolProperty(String key) { return getBoolean(key); }
	public boolean isEnabled(String key) { return getBoolean(key); }
}
