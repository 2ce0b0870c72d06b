package net.obralix.modules.proto.impl;

/**
 * Implement this to define your repeatable command. The run() method is
 * responsible for performing the action, and should either return 0, or throw
 * an exception if it is to be retried.
 *
 * If run() returns a non-zero value, then this is the minimum delay
 * before the next retry of the command.
 */
public interface RetryCmd {
  /**
   * Any exception counts as a failed attempt and is retried after at least the policy delay; a
   * zero return ends retries with success.
   */
  public int run() throws Exception;
}
