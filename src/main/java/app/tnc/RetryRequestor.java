/*
 * Runs a background thread that wakes every 10 seconds, takes out each pending retry whose due
 * time has passed, and calls requestHandshakeRetry on its connection. schedule() may be called
 * from other threads while the loop runs, since the shared list is a synchronized collection.
 * cancel() sets a flag and wakes the thread, so it exits without waiting out the interval.
 */
package app.tnc;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.trustedcomputinggroup.tnc.TNCException;
import org.trustedcomputinggroup.tnc.ifimc.IMCConnection;

import static app.tnc.TncUtilsKt.logException;
import static app.tnc.TncUtilsKt.logInfo;

/**
 * Maintains a set of pending requests to retry, and periodically checks
 * if the time is due for any of them.
 */
public class RetryRequestor extends Thread {
    /**
     * Iterating must hold the collection's own lock, as run() does, because a synchronized wrapper
     * does not lock its iterators.
     */
    private Collection<PendingRetry> pending;
    private boolean stopped;

    public RetryRequestor() {
        pending = Collections.synchronizedCollection(new Vector<>());
        stopped = false;
    }

    public void schedule(long dueTime, IMCConnection request, long retries) {
        pending.add(new PendingRetry(dueTime, request, retries));
        logInfo("HandshakeRetryRequestor new request will execute at " + new Date(dueTime).toString());
    }

    public void run() {
        logInfo("HandshakeRetryRequestor is started");

        try {
            for (; ; ) {
                // Sleep for a while
                synchronized (this) {
                    // Waits on this object, so notify() in cancel() ends the wait early; the flag
                    // is read only after waking, so a cancel sent before the wait starts takes
                    // effect within 10 seconds.
                    this.wait(10000);

                    if (stopped) {
                        break;
                    }
                }

                Date now = new Date();
                Vector toExecute = new Vector();
                synchronized (pending) {
                    Iterator iter = pending.iterator();

                    while (iter.hasNext()) {
                        PendingRetry retry = (PendingRetry) iter.next();

                        if (retry.dueTime.compareTo(now) <= 0) {
                            toExecute.add(retry);
                            iter.remove();
                        }
                    }
                }

                // Requests run outside the pending lock, so schedule() is never blocked by them;
                // an entry that throws is logged and not rescheduled.
                for (int i = 0; i < toExecute.size(); i++) {
                    PendingRetry retry = (PendingRetry) toExecute.elementAt(i);

                    try {
                        retry.request.requestHandshakeRetry(retry.retries);
                    } catch (TNCException ex) {
                        logException(ex);
                    }
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }

        logInfo("HandshakeRetryRequestor is terminated");
    }

    synchronized public void cancel() {
        stopped = true;
        this.notify();
    }

    private class PendingRetry {
        private long retries;
        private IMCConnection request;
        private Date dueTime;

        PendingRetry(long dueTime, IMCConnection request, long retries) {
            this.retries = retries;
            this.request = request;
            this.dueTime = new Date(dueTime);
        }
    }

}
