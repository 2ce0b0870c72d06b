package net.obralix.modules.proto.impl;

import java.util.HashMap;
import java.util.PriorityQueue;

/**
 * This is a queue of retry entries.
 */
public class RetryQueue {
  public RetryQueue() {
  }

  PriorityQueue<RetryEntry> mRetryQueue = new PriorityQueue<>();
  HashMap<String,RetryEntry> mEntryById = new HashMap<>();
  private RetryEntry.RetryPolicy mDefaultPolicy;

  /**
   * Add a new command to the retry queue.
   * @param id Unique id for this command. If a command with this id exists, it will be replaced
   * @param cmd The command to run.
   * @param delay If set, this is the minimum time to wait before running the command.
   * @param callback If set, this callback will be invoked on completion.
   * @return
   */
  public RetryEntry addCmd(String id, RetryCmd cmd, long delay, RetryComplete callback) {
    synchronized (this.mRetryQueue) {
      // Re-adding an existing id cancels the old entry first, so each id has at most one pending
      // command.
      if (id != null) {
        cancel(id);
      }
      // The delay is stored as the absolute next try time, so callers pass an absolute time on the
      // same clock as runPendingCommands.
      RetryEntry entry = new RetryEntry(id, cmd, delay, callback);
      entry.setRetryPolicy(this.mDefaultPolicy);
      this.mRetryQueue.add(entry);
      if (id != null) {
        this.mEntryById.put(id, entry);
      }
      return entry;
    }
  }

  /**
   * Check the queue for a command with the given id.
   * @param id
   * @return
   */
  public boolean isPending(String id) {
    return this.mEntryById.containsKey(id);
  }

  /**
   * Cancel the command with the given id.
   *
   * @param id
   * @return
   */
  public boolean cancel(String id) {
    synchronized (this.mRetryQueue) {
      RetryEntry entry = this.mEntryById.remove(id);
      if (entry != null) {
        entry.cancel();
        // The entry is removed before its time is changed, because a PriorityQueue matches entries
        // by equals, and equals here compares next try times.
        this.mRetryQueue.remove(entry);
        return true;
      }
    }
    return false;
  }


  public void setDefaultRetryPolicy(RetryEntry.RetryPolicy policy) {
    this.mDefaultPolicy = policy;
  }
  public RetryEntry.RetryPolicy getDefaultPolicy() { return this.mDefaultPolicy; }

  public void setDefaultPolicy(int maxRetries, int initialDelay, double backoff, int maxDelay) {
    setDefaultRetryPolicy(new RetryEntry.RetryPolicy(maxRetries, initialDelay, backoff, maxDelay));
  }

  /**
   * Run any pending retry commands that need to be run. Returns
   * >= 0 : the time in ms until the next scheduled retry. if 0, no more commands pending.
   * This method should be called as often as this returned value. Commands are only run if
   * their scheduled time has passed. The run() method should be non-blocking.
   *
   * @param now
   * @return the time in ms until the next scheduled retry
   */
  public int runPendingCommands(long now) {
    // Loops until the head of the queue is not yet due, so several due entries run in one call.
    do {
      // see if any commands are scheduled for now.
      RetryEntry entry = this.mRetryQueue.peek();
      if (entry == null) {
        return 0;
      }
      long delay = entry.getNextTryTime();
      // The int cast assumes the gap to the next entry fits in an int.
      if (delay > now) {
        // come back next Nms
        return (int) (delay - now);
      }

      // Get the command from the queue.
      synchronized (this.mRetryQueue) {
        if (this.mRetryQueue.peek() != entry) {
          // The head changed since it was checked; look at the queue again.
          continue;
        }
        RetryEntry polled = this.mRetryQueue.poll();
        // The id mapping is dropped while the command runs, so isPending returns false during the
        // run and cancel(id) cannot reach the entry.
        this.mEntryById.remove(polled.id);
      }
      // Runs outside the lock so other threads can add or cancel while the command executes.
      if (!entry.retryEntry()) {
        // reschedule
        synchronized (this.mRetryQueue) {
          if (entry.id != null && this.mEntryById.containsKey(entry.id)) {
            // A newer command was added under this id while this one ran; it replaces this one.
            continue;
          }
          // The entry is put back with its advanced next try time, which moves it to the right
          // place in the priority order.
          this.mRetryQueue.add(entry);
          this.mEntryById.put(entry.id, entry);
        }
      }
    } while (true);
  }

  /**
   * Get the current length of the queue.
   */
  public int size() {
    return this.mRetryQueue.size();
  }

  /**
   * For testing and introspection.
   * @return
   */
  public String getTopId() {
    RetryEntry e = this.mRetryQueue.peek();
    return (e==null)? null : e.toString();
  }

  public void clearAll() {
    this.mRetryQueue.clear();
    this.mEntryById.clear();
  }

}
