/*
 * Four access policies: direct, VPN required or optional, or blocked.
 */
package net.obralix.modules.proto;

public
enum NetworkAccess {
    direct,
    require_vpn,
    optional_vpn,
    block
    ;
}
