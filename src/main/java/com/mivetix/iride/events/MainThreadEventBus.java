package com.mivetix.iride.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Wraps a bus so that events reach the subscribers on the main thread, whatever thread posts them.
 * Registering and unregistering go straight to the wrapped bus.
 */
public class MainThreadEventBus extends Bus {

    /**
     * Subscribers are registered on mBus, so an event posted straight to mBus skips the move to
     * the main thread.
     */
    private final Bus mBus;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MainThreadEventBus(Bus bus) {
        mBus = bus;
    }

    @Override
    public void register(Object object) {
        mBus.register(object);
    }

    @Override
    public void unregister(Object object) {
        mBus.unregister(object);
    }

    /**
     * Delivered at once on the main thread; from any other thread the event is queued on it.
     */
    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mBus.post(event);
        } else {
            // Queued events keep their order and are delivered after the current main-thread
            // message. A subscriber unregistered before then does not get them.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBus.post(event);
                }
            });
        }
    }
}
