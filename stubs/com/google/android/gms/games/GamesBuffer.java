package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (not Google's API): the data buffers of the games stand-in, a list read by index.
 * Closing empties it.
 */
public class GamesBuffer<T> {

	private final ArrayList<T> mItems;

	public GamesBuffer(List<T> items) {
		mItems = new ArrayList<T>(items);
	}

	public int getCount() {
		return mItems.size();
	}

	public T get(int index) {
		return mItems.get(index);
	}

	public void close() {
		mItems.clear();
	}
}
