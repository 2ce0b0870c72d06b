/*
 * Dispatches broadcast intents to a module. setup stores the module and its service and client
 * interfaces; the first onReceive builds the module's client proxy, and then each intent is turned
 * into a call on the module. setup must run before the first intent, since onReceive uses the
 * stored module, and the call runs synchronously on the receiver's thread.
 */
package net.obralix.infra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbeno.api.JsonWrapperImpl;

// Receives intents from the OS or (potentially) other apps
public class BaseAndroidReceiver extends BroadcastReceiver {
  org.slf4j.Logger logger = CommonUtils.getCallerLogger();

  private boolean initialized;
  private BaseModule module;
  private Class<?> serviceInterface;
  private Class<? extends ClientInterface> clientInterface;

  public <Tsvc extends ModuleApi, Tclient extends ClientInterface>
  void setup(BaseModule<Tclient> module,
             Class<Tsvc> serviceInterface,
             Class<Tclient> clientInterface) {
    this.serviceInterface = serviceInterface;
    this.clientInterface = clientInterface;
    this.module = module;


    ModuleBinding annotation = getClass().getAnnotation(ModuleBinding.class);
    if (annotation != null) {
      // An @ModuleBinding on the subclass must name the same service interface that setup
      // receives.
      if (annotation.value() != serviceInterface) {
        throw new RuntimeException("Initialized as " + serviceInterface +
                                   " but @ModuleInterface is " +
                                   annotation.value());
      }
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    logger.debug("dpc", "onReceive " + intent);
    if (!initialized) {
      JsonWrapperImpl.init();

      // The client proxy below is built from clientInterface, which falls back to
      // annotation.client() when setup supplied none.
      ModuleBinding annotation = getClass().getAnnotation(ModuleBinding.class);
      if (clientInterface == null
          && annotation != null
          && annotation.client() != null) {
        clientInterface = annotation.client();
      }
      if (clientInterface == null) {
        throw new RuntimeException(getClass() + " client interface not defined");
      }

      // The callback id comes from the "msg" extra of the first intent only; later intents reuse
      // the client built here.
      String callbackId = intent.getStringExtra("msg");
      String moduleName = ModuleRegistry.getModuleName(module);
      module.setClientBroadcast(BroadcastClient.of(context, clientInterface, callbackId, moduleName));
      initialized = true;
    }

    // The runnable is built from the intent and run right here, not handed to an executor as
    // BaseAndroidService does.
    Runnable runnable = BroadcastBridge.buildRunnable(
        intent,
        module, serviceInterface);

    logger.debug("bcalling: {}", runnable);
    runnable.run();
    logger.debug("bcalled: {}", runnable);
  }
}
