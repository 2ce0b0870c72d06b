/*
 * Turns calls on a client interface into broadcast Intents and back again. On the sending side,
 * createClientProxy builds a proxy whose calls each go through toIntent. toIntent packs the method
 * name, an optional Msg serialized to JSON and a caller name into extras, and the intent is
 * broadcast inside the app's own package. On the receiving side, registerBroadcastReceiverClient
 * registers a non-exported receiver whose onReceive uses fromIntent to resolve the method with
 * findMethod, rebuild the Msg and run it on the client through a MethodCaller. Method lookups are
 * cached per class in a shared static map.
 */
package net.obralix.infra;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.dorbeno.api.JsonWrapper;
import com.dorbeno.api.Msg;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.slf4j.Logger;

/**
 * Provide helpers to transfer method calls to running Service.
 * <p/>
 */
public abstract class ServiceReflectionHelper {
    static Logger logger = PSUtils.getLogger("svc.reflect");
    /**
     * Per-class method cache keyed by method name only, filled by findMethod and emptied by
     * debubClearMethodCache.
     */
    static HashMap<Class<?>, HashMap<String, Method>> classMethodMap = new HashMap<>();
    public static final String EXTRA_MSG = "msg";
    public static final String EXTRA_METHOD = "method";
    public static final String EXTRA_CALLER = "caller";


    public static Runnable fromIntent(Intent intent, Object targetObj, Class<?> targetClass) {
        String methodName = intent.getStringExtra(EXTRA_METHOD);
        String msgStr = intent.getStringExtra(EXTRA_MSG);
        // An intent carrying a msg extra selects a one-argument method taking Msg or a subclass;
        // without that extra it selects a no-argument method.
        Class[] paramTypes = msgStr == null ? new Class[]{}
                : new Class[]{Msg.class};
        Method method = findMethod(targetClass, methodName, paramTypes);
        // The JSON is decoded into the method's declared parameter type rather than Msg itself, so
        // a method declared with a Msg subclass receives that subclass; a null params array lets
        // Method.invoke call a no-argument method.
        Object[] msgObj = msgStr == null ?
                null : new Object[]{JsonWrapper.getInstance().jsonToObj(msgStr, method.getParameterTypes()[0])};

        String callerName = intent.getStringExtra(EXTRA_CALLER);

        String targetName = Module.getModuleName(targetObj);
        return new MethodCaller(
                callerName, targetName,
                method, targetObj, msgObj);
    }

    public static Intent toIntent(String caller,
                                  ComponentName service,
                                  Method method, Object[] args) {
        Intent intent = new Intent();

        // Only void methods with zero or one Msg argument are accepted, otherwise
        // IllegalArgumentException is thrown; the arity check runs before the return-type check.
        if (args != null && args.length > 1) {
            throw new IllegalArgumentException("Not one-arg method: " + method);
        }

        if (method.getReturnType() != void.class) {
            throw new IllegalArgumentException("Not a void method: " + method);
        }

        Msg msg = null;
        if (args != null && args.length != 0) {
            if (!(args[0] instanceof Msg)) {
                throw new IllegalArgumentException("Not a Msg arg: " + method);
            }
            msg = (Msg) args[0];
        }

        intent.putExtra(EXTRA_METHOD, method.getName());
        // A null service leaves the intent without a component, which is how the broadcast proxy
        // calls this.
        if (service != null) {
            intent.setComponent(service);
        }
        // With no argument, msg stays null and is still handed to the JSON wrapper; fromIntent
        // treats a missing extra as a no-argument call.
        intent.putExtra(EXTRA_MSG, JsonWrapper.getInstance().objToCompactJson(msg));

        if (caller != null) {
            intent.putExtra(EXTRA_CALLER, caller);
        }

        return intent;
    }

    static void debubClearMethodCache() {
        classMethodMap.clear();
    }

    /**
     * Holds a resolved method, its target and its decoded arguments so the call can be logged and
     * run later as a Runnable.
     */
    static class MethodCaller implements Runnable {
        public MethodCaller(String callerName, String targetName,
                            Method method, Object targetObj, Object[] params) {
            this.callerName = callerName;
            this.targetName = targetName;
            this.method = method;
            this.targetObj = targetObj;
            this.params = params;
        }

        private final Method method;
        private final Object targetObj;
        private final Object[] params;
        private final String callerName;
        private final String targetName;

        @Override
        public void run() {
            // SUPPRESS CHECKSTYLE LineLength:1
            logger.debug("ycalling {}->{}: {} {}", callerName, targetName, method.getName(), PSUtils.excludeSensitiveData(params));
            try {
                // Any failure is logged at debug level and not rethrown; for an
                // InvocationTargetException, the exception thrown by the target method itself is
                // logged.
                method.invoke(targetObj, params);
                // SUPPRESS CHECKSTYLE LineLength:1
                logger.debug("ycalled  {}->{}: {}", callerName, targetName, method.getName());
            } catch (Exception ex) {
                // SUPPRESS CHECKSTYLE LineLength:1
                logger.debug("ycalled  {}->{}: {}: ex", callerName, targetName, method.getName(), ex.getClass().equals(InvocationTargetException.class) ? ex.getCause() : ex);
            }
        }

