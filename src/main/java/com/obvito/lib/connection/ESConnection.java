/*
 * Runs a blocking request, supplied by subclasses through startSync, on a new thread and reports
 * the result to listeners. startAsync must be called on a thread with a Looper, because both
 * handlers bind to it. The result goes first to the worker-thread listener, then is posted back to
 * the starting thread for the caller-thread listener. An optional timeout, posted on that same
 * thread, reports failure early and detaches the listeners while the worker thread keeps running.
 */
package com.obvito.lib.connection;

import android.os.Handler;

import androidx.annotation.WorkerThread;

import java.util.concurrent.TimeoutException;

public abstract class ESConnection {

    private Handler mainHandler;

    protected Exception exception;

    private int timeoutMillis;
    private Handler timeoutHandler;

    protected FinishedListener finishedListenerOnCallerThread;
    protected FinishedListener finishedListenerOnWorkerThread;
    /**
     * Posted by startAsync when a timeout is set, and removed in onFinished if the request
     * completes first.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };
    /**
     * Guards startAsync so that one instance starts at most once.
     */
    private boolean started;

    protected boolean running;

    /**
     * 请求超时
     */
    private void onTimeout() {
        // The listener is read before cancel clears it, so the timeout failure still reaches the
        // caller while the later normal completion finds no listener.
        FinishedListener finished = finishedListenerOnCallerThread;
        cancel();

        exception = new TimeoutException();
        if (finished != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finished.finished(false);
                }
            });
        }
    }

    private void onFinished(boolean success) {
        Handler timeoutHandler = this.timeoutHandler;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(this.timeoutRunnable);
        }

        // Null here if a timeout already fired or cancel was called, so the result is dropped.
        FinishedListener finished = this.finishedListenerOnCallerThread;
        if (finished != null) {
            finished.finished(success);
        }
    }

    private void runSyncAndNotify() {
        // Runs on the worker thread, and the worker listener is called before the caller-thread
        // notification is even posted.
        final boolean success = startSync();

        FinishedListener finished = this.finishedListenerOnWorkerThread;
        if (finished != null) {
            finished.finished(success);
        }

        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ESConnection.this.onFinished(success);
            }
        });
    }

    /**
     * 取消
     */
    public void cancel() {
        // Only detaches listeners. A request already in progress keeps running; its result is just
        // not delivered.
        this.finishedListenerOnWorkerThread = null;
        this.finishedListenerOnCallerThread = null;
    }

    /**
     * 获取异常
     *
     * @return 如果有返回异常对象，否则返回null
     */
    public Exception getException() {
        return this.exception;
    }

    /**
     * 是否正在运行
     */
    public boolean isRunning() {
        return this.running;
    }

    public void setFinishedListenerOnCallerThread(FinishedListener finishedListener) {
        this.finishedListenerOnCallerThread = finishedListener;
    }

    public void setFinishedListenerOnWorkerThread(FinishedListener finishedListener) {
        this.finishedListenerOnWorkerThread = finishedListener;
    }

    /**
     * 设置超时时间
     */
    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * 在子线程中执行请求
     */
    final public void startAsync() {
        if (started)
            return;

        started = true;
        // new Handler() binds to the calling thread's Looper, so that thread receives onFinished
        // and the timeout callback.
        mainHandler = new Handler();
        // Zero or a negative value means no timeout.
        if (timeoutMillis > 0) {
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                runSyncAndNotify();
            }
        }).start();
    }

    @WorkerThread
    public abstract boolean startSync();

    public interface FinishedListener {
        void finished(boolean success);
    }
}
