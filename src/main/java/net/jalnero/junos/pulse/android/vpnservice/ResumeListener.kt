package net.jalnero.junos.pulse.android.vpnservice

/**
 * Receives the old label, host, enabled flag and time when a resume starts.
 */
interface ResumeListener {
    fun onResumeStarted(oldLabel: String, vpnHostName: String, enabled: Boolean,
                        resumeTime: Long)
}
