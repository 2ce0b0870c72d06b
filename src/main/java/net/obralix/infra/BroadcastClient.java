/*
 * Wraps a single client proxy that BroadcastBridge builds from a context, client interface,
 * callback id and module name; getClient returns that proxy.
 */
package net.obralix.infra;

import android.content.Context;

// Android implementation of ClientBroadcast
class BroadcastClient<T extends ClientInterface>
    implements ClientBroadcast<T> {
  final T client;

  private BroadcastClient(T client) {
    this.client = client;
  }

  public static <T extends ClientInterface>
  BroadcastClient<T> of(Context ctx, Class<T> cls,
                        String callbackId, String moduleName) {
    return new BroadcastClient<T>(BroadcastBridge
                                  .createBroadcastProxy(ctx,
                                                        cls,
                                                        callbackId,
                                                        moduleName));
  }

  @Override
  public T getClient() {
    return client;
  }

  @Override
  public void registerClient(Object key, T client) {
    // Registration is unsupported: register and unregister both throw, so
    // BaseModule.registerClient and unregisterClient fail when this is the module's broadcast.
    throw new IllegalStateException("should not reach here. Android clients are BroadcastReceivers");
  }

  @Override
  public void unregisterClient(T client) {
    throw new IllegalStateException("should not reach here. Android clients are BroadcastReceivers");
  }
}
