/*
 * Enumerates the two container type constants: afw and sandbox.
 */
package net.obralix.modules.proto;

public enum ContainerType {afw, sandbox}
