package net.obralix.infra;

/** Marker interface for sub modules */
public interface ModuleSubInterface extends ModuleApi {
}
