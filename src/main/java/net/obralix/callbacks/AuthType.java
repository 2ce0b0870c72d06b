/*
 * Authentication modes that ApiClient request variants take as their AuthType argument.
 */
package net.obralix.callbacks;

public enum AuthType {
    NoAuth,
    Hawk,
    HawkNoRenew,
    BearerToken,
    Cert
}
