/*
 * Keeps a process-wide map from module interfaces to providers, and hands out proxies through
 * which callers reach those modules. Modules come in through three kinds of registration. Plain
 * objects are called on their own single-thread executor, or through a plain proxy when they are
 * direct. Classes are built lazily by a factory the first time getProxy needs them. Android
 * services or receivers listed in the package are reached by sending intents. getProxy builds one
 * proxy per (target, interface) pair, caches it, and can register a client on it for callbacks,
 * while executorsByTarget picks the thread for each target; registration must come before the
 * first getProxy for that interface.
 */
package net.obralix.infra;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import net.jalnero.junos.pulse.android.util.Log;

final public class ModuleRegistry {
    private static Logger log = CommonUtils.getCallerLogger();

    /** stack of the original registration, reported on re-registration */
    private static HashMap<Class<? extends ModuleApi>, Throwable> registrationStacks = new HashMap<>();

    /**
     * Set true by the first registerAndroidComponents call that gets past the unit-test check,
     * before the package scan, so every later call returns at once.
     */
    private static boolean initialized;

    /**
     * Its monitor serialises registerAndroidComponents; once the scan finishes it is set to true
     * and notified, for any thread waiting on it.
     */
    private static final AtomicBoolean initLock = new AtomicBoolean();

    /** (target, module interface) -> proxy */
    private static HashMap<ProxyKey, ModuleApi> proxyCache = new HashMap<>();

    /**
     * Interface -> provider that builds proxies; filled by the register methods and by getProxy
     * when it first creates a factory-made module. getProxy consults factories only when no
     * provider exists yet.
     */
    private static HashMap<Class<? extends ModuleApi>, ModuleProvider> providers = new HashMap<>();
    /**
     * Interface -> factory for classes registered with registerModuleClass; the entry stays after
     * the module is created, so the pojo and factory paths keep rejecting a second registration of
     * that interface.
     */
    private static HashMap<Class<? extends ModuleApi>, DirectModuleFactory> factories =
            new HashMap<>();

    /**
     * Resolves the constructor and both interfaces now, so a class with no matching constructor or
     * no client interface fails at registration. The instance itself is built only when getProxy
     * first asks for the interface, using the captured args.
     */
    public static void registerModuleClass(Class<? extends BaseModule> moduleType, Object... args) {
        // Chosen by argument count only: two args pick the first public two-parameter constructor,
        // and a type mismatch surfaces later as a RuntimeException from createInstance.
        final Constructor constructor = findPublicConstructor(moduleType, args);
        final Class<? extends ModuleApi> moduleInterface = findModuleInterface(moduleType);
        Class<? extends ClientInterface> clientInterface = findClientInterface(moduleInterface);

        // the module is instantiated lazily, on first use
        registerFactory(
                new DirectModuleFactory(moduleInterface, clientInterface) {
                    @Override
                    protected BaseModule createInstance() {
                        try {
                            BaseModule module = (BaseModule) constructor.newInstance(args);

                            // Direct modules get the throwing directExecutor; every other module
                            // gets its own single-thread executor named after its module
                            // interface, which PojoModuleProvider later looks up through
                            // getExecutorFor.
                            if (module instanceof ModuleSubInterface) {

                                ModuleRegistry.setExecutorForTarget(module, directExecutor);
                            } else {
                                ModuleRegistry.setExecutorForTarget(
                                        module,
                                        TaskExecutors.createNamedExecutor(
                                                ModuleRegistry.getModuleName(module)));
                            }

                            return module;
                        } catch (Exception ex) {
                            // Reflection failures, including exceptions thrown by the constructor,
                            // reach the getProxy caller unchecked.
                            throw new RuntimeException(ex);
                        }
                    }
                });
    }

    /** Caches names by class. */
    static HashMap<Class, String> classNameCache = new HashMap<>();

