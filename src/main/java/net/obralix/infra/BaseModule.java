/*
 * Base for modules. It holds the ClientBroadcast set by BaseAndroidService or BaseAndroidReceiver,
 * delegates client lookup and registration to it, and runs tasks on the executor that
 * ModuleRegistry holds for this module.
 */
package net.obralix.infra;

import net.jalnero.junos.pulse.android.util.Log;

public class BaseModule<Tclient extends ClientInterface>
    implements ModuleApi, ClientBroadcast<Tclient> {
  ClientBroadcast<Tclient> clients;

  protected void execute(Runnable runnable) {
    // Needs an executor registered for this module first, as BaseAndroidService.setModule does.
    ModuleRegistry.getExecutorFor(this).execute(runnable);
  }

  @Override
  public Tclient getClient() {
    ClientBroadcast<Tclient> clients = this.clients;
    if(clients != null) {
      return clients.getClient();
    }

    // Without a client broadcast, the method logs the current stack trace and returns null.
    Log.d("BaseModuleImpl", "Printing stack trace for crashlytics debugging: " + CommonUtils.getStackTraceString());
    return null;
  }


  ClientBroadcast<Tclient> getClientBroadcast() {
    return clients;
  }

  public <T extends ModuleApi> T getProxy(Class<T> moduleInterface,
                                      ClientInterface mClient) {
    return ModuleRegistry.getProxy(this, moduleInterface, mClient);
  }


  @Override
  public void registerClient(Object key, Tclient client) {
    getClientBroadcast().registerClient(key, client);
  }

  public void setClientBroadcast(ClientBroadcast<Tclient> clients) {
    this.clients = clients;
  }

  @Override
  public void unregisterClient(Tclient client) {
    getClientBroadcast().unregisterClient(client);
  }
}
