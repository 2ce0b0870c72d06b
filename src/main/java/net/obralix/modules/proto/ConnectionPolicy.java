/*
 * Enumerates the four connection policy constants, from direct to block.
 */
package net.obralix.modules.proto;

public enum ConnectionPolicy {direct, require_vpn, optional_vpn, block}
