/*
 * An unchecked exception carrying no message or cause; callers identify it only by its class.
 */
package net.obralix.react.errors

class VpnSetupException : RuntimeException()
