/*
 * A daemon watchdog thread checks every five seconds that the main looper is responsive. It posts
 * a Watchdog task to the looper and waits up to two seconds for that task to signal back. If the
 * task does not signal in time, it logs the elapsed time and the main thread's stack and shows a
 * toast. init starts at most one detector and abort interrupts it. When the loop exits, it clears
 * the static instance so that init can start a new detector.
 */
package net.obralix.infra;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

@SuppressWarnings("AlibabaAvoidManuallyCreateThread")
public class AnrDetector extends Thread {
  private static final int ANR_GRACE_TIME = 30;
  private static final int WATCHDOG_DELAY_SEC = 5;
  private static final int WATCHDOG_TIMEOUT_SEC = 2;
  private static AnrDetector instance;
  private final Context ctx;
  /**
   * Wall-clock milliseconds before which a check's outcome is ignored and the grace window is not
   * extended.
   */
  private long anrgrace;

  public static synchronized void init(Context context) {
    if (instance != null)
      return;
    instance = new AnrDetector(context);
  }

  public static void abort() {
    AnrDetector current = instance;
    if (current != null)
      current.interrupt();
  }

  private AnrDetector(Context aContext) {
    ctx = aContext;
    setDaemon(true);
    start();
  }

  static Logger logger = PSUtils.getClassLogger();
  private AtomicLong touch = new AtomicLong();
  Watchdog watchdog = new Watchdog();
  /**
   * Captured by the thread that calls init, so init must run on the main thread for the reported
   * stack to be the main thread's.
   */
  private Thread mainThread = Thread.currentThread();
  private Handler handler = new Handler(Looper.getMainLooper());
  private int postid;
  public void run() {
    try {
      for (; !Thread.interrupted(); ) {
        try {
          Thread.sleep(WATCHDOG_DELAY_SEC * 1000);
        } catch (InterruptedException ignore) {
          break;
        }
        // Skips the check while a debugger is attached, because breakpoints stall the main thread
        // and would look like an ANR.
        if (Debug.isDebuggerConnected()) {
          continue;
        }
        long startTimestamp = System.currentTimeMillis();
        postid++;
        // The lock is held before posting so the Watchdog, which needs the same lock, cannot
        // notify before this thread is waiting; wait releases the lock while it blocks.
        synchronized (touch) {
          handler.post(watchdog);
          try {
            touch.wait(WATCHDOG_TIMEOUT_SEC * 1000);
          } catch (InterruptedException ignore) {
            break;
          }
        }
        // Example: a check finishing at t=0 sets anrgrace to 30 s, so the checks near 5–30 s skip
        // both the report and the reset, and the next evaluated check lands near 35 s.
        if (System.currentTimeMillis() < anrgrace)
          continue;
        // An elapsed time of at least 2000 ms means the Watchdog did not signal before the wait
        // timed out.
        if (System.currentTimeMillis() - startTimestamp >= WATCHDOG_TIMEOUT_SEC * 1000) {
          // An interrupt after the wait means abort was requested, so no report is made.
          if (!Thread.interrupted()) {
            reportAnr(startTimestamp);
          }
        }
        anrgrace = System.currentTimeMillis() + ANR_GRACE_TIME * 1000;
      }
    } finally {
      instance = null;
    }
  }

  private void reportAnr(long startTimestamp) {
    final long elapsed = System.currentTimeMillis() - startTimestamp;
    logger.warn("ANR: main thread didn't respond for " + elapsed / 1000.0 + " seconds");
    if (ctx != null) {
      handler.post(new Runnable() {
        public void run() {
          Toast.makeText(ctx, "Detected ANR for " + elapsed / 1000.0 + " seconds", Toast.LENGTH_LONG).show();
        }
      });
    }
    // The stack is read at report time, so it shows where the main thread is now, which may differ
    // from where it stalled.
    final StackTraceElement[] e = mainThread.getStackTrace();
    if (e.length != 0) {
      for (StackTraceElement ee : e) {
        logger.warn("-- " + ee);
      }
    } else {
      // main thread has no stack trace, just dump all threads
      logger.warn("Main thread already aborted");
      dumpStackTraces();
    }
  }
  /**
   * Logs the frames of every live thread. It is used when the main thread returns an empty stack.
   */
  public static void dumpStackTraces() {
    Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
    for (Thread t : allStackTraces.keySet()) {
      logger.warn("== Thread " + t);
      for (StackTraceElement ee : allStackTraces.get(t))
        logger.warn("  -- " + ee);
    }
  }

  /**
   * Runs on the main looper. It stamps the time and wakes the detector waiting on the same lock.
   */
  class Watchdog implements Runnable {
    public void run() {
      synchronized (touch) {
        touch.set(System.currentTimeMillis());
        touch.notifyAll();
      }
    }
  }

}
