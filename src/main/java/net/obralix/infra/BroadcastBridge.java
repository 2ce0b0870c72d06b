/*
 * Turns calls on a client interface into broadcast intents and back into calls on the receiving
 * side. createBroadcastProxy returns a proxy whose method calls are packed by buildIntent into an
 * intent carrying the method name, the JSON form of the single Msg argument and the caller, then
 * sent as a same-package broadcast on an action derived from the interface name. registerListener
 * registers a non-exported receiver for that action. Each intent it receives goes through
 * buildRunnable, which resolves the method with findMethod (cached in a shared static map),
 * decodes the JSON into the parameter type and runs the call at once.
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

import org.slf4j.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;

public abstract class BroadcastBridge {

    /**
     * Holds one resolved call; run logs before and after invoking it, and catches every exception
     * so a failing handler never propagates out of run.
     */
    static class InvocationRunnable implements Runnable {
        private final String caller;
        private final String target;
        private final Method method;
        private final Object receiver;
        private final Object[] args;

        public InvocationRunnable(String caller, String target, Method method, Object receiver, Object[] args) {
            super();
            this.caller = caller;
            this.target = target;
            this.method = method;
            this.receiver = receiver;
            this.args = args;
        }

        public void run() {
            log.debug("ycalling {}->{}: {} {}", caller, target, method.getName(), CommonUtils.sanitizeArgs(args));
            try {

                method.invoke(receiver, args);
                log.debug("ycalled  {}->{}: {}", caller, target, method.getName());

            } catch (Exception e) {
                // An InvocationTargetException is unwrapped to its cause so the log shows the
                // invoked method's own exception.
                log.debug("ycalled  {}->{}: {}: ex", caller, target, method.getName(), e.getClass().equals(InvocationTargetException.class) ? e.getCause() : e);
            }
        }
        public String toString() {
            // Shows only the first argument, since calls carry at most one; null args print as
            // empty parentheses.
            return receiver + "." + method.getName() + "(" + (args == null ? "" : args[0]) + ")";
        }
    }
    static Logger log = CommonUtils.getLogger("svc.reflect");

    public static Runnable buildRunnable(Intent i, Object receiver, Class<?> cls) {

        String methodName = i.getStringExtra("method");
        String json = i.getStringExtra("msg");
        // With no msg extra a zero-parameter method is looked up; otherwise a one-parameter method
        // whose parameter type is Msg or a subtype of it.
        Method m = findMethod(cls, methodName, json == null ? new Class[0] : new Class[] { Msg.class });
        // Decodes into the method's declared parameter type rather than Msg, so a Msg subtype is
        // rebuilt as that subtype.
        Object[] args = json != null ? new Object[] { JsonWrapper.getInstance().jsonToObj(json, m.getParameterTypes()[0]) } : null;
        String caller = i.getStringExtra("caller");
        // The target name is used only in the log lines of the runnable.
        String target = ModuleRegistry.getModuleName(receiver);
        return new InvocationRunnable(caller, target, m, receiver, args);
    }

    public static Intent buildIntent(String caller, ComponentName target, Method method, Object[] args) {
        Intent i = new Intent();
        // Proxy passes null args for no-argument methods, so null and length zero both mean no
        // argument.
        if (args != null && args.length > 1) {
            throw new IllegalArgumentException("Not one-arg method: " + method);
        }
        // Calls are one-way broadcasts and the proxy returns null, so only void methods can be
        // carried.
        if (method.getReturnType() != void.class) {
            throw new IllegalArgumentException("Not a void method: " + method);
        }
        Msg msg = null;
        if (args != null && args.length != 0) {
            if (args[0] instanceof Msg) {
                msg = (Msg) args[0];
            } else {
                throw new IllegalArgumentException("Not a Msg arg: " + method);
            }
        }
        i.putExtra("method", method.getName());
        if (target != null) i.setComponent(target);
        i.putExtra("msg", JsonWrapper.getInstance().objToCompactJson(msg));
        if (caller != null) i.putExtra("caller", caller);
        return i;
    }

    /**
     * Keyed by class, then by method name alone; a hit returns the stored method without
     * re-checking parameter types.
     */
    static HashMap<Class<?>, HashMap<String, Method>> methodCache = new HashMap<Class<?>, HashMap<String, Method>>();

    static Method findMethod(Class<?> cls, String methodName, Class<?>[] pt) {
        HashMap<String, Method> hm = methodCache.get(cls);
        if (hm == null) {
            hm = new HashMap<String, Method>();
            methodCache.put(cls, hm);
        }
        Method done = hm.get(methodName);
        if (done != null) return done;
        // Only methods declared directly on cls are searched, not inherited ones.
        Method[] meths = cls.getDeclaredMethods();
        Method almost = null;
        for (Method m : meths) {
            if (m.getName().equals(methodName)) {
                Class<?>[] mpt = m.getParameterTypes();
                if (mpt.length == pt.length) {
                    // A name-and-arity match that is not public throws at once instead of
                    // continuing the search.
                    if (!Modifier.isPublic(m.getModifiers())) {
                        throw new IllegalArgumentException("not a public method: " + methodName + " in " + cls);
                    }
                    boolean ok = true;
                    for (int i = 0; i < mpt.length; i++) {
                        if (!pt[i].isAssignableFrom(mpt[i]))
                            ok = false;
                    }

                    if (ok) {
                        hm.put(methodName, m);
                        return m;
                    }
                }
                // Remembers the last same-name method that did not fit, so the error names it
                // instead of saying no such method.
                almost = m;
            }
        }
        if (almost != null) {
            throw new IllegalArgumentException("Invalid method: " + almost);
        }
        throw new IllegalArgumentException("No such method: " + methodName + " in " + cls);
    }

    public static String getClientAction(Class<? extends ClientInterface> clazz) {
        // For a class named a.B the action is "client.a.B"; sender and listener must use the same
        // class to meet.
        return "client." + clazz.getName();
    }

    @SuppressWarnings("unchecked")
    static<T extends ClientInterface> T createBroadcastProxy(final Context context, Class<T> clazz, final String caller, final String target) {
        ClassLoader loader = context.getClassLoader();
        final String action = getClientAction(clazz); 
        
        T client = (T) Proxy.newProxyInstance(loader, new Class[] { clazz }, new InvocationHandler() {
                public Object invoke(final Object proxy, final Method method, final Object[] args) {
                    Intent i = buildIntent(caller, null, method, args);
                    i.setAction(action);
                    // Limiting the intent to the app's own package keeps other apps from receiving
                    // the call.
                    i.setPackage(context.getPackageName());
                    log.debug("broadcast {}{}", i, i.getExtras());
                    context.sendBroadcast(i);
                    // Every proxied call returns null, which is why buildIntent rejects non-void
                    // methods.
                    return null;
                }
            });
        return client;
    }

    static<T extends ClientInterface> Runnable registerListener(final Context c, final Class<T> clientClass, final ClientInterface client) {
        final BroadcastReceiver r = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // The call is resolved and run directly inside onReceive, on whatever thread
                // delivers the broadcast.
                buildRunnable(intent, client, clientClass).run();
            }
            public String toString() {
                return super.toString();
            }
        };
        IntentFilter filter = new IntentFilter(getClientAction(clientClass));
        log.debug("listener on {} client={}", filter.getAction(0), client);
        // From API 33 the flags overload exists on Context; older versions go through
        // ContextCompat, and both register the receiver as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            c.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(c, r, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // The returned runnable is the handle for removing this receiver; it unregisters exactly
        // the receiver created here.
        return new Runnable() {
            public void run() {
                c.unregisterReceiver(r);
            }
        };
    }

}
