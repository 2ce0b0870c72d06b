/*
 * Lifecycle states of SDP enrollment, reported by both enroll status message types.
 */
package net.obralix.modules.sdp

enum class SDPStatus {
    unregistered,enrolling,registered,sdp_not_allowed, decommissioned
}
