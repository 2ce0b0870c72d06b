/*
 * Keeps a static registry that maps module interfaces to proxy factories, and hands out cached
 * proxies per caller. Modules are registered in one of three ways: as lazy factories
 * (registerModuleClass, registerFactoryModule), as existing instances that are either direct or
 * executor-backed (registerPojoModule, registerDirectPojoModule), or as Android services and
 * receivers found in the app's package info (registerAndroidComponents). getProxy resolves the
 * factory for an interface, turning a lazy factory into a live module on first use, and caches one
 * proxy per caller or per Activity/Fragment class. When a client is passed, getProxy makes sure
 * the caller has an executor and attaches the client to the proxy's broadcast, and
 * unregisterProxyClient later detaches it. Per-object executors live in a weak map written by the
 * registration paths and read when executor-backed proxies are built, so a module must have its
 * executor before its first proxy is created.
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
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/** Internal implementation for module-related methods */
public final class Module {
  /**
   * Set under the called_registerAndroidComponents lock so the package scan runs once;
   * debugClearModules resets it so a later call scans again.
   */
  private static boolean androidRegistered;
  private static Logger logger = PSUtils.getClassLogger();
  // Registration tracking
  private static HashMap<Class<? extends IModule>, Throwable> callfrom = new HashMap<>();
  /**
   * Weak keys let a caller or module that is no longer referenced drop its executor; written by
   * setExecutorForCaller, read by getProxy and getExecutorForTarget.
   */
  private static WeakHashMap<Object, Executor> sExecutorForCaller = new WeakHashMap<>();
  /**
   * Serves both as the monitor for registerAndroidComponents and as its completion flag, which
   * debugWaitForRegisterAndroidComponents waits on.
   */
  private static final AtomicBoolean called_registerAndroidComponents = new AtomicBoolean();
  /**
   * Proxy cache keyed by caller (or caller class) plus interface; getProxy reads and fills it
   * while holding this map's monitor.
   */
  private static HashMap<CallerProxy, IModule> svcProxies = new HashMap<>();

  // Registration data
  private static HashMap<Class<? extends IModule>, ProxyFactory> proxyFactories = new HashMap<>();
  /**
   * Lazy registrations; getProxy consults this only while proxyFactories has no entry for the
   * interface.
   */
  private static HashMap<Class<? extends IModule>, ModuleFactory> moduleFactories = new HashMap<>();
  /**
   * Holds the first broadcast seen per client class, used by unregisterProxyClient only when a
   * client has no per-instance record.
   */
  private static HashMap<Class<? extends IClient>, ClientBroadcast<? extends IClient>> clientToProxy =
      new HashMap<>();
  /**
   * Per-client broadcast record, with weak keys so dropped clients vanish without unregistering.
   */
  private static WeakHashMap<IClient, ClientBroadcast> proxyForClient = new WeakHashMap<>();
  /**
   * Class-to-display-name cache filled by getModuleName, and by getProxy, which stores the
   * caller's name under the client's class.
   */
  static HashMap<Class, String> moduleNames = new HashMap<>();

  /**
   * Only static members; the class is never instantiated.
   */
  private Module() {}

