/*
 * Paces callers by recording request times in a queue shared by every instance and sleeping once a
 * threshold is reached. throttle() currently logs and returns at once, so the queue steps after it
 * do not run.
 */
package net.obralix.modules.system;

import android.os.SystemClock;

import java.util.concurrent.LinkedBlockingQueue;

import net.obralix.infra.PSUtils;

import org.slf4j.Logger;

public class Throttler {

    /**
     * Static, so either constructor or setThrottler changes the limits for every Throttler;
     * mInterval counts seconds.
     */
    protected static int mInterval = 10;
    protected static int mRequests = 4;
    public long mNow = 0;
    private static LinkedBlockingQueue<Long> mQueued = new LinkedBlockingQueue<>();
    private static Logger mLogger = PSUtils.getClassLogger();

    public Throttler() {
    }

    public Throttler(int interval, int requests) {
        this.mInterval = interval; //seconds
        this.mRequests = requests;
    }

    public synchronized void throttle() {
        
        mLogger.trace("throttle - DISABLED");
        if (true) return;
        
        if (isThresholdReached()) {
            sleepIfNeeded();
            reset();
        }
        mQueued.add(now());
    }

    public void setThrottler(int interval, int requests) {
        this.mInterval = interval; //seconds
        this.mRequests = requests;
    }

    protected long now() {
        // current time in milliseconds
        mNow = System.currentTimeMillis();
        return mNow;
    }

    protected boolean sleepIfNeeded() {
        // If overall time slot is shorter than mInterval,
        // sleep for the rest of the interval.
        long waitFor = 0;
        long overallTimeSlot = getOverallTimeslot();
        // With mInterval 10 and the oldest entry 3 seconds old, waitFor is 7 and sleep receives
        // 7000 milliseconds; a slot of 0 seconds gives no wait.
        if (overallTimeSlot > 0 && (mInterval - overallTimeSlot) > 0) {
            waitFor = mInterval - overallTimeSlot;
        }

        if (waitFor > 0) {
            mLogger.debug("Overflow - going to sleep {} seconds (limit: {} per {})", new Object[]{waitFor, mRequests, mInterval});
            sleep(waitFor * 1000);
            return true;
        }
        return false;
    }

    protected void sleep(long waitFor) {
        mLogger.debug("Overflow - going to sleep {} seconds", waitFor);
        // SystemClock.sleep takes milliseconds and returns only after the full wait, even if the
        // thread is interrupted.
        SystemClock.sleep(waitFor);
    }

    protected boolean isThresholdReached() {
        // it's time to sleep if at least mRequests
        // values are queued or
        // the overall time slot <= mInterval
        return (mQueued.size() >= mRequests || getOverallTimeslot() <= mInterval);
    }

    private long getOverallTimeslot() {
        // Integer division truncates to whole seconds, so an entry 4999 ms old counts as 4.
        return mQueued.isEmpty() ? 0 : ((now() - mQueued.peek()) / 1000);
    }

    private void reset() {
        // keep only the newest mRequests entries
        while (mQueued.size() > mRequests) {
            mQueued.poll();
        }
    }
}
