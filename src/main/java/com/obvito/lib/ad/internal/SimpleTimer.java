/*
 * Runs a Runnable once or repeatedly after a delay. Each tick fires on a java.util.Timer
 * background thread and is then posted to a Handler, so the task runs on the thread that created
 * the SimpleTimer. That thread needs a Looper, since the factories build their Handler with no
 * arguments. The static factories create an instance and start it at once. A one-shot timer
 * destroys itself after its single run, and the destroyed flag stops ticks that were already
 * posted.
 */
package com.obvito.lib.ad.internal;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 简单的定时器
 */
public class SimpleTimer
{
    private Timer timer;
    private long period;
    private long delay;
    private Runnable task;
    private boolean repeat;
    private Handler handler;
    private boolean destroyed;

    private SimpleTimer()
    {
    }

    private static SimpleTimer create(long delay, long period, boolean repeat, Handler handler, Runnable task)
    {
        SimpleTimer st = new SimpleTimer();
        st.start(delay, period, repeat, handler, task);
        return st;
    }

    private void start(long delay, long period, boolean repeat, Handler handler, Runnable task)
    {
        this.period = period;
        this.delay = delay;
        this.task = task;
        this.repeat = repeat;
        this.handler = handler;
        this.destroyed = false;

        this.timer = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                SimpleTimer.this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // This check runs on the handler thread, so a tick posted before destroy
                        // is dropped instead of run.
                        if (!destroyed && SimpleTimer.this.task != null)
                        {
                            SimpleTimer.this.task.run();
                            if (!SimpleTimer.this.repeat)
                            {
                                destroy();
                            }
                        }
                    }
                });
            }
        };
        if (this.repeat)
        {
            // Timer.schedule uses fixed-delay repeats, so a late tick also shifts every tick after
            // it.
            timer.schedule(timerTask, delay, period);
        }
        else
        {
            timer.schedule(timerTask, delay);
        }
    }

    public static SimpleTimer post(Runnable task)
    {
        return create(0, 0, false, new Handler(), task);
    }

    public static SimpleTimer post(Runnable task, long delay)
    {
        return create(delay, 0, false, new Handler(), task);
    }

    /**
     * The argument order is interval, task, firstDelay; for example, schedule(1000, r, 0) runs r
     * right away and then about every second.
     */
    public static SimpleTimer schedule(long interval, Runnable task, long firstDelay)
    {
        return create(firstDelay, interval, true, new Handler(), task);
    }

    /**
     * Can be called more than once; later calls only set the flag and clear the task again. Delay,
     * period and repeat keep their values for the getters.
     */
    public void destroy()
    {
        destroyed = true;
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
        task = null;
    }

    public long getDelay()
    {
        return delay;
    }

    public long getPeriod()
    {
        return period;
    }

    public boolean isRepeat()
    {
        return repeat;
    }
}