  /** Returns a proxy for accessing M from caller. */
  public static <T extends IModule> T getProxy(Object caller, Class<T> xface, IClient client) {
    logger.trace("getProxy {} caller={} client={}", xface.getSimpleName(), getModuleName(caller), client);
    if (client != null) {
      // After this, getModuleName(client) yields the caller's name instead of the client class
      // name.
      moduleNames.put(client.getClass(), getModuleName(caller));
    }
    Object proxyKey = caller;
    // Keying these by class means a new instance of the same Activity or Fragment class gets the
    // cached proxy, which was built with the first instance passed to createProxy.
    if (caller instanceof Activity
        || caller instanceof ActivityCompat
        || caller instanceof Fragment
        || caller instanceof androidx.fragment.app.Fragment) {
      // Activities and fragments share a single proxy per class.
      proxyKey = caller.getClass();
    }
    CallerProxy callerProxy = new CallerProxy(proxyKey, xface);
    IModule result;
    synchronized (svcProxies) {
      result = svcProxies.get(callerProxy);
      if (result == null) {
        // A factory-registered module is created on the first request for its interface and
        // wrapped in a PojoProxyFactory; later requests find it in proxyFactories and skip this
        // block.
        if (!proxyFactories.containsKey(xface)) {
          ModuleFactory moduleFactory = moduleFactories.get(xface);
          if (moduleFactory != null) {
            BaseModuleImpl svc = moduleFactory.createModule();
            proxyFactories.put(xface, new PojoProxyFactory(svc, xface));
          }
        }
        ProxyFactory proxyFactory = proxyFactories.get(xface);
        if (proxyFactory == null) {
          // Reached when the interface was never registered by any path, or was unregistered.
          throw new IllegalArgumentException("No module for " + xface);
        }
        // The factory gets the real caller, not proxyKey, so Android proxies name the calling
        // object in their logs and intents.
        result = proxyFactory.createProxy(caller);
        svcProxies.put(callerProxy, result);
      }
    }
    if (client != null) {
      // Only the first client registration for a caller picks an executor; one set earlier through
      // setExecutorForCaller is kept.
      if (!sExecutorForCaller.containsKey(caller)) {
        // We are registering client without executor. Two possible cases:
        // A. Running on a Looper thread -- use handler executor.
        // B. Running on non-looper thread, use thread executor for caller.
        Looper looper = Looper.myLooper();
        // A Looper on this thread means client callbacks can be posted through a handler;
        // otherwise a thread executor named after the caller is created.
        if (looper != null) {
          setExecutorForCaller(caller, PSExecutors.handlerExecutor());
        } else {
          setExecutorForCaller(caller, PSExecutors.threadExecutor(getModuleName(caller)));
        }
      }
      // The cast requires every proxy to implement ClientBroadcast; AndroidProxyFactory adds that
      // interface explicitly to its proxies.
      ClientBroadcast broadcast = (ClientBroadcast) result;
      broadcast.registerClient(caller, client);
      // Records which broadcast holds this client instance so unregisterProxyClient can find it
      // directly.
      proxyForClient.put(client, broadcast);
      // Only the first broadcast seen for a client class is kept. unregisterProxyClient uses it
      // only for clients that have no broadcast of their own recorded.
      if (!clientToProxy.containsKey(client.getClass())) {
        // Keep the first client->module mapping.
        clientToProxy.put(client.getClass(), broadcast);
      }
    }
    // Unchecked cast; the factory for xface built the proxy, so it implements xface.
    return (T) result;
  }

  /**
   * Registers a lazy factory that builds clazz through reflection with params the first time
   * getProxy asks for its interface.
   */
  public static void registerModuleClass(Class<? extends BaseModuleImpl> clazz, Object... params) {
    Constructor ctr = findConstructor(clazz, params);
    // Interface and client are resolved now, so a class implementing zero or two module interfaces
    // fails at registration rather than at first use.
    Class xface = findObjectModuleInterface(clazz);
    Class client = findClientInterface(xface);
    ModuleFactory moduleFactory = new ModuleFactory(xface, client) {
      @Override
      protected BaseModuleImpl create() {
        try {
          // Runs inside getProxy; the executor is stored before PojoProxyFactory.createProxy reads
          // it through getExecutorForTarget.
          BaseModuleImpl impl = (BaseModuleImpl) ctr.newInstance(params);
          if (impl instanceof IDirectModule) {
            // Direct modules are called on the caller's thread, so they get the stub that throws
            // if anything tries to schedule work.
            setExecutorForCaller(impl, cDirectExecutorStub);
          } else {
            setExecutorForCaller(impl, PSExecutors.threadExecutor(getModuleName(impl)));
          }
          return impl;
        } catch (Exception e) {
          // Reflection failures, including a constructor whose parameter types do not match
          // params, surface from getProxy wrapped in this exception.
          throw new RuntimeException(e);
        }
      }
    };
    registerFactoryModule(moduleFactory);
  }

  /** Registers existing module instance in library. */
  public static void registerPojoModule(BaseModuleImpl m) {
    registerPojoModule(m, null, null);
  }

