package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start() and stop(), to blink a view. */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** Starts blinking, or restarts it when it runs already. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
