package net.obralix.infra;

/**
 * Holds a module's callback target: one proxy from getClient, plus optional per-key listeners.
 */
public interface ClientBroadcast<T extends ClientInterface> {

  /**
   * Returns the proxy for the client interface.
   */
  T getClient();

  /**
   * Add client listeners
   * @param key key the client is registered under
   * @param client a implementation of the callback interface
   */
  void registerClient(Object key, T client);

  /**
   * Remove client listeners
   * @param client
   */
  void unregisterClient(T client);

}
