/*
 * Holds an optional URL path together with IV and salt secrets.
 */
package net.jalnero.junos.pulse.android.vpn

data class VpnAuthCredKeys(
        val urlPath: String? = null,
        var ivSecret: String? = null,
        var saltSecret: String? = null)
