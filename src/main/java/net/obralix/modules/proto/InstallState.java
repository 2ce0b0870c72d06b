/*
 * Enumerates install states, covering system-level, installed, missing, disabled and error cases.
 */
package net.obralix.modules.proto;

public enum InstallState {
    none, system_missing, system_enabled, installed, missing, disabled, error
}
