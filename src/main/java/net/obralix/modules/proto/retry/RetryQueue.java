package net.obralix.modules.proto.retry;

import java.util.HashMap;
import java.util.PriorityQueue;

import net.obralix.modules.proto.retry.RetryTask.RetryPolicy;

/**
 * Queue of {@link RetryTask}s ordered by their next run time, also indexed by key.
 *
 */
public class RetryQueue {

  PriorityQueue<RetryTask> tasks = new PriorityQueue<>();
  private RetryPolicy defaultPolicy;

  HashMap<String, RetryTask> tasksByKey = new HashMap<>();

  public RetryTask enqueue(String retryKey, Retryable runnable, long now, ResultCallback callback) {
    synchronized (tasks) {
      // Enqueuing with an existing key cancels and removes the old pending task first.
      if (retryKey != null)
        cancel(retryKey);
      RetryTask task = new RetryTask(retryKey, runnable, now, callback);
      task.setPolicy(defaultPolicy);
      tasks.add(task);
      // Tasks with a null key are never entered in the map, so they cannot be cancelled by key.
      if (retryKey != null)
        tasksByKey.put(retryKey, task);
      return task;
    }
  }

  public RetryPolicy getDefaultPolicy() {
    return defaultPolicy;
  }

  public String peekDescription() {
    RetryTask task = tasks.peek();
    return task == null ? null : task.toString();
  }

  public int size() {
    return tasks.size();
  }

  public boolean cancel(String key) {
    synchronized (tasks) {
      RetryTask task = tasksByKey.remove(key);
      if (task != null) {
        task.cancel();
        // PriorityQueue.remove uses equals, which compares only nextRunTime, and cancel() has
        // already set this task's time to -1.
        tasks.remove(task);
        return true;
      }
      return false;
    }
  }

  /**
   * Changes the default retry policy for the {@link RetryQueue}
   */
  public void setDefaultPolicy(RetryPolicy defaultPolicy) {
    this.defaultPolicy = defaultPolicy;
  }

  /**
   * Runs every task that is due at {@code now}.
   *
   * @return the delay in ms until the next task is due, or 0 if the queue is empty
   */
  public int runDue(long now) {
    for (; ; ) {
      RetryTask task = tasks.peek();
      if (task == null) {
        return 0;
      }
      long nextRun = task.getNextRunTime();
      if (nextRun > now)
        return (int) (nextRun - now);

      // take the task out of the queue while it runs
      RetryTask removedTask;
      synchronized (tasks) {
        // Polling takes the head of the queue only if it is still the task peeked above.
        if (tasks.peek() != task)
          continue;
        removedTask = tasks.poll();
        tasksByKey.remove(removedTask.key);
      }

      // The task runs outside the lock so enqueue and cancel are not blocked while it works;
      // unfinished tasks go back in under their new time.
      if (!task.attemptRun()) {
        synchronized (tasks) {
          if (task.key != null && tasksByKey.containsKey(task.key))
            continue;
          tasks.add(task);
          tasksByKey.put(task.key, task);
        }
      }
    }
  }

  /**
   * Unlike the other methods this does not lock on tasks.
   */
  public void clear() {
    tasks.clear();
    tasksByKey.clear();
  }
}
