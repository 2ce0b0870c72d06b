package net.obralix.modules.sdp

/**
 * Lets the caller of unEnrollSDP learn when un-enrollment has finished.
 */
interface ResetDataListener {
    /**
     * Is invoked when the un enrollment is completed
     */
    fun onSDPUnEnrollCompleted()
}
