package net.jalnero.junos.pulse.android.vpnservice

/**
 * Receives the stored cookies, connection host, KNOX flag and profile id when a resume starts.
 */
interface ResumeListener {
    fun onResumeStarted(cookies: String, connection: String, isKnoxProfile: Boolean,
                        profileId: Long)
}
