/* Stand-in for the maker's utility library jp.ne.kuramae.torix.util, which can't be had: a small working replacement. */
package jp.ne.kuramae.torix.util.task;

import java.io.Serializable;

/** Holds one value. */
public class SimpleResult<V> implements Serializable {
	private final V value;

	public SimpleResult(V value) {
		this.value = value;
	}

	public V getValue() {
		return value;
	}
}
