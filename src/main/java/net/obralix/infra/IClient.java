package net.obralix.infra;

/**
 * A marker interface for objects that are interested on events
 * from a module. If there is a client base interface, implement it
 * instead of this one.
 */
public interface IClient extends ClientInterface {
}
