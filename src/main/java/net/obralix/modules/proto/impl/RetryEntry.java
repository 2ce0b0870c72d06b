package net.obralix.modules.proto.impl;

/**
 * This is the base class that is placed on the priority queue.
 */
public class RetryEntry
  implements Comparable<RetryEntry>
{
  public String id;
  RetryCmd cmd;
  /**
   * Absolute time in the same units as the "now" passed to runPendingCommands; -1 marks the entry
   * cancelled or finished.
   */
  long nextTryTime;
  RetryPolicy retryPolicy;
  private RetryComplete completeCallback;
  /**
   * Grows by the policy backoff factor after each attempt, capped at maxDelay; -1 once the entry
   * is done.
   */
  private int delayBeforeRetry;
  private int retryCount;
  public RetryEntry(String id, RetryCmd cmd, long nextTryTime,
                    RetryComplete completeCallback) {
    this.id = id;
    this.cmd = cmd;
    this.nextTryTime = nextTryTime;
    this.completeCallback = completeCallback;
  }

  public String toString() {
    return String.format("{%s count=%s %s }", this.id, this.retryCount, this.retryPolicy);
  }

  /**
   * Specify a different retry policy for this command.
   *
   * @param policy
   */
  public void setRetryPolicy(RetryPolicy policy) {
    retryPolicy = policy;
  }

  /**
   * Get the current retry policy for this command.
   * @return
   */
  public RetryPolicy getRetryPolicy() {
    return this.retryPolicy;
  }

  /**
   * Attempt to run the command.
   * @return true if the command was 'run' whether it succeeded or could not be
   * rescheduled.
   */
  boolean retryEntry() {
    Exception error = null;
    try {
      // A null retryPolicy fails with NullPointerException inside updateNextTry, so the queue must
      // have a default policy set before commands are added.
      int backoff = cmd.run();
      if (backoff == 0) {
        this.nextTryTime = -1; // cancel
        this.delayBeforeRetry = -1;
        runCallback(this.completeCallback, true, null);
        return true;
      }
      updateNextTry(backoff);
    }
    catch (Exception e) {
      error = e;
      updateNextTry(1);
    }

    // returning true in theses cases means the entry has been processed and needs
    // to be removed from the retry quue
    if (this.nextTryTime == -1) {
      runCallback(this.completeCallback, false, error);
      return true;
    }
    return false;
  }

  private void runCallback(RetryComplete completeCallback, boolean result, Exception ex) {
    if (completeCallback != null) {
      completeCallback.onComplete(this.id, result, ex);
    }
  }

  /**
   * Update the entry's next attempt time.
   * @param backoff
   */
  void updateNextTry(int backoff) {
    this.retryCount++;
    // The attempt that reaches maxRetries cancels the entry, so with maxRetries 3 the command runs
    // at most three times.
    if( this.retryCount >= this.retryPolicy.maxRetries ) {
      this.cancel();
    }
    if (nextTryTime == -1) {
      return; // do nothing
    }
    // get the biggest backoff value, but default to the policy if not bigger.
    int delay = Math.max(retryPolicy.delayBeforeRetry, Math.max(backoff, this.delayBeforeRetry));
    nextTryTime += delay;
    // The cap applies to the next wait, but a larger backoff returned by the command can still
    // exceed maxDelay.
    this.delayBeforeRetry = Math.min(retryPolicy.maxDelay, (int)(delay * retryPolicy.backoff));
  }

  long getNextTryTime() {
    return nextTryTime;
  }

  public void cancel() {
    this.nextTryTime=-1;
    this.delayBeforeRetry=-1;
  }

  @Override
  public int compareTo(RetryEntry another) {
    // Entries are ordered by next try time alone, so equals and hashCode treat two distinct
    // commands due at the same time as equal.
    long delta = this.nextTryTime - another.nextTryTime;
    if (delta < 0) {
      return -1;
    }
    if (delta > 0) {
      return 1;
    }
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    return (o instanceof RetryEntry) && this.compareTo((RetryEntry)o)==0;
  }

  @Override
  public int hashCode() {
    return (int)nextTryTime;
  }

  public static class RetryPolicy {
    public final int maxRetries;
    public final int delayBeforeRetry;
    public final double backoff;
    public final int maxDelay;

    public String toString() {
      return String.format("{retries=%s del=%s backoff=%s max=%s}",
              this.maxRetries,
              this.delayBeforeRetry,
              this.backoff,
              this.maxDelay);
    }

    public RetryPolicy(RetryPolicy defaultPolicy, int maxRetries, int delayBeforeRetry, double backoff, int maxDelay) {
      // A zero field means "inherit from the default policy" when one is given; with no default,
      // zero is kept as is.
      this.maxRetries = maxRetries == 0 && defaultPolicy!=null? defaultPolicy.maxRetries : maxRetries;
      this.delayBeforeRetry = delayBeforeRetry == 0 && defaultPolicy!=null? defaultPolicy.delayBeforeRetry : delayBeforeRetry;
      this.backoff = backoff == 0 && defaultPolicy!=null? defaultPolicy.backoff : backoff;
      this.maxDelay = maxDelay == 0 && defaultPolicy!=null? defaultPolicy.maxDelay : maxDelay;
    }

    public RetryPolicy(int maxRetries, int delayBeforeRetry, double backoff, int maxDelay) {
      // note: no defaults, everything set as specified.
      this(null, maxRetries, delayBeforeRetry, backoff, maxDelay);
    }

    public RetryPolicy(RetryPolicy base, RetryPolicy overrides) {
      this(base, overrides.maxRetries, overrides.delayBeforeRetry, overrides.backoff, overrides.maxDelay);
    }

    /**
     * Only the one field changes; the zero arguments pull every other field from this policy.
     */
    public RetryPolicy setMaxRetries(int maxRetries) { return new RetryPolicy(this, maxRetries, 0, 0, 0); }
    public RetryPolicy setDelayBeforeRetry(int delayBeforeRetry) { return new RetryPolicy(this, 0, delayBeforeRetry, 0, 0); }

  }
}
