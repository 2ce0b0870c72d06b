package net.obralix.modules.proto.impl;

/**
 * This callback is invoked to notify the client of success or failure
 * of a retried command.
 */
public interface RetryComplete {
    /**
     * Called once per entry: result is true on success, false when retries run out, with the last
     * exception or null.
     */
    public void onComplete(String id, boolean result, Exception exception);
}
