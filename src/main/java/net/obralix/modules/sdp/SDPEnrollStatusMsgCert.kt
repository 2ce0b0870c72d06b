/*
 * A Msg carrying only an SDP status, which defaults to sdp_not_allowed.
 */
package net.obralix.modules.sdp

import com.dorbeno.api.Msg

data class SDPEnrollStatusMsgCert(val status : SDPStatus = SDPStatus.sdp_not_allowed
): Msg()
