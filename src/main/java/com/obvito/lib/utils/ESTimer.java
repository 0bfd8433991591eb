/*
 * Runs a Runnable once after a delay, or repeatedly at a fixed period. java.util.Timer does the
 * timing, and each run is posted to a Handler created by post or schedule, so the task runs on the
 * thread that made the timer, which needs a Looper. destroy stops all later runs, including runs
 * already posted.
 */
package com.obvito.lib.utils;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class ESTimer {
    private Handler handler;
    private Timer timer;
    private long period, delay;
    private Runnable task;
    private boolean repeat;
    private boolean destroyed;

    private ESTimer() {
    }

    private static ESTimer create(long delay, long period, boolean repeat, Handler handler, Runnable runnable) {
        ESTimer t = new ESTimer();
        t.start(delay, period, repeat, handler, runnable);
        return t;
    }

    /**
     * The TimerTask fires on Timer's own thread and only forwards the work to the handler.
     * destroyed is checked on the handler thread just before each run, so runs posted before
     * destroy are dropped.
     */
    private void start(long delay, long period, boolean repeat, Handler handler, Runnable runnable) {
        this.period = period;
        this.delay = delay;
        this.task = runnable;
        this.repeat = repeat;
        this.handler = handler;
        this.destroyed = false;
        timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed || task == null) {
                            return;
                        }
                        task.run();
                        if (!repeat) {
                            // A one-shot timer tears itself down after its single run, which also
                            // stops the Timer thread.
                            destroy();
                        }
                    }
                });
            }
        };
        if (repeat) {
            // Timer requires a period greater than zero here and throws otherwise. One-shot posts
            // use the branch below, so a period of 0 is fine for them.
            timer.schedule(tt, delay, period);
        } else {
            timer.schedule(tt, delay);
        }
    }

    public static ESTimer post(Runnable runnable) {
        return create(0, 0, false, new Handler(), runnable);
    }

    public static ESTimer post(Runnable runnable, long delay) {
        return create(delay, 0, false, new Handler(), runnable);
    }

    /**
     * The period comes first and the delay last, unlike post(runnable, delay).
     */
    public static ESTimer schedule(long period, Runnable task, long delay) {
        return create(delay, period, true, new Handler(), task);
    }

    /**
     * A second call only sets the flags again, because timer is already null.
     */
    public void destroy() {
        destroyed = true;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        task = null;
    }

    public long getDelay() {
        return delay;
    }

    public long getPeriod() {
        return period;
    }

    public boolean isRepeat() {
        return repeat;
    }
}
