/*
 * Sorts runnables by ascending priority number, so lower numbers come first. The priority is read
 * from a PriorityRunnable, either directly or from inside a RunnableWrapper. A null runnable, a
 * wrapper with no inner runnable, and any other class all get Integer.MAX_VALUE and sort last;
 * other classes are also logged at level 6.
 */
package analytics;

import java.util.Comparator;

public final class PriorityComparator implements Comparator {

  private static int getPriority(Runnable r) {
    int priority = Integer.MAX_VALUE;
    if (r == null) {
      return priority;
    }

    if (r instanceof RunnableWrapper) {
      PriorityRunnable childRunnable = (PriorityRunnable) ((RunnableWrapper) r).getRunnable();
      if (childRunnable != null) {
        priority = childRunnable.priority;
      }
    } else if (r instanceof PriorityRunnable) {
      PriorityRunnable runnable = (PriorityRunnable) r;
      priority = runnable.priority;
    } else {
      Logger.log(6, "PriorityComparator", "Unknown runnable class: " + r.getClass().getName());
    }

    return priority;
  }

  @Override
  public final int compare(Object o1, Object o2) {
    Runnable r1 = (Runnable) o1;
    Runnable r2 = (Runnable) o2;

    int r1Priority = getPriority(r1);
    int r2Priority = getPriority(r2);

    // Note that lower number represents higher priority
    if (r1Priority < r2Priority) {
      return -1;
    } else if (r1Priority > r2Priority) {
      return 1;
    } else {
      return 0;
    }
  }
}
