/*
 * Each constant pairs a LaunchDarkly environment name with its mobile key. LaunchDarklyManager
 * uses release's key as primary and maps the other names to secondary keys.
 */
package net.obralix.featureflags

enum class Environment(environmentName: String, sdkKey: String) {
    beta ("qa-beta", "<LAUNCHDARKLY_MOBILE_KEY_QA_BETA>"),
    release("production", "<LAUNCHDARKLY_MOBILE_KEY_PRODUCTION>"),
    debug("dev", "<LAUNCHDARKLY_MOBILE_KEY_DEV>"),
    externalBeta("external-beta","<LAUNCHDARKLY_MOBILE_KEY_EXTERNAL_BETA>");

    val sdkKey: String;
    val environmentName: String;

    init {
        this.environmentName = environmentName;
        this.sdkKey = sdkKey;
    }
}
