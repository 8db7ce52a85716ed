/* Stand-in for the maker's utility library jp.ne.kuramae.torix.util, which can't be had: a small working replacement. */
package jp.ne.kuramae.torix.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Counts per key; a missing key counts 0. Iterates over its keys. */
public class Counter<K> extends HashMap<K, Integer> implements Iterable<K> {
	@Override
	public Integer get(Object key) {
		Integer n = super.get(key);
		return n == null ? 0 : n;
	}

	public void add(K key) {
		add(key, 1);
	}

	/** Puts the key even when n is 0. */
	public void add(K key, int n) {
		put(key, get(key) + n);
	}

	/** A key with the least count; null when empty. */
	public K getSmallest() {
		return find(-1);
	}

	/** A key with the most count; null when empty. */
	public K getLargest() {
		return find(1);
	}

	private K find(int sign) {
		K best = null;
		int bestNum = 0;
		for (Map.Entry<K, Integer> e : entrySet()) {
			int n = e.getValue();
			if (best == null || Integer.compare(n, bestNum) * sign > 0) {
				best = e.getKey();
				bestNum = n;
			}
		}
		return best;
	}

	@Override
	public Iterator<K> iterator() {
		return keySet().iterator();
	}
}
