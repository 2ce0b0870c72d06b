package net.obralix.infra;

/**
 * All modules that one can get directly from the modulemanager (through getProxy) must implement this interface.
 */
public interface IDirectModule extends IModule {
}