        @Override
        public String toString() {
            // Shows only the first argument, since fromIntent builds at most one.
            return "" + targetObj + "." + method.getName() + "(" + (params == null ? "" : params[0]) + ")";
        }
    }


    /**
     * Finds the named method in the supplied class. Uses caching and validates the method's
     * modifiers and call arguments.
     *
     * @param target     class to search in.
     * @param name       method name.
     * @param paramTypes array of parameter types.
     * @return the correponding (cached) method
     * @throws IllegalArgumentException if the target method could not be found.
     */
    static Method findMethod(Class<?> target, String name, Class<?>[] paramTypes) {
        // The per-class map is created on the first lookup, even if the search below then fails.
        HashMap<String, Method> methodMap = classMethodMap.get(target);
        if (methodMap == null) {
            methodMap = new HashMap<>();
            classMethodMap.put(target, methodMap);
        }

        // A cached hit is returned by name alone, without checking paramTypes against it again.
        Method method = methodMap.get(name);
        if (method != null) {
            return method;
        }

        // Only methods declared by target itself are scanned, not inherited ones. A same-named
        // method with the wrong arity or argument types is kept in wrongMethod, and the last such
        // method is reported if nothing matches.
        Method[] declaredMethods = target.getDeclaredMethods();
        Method wrongMethod = null;
        for (Method m : declaredMethods) {
            if (m.getName().equals(name)) {
                Class<?>[] actualParams = m.getParameterTypes();
                if (actualParams.length != paramTypes.length) {
                    wrongMethod = m;
                } else {
                    // A non-public name match with the right arity throws at once, even if a later
                    // overload would match, and nothing is cached for it, so each lookup scans
                    // again.
                    if (!Modifier.isPublic(m.getModifiers())) {
                        // NB: Not using cache here
                        throw new IllegalArgumentException(
                                "not a public method: " + name + " in " + target);
                    }
                    boolean ok = true;
                    for (int i = 0; i < actualParams.length; i++) {
                        // The check asks whether the requested type is a supertype of the declared
                        // one. For example, a requested Msg matches a declared parameter of Msg or
                        // of any Msg subclass, but a declared Object parameter fails.
                        if (!paramTypes[i].isAssignableFrom(actualParams[i])) {
                            ok = false;
                        }
                    }
                    if (ok) {
                        methodMap.put(name, m);
                        return m;
                    }
                    wrongMethod = m;
                }
            }
        }
        if (wrongMethod != null) {
            throw new IllegalArgumentException("Invalid method: " + wrongMethod);
        } else {
            throw new IllegalArgumentException("No such method: " + name + " in " + target);
        }
    }

    public static String getServiceClientIntentAction(Class<? extends IClient> face) {
        // For example, an interface named a.B gives the action client.a.B, so sender and receiver
        // must derive it from the same interface class.
        return "client." + face.getName();
    }

    static <T extends IClient> T createClientProxy(final Context ctx,
                                                   final Class<T> face,
                                                   final String callerName,
                                                   final String targetName) {
        ClassLoader cl = ctx.getClassLoader();
        final String clientAction = getServiceClientIntentAction(face);
        return (T) Proxy.newProxyInstance(cl, new Class[]{face},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object target, Method method, Object[] args) throws Throwable {
                        // Each call on the proxy becomes a broadcast limited to the app's own
                        // package and returns null at once; toIntent's void check keeps that null
                        // from standing in for a real return value.
                        Intent intent = toIntent(callerName, null, method, args);
                        intent.setAction(clientAction);
                        intent.setPackage(ctx.getPackageName());

                        logger.debug("broadcast {}{}", intent, intent.getExtras());
                        ctx.sendBroadcast(intent);
                        return null;
                    }
                });
    }

    /**
     * Binds the supplied client to a context. Implmentation detail: the client is the intent
     * receiver.
     *
     * @param ctx    the running context
     * @param xface  interface (client) to bind to
     * @param client the paired client object
     * @return a runnable that should be shecuded to unregister the client
     */
    static <T extends IClient> Runnable registerBroadcastReceiverClient(final Context ctx,
                                                                        final Class<T> xface,
                                                                        final IClient client) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context clientCtx, Intent intent) {
                // Runs synchronously inside onReceive, and fromIntent throws
                // IllegalArgumentException if the method cannot be resolved.
                fromIntent(intent, client, xface).run();
            }

            @Override
            public String toString() {
                return super.toString();
            }
        };
        final IntentFilter filter = new IntentFilter(getServiceClientIntentAction(xface));
        logger.debug("listener on {} client={}", filter.getAction(0), client);
        // From API 33 the platform flag is passed directly, while older versions go through
        // ContextCompat; both register the receiver as not exported to other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // The caller must keep this Runnable and run it to unregister; it captures the same
        // receiver instance that was registered.
        return new Runnable() {
            @Override
            public void run() {
                ctx.unregisterReceiver(receiver);
            }
        };
    }
}
