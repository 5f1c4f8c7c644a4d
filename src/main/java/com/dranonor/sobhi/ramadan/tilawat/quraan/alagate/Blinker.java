package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every {@link #interval} ms on the main thread while {@link #running}. The owner
 * starts it by posting {@link #task} and setting running; {@link #reset()} stops it.
 */
public class Blinker {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    public int interval = 500;
    public boolean running;

    public Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }

    /** Stops the blinking and drops a pending run. */
    public void reset() {
        handler.removeCallbacks(task);
        running = false;
    }
}
