package org.milaren.contest;

import java.io.PrintStream;

import jp.ne.kuramae.torix.util.task.TaskListener;
import jp.ne.kuramae.torix.util.task.TaskManager;

/**
 * Prints the progress of a manager's contest tasks, and the exception of each failed one.
 */
public class ContestListener implements TaskListener<ContestTask> {

	private PrintStream out = System.out;

	/**
	 * Registers itself on construction, so creating the listener is enough to start printing.
	 */
	public ContestListener(TaskManager<ContestTask, ?> manager) {
		manager.addTaskListener(this);
	}

	@Override
	public void taskEnded(ContestTask task, Throwable exception, int endedNum, int taskNum) {
		// Prints one progress line per ended task, e.g. "3/10" after the third of ten; a failed
		// task's stack trace follows that line.
		out.printf("%d/%d\n", endedNum, taskNum);
		if (exception != null) {
			exception.printStackTrace(out);
		}
	}
}
