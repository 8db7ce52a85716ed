/* Stand-in for the maker's utility library jp.ne.kuramae.torix.util, which can't be had: a small working replacement. */
package jp.ne.kuramae.torix.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/** A map whose keys can be listed by value. */
public class Sorter<K, V extends Comparable<V>> extends HashMap<K, V> {
	/** Keys by value, largest first. */
	public List<K> getReverseList() {
		List<K> list = new ArrayList<>(keySet());
		Collections.sort(list, new Comparator<K>() {
			public int compare(K a, K b) {
				return get(b).compareTo(get(a));
			}
		});
		return list;
	}
}
