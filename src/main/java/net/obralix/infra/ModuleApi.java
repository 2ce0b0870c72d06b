package net.obralix.infra;

/** Marker interface for module services */
public interface ModuleApi {
}