  /**
   * Picks the first constructor whose parameter count equals params.length; types are not
   * compared, so with two one-argument constructors whichever the reflection list yields first
   * wins.
   */
  private static Constructor findConstructor(Class clazz, Object[] params) {
    for (Constructor ctr : clazz.getConstructors()) {
      if (!Modifier.isPublic(ctr.getModifiers())) {
        continue;
      }
      if (ctr.getParameterTypes().length != params.length) {
        continue;
      }
      return ctr;
    }
    throw new IllegalArgumentException("no public constructor with " + params.length + " args  in " + clazz);
  }

  /**
   * Rejects an interface already in either map, attaching the first registration's captured stack
   * as the cause.
   */
  public static void registerFactoryModule(ModuleFactory factory) {
    Class xface = factory.xface;
    if (moduleFactories.containsKey(xface) || proxyFactories.containsKey(xface)) {
      throw new IllegalStateException("Attempt to re-register module for " + xface, callfrom.get(xface));
    }
    moduleFactories.put(xface, factory);
    // The stack captured here becomes the cause of the exception when the same interface is
    // registered again.
    callfrom.put(xface, new Throwable("origcall").fillInStackTrace());
  }

  /**
   * Registers existing module instance in library. Direct modules are delegated to
   * {@link #registerDirectPojoModule}.
   */
  public static <T extends IModule> void registerPojoModule(
      BaseModuleImpl m, Class<T> xfaceP, Class<? extends IClient> clientP) {
    // The module interface defaults to the single IModule subinterface the instance's class
    // declares directly.
    Class xface = xfaceP;
    if (xface == null) {
      xface = Module.findObjectModuleInterface(m);
    }
    // Direct modules are diverted before the duplicate check and registered by
    // registerDirectPojoModule instead.
    if (m instanceof IDirectModule) {
      registerDirectPojoModule(m, xface, clientP);
      return;
    }
    Class client = clientP;
    if (client == null) {
      // Should be only one interface in the cls
      client = findClientInterface(xface);
    }
    logger.debug("registerPojoModule {}: {} {} {}", Module.getModuleName(m), m.getClass().getSimpleName(), m, client);
    if (!xface.isAssignableFrom(m.getClass())) {
      throw new IllegalArgumentException(m + " must implement " + xface);
    }
    // An interface may be registered once across both maps; callfrom supplies where the first
    // registration happened.
    if (proxyFactories.containsKey(xface) || moduleFactories.containsKey(xface)) {
      throw new IllegalStateException("Attempt to re-register module for " + xface, callfrom.get(xface));
    }
    // The module gets its client broadcast before any proxy exists, so client registrations made
    // through a proxy have somewhere to go.
    m.setClientBroadcast(PojoClientBroadcast.create(m, client));
    // Unlike factory registration, the proxy factory is available at once and wraps this exact
    // instance.
    proxyFactories.put(xface, new PojoProxyFactory(m, xface));
    // Calls to this module run on a thread executor named after its interface.
    setExecutorForCaller(m, PSExecutors.threadExecutor(getModuleName(m)));
    callfrom.put(xface, new Throwable("origcall").fillInStackTrace());
  }

  /** Registers existing direct module instance in library. */
  public static <T extends IModule> void registerDirectPojoModule(
      BaseModuleImpl m, Class<T> xfaceP, Class<? extends IClient> clientP) {
    logger.debug("registerPojoDirectModule {}: {} {} {}", Module.getModuleName(m), m.getClass().getSimpleName(), m, clientP);
    Class xface = xfaceP;
    if (xface == null) {
      xface = Module.findObjectModuleInterface(m);
    }
    Class client = clientP;
    if (client == null) {
      // Should be only one interface in the cls
      client = findClientInterface(xface);
    }
    if (!(m instanceof IDirectModule)) {
      throw new IllegalArgumentException("registerDirectPojoModule: " + m.getClass().getSimpleName() + " doesn't implement IDirectModule");
    }
    m.setClientBroadcast(PojoClientBroadcast.create(m, client));
    // Proxies from this factory call the instance on the calling thread instead of posting to an
    // executor.
    proxyFactories.put(xface, new DirectProxyFactory(m, xface));
    // The stub makes any attempt to route a direct module through an executor fail loudly.
    setExecutorForCaller(m, Module.cDirectExecutorStub);
    callfrom.put(xface, new Throwable("origcall").fillInStackTrace());
  }

