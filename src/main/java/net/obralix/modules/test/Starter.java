/*
 * One-shot latch: start sets the flag and wakes all waiters, and waitForStart blocks up to the
 * timeout, then throws IllegalStateException if the flag is still false.
 */
package net.obralix.modules.test;

public class Starter {
    boolean started = false;

    public synchronized void start(boolean ok) {
        started = ok;
        notifyAll();
    }

    public synchronized void waitForStart(int timeoutMs) {
        if (!started) {
            try {
                // There is a single wait with no loop, so an early wakeup or an interrupt falls
                // through to the check below; per Object.wait, a timeout of 0 waits until
                // notified.
                wait(timeoutMs);
            } catch (InterruptedException e) {
            }
        }
        if (!started) {
            throw new IllegalStateException("timed out waiting to start");
        }
    }
}
