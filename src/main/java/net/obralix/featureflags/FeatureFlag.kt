package net.obralix.featureflags

/**
 * The app's feature flags: the key each has in the flag service and the value used while the
 * service has none for it.
 */
enum class FeatureFlag(val key: String, val defaultValue: Any) {
    /**
     * Keys must match the flag service's keys exactly. The two version flags default to an empty
     * string and all the others to false.
     */
    PRODUCTION_VERSIONS("production-versions", ""),
    EXTERNAL_BETA_VERSIONS("external-beta-versions", ""),
    IFT_TLS_ZTA("ift-tls-zta", false),
    IFT_TLS_CLASSIC("ift-tls-classic", false),
    UDID("udid", false),
    CORELATE_LOGS_ZTA("corelate-logs-zta", false),
    CHROMEBOOK_MTU_SUPPORT("chromebook-mtu-support", false),
    ANDROID_ON_CHROME("android-on-chrome", false),
    HOSTNAME_VALIDATION_ENABLED("hostname-validation-enabled", false),
    TRANSITION_ZTA_CLASSIC_REASSERT("transition-zta-classic-reassert", false),
    HOSTCHECKER_VOD("hostchecker-vod", false),
    TLS_1_2_CERT_AUTH("tls-1-2-cert-auth", false),
    ACTIONABLE_INSIGHTS("actionable-insights", false)
}
