/*
 * A module base that forwards client lookup and registration to a ClientBroadcast set through
 * setClientBroadcast, and runs asynchronous work on the executor the registry gives this module.
 * setClientBroadcast must be called before getClient, registerClient or unregisterClient, because
 * each of them dereferences the stored broadcast.
 */
package net.obralix.infra;

public class BaseModuleImpl<Tclient extends IClient> extends BaseModule<Tclient> implements IModule, ClientBroadcast<Tclient> {
  ClientBroadcast<Tclient> clients;

  public void setClientBroadcast(ClientBroadcast<Tclient> clients) {
    this.clients = clients;
  }

  ClientBroadcast<Tclient> getClientBroadcast() {
    return clients;
  }

  @Override
  public Tclient getClient() {
    return getClientBroadcast().getClient();
  }

  public <T extends IModule> T getProxy(Class<T> t, IClient client) {
    return ModuleRegistry.getProxy(this, t, client);
  }

  @Override
  public void registerClient(Object context, Tclient client) {
    getClientBroadcast().registerClient(context, client);
  }


  @Override
  public void unregisterClient(Tclient client) {
    getClientBroadcast().unregisterClient(client);
  }

  @Override
  protected void execute(Runnable runnable) {
    ModuleRegistry.getExecutorFor(this).execute(runnable);
  }

}