  /** Should be only one client interface in the interface. Will throw exception otherwise. */
  static <T extends IModule> Class<? extends IClient> findClientInterface(Class<T> xface) {
    // Scans the nested types of the module interface for interfaces extending IClient other than
    // IClient itself; for IFoo declaring interface Client extends IClient, the result is
    // IFoo.Client.
    Class client = null;
    Class[] classes = xface.getDeclaredClasses();
    if (classes != null) {
      for (Class cls : classes) {
        if (cls.isInterface() && IClient.class.isAssignableFrom(cls)) {
          if (cls != IClient.class) {
            // A second matching nested interface makes the choice ambiguous, so it throws.
            if (client != null) {
              throw new IllegalArgumentException(
                  xface + " has 2 clients: both " + client + " and " + cls);
            } else {
              client = cls;
            }
          }
        }
      }
    }
    if (client == null) {
      throw new IllegalArgumentException("No client interface for " + xface);
    }
    return client;
  }

  /**
   * Object variant that turns "no module interface" into an exception instead of null.
   */
  static Class<?> findObjectModuleInterface(Object m) {
    Class xface = findObjectModuleInterface(m.getClass());
    if (xface == null) {
      throw new IllegalArgumentException("Not implementing a module: " + m);
    }
    return xface;
  }

  /**
   * Checks only interfaces declared directly on cls, not those of superclasses; for class Impl
   * extends Base where only Base implements IFoo, the result is null.
   */
  static Class<? extends IModule> findObjectModuleInterface(Class<?> cls) {
    Class result = null;
    for (Class xface : cls.getInterfaces()) {
      if (IModule.class.isAssignableFrom(xface) && xface != IModule.class) {
        if (result != null) {
          // Two module interfaces on one class would make the registry key ambiguous.
          throw new IllegalArgumentException(cls + " implements 2 IModules: " + result + " and " + xface);
        } else {
          result = xface;
        }
      }
    }
    return result;
  }

  /** Removes the module's proxy factory and all proxies created for it. */
  public static <T extends IModule> void unregisterPojoModule(Class<T> xface) {
    logger.debug("unregisterPojoModule {}", xface);
    if (!proxyFactories.containsKey(xface)) {
      throw new IllegalArgumentException("not registered: " + xface);
    }
    // Drops every cached proxy for this interface so the next getProxy builds a fresh one from
    // whatever is registered then.
    for (Iterator<CallerProxy> iterator = svcProxies.keySet().iterator(); iterator.hasNext(); ) {
      CallerProxy next = iterator.next();
      if (next.xface != xface) {
        continue;
      }
      iterator.remove();
    }
    proxyFactories.remove(xface);
    callfrom.remove(xface);
  }

  /** Unregisters a client previously registered through {@link #getProxy}. */
  public static <T extends IClient> void unregisterProxyClient(T client) {
    // A null client is ignored.
    if (client == null) {
      return;
    }
    // The per-instance record is removed first; without one, the broadcast first recorded for the
    // client's class is used.
    ClientBroadcast t = proxyForClient.remove(client);
    if (t == null) {
      t = clientToProxy.get(client.getClass());
    }
    if (t == null) {
      logger.warn("Attempt to unregisterProxyClient not registered: {}", client);
      return;
    }
    logger.debug("unregisterProxyClient({})", client);
    t.unregisterClient(client);
  }

