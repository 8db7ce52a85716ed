/* Stand-in for the maker's utility library jp.ne.kuramae.torix.util, which can't be had: a small working replacement. */
package jp.ne.kuramae.torix.util;

/** A stopwatch started when made. */
public class ProcessTime {
	private final long start = System.currentTimeMillis();

	/** Milliseconds since this was made. */
	public long getProcessTime() {
		return System.currentTimeMillis() - start;
	}

	public void show() {
		System.out.printf("Process time %.3f sec%n", getProcessTime() / 1000.0);
	}
}
