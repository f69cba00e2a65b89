/*
 * Runs a task on the UI thread after one interval and then once per interval until stopped; all
 * fields are set and read only inside runnables posted to the UI thread.
 */
package com.mivetix.iride.helper;

public class AsyncTimer {
	
	private static final String TAG = "Async Timer";
	
	private boolean mCanceled;
	private boolean mActive;
	
	private long mInterval;
	private Runnable mTask;

	public void startTask(final Runnable task, final long interval) {
		UIThread.postAction(new Runnable() {
			
			@Override
			public void run() {
				if(mCanceled) {
					throw new IllegalStateException("AsyncTimer is stopped");
				}
				mTask = task;
				mInterval = interval;
				mActive = true;
				
				runTask();
			}
		});
	}
	
	public void stop() {
		UIThread.postAction(new Runnable() {
			@Override
			public void run() {
				mCanceled = true;
				mActive = false;
			}
		});
	}
	
	private void runTask() {
		UIThread.postActionDelayed(new Runnable() {
			
			@Override
			public void run() {
				// After stop, a pending run skips the task and does not repost itself, which ends
				// the chain.
				if(mActive) {
					mTask.run();
					
					UIThread.postActionDelayed(this, mInterval);
				}
			}
		}, mInterval);
	}
}
