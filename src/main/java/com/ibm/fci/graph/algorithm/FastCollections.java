package com.ibm.fci.graph.algorithm;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Collections;

/**
 * Helpers on fastutil long lists used to bring a cycle into its canonical form.
 */
public class FastCollections {

	/**
	 * The smallest id in the list; the list must not be empty.
	 */
	public static long min(LongArrayList list) {
		long min = list.getLong(0);
		for (int i = 1; i < list.size(); i++) {
			min = Math.min(min, list.getLong(i));
		}
		return min;
	}

	/**
	 * Rotates the list in place by distance positions, as Collections.rotate does: the element at index i
	 * moves to (i + distance) mod size, so a negative distance rotates to the left.
	 */
	public static void rotate(LongArrayList list, int distance) {
		Collections.rotate(list, distance);
	}
}
