package net.obralix.infra;

/**
 * This is the marker interfaces for every block that is defined in this model.
 * <br>
 * Modules interface by calling methods in the interface. They get notified by implementing the
 * Client interface.
 */
public interface IModule extends ModuleApi {
}