  /**
   * Returns true when the component was registered, or when not running on Android; returns false
   * when the class cannot be loaded or does not extend one of the two base classes.
   */
  static boolean registerAndroidComponent(Context application, ComponentInfo info) {
    logger.debug("registerAndroidComponent - " + info);
    if (Build.VERSION.SDK_INT==0) {
      // This is not android
      return true;
    }
    Class clsz = null;
    try {
      // Package info gives only the class name, so the class is loaded through the application's
      // class loader.
      clsz = application.getClassLoader().loadClass(info.name);
    } catch (ClassNotFoundException e) {
      logger.debug("registerAndroidComponent: no such class: {}", info.name);
      return false;
    }
    // isService later decides between startService and sendBroadcast for this component's proxies.
    boolean isService = BaseAndroidService.class.isAssignableFrom(clsz);
    boolean isReceiver = BaseAndroidReceiver.class.isAssignableFrom(clsz);
    if (!isService && !isReceiver) {
      logger.debug("registerAndroidComponent: not our service/provider base class: {}", clsz);
      return false;
    }
    Class xface = null; // This is the module interface
    Class client = null; // This is the client interface
    // The annotation takes precedence over reflection and also names the client interface.
    ModuleInterface xfaceAnnotation = (ModuleInterface) clsz.getAnnotation(ModuleInterface.class);
    if (xfaceAnnotation != null) {
      xface = xfaceAnnotation.value();
      client = xfaceAnnotation.client();
    } else {
      // Without the annotation, the class must implement exactly one module interface directly,
      // and that interface must declare exactly one client interface.
      xface = findObjectModuleInterface(clsz);
      if (xface != null) {
        // convert interface to client class
        client = findClientInterface(xface);
      }
    }
    if (xface == null) {
      throw new IllegalArgumentException("missing @ModuleInterface on service: " + clsz);
    }
    logger.debug("registerAndroidModule {}: {} {} {}", Module.getModuleName(clsz), clsz, null, client);

    // Intents built by the proxies are addressed to this component in the application's package.
    ComponentName serviceComponent = new ComponentName(application, clsz);
    // Proxies for this interface will turn calls into intents sent to the component instead of
    // calling an object in this process.
    proxyFactories.put(
        xface, new AndroidProxyFactory(application, isService, serviceComponent, xface, client));
    callfrom.put(xface, new Throwable("origcall").fillInStackTrace());
    return true;
  }

  /** Call it in Application.onCreate. */
  public static void registerAndroidComponents(Context application) {
    if (Build.VERSION.SDK_INT==0) {
      // This is not android
      return;
    }
    // Locking the same object that debugWaitForRegisterAndroidComponents waits on lets the
    // notifyAll below reach the waiters.
    synchronized (called_registerAndroidComponents) {
      // A second call returns here, even if the first one returned early on a lookup failure.
      if (androidRegistered) {
        logger.trace("registerAndroidComponents - already called");
        return;
      }
      androidRegistered = true;
      logger.debug("registerAndroidComponents");

      PackageInfo info = null;
      try {
        // Only services and receivers are requested, so info.providers is expected to be null and
        // is skipped by the null check below.
        info =
                application
                        .getPackageManager()
                        .getPackageInfo(
                                application.getPackageName(),
                                PackageManager.GET_SERVICES
                                        | PackageManager.GET_RECEIVERS);
      } catch (PackageManager.NameNotFoundException e) {
        // On this early return the completion flag stays false, so
        // debugWaitForRegisterAndroidComponents times out and throws.
        return;
      }
      ComponentInfo[][] componentInfosArray =
              new ComponentInfo[][]{info.services, info.receivers, info.providers};
      for (ComponentInfo[] componentInfos : componentInfosArray) {
        if (componentInfos == null) {
          continue;
        }
        for (ComponentInfo componentInfo : componentInfos) {
          boolean registered = registerAndroidComponent(application, componentInfo);
          logger.trace("registerAndroidComponent {} - {}", componentInfo, registered);
        }
      }
      // Set and notified while holding the lock, so a woken waiter sees true when it rechecks.
      called_registerAndroidComponents.set(true);
      called_registerAndroidComponents.notifyAll();
    }
  }

  /**
   * Clears registrations and caches but leaves sExecutorForCaller, moduleNames and the completion
   * flag untouched.
   */
  public static void debugClearModules() {
    logger.debug("debugClearModules");
    svcProxies.clear();
    proxyFactories.clear();
    moduleFactories.clear();
    callfrom.clear();
    clientToProxy.clear();
    proxyForClient.clear();
    // Lets a following registerAndroidComponents scan the package again.
    androidRegistered = false;
  }

  /** Waits until registerAndroidComponents has completed. */
  public static void debugWaitForRegisterAndroidComponents() {
    if (Build.VERSION.SDK_INT==0) {
      // not android
      return;
    }
    synchronized (called_registerAndroidComponents) {
      // Once a scan has completed, this returns at once, including after debugClearModules.
      if (called_registerAndroidComponents.get()) {
        // Good - we already called it.
        return;
      }
      try {
        // One timed wait of up to 2000 ms; an early wakeup or interrupt falls through to the
        // check, which throws if the flag is still unset.
        called_registerAndroidComponents.wait(2000);
      } catch (InterruptedException e) {
        // we will check that it is not set next and throw
      }
      if (!called_registerAndroidComponents.get()) {
        throw new IllegalStateException("timed out waiting for registerAndroidComponents");
      }
    }
  }

