/*
 * Runs queued jobs in order on one active Runner thread, and add starts a new runner whenever none
 * is active. A runner ends after inactivityTime with an empty queue, on interrupt, or once it is
 * marked inactive. checkTimeout is called from outside: when a job exceeds its getTimeout, it
 * marks that runner inactive and starts a replacement so the queue keeps moving while the stuck
 * thread finishes. The job's onTimeout is then called. dispose clears the queue and stops new
 * runners from starting. Queue access and runner switching are guarded by the queue's monitor.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.util.time.Time;

import java.util.LinkedList;
import java.util.List;

/**
 * Job queue which is processed in a single thread.
 */
public class Worker {

	/** Queued jobs */
	final List<Job> queue = new LinkedList<>();
	/** Time before the worker to hibernate */
	final long inactivityTime;
	/** name of the thread to use for working */
	final String threadName;

	/** Active runner of this worker */
	private Runner runner;

	/**
	 * Once true, startNewRunner no longer starts threads.
	 */
	private volatile boolean	isDisposed = false;

	public Worker(long pInactivityTime, String pThreadName) {
		this.inactivityTime = pInactivityTime;
		this.threadName = pThreadName;
	}

	/**
	 * Adds job in the queue
	 */
	public void add(Job job) {

		synchronized (this.queue) {
			// A runner that went idle, timed out or was replaced has active false and will not
			// take new jobs.
			if (this.runner == null || !this.runner.active) {
				startNewRunner();
			}

			this.queue.add(job);
			// Wakes a runner blocked in queue.wait.
			this.queue.notifyAll();
		}
	}

	/**
	 * Actual size of the queue.
	 */
	public int size() {

		return this.queue.size();
	}

	/**
	 * Starts new runner for this queue
	 */
	private void startNewRunner() {

		synchronized (this.queue) {

			if(this.isDisposed) {
				// already disposed
				return;
			}

			if (this.runner != null) {
				// The old runner exits after its current job, since its loop checks active.
				this.runner.active = false;
			}

			this.runner = new Runner();
			startNewThread(this.runner);
		}
	}

	public void dispose() {

		synchronized (this.queue) {

			if(this.isDisposed) {
				// already disposed
				return;
			}

			this.isDisposed = true;

			if(this.runner != null) {
				this.runner.active = false;
				this.queue.clear();
				// With active false and an empty queue, the woken runner leaves its wait loop and
				// returns.
				this.queue.notifyAll();
			}
		}
	}

	/**
	 * Check for timeout. If the current job is timeouted the Runner is switched.
	 */
	public void checkTimeout() {

		synchronized (this.queue) {
			if (this.runner != null && this.runner.hasTimeout()) {
				// if current is timeout start new runner
				startNewRunner();
			}
		}
	}

	/**
	 * Starts new thread with the given runnable.
	 */
	protected void startNewThread(Runnable jobQueue) {
		final Thread t = new Thread(jobQueue);
		// Non-daemon, so it keeps the JVM alive while running; the thread gets threadName only
		// after its first job.
		t.setDaemon(false);
		t.start();
	}

	/**
	 * Job which can be executed by a worker
	 */
	public static interface Job {
		/**
		 * Timeout (from the time it is started) of the job. If the job runs longer, it is reported as timeouted and its runner is replaced.
		 */
		public long getTimeout();

		/**
		 * Method for executing the job.
		 */
		public void run() throws Throwable;

		/**
		 * Called if the job exceeded its timeout.
		 */
		public void onTimeout(long timeSpend);

		/**
		 * Called if some exception was thrown from run.
		 */
		public void onError(Throwable error);
	}

	/**
	 * Handler for job execution
	 */
	class Runner implements Runnable {

		/** Should cancel the hibernation (to end this runner) */
		boolean active = true;
		/** Current job */
		private Job current;
		/** The time current job is started */
		private long currentStart;

		public void run() {

			Thread c = Thread.currentThread();

			while (this.active) {
				Job job = null;
				// get first from queue or wait if empty
				synchronized (Worker.this.queue) {
					// Waits in pieces, subtracting the elapsed time plus 10 on each pass; for
					// example, with inactivityTime 1000 and a wake after 300, remaining becomes
					// 690.
					for (long remaining = Worker.this.inactivityTime; (remaining > 0) && Worker.this.queue.isEmpty() && this.active;) {

						long start = Time.getTick();
						try {
							Worker.this.queue.wait(remaining);
						} catch (InterruptedException e) {
							// finish this worker
							this.active = false;
							return;
						}
						remaining -= (Time.getTick() - start + 10);
					}

					// Still empty after the wait, so the runner ends; the next add starts a new
					// one.
					if (Worker.this.queue.isEmpty()) {
						// finish this worker
						this.active = false;
						return;
					}

					job = Worker.this.queue.remove(0);
				}

				if (job == null) {
					// no job, continue waiting
					continue;
				}

				// set the job an call it
				synchronized (this) {
					// The job and its start time are set together under the runner's monitor, so
					// hasTimeout reads a matching pair.
					this.current = job;
					this.currentStart = Time.getTick();
				}

				try {
					// The thread carries the job's toString name while the job runs, and
					// threadName again afterwards.
					c.setName(job.toString());
					job.run();
				} catch (Throwable t) {
					job.onError(t);
				} finally {
					c.setName(Worker.this.threadName);
				}

				// remove the current
				synchronized (this) {
					// Clearing current keeps idle periods from counting toward a timeout.
					this.current = null;
				}
			}

			// mark this runner inactive so that the next add starts a new one
			this.active = false;
		}

		/**
		 * Check if the current is timeouted.
		 */
		boolean hasTimeout() {

			Job job;
			long timeout, timeSpend;
			synchronized (this) {

				if (this.current == null) {
					return false;
				}

				timeout = this.current.getTimeout();
				// Example: a timeout of 500 with 700 elapsed exceeds the limit, so the runner is
				// deactivated and the job detached.
				timeSpend = Time.getTick() - this.currentStart;

				if (timeSpend > timeout) {
					this.active = false;
					job = this.current;
					this.current = null;
				} else {
					// no timeout
					return false;
				}
			}

			synchronized (Worker.this.queue) {
				// Wakes any thread waiting on the queue, so waiters re-check their state.
				Worker.this.queue.notifyAll();
			}

			try {
				// Called outside both locks, and anything it throws is ignored.
				job.onTimeout(timeSpend);
			} catch (Throwable e) {
				// ignore
			}
			return true;
		}
	}

}
