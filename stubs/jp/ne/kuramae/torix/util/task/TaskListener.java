/* Stand-in for the maker's utility library jp.ne.kuramae.torix.util, which can't be had: a small working replacement. */
package jp.ne.kuramae.torix.util.task;

/** Told once per task when it finally ends. */
public interface TaskListener<T> {
	/** exception is null when the task succeeded; endedNum counts this one; taskNum is the tasks added. */
	void taskEnded(T task, Throwable exception, int endedNum, int taskNum);
}