  /** For debug code. Enumerates the components currently registered in Module. */
  public static List<Class<? extends IModule>> debugGetComponents(boolean androidOnly) {
    Vector<Class<? extends IModule>> result = new Vector<>();
    // Only proxyFactories is scanned, so a factory-registered module that getProxy has not yet
    // created is absent from the result.
    for (Class xface : proxyFactories.keySet()) {
      ProxyFactory proxyFactory = proxyFactories.get(xface);
      // With androidOnly set, only components registered from package info are kept.
      if (androidOnly && !(proxyFactory instanceof AndroidProxyFactory)) {
        continue;
      }
      result.add(xface);
    }
    return result;
  }

  /**
   * Strings pass through as names and null gives null; other objects are named by class, with the
   * result cached in moduleNames.
   */
  public static String getModuleName(Object obj) {
    if (obj instanceof String) {
      return obj.toString();
    }
    if (obj == null) {
      return null;
    }
    String moduleName = moduleNames.get(obj.getClass());
    if (moduleName != null) {
      return moduleName;
    }
    moduleName = getModuleName(obj.getClass());
    if (moduleName != null) {
      moduleNames.put(obj.getClass(), moduleName);
    }
    return moduleName;
  }

  public static String getModuleName(Class clazz) {
    // Walks outward through declaring classes, so a member class nested in a module implementation
    // reports that module's interface name; for Impl.Handler inside Impl implementing IFoo, the
    // result is "IFoo".
    for (Class cls = clazz; cls != null; cls = cls.getDeclaringClass()) {
      if (BaseModuleImpl.class.isAssignableFrom(cls)) {
        Class xface = findObjectModuleInterface(cls);
        if (xface != null) {
          return xface.getSimpleName();
        }
      }
    }
    // Falls back to the fully qualified class name when no enclosing module implementation is
    // found.
    return clazz.getName();
  }

  /** Sets the executor used for calls targeting the given object. */
  public static void setExecutorForCaller(Object obj, Executor executor) {
    synchronized (sExecutorForCaller) {
      // A later call for the same object replaces its executor.
      sExecutorForCaller.put(obj, executor);
      logger.debug("setExecutorForTarget {}, {}", obj, executor);
    }
  }

  /** Returns the executor for caller. */
  @NonNull
  static Executor getExecutorForTarget(Object obj) {
    Executor executor = sExecutorForCaller.get(obj);
    if (executor == null) {
      // Executor-backed proxies cannot be built for a module that never got an executor from a
      // registration path.
      throw new IllegalArgumentException("No executor for " + obj);
    }
    return executor;
  }

  /**
   * Cache key for svcProxies pairing a caller (or caller class) with a module interface.
   */
  static class CallerProxy {
    final Class<? extends IModule> xface;
    final Object caller;

