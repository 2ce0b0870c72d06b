/*
 * Wraps a single client proxy built from the context, the client type and the source and target
 * strings, and returns it to every broadcast caller. Registering or unregistering individual
 * clients is refused, because Android clients receive events as BroadcastReceivers.
 */
package net.obralix.infra;

import android.content.Context;

class AndroidClientBroadcast<T extends IClient> implements ClientBroadcast<T> {
  final T clients;

  public static <T extends IClient> AndroidClientBroadcast<T> create(Context aContext, Class<T> t, String source, String target) {
    return new AndroidClientBroadcast<>(ServiceReflectionHelper.createClientProxy(aContext, t, source, target));
  }

  private AndroidClientBroadcast(T clients) {
    this.clients = clients;
  }

  @Override
  public T getClient() {
    return clients;
  }

  @Override
  public void registerClient(Object context, T client) {
    // Always throws, so nothing may pass an Android client to registerClient or unregisterClient
    // on this broadcast.
    throw new IllegalStateException("should not reach here. Android clients are BroadcastReceivers");
  }


  @Override
  public void unregisterClient(T client) {
    throw new IllegalStateException("should not reach here. Android clients are BroadcastReceivers");
  }


}
