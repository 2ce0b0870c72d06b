/*
 * Lists the authentication schemes a request can be sent with.
 */
package net.obralix.modules.network;

public enum AuthMode {
    NoAuth, Hawk, HawkNoRenew, BearerToken, Cert
}
