/*
 * Enumerates four choices, in order: UNKNOWN, SAVE, CANCEL and NEVER_SAVE.
 */
package net.jalnero.junos.pulse.android.vpn

enum class VpnAuthUserChoice {
    UNKNOWN,
    SAVE,
    CANCEL,
    NEVER_SAVE
}
