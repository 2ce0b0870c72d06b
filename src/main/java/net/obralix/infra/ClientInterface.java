package net.obralix.infra;

/**
 * Interface for the client of a module. This is the callback interface for an
 * {@link ModuleApi}.
 */
public interface ClientInterface {
}
