/*
 * Dispatches started-service intents to a module on a dedicated executor. A subclass calls
 * setModule, which checks the module against its @ModuleBinding, installs the module's client
 * proxy, creates an executor named after the service and registers it for the module; until then
 * onStartCommand drops intents. Each accepted intent becomes a runnable built by BroadcastBridge
 * and run on that executor.
 */
package net.obralix.infra;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.Executor;

// Service that handles Intents from the OS or (potentially) other apps
public abstract class BaseAndroidService extends Service {
  /**
   * The regex strips everything up to the last dot, so a class name such as a.b.FooService yields
   * FooService; that name is used for the logger and the executor.
   */
  private final String mName = CommonUtils.getCallerClassName(BaseAndroidService.class).replaceAll(".*\\.", "");
  private BaseModule mModule;
  private Class<?> serviceInterface;
  org.slf4j.Logger logger = CommonUtils.getLogger(mName);
  private Binder mBinder;
  Executor executor;

  public BaseAndroidService() {
    logger.debug("BaseAndroidService.onCreate");
  }

  @Override
  public IBinder onBind(Intent intent) {
    // A single plain Binder is created lazily and returned for every bind.
    if (mBinder == null) {
      mBinder = new Binder();
    }
    return mBinder;

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    logger.debug("onStartCommand " + intent);
    if (executor == null || mModule == null) {
      logger.error("module not set. intent ignored: {}", CommonUtils.intentToString(intent));
    } else if (intent == null || intent.getExtras() == null) {
      logger.error("empty intent. ignored: {}", CommonUtils.intentToString(intent));
    } else {
      Runnable runnable = BroadcastBridge.buildRunnable(intent, mModule, serviceInterface);
      executor.execute(runnable);
    }
    // START_STICKY asks the system to restart the service after it is killed; a restart can
    // deliver a null intent, which the empty-intent branch above ignores.
    return Service.START_STICKY;
  }

  public void setModule(final BaseModule module) {
    // The single-argument form takes both interfaces from @ModuleBinding and fails without it.
    ModuleBinding annotation = getClass().getAnnotation(ModuleBinding.class);
    if (annotation == null) {
      throw new IllegalArgumentException("Missing @ModuleInterface");
    }
    setModule(module, annotation.value(), annotation.client());
  }

  public <Tsvc extends ModuleApi, Tclient extends ClientInterface>
  void setModule(final BaseModule module,
                                                      Class<Tsvc> serviceInterface,
                                                      Class<Tclient> clientInterface) {
    this.mModule = module;
    this.serviceInterface = serviceInterface;
    // Rejects a module whose class does not implement serviceInterface.
    if (!serviceInterface.isAssignableFrom(module.getClass())) {
      throw new IllegalArgumentException(module + " must implement " + serviceInterface);
    }

    ModuleBinding annotation = getClass().getAnnotation(ModuleBinding.class);
    if (annotation != null) {
      if (annotation.value() != serviceInterface) {
        throw new RuntimeException("Initialized as " + serviceInterface +
                                   " but @ModuleInterface is " +
                                   annotation.value());
      }
      if (annotation.client() != null && annotation.client() != clientInterface) {
        throw new RuntimeException("Initialized with client  " + clientInterface +
                                   " but @ModuleInterface client is " + annotation.client());

      }
    }

    module.setClientBroadcast(BroadcastClient.of(this, clientInterface, ModuleRegistry.getModuleName(module), null));
    this.executor = TaskExecutors.createNamedExecutor(mName);
    // Registering the executor lets BaseModule.execute run the module's own tasks on the same
    // executor as incoming intents.
    ModuleRegistry.setExecutorForTarget(module, executor);
  }
}
