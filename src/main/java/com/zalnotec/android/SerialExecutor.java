/*
 * Each task is queued inside a wrapper whose finally hands the next queued task to the wrapped
 * executor. active holds the task currently handed over, or null when the queue has run dry.
 */
package com.zalnotec.android;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Hands the tasks it is given to the wrapped executor one at a time, each after the one before it
 * has finished.
 */
public class SerialExecutor implements Executor {
	private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
	private final Executor executor;
	private Runnable active;

	public SerialExecutor(Executor executor) {
		this.executor = executor;
	}

	public synchronized void execute(final Runnable task) {
		tasks.add(new Runnable() {
			public void run() {
				try {
					task.run();
				} finally {
					scheduleNext();
				}
			}
		});
		// Starts the chain only when idle; otherwise the running task's finally picks this one up
		// in turn.
		if (active == null) {
			scheduleNext();
		}
	}

	/**
	 * Synchronized with execute, so polling and setting active can't interleave with an add.
	 */
	private synchronized void scheduleNext() {
		active = tasks.poll();
		if (active != null) {
			executor.execute(active);
		}
	}
}
