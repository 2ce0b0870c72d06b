/*
 * Enumerates authentication outcomes: SAML, PIN, session token, or failure.
 */
package net.obralix.modules.proto;

public enum AuthMethod {saml, pin, session_token, failed}
