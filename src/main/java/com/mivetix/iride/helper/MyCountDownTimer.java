package com.mivetix.iride.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down a number of ticks on the main thread: onTick gets count, count - 1, ... 1, one
 * interval apart, the first right after start; onFinish follows one interval after the last tick.
 */
public abstract class MyCountDownTimer {

    private final int mCount;
    private final int mInterval;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mRemaining;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Example: count 3 and interval 1000 give ticks 3, 2 and 1 at 0, 1000 and 2000 ms, and
            // onFinish at 3000. A count of 0 or less goes straight to onFinish.
            if (mRemaining > 0) {
                onTick(mRemaining);
                mRemaining--;
                mHandler.postDelayed(this, mInterval);
            } else {
                onFinish();
            }
        }
    };

    /**
     * @param count      the number of ticks
     * @param intervalMs milliseconds between ticks
     */
    public MyCountDownTimer(int count, int intervalMs) {
        mCount = count;
        mInterval = intervalMs;
    }

    public abstract void onTick(int counter);

    public abstract void onFinish();

    /** Starts again from count, dropping a countdown already running. */
    public void start() {
        // Only the pending post is dropped; after onFinish nothing is pending.
        cancel();
        mRemaining = mCount;
        mHandler.post(mTick);
    }

    public void cancel() {
        mHandler.removeCallbacks(mTick);
    }
}
