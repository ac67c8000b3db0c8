/*
 * Holds the agent's settings as one shared instance, built on the first getInstance call from a
 * properties file, or from no entries when the file cannot be read. Building it hands the instance
 * to ConfTrace.apply and then ConfWeaving.apply, so their static settings are set before
 * getInstance returns. The typed getters read through getValue, which trims the value, and fall
 * back to the default for a missing or unparseable value.
 */
package valvadex.agent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfWeaving;
import valvadex.util.IntSet;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

/**
 * The agent's settings, read once from a file in Java properties form: the one named by
 * -Dvalvadex.config, else valvadex.conf in the working directory.
 */
public class Configure {

	private static Configure instance;
	static String file;

	/**
	 * Synchronized, so concurrent first calls read the file and apply the settings only once.
	 */
	public static synchronized Configure getInstance() {
		if (instance == null) {
			file = System.getProperty("valvadex.config", "valvadex.conf");
			Properties prop = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				prop.load(in);
			} catch (IOException e) {
				Logger.println("no configuration file " + file + ", using defaults", null);
			}
			// The instance is stored before the two apply calls, so a getInstance call made during
			// them returns it instead of reading the file again.
			instance = new Configure(prop);
			ConfTrace.apply(instance);
			ConfWeaving.apply(instance);
		}
		return instance;
	}

	private final Properties prop;
	public boolean transaction_enabled;

	public Configure(Properties prop) {
		this.prop = prop;
		transaction_enabled = getBoolean("transaction_enabled", true);
	}

	public String getValue(String key) {
		return getValue(key, null);
	}

	public String getValue(String key, String def) {
		String value = prop.getProperty(key);
		return value == null ? def : value.trim();
	}

	public boolean getBoolean(String key, boolean def) {
		String value = getValue(key);
		return value == null ? def : Boolean.parseBoolean(value);
	}

	/**
	 * A value that is not a number gives the default.
	 */
	public int getInt(String key, int def) {
		try {
			// A missing key parses the default's own text and so gives def; a value such as "abc"
			// throws and also gives def.
			return Integer.parseInt(getValue(key, Integer.toString(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Like getInt, and a negative value gives the default too.
	 */
	public int getIntMustUpZero(String key, int def) {
		int value = getInt(key, def);
		return value < 0 ? def : value;
	}

	public boolean hasNotKey(String key) {
		// True only when the key is absent; a key present with an empty value counts as present.
		return !prop.containsKey(key);
	}

	public StringLinkedSet getStringSet(String key, String def, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		String[] values = StringUtil.tokenizer(getValue(key, def), deli);
		if (values != null) {
			for (String x : values) {
				x = StringUtil.trimToEmpty(x);
				if (x.length() > 0) {
					set.put(x);
				}
			}
		}
		return set;
	}

	/**
	 * Tokens that are not numbers are skipped.
	 */
	public IntSet getIntSet(String key, String def, String deli) {
		IntSet set = new IntSet();
		String[] values = StringUtil.tokenizer(getValue(key, def), deli);
		if (values != null) {
			for (String x : values) {
				try {
					// For "1, x,3" with deli ",", the set gets 1 and 3.
					set.put(Integer.parseInt(x.trim()));
				} catch (NumberFormatException e) {
				}
			}
		}
		return set;
	}
}
