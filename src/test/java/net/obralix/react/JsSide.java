package net.obralix.react;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptExecutor;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.soloader.SoLoader;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Plays the JS side of the bridge without a JS engine: a React context whose catalyst instance
 * records every call made on a JS module (such as RCTDeviceEventEmitter.emit) in {@link #events},
 * a recording {@link Promise}, and the React instance that the emitters reach through
 * ReactInstanceHolder.
 */
public final class JsSide {
    /**
     * Modules emit from worker threads while tests read the list, so it is synchronized.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public final ReactApplicationContext context;

    public JsSide(Context base) {
        // No React Native native library is loaded on the JVM: SoLoader's test mode lets the bridge
        // classes initialise without one (the Java-only maps of ShadowArguments are used instead).
        SoLoader.setInTestMode();
        context = new ReactApplicationContext(base);
        // The catalyst instance is a proxy. Only the queue configuration and getJSModule are
        // answered; every other method returns false, zero or null.
        context.initializeWithInstance(proxy(CatalystInstance.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getReactQueueConfiguration": return queues();
                // Every JS module is a proxy that records its calls. For example, emit("x", {b=1,
                // a=2}) records "x {a=2, b=1}". A call with no arguments would throw here, because
                // ja is null.
                case "getJSModule": return proxy((Class<?>) a[0], (jp, jm, ja) -> {
                    events.add(ja[0] + (ja.length > 1 ? " " + show(ja[1]) : ""));
                    return null;
                });
                default: return zero(m.getReturnType());
            }
        }));
    }

    /**
     * What a new process of the app starts from: the classes of one test run stay loaded for the
     * next, so the app's singletons that hold a database, a screen or a sign-in from an earlier
     * test are let go, and the app's profile list is read from this test's own database.
     */
    public static void newProcess() throws Exception {
        // Each entry is a class name and its static field. If a class or field is renamed,
        // Class.forName or getDeclaredField throws and every Bridge fails to build.
        String[][] singletons = {
                { "net.jalnero.junos.pulse.android.room.AppDatabaseProvider", "INSTANCE" },
                { "net.obralix.components.ComponentRegistry", "instance" },
                { "net.obralix.connection.ConnectionApiImpl", "instance" },
                { "net.obralix.connection.RnHistoryManager", "instance" },
                { "net.obralix.connection.RnBookmarkManager", "instance" },
                { "com.obralix.logincontrol.LoginControl", "loginControl" },
                { "com.obralix.webenrollmentview.WebEnrollmentView", "webEnrollmentView" },
                { "com.obralix.appmanager.AppManager", "mAppManager" },
                { "com.obralix.appmanager.AppManager$CppProxy", "rnztaApi" },
                { "com.obralix.ztamanager.ZTAManager", "ztaManager" },
                { "net.obralix.logging.LogUploader", "current" },
                { "net.obralix.react.bridge.login.module.SignInController", "signInViewController" },
                { "net.jalnero.junos.pulse.android.controller.SignInViewController", "instance" } };
        for (String[] s : singletons) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // FileProvider caches path strategies per authority. Clearing that cache makes the next
        // lookup build them again from this test's files.
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        // The token test data is reset in the same way.
        com.rsa.securidlib.android.SoftTokenTestData.newProcess();
        // This runs after the database provider is cleared, so the profile list is read from this
        // test's database.
        net.jalnero.junos.pulse.android.JunosApplication.getApplication().refreshProfiles();
    }

    /** Makes this context the live one of the given (or a new) React instance and holds it as the app does. */
    public ReactInstanceManager attach(ReactInstanceManager manager) throws ReflectiveOperationException {
        if (manager == null) {
            // The executor factory throws on create, so this manager never starts JS; it only
            // holds the context.
            manager = ReactInstanceManager.builder()
                    .setApplication((android.app.Application) context.getApplicationContext())
                    .setBundleAssetName("index.android.bundle")
                    .setJavaScriptExecutorFactory(new JavaScriptExecutorFactory() {
                        @Override public JavaScriptExecutor create() { throw new UnsupportedOperationException("no JS engine"); }
                        @Override public void startSamplingProfiler() { }
                        @Override public void stopSamplingProfiler(String filename) { }
                    })
                    .setInitialLifecycleState(com.facebook.react.common.LifecycleState.BEFORE_CREATE)
                    .build();
        }
        // The private field is set directly, so the manager's current React context is this
        // context.
        Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
        current.setAccessible(true);
        current.set(manager, context);
        // The emitters reach React through this holder, so events land in events.
        ReactInstanceHolder.INSTANCE.setReactInstanceManager(manager);
        return manager;
    }

    /**
     * Calls "Module.method" as the bridge does for a JS call: the module is found by the name JS
     * uses, the method by its @ReactMethod name; a trailing Promise parameter gets a recording one,
     * which is returned (callbacks are recorded in {@link #events}).
     */
    public Result call(java.util.Collection<? extends com.facebook.react.bridge.NativeModule> modules,
                       String jsName, Object... args) throws Exception {
        // jsName must contain exactly one dot. For example, "AppManager.getLegacyUI" splits into
        // the module name and the method name; with no dot, parts[1] throws.
        String[] parts = jsName.split("\\.");
        for (com.facebook.react.bridge.NativeModule module : modules) {
            if (!module.getName().equals(parts[0])) continue;
            // The first @ReactMethod with a matching name wins; overloads are not told apart.
            for (java.lang.reflect.Method m : module.getClass().getMethods()) {
                if (!m.getName().equals(parts[1]) || !m.isAnnotationPresent(com.facebook.react.bridge.ReactMethod.class)) continue;
                Class<?>[] types = m.getParameterTypes();
                // The given arguments fill the leading parameters, and extra arguments are
                // dropped. Each trailing parameter gets the Promise or a recording Callback.
                Object[] full = java.util.Arrays.copyOf(args, types.length);
                Result result = new Result();
                for (int i = args.length; i < types.length; i++) {
                    final int index = i;
                    // A trailing parameter of any other type also gets a Callback, and invoke then
                    // throws IllegalArgumentException.
                    full[i] = types[i] == Promise.class ? result
                            : (com.facebook.react.bridge.Callback) values -> events.add(jsName + " callback " + index + " " + java.util.Arrays.toString(values));
                }
                m.setAccessible(true);
                // An exception thrown by the module arrives wrapped in InvocationTargetException.
                m.invoke(module, full);
                // For a method without a Promise, this result never settles.
                return result;
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + jsName);
    }

    /** A promise as JS holds it: {@link #get()} waits for "resolve: value" or "reject: code message". */
    public static final class Result implements Promise {
        private final CompletableFuture<String> done = new CompletableFuture<>();

        public String get() throws Exception {
            // This waits at most 20 s, then throws TimeoutException.
            return done.get(20, java.util.concurrent.TimeUnit.SECONDS);
        }

        public boolean settled() { return done.isDone(); }

        /**
         * Only the first settle counts; CompletableFuture.complete ignores later calls.
         */
        @Override public void resolve(Object value) { done.complete("resolve: " + show(value)); }
        @Override public void reject(String code, String message) { done.complete("reject: " + code + " " + message); }
        /**
         * Every reject overload ends up as "reject: code message". A throwable appears as its
         * toString text.
         */
        @Override public void reject(String code, Throwable throwable) { reject(code, String.valueOf(throwable)); }
        @Override public void reject(String code, String message, Throwable throwable) { reject(code, message); }
        @Override public void reject(Throwable throwable) { reject("", String.valueOf(throwable)); }
        @Override public void reject(Throwable throwable, com.facebook.react.bridge.WritableMap userInfo) { reject(throwable); }
        @Override public void reject(String code, com.facebook.react.bridge.WritableMap userInfo) { reject(code, show(userInfo)); }
        @Override public void reject(String code, Throwable throwable, com.facebook.react.bridge.WritableMap userInfo) { reject(code, throwable); }
        @Override public void reject(String code, String message, com.facebook.react.bridge.WritableMap userInfo) { reject(code, message); }
        @Override public void reject(String code, String message, Throwable throwable, com.facebook.react.bridge.WritableMap userInfo) { reject(code, message); }
        @Override @Deprecated public void reject(String message) { reject("", message); }
    }

    /** Maps and arrays in JS notation with sorted keys, other values as text. */
    public static String show(Object value) {
        if (value instanceof ReadableMap) {
            // The TreeMap sorts the top-level keys so recorded strings compare stably. Nested maps
            // keep toHashMap's order.
            return new java.util.TreeMap<>(((ReadableMap) value).toHashMap()).toString();
        }
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList().toString();
        }
        return String.valueOf(value);
    }

    private static ReactQueueConfiguration queues() {
        // Every queued runnable runs at once on the calling thread.
        MessageQueueThread inline = proxy(MessageQueueThread.class, (p, m, a) -> {
            if (m.getName().equals("runOnQueue")) {
                ((Runnable) a[0]).run();
                return true;
            }
            // Boolean queries such as isOnThread answer true, so thread checks pass wherever the
            // caller is.
            return m.getReturnType() == boolean.class ? Boolean.TRUE : zero(m.getReturnType());
        });
        // Every getter hands out the same inline queue.
        return proxy(ReactQueueConfiguration.class, (p, m, a) -> m.getName().startsWith("get") ? inline : null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /**
     * Primitive return types need a value, because a null would fail to unbox. Other primitives,
     * such as float, still get null.
     */
    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0.0;
        return null;
    }
}
