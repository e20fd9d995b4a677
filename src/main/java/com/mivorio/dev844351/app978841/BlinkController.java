/*
 * start posts the loop at once; each run calls tick and posts itself again 500 ms later, and stop
 * removes the pending post, which ends the chain.
 */
package com.mivorio.dev844351.app978841;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
final class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;
    private boolean running;

    BlinkController(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    void start() {
        // Without this check a second start would add a second chain, ticking twice per interval.
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
