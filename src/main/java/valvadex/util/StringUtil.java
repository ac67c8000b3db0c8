package valvadex.util;

import java.util.StringTokenizer;

public class StringUtil {

	/**
	 * Splits on any of the delimiter characters; empty tokens are skipped. Null gives null.
	 */
	public static String[] tokenizer(String value, String deli) {
		if (value == null) {
			return null;
		}
		StringTokenizer tokens = new StringTokenizer(value, deli);
		String[] out = new String[tokens.countTokens()];
		for (int i = 0; i < out.length; i++) {
			out[i] = tokens.nextToken();
		}
		return out;
	}

	public static String trimToEmpty(String value) {
		return value == null ? "" : value.trim();
	}

	public static boolean isNotEmpty(String value) {
		return value != null && value.length() > 0;
	}
}
