/* Stand-in for the maker's utility library jp.ne.kuramae.torix.util, which can't be had: a small working replacement. */
package jp.ne.kuramae.torix.util.task;

import java.io.PrintStream;

/** Prints a manager's progress as its tasks end. */
public class TaskProcessViewer {
	/** Prints "ended/added" to the System.out of now, so it shows even while the manager hides output. */
	public static void addTaskManager(TaskManager<?, ?> manager) {
		register(manager, System.out);
	}

	private static <T extends Task<R>, R> void register(TaskManager<T, R> manager, final PrintStream out) {
		manager.addTaskListener(new TaskListener<T>() {
			public void taskEnded(T task, Throwable exception, int endedNum, int taskNum) {
				out.println(endedNum + "/" + taskNum + (exception == null ? "" : "\t" + exception));
			}
		});
	}
}
