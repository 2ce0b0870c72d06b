package net.obralix.modules.proto.retry;

/**
 * Work that RetryTask can run again with backoff until it succeeds or its retries run out.
 */
public interface Retryable {
  /**
   * Exceptions should be indicative of some severe error.
   * The sooner this runs, the less likely there's a chance
   * for an Exception, such as NullPointer because you didn't
   * wrap up all the state inside the method.
   * @return 0 on success, otherwise the minimum delay in ms before the next attempt
   */
  public int run() throws Exception;
}
