/* Stand-in for the maker's utility library jp.ne.kuramae.torix.util, which can't be had: a small working replacement. */
package jp.ne.kuramae.torix.util.task;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs its tasks on a number of threads. Each attempt runs on a fresh daemon worker and is waited for
 * up to the process time limit; a failed task is retried up to the retry number.
 */
public class TaskManager<T extends Task<R>, R> {
	private static final ThreadFactory DAEMON = new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "task-worker");
			t.setDaemon(true);
			return t;
		}
	};
	private final int workers;
	private final List<T> taskList = new ArrayList<>();
	private final List<TaskListener<T>> listenerList = new ArrayList<>();
	private final List<R> resultList = new ArrayList<>();
	private final Map<T, Throwable> failTaskMap = new LinkedHashMap<>();
	private long processTimeLimit;
	private int retryNum;
	private boolean showException = true;
	private boolean showOutput = true;
	private int endedNum;

	public TaskManager(int workers) {
		this.workers = Math.max(1, workers);
	}

	public static int getProcessorNum() {
		return Runtime.getRuntime().availableProcessors();
	}

	public synchronized void addTask(T task) {
		taskList.add(task);
	}

	public synchronized void addTaskListener(TaskListener<T> listener) {
		listenerList.add(listener);
	}

	/** Runs every task added; returns when all have ended. */
	@SuppressWarnings("unchecked")
	public void start() {
		final List<T> tasks;
		synchronized (this) {
			tasks = new ArrayList<>(taskList);
			endedNum = 0;
		}
		final Object[] results = new Object[tasks.size()];
		final Throwable[] fails = new Throwable[tasks.size()];
		final AtomicInteger next = new AtomicInteger();
		final PrintStream out = System.out, err = System.err;
		final ExecutorService exec = Executors.newCachedThreadPool(DAEMON);
		if (!showOutput) {
			PrintStream nul = new PrintStream(OutputStream.nullOutputStream());
			System.setOut(nul);
			System.setErr(nul);
		}
		boolean interrupted = false;
		try {
			List<Thread> drivers = new ArrayList<>();
			for (int i = 0; i < Math.min(workers, tasks.size()); i++) {
				Thread d = DAEMON.newThread(new Runnable() {
					public void run() {
						for (int n; (n = next.getAndIncrement()) < tasks.size();) {
							runTask(exec, tasks.get(n), n, results, fails, err);
						}
					}
				});
				drivers.add(d);
				d.start();
			}
			for (Thread d : drivers) {
				while (d.isAlive()) {
					try {
						d.join();
					} catch (InterruptedException e) {
						interrupted = true;
					}
				}
			}
		} finally {
			exec.shutdownNow();
			System.setOut(out);
			System.setErr(err);
		}
		synchronized (this) {
			resultList.clear();
			failTaskMap.clear();
			for (int i = 0; i < tasks.size(); i++) {
				if (fails[i] == null) {
					resultList.add((R) results[i]);
				} else {
					failTaskMap.put(tasks.get(i), fails[i]);
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	private void runTask(ExecutorService exec, final T task, int idx, Object[] results, Throwable[] fails, PrintStream err) {
		Throwable fail = null;
		for (int attempt = 0; attempt <= retryNum; attempt++) {
			Future<R> f = exec.submit(new Callable<R>() {
				public R call() {
					return task.invokeTask();
				}
			});
			try {
				results[idx] = processTimeLimit > 0 ? f.get(processTimeLimit, TimeUnit.MILLISECONDS) : f.get();
				fail = null;
				break;
			} catch (TimeoutException e) {
				f.cancel(true);
				fail = new ProcessTimeupException(task + " ran past " + processTimeLimit + " ms");
			} catch (ExecutionException e) {
				fail = e.getCause() == null ? e : e.getCause();
			} catch (InterruptedException e) {
				f.cancel(true);
				fail = e;
			}
			if (showException) {
				fail.printStackTrace(err);
			}
		}
		fails[idx] = fail;
		synchronized (this) {
			endedNum++;
			for (TaskListener<T> l : listenerList) {
				l.taskEnded(task, fail, endedNum, taskList.size());
			}
		}
	}

	/** Results of the tasks that succeeded, in the order added. */
	public synchronized List<R> getResultList() {
		return resultList;
	}

	/** Each failed task and what it threw, or a ProcessTimeupException. */
	public synchronized Map<T, Throwable> getFailTaskMap() {
		return failTaskMap;
	}

	/** Milliseconds one attempt may run; 0 or less: no limit. */
	public void setProcessTimeLimit(long ms) {
		processTimeLimit = ms;
	}

	public void setRetryNum(int n) {
		retryNum = n;
	}

	public void setShowException(boolean show) {
		showException = show;
	}

	/** false: what is printed to System.out and System.err while start runs is dropped. */
	public void setShowOutput(boolean show) {
		showOutput = show;
	}
}
