/* Stand-in for the maker's utility library jp.ne.kuramae.torix.util, which can't be had: a small working replacement. */
package jp.ne.kuramae.torix.util.task;

/** A task ran past TaskManager's process time limit. */
public class ProcessTimeupException extends RuntimeException {
	public ProcessTimeupException(String message) {
		super(message);
	}
}
