package com.esri.gw.security;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncExecutor {

	private ScheduledThreadPoolExecutor executor = null;
	private int poolSize = 1;

	public AsyncExecutor() {
		this(1);
	}

	public AsyncExecutor(int nThreads) {
		poolSize = nThreads;
		executor = new ScheduledThreadPoolExecutor(nThreads);
	}

	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command,
			long initialDelay, long delay, TimeUnit unit) {
		return executor.scheduleAtFixedRate(command, initialDelay, delay, unit);
	}

	/**
	 * Shutting down with default policy stops periodic tasks, while one-off tasks already queued
	 * still run. A fresh pool of the same size then replaces the old one, so later calls keep
	 * working.
	 */
	public void cancelAllRecurringTasks() {
		executor.shutdown();
		executor = new ScheduledThreadPoolExecutor(poolSize);
	}

	/**
	 * shutdownNow interrupts running tasks and drops queued ones. No new pool is created, so later
	 * submits and schedules are rejected.
	 */
	public void shutdown() {
		executor.shutdownNow();
	}

	public Future<?> submit(Runnable task) {
		return executor.submit(task);
	}

	public <T> Future<T> submit(Callable<T> callable) {
		return executor.submit(callable);
	}

}
