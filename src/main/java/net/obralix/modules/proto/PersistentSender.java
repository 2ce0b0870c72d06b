package net.obralix.modules.proto;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.proto.retry.ResultCallback;
import net.obralix.modules.proto.retry.RetryQueue;
import net.obralix.modules.proto.retry.RetryTask;
import net.obralix.modules.proto.retry.RetryTask.RetryPolicy;
import net.obralix.modules.proto.retry.Retryable;
import net.obralix.modules.system.IAndroidWrapper;

/**
 * The main handle to the PersistentSender component that contains a {@link RetryQueue} with a default retry policy
 * <br><br>
 *   Related classes:
 *   <ul>
 *     <li>{@link ResultCallback}</li>
 *     <li>{@link RetryTask}</li>
 *     <li>{@link RetryPolicy}</li>
 *     <li>{@link RetryQueue}</li>
 *   </ul>
 */
public class PersistentSender {
  private static Logger log = CommonUtils.getCallerLogger();
  /**
   * up to 10 attempts, starting at a 20 second delay that doubles up to a maximum delay of 5 minutes.
   */
  private static RetryTask.RetryPolicy defaultPolicy = new RetryTask.RetryPolicy(10, 20000, 2.0, 300000);

  /**
   * Only set if we are using the Handler variant.  See {@link PersistentSender#createLooperHandler()}
   */
  private Handler handler;
  /**
   * Queue of pending sends, run by {@link #handleEvent()}
   */
  private RetryQueue queue = new RetryQueue();
  /**
   * Module that looks up stuff about connectivity etc.
   */
  private IAndroidWrapper wrapper;
  /**
   * The Runnable that is triggered by the {@link #handler}.  It runs the due {@link Retryable}s
   * that are created from {@link #persistentSend(String, Callable, ResultCallback)}
   */
  protected Runnable handleEventTask = new Runnable(){

    @Override
    public void run() {
      handleEvent();
    }
  };



  /**
   * Constructor
   * @param createHandler if true, then it uses {@link PersistentSender#createLooperHandler()} and {@link #handler}, otherwise it's up to the subclass to override {@link #scheduleNow()} and {@link #scheduleDelayed(int)}
   */
  public PersistentSender(boolean createHandler) {
    // The default policy must be set before any enqueue, because tasks copy it when they are
    // created.
    this.queue.setDefaultPolicy(defaultPolicy);
    if (createHandler) {
      this.handler = createLooperHandler();
    }
    // A network change reschedules at once, so tasks skipped while offline run as soon as the link
    // returns.
    wrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
    wrapper.registerConnectivityReceiver(new Runnable() {
      @Override
      public void run() {
        scheduleNow();
      }
    });
  }

  /**
   * Creates an instance using a Handler in a seperate Looper
   */
  public static PersistentSender create() {
    return new PersistentSender(true);
  }

  /**
   * Create a instance using a ScheduledExecutorService.
   */
  public static PersistentSender createScheduled() {
    // Subclass with no Handler; the single thread runs handleEvent calls one after another.
    return new PersistentSender(false) {
      ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

      @Override
      protected void scheduleDelayed(int ms) {
        executor.schedule(handleEventTask, ms, TimeUnit.MILLISECONDS);
      }

      @Override
      protected void scheduleNow() {
        executor.execute(handleEventTask);
      }
    };
  }

  /**
   * Create a thread & Looper, block on it and then return it's Handler
   * @return the Handler of the new Looper
   */
  public static Handler createLooperHandler() {
    // The array lets the looper thread hand its Handler back to the waiting thread; it also serves
    // as the lock.
    final Handler[] holder = new Handler[1];
    new Thread("sender") {
      @Override
      public void run() {
        Looper.prepare();
        final Handler handler = new Handler(Looper.myLooper());
        // The post runs only once Looper.loop() is running, so the Handler is known to be usable
        // when it is returned.
        handler.post(new Runnable() {
          @Override
          public void run() {
            // tell parent thread we've initialized
            synchronized (holder) {
              holder[0] = handler;
              holder.notifyAll();
            }
          }
        });
        Looper.loop();
      }
    }.start();
    // wait for the looper to set
    synchronized (holder) {
      // The check before waiting covers a post that ran before this thread took the lock, so a
      // lost notify does not stall it.
      if (holder[0] == null) {
        try {
          // Gives up after 5 seconds and throws rather than returning a null Handler.
          holder.wait(5000);
          if (holder[0] == null)
            throw new RuntimeException("failed to createLooperThread");
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    }
    return holder[0];
  }

  /**
   * Retry handler that gets called after a delay that has been set via the {@link #scheduleDelayed(int)}
   * using the delay returned by {@link RetryQueue#runDue(long)}
   * <br>
   * If the network appears to be up, we run the due {@link RetryTask}s.  Otherwise, the network change
   * callback registered in the constructor will call {@link #scheduleNow()}.
   *
   */
  private void handleEvent() {

    boolean up = wrapper.isNetworkConnected();
    log.debug("handleEvent net {} - {} {}", up ? "UP" : "DOWN", queue.size(), queue.peekDescription());
    // When offline nothing is rescheduled; only the network callback resumes the queue.
    if (!up)
      return;

    int delay = queue.runDue(now());
    // A result of 0 means the queue is empty, so no timer is set.
    if (delay > 0)
      scheduleDelayed(delay);
  }

  protected long now() {return System.currentTimeMillis();}

  /**
   * Posts {@link #handleEventTask} to the {@link #handler}; subclasses may hand it to
   * {@link ScheduledExecutorService#execute(Runnable)} instead.
   */
  protected void scheduleNow() {
    handler.post(handleEventTask);
  }

  /**
   * Posts {@link #handleEventTask} to the {@link #handler} after a delay; subclasses may hand it to
   * {@link ScheduledExecutorService#schedule(Runnable, long, TimeUnit)} instead.
   */
  protected void scheduleDelayed(int ms) {
    handler.postDelayed(handleEventTask,ms);
  }

  /**
   * @see #persistentSend(String, Callable, ResultCallback, RetryTask.RetryPolicy)
   */
  public void persistentSend(String retryKey, final Callable<Void> method, ResultCallback cb) {
    persistentSend(retryKey, method, cb, null);
  }

  /**
   * @param retryKey - a pending task with the same key is replaced
   * @param method - runnable that does the actual work
   * @param cb - callback that gets called on success or after all retries have failed
   * @param policy - this policy gets added on top of the default one {@link #defaultPolicy}.
   */
  public void persistentSend(String retryKey, final Callable<Void> method, ResultCallback cb, RetryPolicy policy) {
    RetryTask task = queue.enqueue(retryKey, new Retryable() {
      @Override
      public int run() throws Exception {
        method.call();
        // A normal return is success; only an exception from the callable causes a retry.
        return 0;
      }
    }, now(), cb);

    // Zero fields in the given policy are filled from the queue default.
    if (policy != null)
      task.setPolicy(new RetryPolicy(queue.getDefaultPolicy(), policy));

    log.debug("persistentSend: param={} final={}", policy, task.getPolicy());
    log.debug("persistentSend: final={}", task.getPolicy());
    scheduleNow();
  }

  /**
   * Clears all pending sends and their retry state.
   */
  public void clearAll() {
    log.debug("clearAll");
    queue.clear();
  }
}
