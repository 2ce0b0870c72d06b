package net.obralix.featureflags

/**
 * Defines application Feature Flags and exposes a static method to retrieve various types of Feature Flag values from the LaunchDarkly backend
 */
object FeatureFlags {
    /**
     * Initializes the Feature Flags module
     */
    fun initialize() {
        LaunchDarklyManager.initialize();
    }

    /**
     * Retrieves the the current value of the provided Feature Flag
     */
    fun getFlagValue(feature: FeatureFlag): Any {
        // The runtime type follows the flag's stored type, or is the flag's default when no value
        // is available.
        return LaunchDarklyManager.getFlagValue(feature);

    }
}
