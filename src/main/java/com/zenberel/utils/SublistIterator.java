/*
 * Enumerates every non-empty subset of a list of at most 10 elements by treating a counter as a
 * bitmask: bit i set means element i is included. Each subset keeps the list's order. Example: for
 * [a, b, c], cursor 5 (binary 101) yields [a, c].
 */
package com.zenberel.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SublistIterator<T> implements Iterator<List<T>> {

	private List<T> masterList;

	/**
	 * Starting at 1 skips the empty subset, so 2^n - 1 subsets are produced; an empty list
	 * produces none.
	 */
	private long cursor = 1;

	private long subsetsCount;

	private static final int MAX_MASTER_LIST_SIZE = 10;

	public SublistIterator(List<T> list) {

		if (list.size() > MAX_MASTER_LIST_SIZE) {
			throw new IllegalArgumentException(
					"Input array is too big: " + list.size());
		}

		masterList = list;
		subsetsCount = 1 << masterList.size();
	}

	@Override
	public boolean hasNext() {
		return cursor < subsetsCount;
	}

	@Override
	public List<T> next() {
		ArrayList<T> subList = new ArrayList<T>(masterList.size());
		for (int i = 0; i < masterList.size(); ++i) {
			if ((cursor & (1 << i)) > 0) {
				subList.add(masterList.get(i));
			}
		}
		cursor++;
		return subList;
	}

	@Override
	public void remove() {
		// Not supported
		throw new UnsupportedOperationException();
	}
}
