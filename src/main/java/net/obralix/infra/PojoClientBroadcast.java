package net.obralix.infra;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

/**
 * Provides a client-callEach object that boradcasts to clients (to the client pojos) upon method
 * call.
 */
class PojoClientBroadcast<T extends IClient> implements ClientBroadcast<T> {

    private T broadcastProxy;

    /**
     * Unregistered slots are set to null rather than removed, so indexes stay stable and the list
     * only grows. Mutations and broadcasts lock on this list.
     */
    ArrayList<WeakPair<T, Object>> clients = new ArrayList<>();

    static Logger logger = PSUtils.getClassLogger();

    private PojoClientBroadcast() {
    }

    /**
     * Factory method creating the client callEach proxy
     *
     * @param svc  the module providing the client services
     * @param face the client interface for which the callEach object is to be created
     * @param <T>  class of the client interface, must implement IClient
     * @return the client caller, implementing T
     */
    public static <T extends IClient> PojoClientBroadcast<T> create(final IModule svc, Class<T> face) {
        final PojoClientBroadcast<T> caller = new PojoClientBroadcast<>();
        // Every call on the proxy goes to all registered clients and returns null. Interface
        // methods should be void, because a null return for a primitive return type throws
        // NullPointerException.
        caller.broadcastProxy = (T) Proxy.newProxyInstance(svc.getClass().getClassLoader(),
                new Class[]{face},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                            throws Throwable {
                        synchronized (caller.clients) {
                            int numClients = caller.clients.size();
                            if (numClients == 0) {
                                logger.warn("no clients for: {} {} {}",
                                        method.getName(), PSUtils.asList(args));
                            } else {
                                // The size is taken before the loop, so clients registered during
                                // a direct call, through the reentrant lock, are skipped this
                                // round.
                                for (int i = 0; i < numClients  && i < caller.clients.size(); i++) {
                                    WeakPair<T, Object> clientEntry = caller.clients.get(i);
                                    if (clientEntry == null || clientEntry.isGone()) {
                                        continue;
                                    }
                                    Object target = clientEntry.getClient();
                                    Executor executorForTarget = Module.getExecutorForTarget(clientEntry.getCaller());
                                    // The executor is chosen by the caller that registered the
                                    // client. A direct call runs inline while the lock is held,
                                    // and its exception leaves the proxy and skips the remaining
                                    // clients. Other executors only queue the call.
                                    if (executorForTarget != Module.cDirectExecutorStub) {
                                        executorForTarget.execute(
                                                PSExecutors.methodRunnable(
                                                        logger, "z",
                                                        Module.getModuleName(svc),
                                                        target,
                                                        method, args));
                                    } else { // direct executor: call on the current thread
                                        PSExecutors.methodRunnable(logger, "Z",
                                                Module.getModuleName(svc),
                                                target,
                                                method, args).run();
                                    }
                                }
                            }
                        }
                        return null;
                    }
                });

        return caller;
    }

    /**
     * Registers a client object to receive client callEach
     *
     * @param caller
     */
    @Override
    public void registerClient(Object caller, T client) {
        // Duplicates are found by identity, and this scan reads the list without taking the lock.
        for (int i = 0; i < this.clients.size(); i++) {
            WeakPair<T, Object> clientEntry = this.clients.get(i);
            if (clientEntry == null) {
                continue;
            }

            // The same client object is ignored on a second registration, even under a different
            // caller.
            if (!clientEntry.isGone() && clientEntry.getClient() == client) {
                // must not have more instances of a Client within a Module
                logger.warn("registerClient({}) - already registered",
                        clientEntry);
                return;
            }
        }

        WeakPair<T, Object> clientEntry = new WeakPair<>(client, caller);

        logger.warn("registerClient({})", clientEntry);
        synchronized (clients) {
            clients.add(clientEntry);
        }
    }

    /**
     * Unregisters a client object so it will not receive client callEach anymore
     */
    @Override
    public void unregisterClient(T client) {
        // Only the first matching slot is cleared. A client that is not found only produces a
        // warning.
        for (int i = 0; i < clients.size(); i++) {
            if (clients.get(i) != null && clients.get(i).getClient() == client) {
                logger.debug("unregisterClient({})", client);
                synchronized (clients) {
                    clients.set(i, null);
                }
                return;
            }
        }
        logger.warn("unregisterClient({}) - not found", client);
    }

    @Override
    public T getClient() {
        return broadcastProxy;
    }

    /**
     * Both references are strong and isGone() is always false, so an entry leaves only through
     * unregisterClient.
     */
    static class WeakPair<K, V> extends AbstractMap.SimpleEntry<K, V> {
        public WeakPair(K client, V caller) {
            super(client, caller);
        }

        K getClient() {
            return getKey();
        }

        V getCaller() {
            return getValue();
        }

        boolean isGone() {
            return false;
        }
    }
}
