package com.garlenix.abdurrahmanalussi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval on the main thread while running is set. The owner posts task
 * to handler to start and removes it to stop.
 */
final class ProgressBlinker {

    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;
    long interval = 500;
    boolean running;

    ProgressBlinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
