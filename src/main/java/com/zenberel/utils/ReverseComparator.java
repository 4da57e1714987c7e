package com.zenberel.utils;

import java.util.Comparator;

/**
 * Comparator that orders in the reverse order of another one.
 */
public class ReverseComparator<T> implements Comparator<T> {

	private final Comparator<? super T> comparator;

	public ReverseComparator(Comparator<? super T> comparator) {
		this.comparator = comparator;
	}

	@Override
	public int compare(T lhs, T rhs) {
		// Swapping the arguments instead of negating the result keeps Integer.MIN_VALUE from
		// staying negative.
		return comparator.compare(rhs, lhs);
	}
}
