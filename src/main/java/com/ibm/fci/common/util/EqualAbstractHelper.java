package com.ibm.fci.common.util;

import java.util.Collection;
import java.util.Collections;

/**
 * Base of the POJOs that compare field by field in equals. eq treats two nulls as equal; collections
 * are equal when they hold equal elements, in any order, and a null collection equals an empty one.
 */
public abstract class EqualAbstractHelper {

	public static boolean eq(Object a, Object b) {
		return Utils.equivalent(a, b);
	}

	public static boolean eq(Collection<?> a, Collection<?> b) {
		if (a == b) {
			return true;
		}
		if (a == null || a.isEmpty()) {
			return b == null || b.isEmpty();
		}
		if (b == null || a.size() != b.size()) {
			return false;
		}
		for (Object o : a) {
			if (Collections.frequency(a, o) != Collections.frequency(b, o)) {
				return false;
			}
		}
		return true;
	}
}