    /**
     * Gives a display name for logs and thread names. A String comes back as is and null gives
     * null; anything else is named by its class through getModuleName(Class), with the result
     * cached per class. getProxy also seeds this cache, so a client's class is named after its
     * target.
     */
    public static String getModuleName(Object obj) {
        if (obj instanceof String) return obj.toString();
        if (obj == null) return null;

        String name = classNameCache.get(obj.getClass());
        if (name != null) return name;
        name = getModuleName(obj.getClass());
        if (name != null) classNameCache.put(obj.getClass(), name);
        return name;
    }

    public final static Executor directExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            throw new IllegalStateException("direct module. shouldn't use Executor");
        }

        @Override
        public String toString() {
            return "cDirectExecutorStub";
        }
    };

    /**
     * Returns a proxy for the module API, cached per target and interface. Direct modules are
     * called through a plain proxy, other modules through an async proxy.
     *
     * @param target a user
     * @param client when set, it is registered as the eventListener of the target.
     */
    public static <T extends ModuleApi> T getProxy(
            Object target, Class<T> moduleApi, ClientInterface client) {
        log.trace("getProxy {} caller={} client={}", moduleApi.getSimpleName(), getModuleName(target), client);
        if (client != null) {
            // the client's class is named after the target
            classNameCache.put(client.getClass(), getModuleName(target));
        }

        // Activities and fragments are keyed by class, not instance, so a recreated activity of
        // the same class gets the proxy cached for the earlier instance; other targets get one
        // proxy per instance, compared with equals.
        Object proxyTarget =
                (target instanceof Activity
                                || target instanceof Fragment
                                || target instanceof androidx.fragment.app.Fragment)
                        ? target.getClass()
                        : target;

        ProxyKey key = new ProxyKey(proxyTarget, moduleApi);
        ModuleApi m;
        // Lookup, lazy module creation and cache insert share one lock, so two threads asking at
        // the same moment create a factory-made module only once and share one proxy.
        synchronized (proxyCache) {
        m = proxyCache.get(key);
        if (m == null && !providers.containsKey(moduleApi) && factories.containsKey(moduleApi)) {
            // create the module on first use
            BaseModule module = factories.get(moduleApi).create();
            // The new module is then served exactly like one registered through
            // registerPojoModule.
            providers.put(moduleApi, new PojoModuleProvider(module, moduleApi));
        }

        if (m == null) {
            ModuleProvider provider = providers.get(moduleApi);
            // Reached when the interface was never registered, or when its component was not
            // registered by registerAndroidComponents.
            if (provider == null) {
                throw new IllegalArgumentException("No module for " + moduleApi);
            }

            // The real target, not the class key, is passed on, so for an activity the proxy
            // records whichever instance asked first.
            m = provider.createModule(target);
            proxyCache.put(key, m);
        }
        }

        // Client registration runs on every call that passes a client, even when the proxy came
        // from the cache.
        if (client != null) {
            // The executor for a target is chosen once. A thread with a Looper gets callbacks
            // posted to it through a Handler; otherwise the target gets a single-thread executor
            // named after it.
            if (!executorsByTarget.containsKey(target)) {
                if (Looper.myLooper() != null) {
                    setExecutorForTarget(target, TaskExecutors.createMainThreadExecutor());
                } else {
                    setExecutorForTarget(
                            target, TaskExecutors.createNamedExecutor(getModuleName(target)));
                }
            }

            // Every provider builds proxies that also implement ClientBroadcast, which is what
            // lets this cast hold.
            ClientBroadcast proxyClient = (ClientBroadcast) m;
            proxyClient.registerClient(target, client);
            proxyForClient.put(client, proxyClient);
            // remember the first proxy for each client class, used when unregistering a client
            // that has no proxy of its own recorded
            if (!clientInterfaces.containsKey(client.getClass())) {
                clientInterfaces.put(client.getClass(), proxyClient);
            }
        }

        return (T) m;
    }

    /** cache eventListener ( user's client) class -&gt; Proxy */
    private static HashMap<Class<? extends ClientInterface>, ClientBroadcast<? extends ClientInterface>>
            clientInterfaces = new HashMap<Class<? extends ClientInterface>, ClientBroadcast<? extends ClientInterface>>();

    /** user's client -&gt; the proxy it was registered through */
    private static WeakHashMap<ClientInterface, ClientBroadcast> proxyForClient = new WeakHashMap<>();

    /**
     * Target -> executor for calls into that target; weak keys let an entry disappear once its
     * target is no longer referenced elsewhere.
     */
    private static WeakHashMap<Object, Executor> executorsByTarget = new WeakHashMap<>();

    /**
     * Throws instead of returning null, so a pojo module with no executor fails as soon as its
     * async proxy is created.
     */
    static Executor getExecutorFor(Object target) {
        Executor executor = executorsByTarget.get(target);
        if (executor == null) {
            throw new IllegalArgumentException("No executor for " + target);
        }
        return executor;
    }

    /**
     * Sets the executor used for calls to the given target.
     */
    public static void setExecutorForTarget(Object target, Executor executor) {
        // Replaces any executor already set for the target.
        synchronized (executorsByTarget) {
            executorsByTarget.put(target, executor);
            log.debug("setExecutorForTarget {}, {}", target, executor);
        }
    }


    /**
     * Unregister proxy client that was previously registered.
     */
    public static <T extends ClientInterface> void unregisterClient(T client) {
        // A null client is ignored.
        if (client == null) {
            return;
        }
        // The proxy the client was registered through; else, by the client's class, the first proxy
        // getProxy recorded for that class.
        ClientBroadcast proxyClient = proxyForClient.remove(client);
        if (proxyClient == null) {
            proxyClient = clientInterfaces.get(client.getClass());
        }
        if (proxyClient == null) {
            log.warn("Attempt to unregisterProxyClient not registered: {}", client);
            return;
        }
        log.debug("unregisterProxyClient({})", client);
        // The client's mapping was removed first, so unregistering the same client a second time
        // falls back to the lookup by class.
        proxyClient.unregisterClient(client);
    }

    /**
     * Both the module interface and the client interface are derived from the module's class.
     */
    public static void registerPojoModule(BaseModule module) {
        registerPojoModule(module, null, null);
    }

    /**
     * getConstructors lists public constructors in no specified order, so with several of equal
     * arity the pick is whatever reflection returns first.
     */
    private static Constructor findPublicConstructor(
            Class<? extends BaseModule> moduleType, Object[] args) {
        Constructor[] constructors = moduleType.getConstructors();
        for (Constructor c : constructors)
            if (Modifier.isPublic(c.getModifiers())
                    && c.getParameterTypes().length == args.length) return c;

        throw new IllegalArgumentException(
                "no public constructor with " + args.length + " args  in " + moduleType);
    }

    /**
     * Stores only the factory; no instance exists until getProxy. A duplicate interface fails,
     * with the first registration's stack as the cause.
     */
    public static void registerFactory(DirectModuleFactory directModuleFactory) {
        Class moduleInterface = directModuleFactory.moduleClass;
        if (factories.containsKey(moduleInterface) || providers.containsKey(moduleInterface))
            throw new IllegalStateException(
                    "Attempt to re-register module for " + moduleInterface,
                    registrationStacks.get(moduleInterface));
        factories.put(moduleInterface, directModuleFactory);
        // fillInStackTrace captures this call site; it serves only as the cause of a later
        // re-registration error.
        registrationStacks.put(moduleInterface, new Throwable("origcall").fillInStackTrace());
    }

    /** Register a pojoModule */
    public static <T extends ModuleApi> void registerPojoModule(
            BaseModule module,
            Class<T> moduleInterface,
            Class<? extends ClientInterface> clientInterface) {
        // When omitted, the interface is the single module interface the class implements
        // directly.
        if (moduleInterface == null) {
            moduleInterface = (Class<T>) getModuleInterface(module);
        }
        // ModuleSubInterface modules are registered as direct modules instead, so they never get
        // an async proxy.
        if (module instanceof ModuleSubInterface) {
            registerPojoDirectModule(module, moduleInterface, clientInterface);
            return;
        }
        if (clientInterface == null) {
            clientInterface = findClientInterface(moduleInterface);
        }
        log.debug("registerPojoModule {}: {} {} {}", getModuleName(module), module.getClass().getSimpleName(), module, clientInterface);
        // This runs before the duplicate check, so an explicit interface that the module does not
        // implement fails with IllegalArgumentException.
        if (!moduleInterface.isAssignableFrom(module.getClass()))
            throw new IllegalArgumentException(module + " must implement " + moduleInterface);
        if (providers.containsKey(moduleInterface) || factories.containsKey(moduleInterface)) {
            throw new IllegalStateException(
                    "Attempt to re-register module for " + moduleInterface,
                    registrationStacks.get(moduleInterface));
        }
        // The module gets its client proxy for callbacks before any caller can reach it.
        module.setClientBroadcast(ClientRegistry.createClientProxy(module, clientInterface));
        providers.put(moduleInterface, new PojoModuleProvider(module, moduleInterface));

        // Each pojo module runs on one thread named after its interface; a module implementing
        // FooApi runs on a thread named FooApi.N, and PojoModuleProvider queues every call there.
        setExecutorForTarget(module, TaskExecutors.createNamedExecutor(getModuleName(module)));
        registrationStacks.put(moduleInterface, new Throwable("origcall").fillInStackTrace());
    }

    /**
     * Walks outward through declaring classes, so a class nested inside a module implementation is
     * named after that module's interface. The first BaseModule with a direct module interface
     * gives that interface's simple name; if none is found, the full class name is returned.
     */
    public static String getModuleName(Class impl) {
        Class itf;
        Class current = impl;
        do {
            if (BaseModule.class.isAssignableFrom(current)) {
                itf = findModuleInterface(current);
                if (itf != null) return itf.getSimpleName();
            }
            current = current.getDeclaringClass();
        } while (current != null);
        return impl.getName();
    }

    /** finds the only directly implemented interface that extends ModuleApi */
    static Class<? extends ModuleApi> findModuleInterface(Class<?> impl) {
        // getInterfaces lists only interfaces declared on this class, not on its superclasses, so
        // a module that inherits its interface yields null.
        Class<?>[] interfaces = impl.getInterfaces();
        Class<? extends ModuleApi> moduleInterface = null;
        for (Class<?> o : interfaces)
            if (ModuleApi.class.isAssignableFrom(o) && o != ModuleApi.class) {
                if (moduleInterface != null)
                    throw new IllegalArgumentException(
                            impl + " implements 2 IModules: " + moduleInterface + " and " + o);
                moduleInterface = (Class<? extends ModuleApi>) o;
            }
        return moduleInterface;
    }

    /** Register a DirectPojoModule. */
    public static <T extends ModuleApi> void registerPojoDirectModule(
            BaseModule module,
            Class<T> moduleInterface,
            Class<? extends ClientInterface> clientInterface) {
        log.debug("registerPojoDirectModule {}: {} {} {}", getModuleName(module), module.getClass().getSimpleName(), module, clientInterface);
        if (moduleInterface == null) {
            moduleInterface = (Class<T>) getModuleInterface(module);
        }

        if (clientInterface == null) {
            clientInterface = findClientInterface(moduleInterface);
        }

        // Only ModuleSubInterface or IDirectModule implementations may be served without an
        // executor.
        if (!(module instanceof ModuleSubInterface || module instanceof IDirectModule)) {
            throw new IllegalArgumentException(
                    "registerDirectPojoModule: "
                            + module.getClass().getSimpleName()
                            + " doesn't implement IDirectModule");
        }

        module.setClientBroadcast(ClientRegistry.createClientProxy(module, clientInterface));

        // Direct modules use DirectModuleProvider together with the throwing directExecutor, so
        // their proxies never queue calls.
        providers.put(moduleInterface, new DirectModuleProvider(module, moduleInterface));
        setExecutorForTarget(module, directExecutor);
        registrationStacks.put(moduleInterface, new Throwable("origcall").fillInStackTrace());
    }

    /**
     * Returns the module's client interface.
     */
    static <T extends ModuleApi> Class<? extends ClientInterface> findClientInterface(Class<T> moduleInterface) {
        Class<? extends ClientInterface> clientInterface = null;

        // Only member types declared inside the module interface are searched; exactly one nested
        // interface extending ClientInterface is required, and none or two throw.
        Class<?>[] clients = moduleInterface.getDeclaredClasses();
        if (clients != null)
            for (Class<?> o : clients) {
                if (o.isInterface()
                        && ClientInterface.class.isAssignableFrom(o)
                        && o != ClientInterface.class) {
                    if (clientInterface != null)
                        throw new IllegalArgumentException(
                                moduleInterface + " has 2 clients: both " + clientInterface + " and " + o);
                    clientInterface = (Class<? extends ClientInterface>) o;
                }
            }
        if (clientInterface == null)
            throw new IllegalArgumentException("No client interface for " + moduleInterface);

        return clientInterface;
    }

    /**
     * Finds the single module interface.
     */
    static Class<?> getModuleInterface(Object user) {
        Class<?> moduleInterface = findModuleInterface(user.getClass());
        if (moduleInterface == null)
            throw new IllegalArgumentException("Not implementing a module: " + user);

        return moduleInterface;
    }

    /**
     * Invocation handler of proxies for modules implemented by Android components.
     */
    private static class ClientProxyHandler implements InvocationHandler {
        /**
         * Client -> Runnable returned by BroadcastBridge.registerListener that undoes that
         * registration; each proxy has its own handler, so this map covers one caller's proxy.
         */
        private HashMap<ClientInterface, Runnable> registrations = new HashMap<>();

        /**
         * A service gets a ServiceIntentSender and a receiver a BroadcastIntentSender; the
         * caller's module name becomes the sender's source name.
         */
        public ClientProxyHandler(Object target, String uiIntfName, boolean service,
                                  Context context, Class<? extends ClientInterface> userIFClass, ComponentName cn) {
            this.context = context;
            String callerName = getModuleName(target);
            if (service) {
                sender = new ServiceIntentSender(context, callerName, uiIntfName, cn);
            } else {
                sender = new BroadcastIntentSender(context, callerName, uiIntfName, cn);
            }
            this.userIFClass = userIFClass;
        }

        private Context context;
        private final IntentSender sender;
        private final Class<? extends ClientInterface> userIFClass;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Dispatch goes by method name alone: toString, registerClient and unregisterClient
            // are handled here, and everything else becomes an intent.
            if (method.getName().equals("toString")) {
                return toString();
            } else if (method.getName().equals("registerClient")) {
                // Arguments follow registerClient(target, client); the target is not used, because
                // the listener is keyed by the client alone.
                Object target = args[0];
                ClientInterface userCif = (ClientInterface) args[1];

                Runnable unregister = BroadcastBridge.registerListener(context, userIFClass, userCif);

                registrations.put(userCif, unregister);
                return null;
            }else if (method.getName().equals("unregisterClient")) {
                ClientInterface userCif = (ClientInterface) args[0];
                Runnable runnable = registrations.remove(userCif);
                if(runnable != null){
                    // Runs the undo Runnable recorded at registration; a client never registered
                    // here, or already removed, is only logged.
                    runnable.run();
                }else {
                    log.warn("unable to unregisterClient({})", userCif);
                }
                return null;
            } else {
                // The call leaves as an intent and the proxy returns null, so the caller never
                // gets a result back from the component.
                sender.dispatch(method, args);
                return null;
            }
        }
    }

    /**
     * Each caller gets a new ProxyFactory.newProxy around the same module instance, built with the
     * interceptor and no executor.
     */
    private static class DirectModuleProvider implements ModuleProvider {
        private final BaseModule module;
        private final Class<? extends ModuleApi> moduleInterface;

        public DirectModuleProvider(BaseModule module, Class<? extends ModuleApi> moduleInterface) {
            this.module = module;
            this.moduleInterface = moduleInterface;
        }

        @Override
        public ModuleApi createModule(Object user) {
            return ProxyFactory.newProxy(
                    ProxyFactory.interceptor, log,
                    user, module, moduleInterface, ClientBroadcast.class);
        }
    }

    private static class PojoModuleProvider implements ModuleProvider {
        private final BaseModule module;
        private final Class<? extends ModuleApi> moduleInterface;

        public PojoModuleProvider(BaseModule module, Class<? extends ModuleApi> moduleInterface) {
            this.module = module;
            this.moduleInterface = moduleInterface;
        }

        @Override
        public ModuleApi createModule(Object caller) {
            // Checked here as well because getProxy wraps factory-made modules in this provider,
            // and those may be ModuleSubInterface.
            if (module instanceof ModuleSubInterface) {
                return ProxyFactory.newProxy(
                        ProxyFactory.interceptor,
                        log,
                        caller,
                        module,
                        moduleInterface,
                        ClientBroadcast.class);
            }
            // Other modules get an async proxy that hands each call to the module's own executor.
            return ProxyFactory.newAsyncProxy(
                    getExecutorFor(module),
                    log,
                    caller,
                    module,
                    moduleInterface,
                    ClientBroadcast.class);
        }
    }

    /** Provides proxies for modules implemented by Android services or receivers. */
    private static class ServiceModuleProvider implements ModuleProvider {
        private final Context context;
        private final boolean isService;
        private final ComponentName component;
        private final Class<? extends ModuleApi> moduleClass;
        private final Class<? extends ClientInterface> clientInterface;
        private final String interfaceName;

        public ServiceModuleProvider(
                Context context,
                boolean isService,
                ComponentName component,
                Class<? extends ModuleApi> moduleClass,
                Class<? extends ClientInterface> clientInterface) {
            this.context = context;
            this.isService = isService;
            this.component = component;
            this.moduleClass = moduleClass;
            this.clientInterface = clientInterface;
            // Computed once; it only appears as the receiving side's name in the dispatch log.
            interfaceName = getModuleName(moduleClass);
        }

        /** user is the caller; its name is used as the sender name of the intents. */
        @Override
        public ModuleApi createModule(Object user) {
            // Each caller gets a new handler and intent sender; the proxy implements
            // ClientBroadcast next to the module interface, so getProxy can register clients on
            // it.
            ClientProxyHandler proxyIH =
                    new ClientProxyHandler(
                            user, interfaceName, isService, context, clientInterface, component);
            return (ModuleApi)
                    Proxy.newProxyInstance(
                            context.getClassLoader(),
                            new Class[] {ClientBroadcast.class, this.moduleClass},
                            proxyIH);
        }
    }

    interface ModuleProvider {
        public ModuleApi createModule(Object user);
    }

    /** to register */
    public abstract static class DirectModuleFactory {
        final Class<ModuleApi> moduleClass;
        final Class<ClientInterface> clientClass;

        public DirectModuleFactory(
                Class<? extends ModuleApi> moduleInterface, Class<? extends ClientInterface> clientInterface) {
            moduleClass = (Class<ModuleApi>) moduleInterface;
            clientClass = (Class<ClientInterface>) clientInterface;
        }

        protected abstract BaseModule createInstance();

        /**
         * Rejects a null instance or one that does not implement the registered interface, then
         * attaches the client proxy; getProxy calls this at most once per interface, under its
         * lock.
         */
        protected BaseModule create() {
            BaseModule module = createInstance();
            if (module == null || !moduleClass.isAssignableFrom(module.getClass()))
                throw new IllegalArgumentException(
                        "create: invalid module. got "
                                + module
                                + " while expecting "
                                + moduleClass);

            module.setClientBroadcast(ClientRegistry.createClientProxy(module, clientClass));
            return module;
        }
    }

    /** Used as proxyCache key. */
    static class ProxyKey {
        final Class<? extends ModuleApi> type;
        final Object target;

        ProxyKey(Object user, Class<? extends ModuleApi> type) {
            this.type = type;
            this.target = user;
        }

        /**
         * Equality uses the interface and the target's equals, so a class key made for one
         * activity matches the key of any other instance of that activity class.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ProxyKey) {
                ProxyKey other = (ProxyKey) obj;
                if (other.type.equals(type) && other.target.equals(target)) return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // With a target hash of 7 and a type hash of 3 this gives 7 + 93 = 100.
            return target.hashCode() + type.hashCode() * 31;
        }
    }

    /**
     * Registers an Android service or receiver that implements a module.
     *
     * @return true if the component has been registered as a module
     */
    static boolean registerComponent(Context context, ComponentInfo service) {
        log.debug("registerAndroidComponent - " + service);
        // Unit tests
        if (Build.VERSION.SDK_INT == 0) return true;

        Class clazz_;
        try {
            // Loaded by the manifest name; a listed class missing from the class loader is skipped
            // by returning false.
            clazz_ = context.getClassLoader().loadClass(service.name);
        } catch (ClassNotFoundException e) {
            log.debug("registerAndroidComponent: no such class: {}", service.name);
            return false;
        }
        // Only subclasses of BaseAndroidService or BaseAndroidReceiver count as modules;
        // baseService also decides later whether calls go as service intents or as broadcasts.
        boolean baseService = BaseAndroidService.class.isAssignableFrom(clazz_);
        boolean baseReceiver = BaseAndroidReceiver.class.isAssignableFrom(clazz_);
        if (!baseService && !baseReceiver) {
            log.debug("registerAndroidComponent: not our service/provider base class: {}", clazz_);
            return false;
        }

        Class<? extends ModuleApi> moduleInterface;
        Class<? extends ClientInterface> clientInterface;
        // An explicit @ModuleBinding wins; otherwise both interfaces are found by reflection, and
        // a missing client interface throws from findClientInterface.
        ModuleBinding mb = (ModuleBinding) clazz_.getAnnotation(ModuleBinding.class);
        if (mb != null) {
            moduleInterface = mb.value();
            clientInterface = mb.client();
        } else {
            moduleInterface = findModuleInterface(clazz_);
            clientInterface = moduleInterface == null ? null : findClientInterface(moduleInterface);
        }

        // Only reachable without @ModuleBinding, when the class implements no module interface
        // directly.
        if (moduleInterface == null) {
            throw new IllegalArgumentException("missing @ModuleInterface on service: " + clazz_);
        }

        log.debug("registerAndroidModule {}: {} {} {}", getModuleName(clazz_), clazz_, null, clientInterface);

        // One provider is stored per interface, replacing any earlier provider for it.
        ComponentName component = new ComponentName(context, clazz_);
        providers.put(
                moduleInterface,
                new ServiceModuleProvider(
                        context, baseService, component, moduleInterface, clientInterface));
        registrationStacks.put(moduleInterface, new Throwable("origcall").fillInStackTrace());

        return true;
    }

    /**
     * @param context used to get package services information.
     */
    public static void registerAndroidComponents(Context context) {
        // Unit tests
        if (Build.VERSION.SDK_INT == 0) return;

        // The whole scan holds the initLock monitor, so a concurrent second caller waits for it,
        // then returns on the initialized check.
        synchronized (initLock) {
            if (initialized) {
                log.trace("registerAndroidComponents - already called");
                return;
            }
            // Set before scanning, so a failed package lookup below still leaves the registry
            // marked as initialized.
            initialized = true;

            log.debug("registerAndroidComponents");
            PackageInfo me;
            try {
                // services and receivers
                PackageManager packageManager = context.getPackageManager();
                me = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }

            for (ComponentInfo componentInfo[] : new ComponentInfo[][] { me.services, me.receivers, me.providers }) {
                // Arrays the package manager left null are skipped.
                if (componentInfo == null) continue;

                for (ComponentInfo service : componentInfo) {
                    // This local flag only feeds the trace log; it does not touch the static
                    // initialized field, and a component returning false does not stop the scan.
                    boolean initialized = registerComponent(context, service);
                    log.trace("registerAndroidComponent {} - {}", service, initialized);
                }
            }
            // notifyAll is legal here because the initLock monitor is held.
            initLock.set(true);
            initLock.notifyAll();
        }
    }

    // *************************************************************
    // ANDROID Broadcast and single component queue

    static class ServiceIntentSender extends IntentSender {
        public ServiceIntentSender(
                Context context, String srcServiceName, String uiIntfName, ComponentName target) {
            super(context, srcServiceName, uiIntfName, target);
        }
        /**
         * The app's foreground state, as DpcApplication.inForeground holds it: both follow the
         * process lifecycle (started = foreground). Read here from the lifecycle itself, so the
         * registry does not depend on the application class.
         */
        private boolean isAppInForeground() {
            return androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                    .isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED);
        }

        @Override
        void sendIntent(Intent intent) {
            Log.d("sendIntent()::intent = "+intent.toString()+",DpcApplication.sIsAppInBackground="+!isAppInForeground());
            // Below STARTED, the app counts as background and startForegroundService is used, with
            // any exception recorded to Crashlytics and logged, not thrown. In the foreground
            // startService is used, and only a null result is reported.
            if(!isAppInForeground()){
                ComponentName componentName = null;
                try{
                    componentName = context.startForegroundService(intent);
                    // A null ComponentName means the service could not be found; it is reported,
                    // not thrown.
                    if(componentName == null){
                        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("failed to send intent to service(component is null, app in bg) "+intent.toString()+component));
                        log.error("failed to send intent to service(component is null,app in bg) " + intent.toString()+component);
                    }
                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("failed to send intent to service(app in background) "+intent.toString()+"::"+e.getMessage()));
                    log.error("failed to send intent to service(app in background) " + intent.toString()+"::"+e.getMessage());
                }
            }else {
                ComponentName componentName = context.startService(intent);
                if(componentName == null){
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("failed to send intent to service(app in foreground) "+intent.toString()+component));
                    log.error("failed to send intent to service(app in foreground) " + intent.toString()+component);
                }
            }
        }
    }

    static class BroadcastIntentSender extends IntentSender {
        public BroadcastIntentSender(
                Context context, String srcServiceName, String uiIntfName, ComponentName target) {
            super(context, srcServiceName, uiIntfName, target);
            // Construction fails unless exactly one receiver resolves for the component, so a
            // misdeclared receiver fails when its proxy is created, not on the first send.
            if (context.getPackageManager()
                    .queryBroadcastReceivers(new Intent().setComponent(target), 0).size() != 1) {
                throw new IllegalArgumentException("No receiver for " + target);
            }
        }


        @Override
        void sendIntent(Intent intent) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Turns a proxied method call into an explicit intent and sends it; subclasses choose between
     * a service start and a broadcast.
     */
    static abstract class IntentSender {
        protected final Context context;

        /**
         * Holds the caller's name, not the module's: ClientProxyHandler passes the caller name
         * here.
         */
        private final String moduleName;
        private final String interfaceName;
        protected final ComponentName component;

        IntentSender(Context context, String moduleName, String interfaceName, ComponentName pn) {
            this.context = context;
            this.moduleName = moduleName;
            this.interfaceName = interfaceName;
            this.component = pn;
        }

        void dispatch(Method method, Object[] args) {
            // The component is set again after buildIntent, so the intent is explicit whatever
            // buildIntent put in it.
            Intent intent = BroadcastBridge.buildIntent(moduleName, component, method, args);
            log.debug("{}->{} {} {}", moduleName, interfaceName, method.getName(), (CommonUtils.sanitizeArgs(args)));
            intent.setComponent(component);
            sendIntent(intent);
        }

        abstract void sendIntent(Intent intent);
    }


}
