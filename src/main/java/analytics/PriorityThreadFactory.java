package analytics;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;

/**
 * Threads are grouped and named after the given name, and all of them run at priority 1, the
 * lowest Java thread priority.
 */
public final class PriorityThreadFactory implements ThreadFactory {

  private final ThreadGroup threadGroup;
  private final int priority;

  public PriorityThreadFactory(String threadName) {
    threadGroup = new ThreadGroup(threadName);
    priority = 1;
  }

  /**
   * Constructs a new {@code Thread}.
   *
   * @param r a runnable to be executed by new thread instance
   * @return constructed thread
   */
  @Override
  public final Thread newThread(@NonNull Runnable r) {
    Thread t = new Thread(threadGroup, r);
    // Appending the thread id gives each thread a distinct name such as "name:42".
    t.setName(threadGroup.getName() + ":" + t.getId());
    t.setPriority(priority);
    return t;
  }
}
