package net.obralix.pws.ui

/**
 * Byte counts and rates as the status pages show them (VpnStatusFragment3's formatter): the
 * largest whole unit, with "/s" for a rate.
 */
class ThroughputFormatter {

    /**
     * value and speed are passed through to formatBytes unchanged.
     */
    fun format(value: String, speed: Int): String = VpnStatusFragment3.formatBytes(value, speed)

    companion object {
        // @JvmField exposes this to Java as a static field, ThroughputFormatter.FORMATTER.
        @JvmField
        val FORMATTER = ThroughputFormatter()
    }
}
