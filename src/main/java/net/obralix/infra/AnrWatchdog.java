/*
 * Detects stalls of the main thread. A daemon thread wakes every 5 seconds, posts a heartbeat to
 * the main looper, and waits up to 2 seconds on a shared lock for the heartbeat to run. If it has
 * not run by then, the stall is logged with the watched thread's stack and a toast is posted, and
 * further reports are held off for 30 seconds. start2 creates the single instance, which starts
 * itself; when the loop ends the instance is cleared, so start2 can create a new one.
 */
package net.obralix.infra;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class AnrWatchdog extends Thread {
  static org.slf4j.Logger logger = CommonUtils.getCallerLogger();
  private final Context context;

  private AtomicLong lock = new AtomicLong();
  Heartbeat heartbeat = new Heartbeat();
  private Thread mainThread;
  private Handler handler;
  private int tickCount;
  private long nextCheckTime;

  private static AnrWatchdog instance;

  private AnrWatchdog(Context context) {
    // Records the thread that calls start2 as the watched thread, so start2 must run on the main
    // thread for the logged stack to be the stalled one.
    mainThread = Thread.currentThread();
    handler = new Handler(Looper.getMainLooper());
    this.context = context;
    setDaemon(true);
    start();
  }

  @Override
  public void run() {
    try {
      while (!Thread.interrupted()) {
        try {
          Thread.sleep(5000L);
        } catch (InterruptedException e) {
        }
        // Skipped while a debugger is attached, since a main thread paused at a breakpoint would
        // otherwise be reported.
        if (Debug.isDebuggerConnected()) {
          continue;
        }
        long started = System.currentTimeMillis();
        tickCount++;
        synchronized (lock) {
          handler.post(heartbeat);
          try {
            // The heartbeat's notifyAll ends this wait early. For example, a heartbeat that runs
            // after 300 ms gives an elapsed time of about 300 ms and no report, while a blocked
            // main thread lets the wait time out at 2000 ms and triggers a report.
            lock.wait(2000L);
          } catch (InterruptedException e) {
          }
        }

        // After a report, further reports are held off for 30 seconds, so one long stall produces
        // a single report.
        if (System.currentTimeMillis() < nextCheckTime) {
          // still within 30 seconds of the last report
          continue;
        } else if (System.currentTimeMillis() - started >= 2000L &&
            !Thread.interrupted()) {
          reportAnr(started);
          nextCheckTime = System.currentTimeMillis() + 30000L;
        }
      }

    } finally {
      instance = null;
    }
  }

  public static synchronized void start2(Context context) {
    if (instance != null) {
      return;
    }

    instance = new AnrWatchdog(context);
  }

  class Heartbeat implements Runnable {
    @Override
    public void run() {
      synchronized (lock) {
        lock.set(System.currentTimeMillis());
        lock.notifyAll();
      }
    }
  }

  private void reportAnr(final long start) {
    final long elapsed = System.currentTimeMillis() - start;
    final double secs = elapsed / 1000.0;
    logger.warn("ANR: main thread didn't respond for " + secs + " seconds");
    if (context != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(context, "Detected ANR for " + secs + " seconds",
                         Toast.LENGTH_LONG)
              .show();
        }
      });
    }
    StackTraceElement[] elts = mainThread.getStackTrace();
    // Per the Thread API, an empty trace means the watched thread is not alive, so every thread is
    // dumped instead.
    if (elts.length != 0) {
      for (StackTraceElement elt : elts) {
        logger.warn("-- " + elt);
      }
    } else {
      logger.warn("Main thread already aborted");
      dumpAllThreads();
    }

  }

  public static void dumpAllThreads() {
    Map<Thread, StackTraceElement[]> allTraces = Thread.getAllStackTraces();
    for (Thread thread : allTraces.keySet()) {
      logger.warn("== Thread " + thread);
      for (StackTraceElement elt : allTraces.get(thread)) {
        logger.warn("  -- " + elt);
      }
    }
  }

}
