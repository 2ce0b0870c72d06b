/*
 * Builds executors and reflective call wrappers for delivering method calls to targets on chosen
 * threads. methodRunnable captures a target, a Method and its arguments, and returns a Runnable
 * that logs the call, invokes it by reflection and rethrows any failure wrapped in a
 * RuntimeException. handlerExecutor posts Runnables to an Android Handler's looper. threadExecutor
 * returns a pool with one worker thread, so tasks submitted to it run one at a time in submission
 * order.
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

public class PSExecutors {

    public static Runnable methodRunnable(final Logger logger,
                                                 final String logPrefix,
                                                 final String callerName,
                                                 final Object target,
                                                 final Method method,
                                                 final Object[] args) {
        return new Runnable() {
            // The target's name is resolved once, when the Runnable is built, so the log lines and
            // toString all use the same name.
            final String targetName = Module.getModuleName(target);

            @Override
            public void run() {
                try {
                    // The arguments are logged through excludeSensitiveData: if their joined text
                    // contains the cookie marker, the whole list is logged as one placeholder, and
                    // null args give a null list.
                    List list = PSUtils.excludeSensitiveData(args);
                    if (logger != null) {
                        logger.debug("{}calling {}->{}: {} {}",
                                logPrefix, callerName, targetName, method.getName(), list);
                    }
                    // Exceptions thrown by the target arrive wrapped in InvocationTargetException,
                    // and the catch below logs the unwrapped cause.
                    method.invoke(target, args);
                    if (logger != null) {
                        logger.debug("{}called {}->{}: {} {}",
                                logPrefix, callerName, targetName, method.getName(), list);
                    }
                } catch (Throwable ex) {
                    logger.debug("zcalled {}->{}: ex ",
                            callerName, targetName, method.getName(),
                            ex.getClass().equals(InvocationTargetException.class)
                                    ? ex.getCause() : ex);
                    // A failure whose text contains "State" also dumps the stack traces of all
                    // threads before it is rethrown, so callers still get the exception.
                    if (ex.toString().contains("State")) {
                        logger.debug("dumping stacktraces");
                        AnrDetector.dumpStackTraces();
                    }
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public String toString() {
                return callLine("", true);
            }

            public String callLine(String prefix, boolean showParams) {
                return String.format("%s%s->%s: %s %s",
                        prefix,
                        callerName, targetName, method.getName(), showParams ? PSUtils.asList(args) : "");
            }
        };
    }

    /**
     * Handler based Executor, execute begets Handler.post(runnable)
     */
    static class HandlerExecutor implements Executor {
        Handler handler;

        public HandlerExecutor(Handler aHandler) {
            handler = aHandler;
        }

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }

    public static Executor handlerExecutor() {
        // new Handler() binds to the Looper of the calling thread, so this must be called from a
        // thread that has one.
        return new HandlerExecutor(new Handler());
    }

    public static Executor handlerExecutor(Handler aHandler) {
        return new HandlerExecutor(aHandler);
    }

    /**
     * Create an Executor dedicated to the supplied thread name
     */
    public static Executor threadExecutor(String threadName) {
        return new PSThreadExecutor(threadName);
    }

    private static class PSThreadExecutor extends ThreadPoolExecutor {
        private static class PSThreadFactory implements ThreadFactory {
            private final String name;

            public PSThreadFactory(String name) {
                this.name = name;
            }

            @Override
            public Thread newThread(Runnable r) {
                // The id comes from one static counter shared by every pool, so the suffix counts
                // threads across all pools, not per name.
                Thread t = new Thread(r, name + "." + mThreadId.getAndIncrement());
                t.setDaemon(false);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
        }

        Executor executor;
        private final String name;
        private static final AtomicInteger mThreadId = new AtomicInteger();

        public PSThreadExecutor(String name) {
            // Core and maximum size of 1 with an unbounded deque give a single worker, and every
            // further task waits in the queue. The zero keep-alive has no effect here because core
            // threads do not time out by default.
            super(1, 1, 0, TimeUnit.MICROSECONDS,
                    new LinkedBlockingDeque<Runnable>(),
                    new PSThreadFactory(name));
            this.name = name;
        }

        Logger logger = PSUtils.getClassLogger();

        @Override
        public String toString() {
            return PSThreadExecutor.class.getSimpleName() + "[" + name + "]";
        }
    }
}
