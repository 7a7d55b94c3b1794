/*
 * Keeps keys ascending in the first mSize slots of mKeys, each value at the same index of mValues;
 * put, remove and get find keys by binary search, and keyAt and valueAt read by position.
 */
package com.uncopt.android.widget.listadapterview;

import java.util.Arrays;

/**
 * Maps int keys to long values, kept sorted by key.
 */
public class SparseArrayLong {
	private int[]  mKeys   = new int[8];
	private long[] mValues = new long[8];
	private int    mSize;

	public void clear() {
		// Only resets the count; old entries stay in the arrays but fall outside the searched
		// range.
		mSize = 0;
	}

	public void put(final int key, final long value) {
		int i = Arrays.binarySearch(mKeys, 0, mSize, key);
		if (i >= 0) {
			mValues[i] = value;
			return;
		}
		// A miss returns -(insertion point) - 1, so ~i is the insertion point: -3 becomes 2.
		i = ~i;
		// Full arrays double, e.g. 8 slots become 16.
		if (mSize == mKeys.length) {
			mKeys = Arrays.copyOf(mKeys, mSize * 2);
			mValues = Arrays.copyOf(mValues, mSize * 2);
		}
		System.arraycopy(mKeys, i, mKeys, i + 1, mSize - i);
		System.arraycopy(mValues, i, mValues, i + 1, mSize - i);
		mKeys[i] = key;
		mValues[i] = value;
		mSize++;
	}

	public void remove(final int key) {
		final int i = Arrays.binarySearch(mKeys, 0, mSize, key);
		if (i < 0) return;
		System.arraycopy(mKeys, i + 1, mKeys, i, mSize - i - 1);
		System.arraycopy(mValues, i + 1, mValues, i, mSize - i - 1);
		mSize--;
	}

	public int size() {
		return mSize;
	}

	public long get(final int key, final long valueIfKeyNotFound) {
		final int i = Arrays.binarySearch(mKeys, 0, mSize, key);
		return i < 0 ? valueIfKeyNotFound : mValues[i];
	}

	public int keyAt(final int index) {
		return mKeys[index];
	}

	public long valueAt(final int index) {
		return mValues[index];
	}
}
