/*
 * Base for Runnable tasks that re-post themselves on a Handler. They run either after the fixed
 * interval or after a delay the caller gives, such as the retry delay. Subclasses decide in run()
 * which one to use and when.
 */
package app.task;

import android.os.Handler;

public abstract class DelayedHandlerTask implements Runnable {
    private Handler handler;
    private final long interval;
    private final long retryDelay;

    DelayedHandlerTask(Handler handler, long interval, long retryDelay) {
        this.handler = handler;
        this.interval = interval;
        this.retryDelay = retryDelay;
    }

    void scheduleNext() {
        // A non-positive interval posts the task at once instead of delaying it.
        if (getInterval() > 0) {
            handler.postDelayed(this, getInterval());
        } else {
            handler.post(this);
        }
    }

    void  scheduleAfter(long delay) {
        if(delay> 0) {
            handler.postDelayed(this, delay);
        } else {
            handler.post(this);
        }
    }

    long getInterval() {
        return interval;
    }

    long getRetryDelay() {
        return retryDelay;
    }
}
