/*
 * Bundles an optional profile key, username and password.
 */
package net.jalnero.junos.pulse.android.vpn

data class VpnAuthCredentials(
        val profileKey: String? = null,
        val username: String? = null,
        val password: String? = null)
