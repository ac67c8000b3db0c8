/*
 * A set of distinct ints; putting a value again leaves the size unchanged.
 */
package valvadex.util;

import java.util.HashSet;

public class IntSet {
	private final HashSet<Integer> set = new HashSet<Integer>();

	public void put(int value) {
		set.add(value);
	}

	public int size() {
		return set.size();
	}
}
