/*
 * Runs work on one named HandlerThread. Calls from other threads are posted to it, and calls
 * already on it run inline. A shared enabled flag gates the work: while it is false, run drops new
 * tasks, and wrapped tasks already queued skip their bodies when they come up. waitUntilDone and
 * disable block the caller until the worker has run the given task. asyncRun runs work in the
 * background and posts a callback back to the calling thread, reporting progress through a
 * RunnableBlock.
 */
package com.obvito.lib.utils;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ESThread {
    /**
     * cancel only changes the state and does not stop work that is running. asyncRun checks the
     * state and skips the callback once it is no longer RUNNING.
     */
    public static class RunnableBlock {
        private RunnableState state = RunnableState.INIT;

        public void cancel() {
            this.state = RunnableState.CANCELED;
        }

        public RunnableState getState() {
            return state;
        }
    }

    public enum RunnableState {
        INIT,       // 初始化
        RUNNING,    // 执行
        FINISHED,   // 执行完成
        CANCELED    // 已取消
    }

    private HandlerThread thread;
    private Handler handler;
    private boolean enabled = true;

    private ESThread(String name) {
        this.thread = new HandlerThread(name);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

    /**
     * Created and started when the class loads, and shared by every user of the default instance.
     */
    public static final ESThread defaultSubThread = new ESThread("defaultSubThread");

    /**
     * enabled is checked when the task runs, not when it is submitted. An exception is printed and
     * the result becomes null.
     */
    private Callable wrapCallable(final Callable<?> task) {
        return new Callable() {
            @Override
            public Object call() throws Exception {
                if (enabled && task != null) {
                    try {
                        return task.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        };
    }

    private Runnable wrapRunnable(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                if (enabled && task != null) {
                    task.run();
                }
            }
        };
    }

    /**
     * 同步方式调用，在工作线程执行task并等待其返回结果。
     */
    private Object runOnThread(Callable task) {
        if (task == null) {
            task = new Callable() {
                @Override
                public Object call() throws Exception {
                    return null;
                }
            };
        }
        if (Thread.currentThread() == thread) {
            try {
                return task.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        FutureTask futureTask = new FutureTask(task);
        handler.post(futureTask);
        Object result = null;
        try {
            result = futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void runBlocking(Runnable runnable) {
        // Same inline rule as runOnThread, for the same reason.
        if (Thread.currentThread() == thread) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        final Object lock = new Object();
        // The lock is held from the post until wait() releases it. The worker must take the lock
        // to notify, so it cannot notify before the caller is waiting, and the signal is not lost.
        synchronized (lock) {
            try {
                Runnable runThenNotify = new Runnable() {
                    @Override
                    public void run() {
                        if (runnable != null) {
                            runnable.run();
                        }
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                };
                handler.post(runThenNotify);
                lock.wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * disable first waits until tasks queued earlier have finished or skipped, and only then does
     * the looper quit.
     */
    public void destroy() {
        disable();
        thread.quit();
    }

    /**
     * The flag is set before queuing, so earlier wrapped tasks skip their work. The given runnable
     * is not wrapped and runs even though the thread is now disabled.
     */
    public void disable(final Runnable runnable) {
        enabled = false;
        runBlocking(runnable);
    }

    public Object disable(Callable<?> task) {
        enabled = false;
        return runOnThread(task);
    }

    public void disable() {
        disable((Runnable) null);
    }

    public void enable() {
        enabled = true;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * A null runnable is allowed, because the wrapper checks it.
     */
    public void run(Runnable runnable) {
        if (!this.enabled) {
            return;
        }
        runnable = wrapRunnable(runnable);
        if (Thread.currentThread() != thread) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 阻塞当前线程，直到runnable在工作线程执行完成
     */
    public void waitUntilDone(Runnable runnable) {
        runBlocking(wrapRunnable(runnable));
    }

    /**
     * Callable运行出现异常时返回null
     */
    public Object waitUntilDone(Callable task) {
        return runOnThread(wrapCallable(task));
    }

    public RunnableBlock asyncRun(final Runnable runnable) {
        return asyncRun(runnable, null);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the caller needs one, and the
     * callback runs on that thread. A block cancelled before it starts still has its runnable run,
     * but it stays CANCELED and gets no callback. If the thread is disabled before the task comes
     * up, the wrapper skips everything and the state stays INIT.
     */
    public RunnableBlock asyncRun(final Runnable runnable, final Runnable callback) {
        final RunnableBlock block = new RunnableBlock();
        final Handler handler = new Handler();
        this.run(new Runnable() {
            @Override
            public void run() {
                if (block.state == RunnableState.INIT) {
                    block.state = RunnableState.RUNNING;
                }
                runnable.run();
                if (!enabled || block.state != RunnableState.RUNNING) {
                    block.state = RunnableState.CANCELED;
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the caller's thread, because cancel or disable may
                        // happen while the callback is waiting in the queue.
                        if (!enabled || block.state != RunnableState.RUNNING) {
                            block.state = RunnableState.CANCELED;
                            return;
                        }
                        if (callback != null) {
                            callback.run();
                        }
                        block.state = RunnableState.FINISHED;
                    }
                });
            }
        });
        return block;
    }
}
