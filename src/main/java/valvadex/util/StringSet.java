/*
 * A set of distinct strings; the array constructor adds each element, and duplicates collapse into
 * one.
 */
package valvadex.util;

import java.util.Arrays;
import java.util.HashSet;

public class StringSet {
	private final HashSet<String> set = new HashSet<String>();

	public StringSet() {
	}

	public StringSet(String[] values) {
		set.addAll(Arrays.asList(values));
	}
}
