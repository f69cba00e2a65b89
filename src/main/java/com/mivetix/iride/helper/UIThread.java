/*
 * Runs Runnables on the Android main thread through one Handler bound to the main Looper, created
 * on first use.
 */
package com.mivetix.iride.helper;

import android.os.Handler;
import android.os.Looper;

@SuppressWarnings({"unused", "WeakerAccess"})
public class UIThread {
    @SuppressWarnings("unused")
    private static final String TAG = "UI Thread";
    private static Handler mHandler;

    private static void checkHandler() {
        if (mHandler == null) {
            Looper looper = Looper.getMainLooper();
            //noinspection ResourceType
            mHandler = new Handler(looper);
        }
    }

    public static void postActionDelayed(Runnable action, long delayMillis) {
        // Delays of zero or less are treated as immediate; a null action is ignored in both
        // branches.
        if (delayMillis <= 0) {
            postAction(action);
        } else if (action != null) {
            checkHandler();
            mHandler.postDelayed(action, delayMillis);
        }
    }

    public static void postAction(Runnable action) {
        if (action != null) {
            checkHandler();
            // Already on the main thread, the action runs synchronously, so its effects are
            // visible before this method returns.
            if (Looper.myLooper() == mHandler.getLooper()) {
                action.run();
            } else {
                mHandler.post(action);
            }
        }
    }
}
