/*
 * Runs a callback on the main thread: synchronously when already there, otherwise posted to the
 * main Looper's queue.
 */
package com.ixrenix.jiyansdk.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThread {

    public interface MainThreadCallback {
        void handler();
    }

    /**
     * Runs the callback at once on the main thread, or posts it to the main Looper from any other.
     */
    public static void postIfNeed(final MainThreadCallback callback) {
        // On the main thread the callback finishes before postIfNeed returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.handler();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.handler();
                }
            });
        }
    }
}
