/*
 * Fans out each call made on one interface to a list of registered clients, through a dynamic
 * proxy. createClientProxy builds the registry and its proxy. Callers then register or unregister
 * client objects, each with an owner. Every call on getClient() is delivered to each live entry,
 * either queued on the owner's executor or run inline. The entries list is the shared state, and
 * removal nulls a slot instead of shrinking the list, so indices stay fixed while a broadcast
 * walks it.
 */
package net.obralix.infra;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

class ClientRegistry<T extends ClientInterface> implements ClientBroadcast<T> {

    static Logger log = CommonUtils.getCallerLogger();

    /**
     * Pairs a client (the key) with its owner (the value); isRemoved always returns false here, so
     * a null slot in entries is the only removal mark.
     */
    static class ClientEntry<K, V> extends AbstractMap.SimpleEntry<K, V> {
        public ClientEntry(K key, V value) {
            super(key, value);
        }

        V getOwner() {
            return getValue();
        }

        K getClientKey() {
            return getKey();
        }

        boolean isRemoved() {
            return false;
        }
    };

    private T client;
    /**
     * Slots are never removed, only set to null, so the list grows by one per registration and
     * index i names the same client for its whole life.
     */
    ArrayList<ClientEntry<T, Object>> entries = new ArrayList<ClientEntry<T, Object>>();

    private ClientRegistry() {
    }

    @SuppressWarnings("unchecked")
    public static<T extends ClientInterface> ClientRegistry<T> createClientProxy(final ModuleApi api, Class<T> clazz) {

        final ClientRegistry<T> registry = new ClientRegistry<T>();
        ClassLoader loader = api.getClass().getClassLoader();
        registry.client = (T) Proxy.newProxyInstance(loader, new Class[] { clazz }, new InvocationHandler() {
            // Every interface method lands here and returns null, so the interface's methods
            // should return void or an object type; a primitive return type makes the proxy throw
            // NullPointerException when the null is unboxed.
            public Object invoke(final Object proxy, final Method method, final Object[] args) {
                // The lock is held for the whole broadcast, including clients run inline, so
                // additions and removals on other threads wait until it ends.
                synchronized (registry.entries) {
                    final int s = registry.entries.size();
                    if (s == 0) {
                        ClientRegistry.log.warn("no clients for: {} {} {}", method.getName(), CommonUtils.asList(args));
                    }
                    // s caps the loop at the size seen on entry, so a client registered during
                    // this broadcast (for example by an inline client) is first called on the next
                    // one; a slot nulled meanwhile is skipped by the null check.
                    for (int i = 0; i < s && i < registry.entries.size(); i++) {
                        ClientEntry<T, Object> e = registry.entries.get(i);
                        if (e != null && !e.isRemoved()) {
                            Executor ex = ModuleRegistry.getExecutorFor(e.getOwner());
                            // Owners on the direct executor run on the calling thread before the
                            // next client is reached; any other executor only gets the task
                            // queued, so invoke can return before those clients finish.
                            if (ex != ModuleRegistry.directExecutor) {
                                ex.execute(TaskExecutors.createLoggingRunnable(ClientRegistry.log, "z", ModuleRegistry.getModuleName(api), e.getClientKey(), method, args));
                            }
                            else
                                TaskExecutors.createLoggingRunnable(ClientRegistry.log, "Z", ModuleRegistry.getModuleName(api), e.getClientKey(), method, args).run();
                        }
                    }
                }
                return null;
            }
        });
        return registry;
    }

    public T getClient() {
        return client;
    }

    /**
     * Duplicates are found by identity (==) on the client, not equals; a second registration of
     * the same object only logs a warning and keeps the first owner.
     */
    public void registerClient(Object owner, T m) {
        for (int i = 0; i < entries.size(); i++) {
            ClientEntry<T, Object> e = entries.get(i);
            if (e != null && !e.isRemoved() && e.getClientKey() == m) {
                log.warn("registerClient({}) - already registered", e);
                return;
            }
        }
        ClientEntry<T, Object> e = new ClientEntry<T, Object>(m, owner);
        log.warn("registerClient({})", e);
        synchronized (entries) {
            entries.add(e);
        }
    }

    /**
     * Only the first matching slot is cleared; set(i, null) instead of remove keeps later indices
     * fixed for a broadcast in progress.
     */
    public void unregisterClient(T m) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i) != null && entries.get(i).getClientKey() == m) {
                log.debug("unregisterClient({})", m);
                synchronized (entries) {
                    entries.set(i, null);
                }
                return;
            }
        }
        log.warn("unregisterClient({}) - not found", m);
    }

}
