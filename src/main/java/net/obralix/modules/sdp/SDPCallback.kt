/*
 * Single completion hook, passed as the optional callback argument of unEnrollSDP.
 */
package net.obralix.modules.sdp

interface SDPCallback{
    fun onComplete()
}
