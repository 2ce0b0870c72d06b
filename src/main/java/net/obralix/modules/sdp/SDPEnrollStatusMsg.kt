/*
 * A Msg carrying an SDP status, which defaults to sdp_not_allowed, and a login URL.
 */
package net.obralix.modules.sdp

import com.dorbeno.api.Msg

data class SDPEnrollStatusMsg(val sdp_status : SDPStatus = SDPStatus.sdp_not_allowed,
                              val sdp_login_url : String = ""
): Msg()
