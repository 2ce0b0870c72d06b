package net.obralix.modules.proto.retry;

/**
 * Thread safety isn't guaranteed.
 * {@link #onResult(String, boolean, Exception)} can be notified on the caller's thread
 * or the {@link RetryQueue}'s thread so callers should synchronize.
 */
public interface ResultCallback {
  /**
   * @param finalResult true if the {@link Retryable#run()} eventually returned successfully or false if it gave up after the last attempt.
   * @param lastException the Exception from the last attempt of Retryable or null if it returned without throwing.
   */
  public void onResult(String key, boolean finalResult, Exception lastException);
}
