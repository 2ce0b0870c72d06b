/*
 * Builds the executors and runnables that carry module calls. A single-thread executor is made per
 * name, and a Handler-backed executor posts tasks to a thread with a Looper. A Runnable
 * reflectively invokes one method on a target, logging around the call.
 */
package net.obralix.infra;

import android.os.Handler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class TaskExecutors {
    public static Runnable createLoggingRunnable(final Logger log, final String prefix,
                                                 final String interfaceName, final Object target, final Method method, final Object[] args) {
        return new Runnable() {
            // Computed once, when the runnable is created, not on each run.
            final String moduleName = ModuleRegistry.getModuleName(target);

            public String describe(String indent, boolean showArgs) {
                return String.format("%s%s->%s: %s %s", indent, interfaceName, moduleName,
                        method.getName(), showArgs ? CommonUtils.sanitizeArgs(args) : "");
            }

            @Override
            public void run() {
                try {
                    List<String> sanitizedArgs = CommonUtils.sanitizeArgs(args);
                    if(log!=null) log.debug("{}calling {}->{}: {} {}", prefix, interfaceName, moduleName, method.getName(),
                            sanitizedArgs);
                    // Logging before and after is skipped when log is null; a failure anywhere
                    // ends in the catch below.
                    method.invoke(target, args);
                    if(log!=null) log.debug("{}called {}->{}: {} {}", prefix, interfaceName, moduleName, method.getName(),
                            sanitizedArgs);
                } catch (Throwable e) {
                    Throwable ex = e;
                    // Only the exact InvocationTargetException class is unwrapped, and only for
                    // the log; the thrown RuntimeException still wraps the original e.
                    if (e.getClass().equals(InvocationTargetException.class))
                        ex = e.getCause();
                    log.debug("zcalled {}->{}: ex ", interfaceName, moduleName, method.getName(), ex);
                    // When the exception text contains "State", as with an IllegalStateException,
                    // AnrWatchdog.dumpAllThreads is called before rethrowing.
                    if (e.toString().contains("State")) {
                        log.debug("dumping stacktraces");
                        AnrWatchdog.dumpAllThreads();
                    }
                    throw new RuntimeException(e);
                }
            }

            @Override
            public String toString() {
                return describe("", true);
            }
        };

    }

    public static Executor createMainThreadExecutor() {
        // new Handler() binds to the calling thread's Looper, so tasks run on the thread that
        // created this executor.
        return new HandlerExecutor(new Handler());
    }

    public static Executor createNamedExecutor(String name) {
        return new NamedThreadPoolExecutor(name);
    }

    /** Runs tasks on the handler's thread. */
    static class HandlerExecutor implements Executor {
        Handler handler;

        public HandlerExecutor(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void execute(Runnable r) {
            // post queues r behind messages already on the looper; it runs later on the looper's
            // thread.
            handler.post(r);
        }
    }

    private static class NamedThreadPoolExecutor extends ThreadPoolExecutor {
        private final String name;

        public NamedThreadPoolExecutor(String name) {
            // Core and maximum size 1 with an unbounded queue give exactly one worker, so tasks
            // run one at a time in submission order.
            super(1, 1, 0L, TimeUnit.MICROSECONDS, new LinkedBlockingDeque<Runnable>(),
                    new NamedThreadFactory(name));
            CommonUtils.getCallerLogger();
            this.name = name;
        }

        @Override
        public String toString() {
            return NamedThreadPoolExecutor.class.getSimpleName() + "[" + name + "]";
        }

        /**
         * Shared by all executors, so thread numbers are unique across the process: the first
         * executor's thread is Foo.0, and another executor's first thread is Bar.1.
         */
        private static final AtomicInteger threadCounter = new AtomicInteger();

        private static class NamedThreadFactory implements ThreadFactory {
            private final String name;

            public NamedThreadFactory(String name) {
                this.name = name;
            }

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "." + threadCounter.getAndIncrement());
                // Non-daemon workers keep the JVM alive while they exist.
                t.setDaemon(false);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        }

    }
}
