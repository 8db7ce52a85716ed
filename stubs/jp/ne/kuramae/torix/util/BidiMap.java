/* Stand-in for the maker's utility library jp.ne.kuramae.torix.util, which can't be had: a small working replacement. */
package jp.ne.kuramae.torix.util;

import java.util.HashMap;

/** A plain map: put and get are all the callers use. */
public class BidiMap<K, V> extends HashMap<K, V> {
}