    CallerProxy(Object caller, Class<? extends IModule> xface) {
      this.xface = xface;
      this.caller = caller;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof CallerProxy)) {
        return false;
      }
      CallerProxy other = (CallerProxy) o;
      // Both parts must be equal; a Class key compares by identity, so all instances of one
      // Activity class share an entry.
      return other.xface.equals(xface) && other.caller.equals(caller);
    }

    @Override
    public int hashCode() {
      // Combines both parts so the same caller with different interfaces lands in different
      // buckets.
      return caller.hashCode() + (xface.hashCode() * 31);
    }
  }

  /**
   * One implementation per registration style: Android component, direct module, or
   * executor-backed module.
   */
  interface ProxyFactory {
    /** Returns a proxy for implementation of I */
    IModule createProxy(Object caller);
  }

  /** Creates proxies that forward module calls as intents to an Android component. */
  private static class AndroidProxyFactory implements ProxyFactory {
    private final Context ctx;
    private final boolean isService;
    private final ComponentName serviceComponent;
    private final Class<? extends IModule> xface;
    private final Class<? extends IClient> clientXface; // null if no client
    private final String targetName;

    public AndroidProxyFactory(
        Context ctx,
        boolean isService,
        ComponentName serviceComponent,
        Class<? extends IModule> xface,
        Class<? extends IClient> clientXface) {
      this.ctx = ctx;
      this.isService = isService;
      this.serviceComponent = serviceComponent;
      this.xface = xface;
      this.clientXface = clientXface;
      // Resolves to the Class overload of getModuleName; for an interface not nested in a module
      // implementation this is its fully qualified name.
      targetName = getModuleName(xface);
    }

    @Override
    public IModule createProxy(Object caller) {
      // Each proxy gets its own handler, so the clients registered through it are tracked per
      // caller proxy.
      InvocationHandler invoker = new AndroidProxyHandler(caller, targetName, isService, ctx, clientXface, serviceComponent);
      return (IModule)
          Proxy.newProxyInstance(
              ctx.getClassLoader(),
              new Class<?>[] {ClientBroadcast.class, xface},
              invoker);
    }
  }

  static class ReceiverBroadcastTarget extends Module.BaseBroadcastTarget {
    public ReceiverBroadcastTarget(
            Context ctx, String callerName, String targetName, ComponentName serviceComponent) {
      super(ctx, callerName, targetName, serviceComponent);
      List<ResolveInfo> intentReceivers =
              ctx.getPackageManager()
                      .queryBroadcastReceivers(new Intent().setComponent(serviceComponent), 0);
      // Construction fails unless exactly one receiver resolves for the component; because this
      // runs inside createProxy, getProxy throws.
      if (intentReceivers.size() != 1) {
        throw new IllegalArgumentException("No receiver for " + serviceComponent);
      }
    }

    @Override
    void sendIntent(Intent intent) {
      ctx.sendBroadcast(intent);
    }
  }

  /** Dispatches intents to a listening android service. */
  static class ServiceBroadcastTarget extends Module.BaseBroadcastTarget {
    public ServiceBroadcastTarget(
            Context ctx, String callerName, String targetName, ComponentName serviceComponent) {
      super(ctx, callerName, targetName, serviceComponent);
    }

    @Override
    void sendIntent(Intent intent) {
      // A null from startService means no service was started; the failure is recorded and logged,
      // and the caller is not told.
      if (ctx.startService(intent) == null) {
        FirebaseCrashlytics.getInstance().recordException(
                new RuntimeException("failed to send intent to service " + serviceComponent));
        logger.error("failed to send intent to service " + serviceComponent);
      }
    }
  }

  /**
   * Converts method calls into intents and dispatches them to an android component.
   */
  abstract static class BaseBroadcastTarget {
    protected final Context ctx;
    private final String callerName;
    private final String targetName;
    protected final ComponentName serviceComponent;

    BaseBroadcastTarget(
            Context ctx, String callerName, String targetName, ComponentName serviceComponent) {
      this.ctx = ctx;
      this.callerName = callerName;
      this.targetName = targetName;
      this.serviceComponent = serviceComponent;
    }

    void call(Method method, Object[] arguments) {
      // The intent carries the caller name, the method and its arguments.
      Intent intent =
              ServiceReflectionHelper.toIntent(callerName, serviceComponent, method, arguments);
      // Arguments are filtered before logging.
      logger.debug("{}->{} {} {}", callerName, targetName, method.getName(), PSUtils.excludeSensitiveData(arguments));
      intent.setComponent(serviceComponent);
      sendIntent(intent);
    }

    abstract void sendIntent(Intent intent);
  }

  /** Invocation handler forwarding module calls to an Android component. */
  private static class AndroidProxyHandler implements InvocationHandler {
    private final BaseBroadcastTarget target;
    private Context ctx;
    // Unregister actions for the registered clients.
    private HashMap<IClient, Runnable> unregisterRunnables = new HashMap<>();
    private final Class<? extends IClient> clientXface;

    public AndroidProxyHandler(
        Object caller,
        String targetName,
        boolean isService,
        Context ctx,
        Class<? extends IClient> clientXface,
        ComponentName serviceComponent) {
      this.ctx = ctx;
      String callerName = Module.getModuleName(caller);
      if (isService) {
        target =
            new ServiceBroadcastTarget(ctx, callerName, targetName, serviceComponent);
      } else {
        target =
                new ReceiverBroadcastTarget(ctx, callerName, targetName, serviceComponent);
      }
      this.clientXface = clientXface;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
      // toString is answered by the handler itself instead of being sent as an intent.
      if (method.getName().equals("toString")) {
        return toString();
      } else if (method.getName().equals("registerClient")) {
        Object caller = arguments[0];
        IClient client = (IClient) arguments[1];
        // The client receives module callbacks through a broadcast receiver; the returned action
        // undoes that registration.
        Runnable unregister =
            ServiceReflectionHelper.registerBroadcastReceiverClient(ctx, clientXface, client);
        unregisterRunnables.put(client, unregister);
        return null;
      } else if (method.getName().equals("unregisterClient")) {
        IClient client = (IClient) arguments[0];
        Runnable unregister = unregisterRunnables.remove(client);
        // A client that was never registered through this proxy is only logged.
        if (unregister != null) {
          unregister.run();
        } else {
          logger.warn("unable to unregisterClient({})", client);
        }
        return null;
      } else {
        // Any other method becomes an intent, and the caller always gets null back, so return
        // values do not reach it.
        target.call(method, arguments);
        return null;
      }
    }
  }

  /**
   * Creates proxies for a direct module, which call the POJO directly from the calling thread.
   */
  private static class DirectProxyFactory implements ProxyFactory {
    private final BaseModuleImpl svc;
    private final Class<? extends IModule> xface;

    public DirectProxyFactory(BaseModuleImpl svc, Class<? extends IModule> xface) {
      this.svc = svc;
      this.xface = xface;
    }

    @Override
    public IModule createProxy(Object caller) {
      // Same direct strategy that PojoProxyFactory uses for IDirectModule instances.
      return WrapperProxy.createProxy(WrapperProxy.cDirectStrategy, logger, caller, svc, xface, ClientBroadcast.class);
    }
  }

  private static class PojoProxyFactory implements ProxyFactory {
    private final BaseModuleImpl svc;
    private final Class<? extends IModule> xface;

    public PojoProxyFactory(BaseModuleImpl svc, Class<? extends IModule> xface) {
      this.svc = svc;
      this.xface = xface;
    }

    @Override
    public IModule createProxy(Object caller) {
      // Direct modules are called on the caller's thread; others are posted to the module's
      // executor, looked up on every createProxy call.
      if (svc instanceof IDirectModule) {
        return WrapperProxy.createProxy(WrapperProxy.cDirectStrategy, logger, caller, svc, xface, ClientBroadcast.class);
      } else {
        return WrapperProxy.createExecutorProxy(getExecutorForTarget(svc), logger, caller, svc, xface, ClientBroadcast.class);
      }
    }
  }

  public static abstract class ModuleFactory {
    final Class<IModule> xface;
    final Class<IClient> clientXface;

    public ModuleFactory(Class<? extends IModule> xface, Class<? extends IClient> clientXface) {
      // Unchecked casts that let createModule call isAssignableFrom and build the broadcast with
      // the raw types.
      this.xface = (Class<IModule>) xface;
      this.clientXface = (Class<IClient>) clientXface;
    }

    /**
     * Creates module for the interface. Called when somebody wants to call the module
     * for the first time.
     */
    protected BaseModuleImpl createModule() {
      BaseModuleImpl m = create();
      // A null result, or an object not implementing the registered interface, is rejected before
      // it can be wrapped.
      if (m == null || !xface.isAssignableFrom(m.getClass())) {
        throw new IllegalArgumentException("create: invalid module. got " + m + " while expecting " + xface);
      }
      // The client broadcast is attached before the module is handed to getProxy.
      m.setClientBroadcast(PojoClientBroadcast.create(m, clientXface));
      return m;
    }

    protected abstract BaseModuleImpl create();
  }

  /**
   * Executor stub for direct modules, which call the module directly and never use an Executor.
   */
  public static final Executor cDirectExecutorStub = new Executor() {
    @Override
    public void execute(Runnable command) {
      // Reaching this means a direct module was routed through an executor path.
      throw new IllegalStateException("direct module. shouldn't use Executor");
    }

    @Override
    public String toString() {
      // Gives the stub a readable name in setExecutorForCaller's debug log.
      return "cDirectExecutorStub";
    }
  };
}
