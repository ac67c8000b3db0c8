package valvadex.util;

import java.util.LinkedHashSet;

/**
 * A set of strings that keeps the order in which they were first put.
 */
public class StringLinkedSet {
	private final LinkedHashSet<String> set = new LinkedHashSet<String>();

	public void put(String value) {
		set.add(value);
	}

	public String[] toArray() {
		return set.toArray(new String[set.size()]);
	}

	public String toString() {
		return set.toString();
	}
}
