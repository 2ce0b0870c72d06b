package net.obralix.modules.proto.retry;

/**
 * A task that maintains an internal state related to number of attempts, backoff and timeouts.
 * <br><br>
 * Related classes:
 * <ul>
 *   <li>{@link RetryQueue}</li>
 *   <li>{@link Retryable}</li>
 *   <li>{@link ResultCallback}</li>
 *   <li>{@link RetryPolicy}</li>
 * </ul>
 */
public class RetryTask implements Comparable<RetryTask> {

  /**
   * The unique key used to find this task in the {@link RetryQueue#tasksByKey}
   */
  public String key;
  /**
   * The number of attempts that have currently occured for this task
   */
  private int attempts;

  /**
   * The main method should return 0 if successful, or a non-zero minimum delay for the next attempt, or throw an exception
   */
  Retryable action;
  /**
   * The next time this instance expects to run.
   * Values: -1 means cancelled or completed
   */
  long nextRunTime;

  /**
   * This can be null
   */
  private ResultCallback callback;


  /**
   * current delay between attempts, grown by the backoff multiplier
   */
  private int currentDelay;

  /**
   * The retry policy, set by the {@link RetryQueue} or via {@link #setPolicy(RetryPolicy)}
   */
  RetryPolicy policy;

  public RetryTask(String retryKey, Retryable runnable, long now, ResultCallback callback) {
    this.key = retryKey;
    this.action = runnable;
    this.nextRunTime = now;
    this.callback = callback;
  }

  /**
   * See {@link RetryQueue#defaultPolicy}
   */
  public void setPolicy(RetryPolicy policy) {
    this.policy = policy;
  }

  long getNextRunTime() {
    return nextRunTime;
  }

  public RetryPolicy getPolicy() {
    return policy;
  }

  /**
   * Runs the {@link #action} once and schedules a retry on failure.
   *
   * @return true if the task is finished executing (both success and failure cases).
   */
  boolean attemptRun() {
    Exception __ex = null;
    try {
      int status;
      // Success marks the task finished with nextRunTime -1 and notifies success exactly once.
      if ((status = this.action.run()) == 0) {
        nextRunTime = -1;
        currentDelay = -1;
        notifyCallback(this.callback, true, null);
        return true;
      }
      scheduleRetry(status);
    } catch (Exception ex) {
      __ex = ex;
      // An exception counts as a failure that asks for a 1 ms minimum delay, so the policy delay
      // applies.
      scheduleRetry(1);
    }
    // scheduleRetry sets -1 when retries are used up; the callback then reports failure with the
    // last exception, or null if the last attempt returned a non-zero delay.
    if (nextRunTime == -1) {
      notifyCallback(this.callback, false, __ex);
      return true;
    }
    return false;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof RetryTask))
      return false;
    return compareTo((RetryTask) other) == 0;
  }

  @Override
  public int hashCode() {
    // The hash follows nextRunTime, the same field equals compares.
    return (int) this.nextRunTime;
  }

  @Override
  public String toString() {
    return String.format("{%s count=%s %s }", this.key, this.attempts, this.policy);
  }

  private void notifyCallback(ResultCallback callback, boolean finalResult, Exception exception) {
    if (callback != null) {
      callback.onResult(this.key, finalResult, exception);
    }
  }

  /**
   * Reschedules since we failed, thereby escalating the delay with {@link #currentDelay}.
   * May also cancel this task if {@link RetryPolicy#maxRetries} are exceeded.
   */
  void scheduleRetry(int minDelay) {
    this.attempts++;
    // With maxRetries 10, the tenth failure cancels the task, so there are at most 10 attempts.
    if (attempts >= policy.maxRetries) {
      cancel();
    }

    // cancelled or completed
    if (nextRunTime == -1) {
      return;
    }


    // use the biggest values
    int candidate = Math.max(policy.delayMs, Math.max(minDelay, currentDelay));
    // The delay is added to the previous scheduled time, not to the time of the failure.
    nextRunTime += candidate;

    // escalate currentDelay for the next reschedule
    currentDelay = Math.min(policy.maxDelayMs, (int) (candidate * policy.backoffMultiplier));
  }

  /**
   * Cancels this task
   * <br>Changes the nextRunTime to -1 so we can't be scheduled
   */
  public void cancel() {
    this.nextRunTime = -1;
    currentDelay = -1;
  }

  /**
   * Compares just the {@link #nextRunTime}
   *
   * @param o other {@link RetryTask} to compare
   */
  @Override
  public int compareTo(RetryTask o) {
    // Ordering by nextRunTime alone gives the PriorityQueue its earliest-first order.
    long delta = (this.nextRunTime - o.nextRunTime);
    if (delta < 0)
      return -1;
    if (delta > 0)
      return 1;
    // same nextRunTime
    return 0;
  }

  /**
   * Used when
   * <ul>
   *
   *   <li>creating a new RetryQueue {@link RetryQueue#defaultPolicy} that influences
   *     all new RetryTasks added to that queue unless overriden through
   *     {@link RetryTask#setPolicy(RetryPolicy)}</li>
   *   <li>enqueing RetryTasks (see {@link RetryQueue#enqueue(String, Retryable, long, ResultCallback)})</li>
   * </ul>
   * A zero value takes the value of the given default policy.
   */
  public static class RetryPolicy {


    /**
     * The max number of tries this {@link Retryable} can be tried before the {@link RetryTask} gives up
     */
    public final int maxRetries;

    /**
     * Minimum delay in ms before a retry
     */
    public final int delayMs;

    /**
     * The multiplier applied to the delay after each failed attempt
     */
    public final double backoffMultiplier;

    /**
     * The delay times will escalate to this if {@link #backoffMultiplier} keeps producing increasing interval values.
     */
    public final int maxDelayMs;

    public RetryPolicy(RetryPolicy defaultPolicy, int maxRetries, int delayMs,
                       double backoffMultiplier, int maxDelayMs) {
      // Zero means "inherit" in each field, so zero itself cannot be requested when a default
      // policy is given.
      this.maxRetries = maxRetries == 0 && defaultPolicy != null ? defaultPolicy.maxRetries : maxRetries;
      this.delayMs = delayMs == 0 && defaultPolicy != null ? defaultPolicy.delayMs : delayMs;
      this.backoffMultiplier = backoffMultiplier == 0 && defaultPolicy != null ? defaultPolicy.backoffMultiplier : backoffMultiplier;
      this.maxDelayMs = maxDelayMs == 0 && defaultPolicy != null ? defaultPolicy.maxDelayMs : maxDelayMs;
    }

    @Override
    public String toString() {
      return String.format("{retries=%s del=%s backoff=%s max=%s}", this.maxRetries, this.delayMs, this.backoffMultiplier, this.maxDelayMs);
    }

    public RetryPolicy(int maxRetries, int initialDelayMs, double backoffMultiplier, int maxDelayMs) {
      this(null, maxRetries, initialDelayMs, backoffMultiplier, maxDelayMs);
    }

    public RetryPolicy(RetryPolicy defaultPolicy, RetryPolicy newPolicy) {
      this(defaultPolicy, newPolicy.maxRetries, newPolicy.delayMs, newPolicy.backoffMultiplier, newPolicy.maxDelayMs);
    }
  }
}
