package com.dalromex.fonup.util.camera;

import com.jalvatra.util.Log;

import java.util.LinkedList;

/**
 * Handles asynchronous calls
 */
public class VippieCameraWorker {

	/**
	 * Camera job used for executing certain task
	 */
	public static interface VippieCameraJob {
		/**
		 * Does the job
		 */
		void doJob();
	}

	/**
	 * Every access, wait and notify uses this list's monitor.
	 */
	private LinkedList<VippieCameraJob> mJobQeue;
	private Thread mWorkerThread;
	private boolean mQuitFlag;

	/**
	 * Constructor
	 */
	public VippieCameraWorker() {
		// init job queue
		mJobQeue = new LinkedList<VippieCameraJob>();
	}

	/**
	 * Starts processing
	 */
	public void startProcessing() {

		// Cleared before the thread starts, so a stop that comes first is not undone.
		mQuitFlag = false;
		mWorkerThread = new Thread(getClass().getSimpleName()) {

			@Override
			public void run() {

				while (!mQuitFlag) {

					VippieCameraJob job;

					synchronized (mJobQeue) {

						job = mJobQeue.pollFirst();
						if (job != null) {
							// The job runs while the queue lock is held, so postJob and clearQueue
							// from other threads block until it returns.
							job.doJob();
						} else if (!mQuitFlag) {
							try {
								mJobQeue.wait();
							} catch (InterruptedException e) {
								Log.v(e.getMessage());
							}
						}
					}
				}
			}
		};

		mWorkerThread.start();
	}

	/**
	 * Stops processing
	 */
	public void stopProcessing() {

		// clear queue
		clearQueue();

		// The flag is set after clearing, so the loop exits on its next check instead of running
		// queued work. A job that is already running finishes first.
		mQuitFlag = true;

		// wake up the worker so it can see the quit flag
		synchronized (mJobQeue) {
			mJobQeue.notify();
		}

		mWorkerThread = null;
	}

	/**
	 * Adds new job to queue
	 * 
	 * @param job
	 */
	public void postJob(VippieCameraJob job) {

		synchronized (mJobQeue) {

			mJobQeue.addLast(job);
			mJobQeue.notify();
		}
	}

	/**
	 * Adds new job to front of queue
	 * 
	 * @param job
	 *            job to add
	 */
	public void postJobAtFront(VippieCameraJob job) {

		synchronized (mJobQeue) {

			// This job runs before everything already queued.
			mJobQeue.addFirst(job);
			mJobQeue.notify();
		}
	}

	/**
	 * Clears queue
	 */
	public void clearQueue() {

		synchronized (mJobQeue) {
			mJobQeue.clear();
		}
	}
}
