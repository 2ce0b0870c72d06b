/*
 * Wraps the LaunchDarkly Android SDK and exposes a snapshot of flag values for one environment
 * chosen at startup. initialize builds a client with the release key as primary and the other
 * environments' keys as secondary keys. It waits up to 10 seconds, then picks an environment by
 * checking the sanitized app version against two version-list flags, unless
 * DpcApplication.pendingFlag forces debug. refreshFlags replaces the snapshot and runs after init,
 * on any flag change and on switching to streaming. getFlagValue reads only that snapshot.
 */
package net.obralix.featureflags

import com.google.gson.Gson
import com.launchdarkly.sdk.LDContext
import com.launchdarkly.sdk.LDValue
import com.launchdarkly.sdk.LDValueType
import com.launchdarkly.sdk.android.ConnectionInformation
import com.launchdarkly.sdk.android.LDAllFlagsListener
import com.launchdarkly.sdk.android.LDClient
import com.launchdarkly.sdk.android.LDConfig
import com.launchdarkly.sdk.android.LDFailure
import com.launchdarkly.sdk.android.LDStatusListener
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.util.Log
import net.obralix.pws.ui.DpcApplication

/**
 * Internal wrapper around Launch Darkly SDK
 */
object LaunchDarklyManager {
    /**
     * Holds all flag values of the selected environment, keyed by flag key. refreshFlags replaces
     * it wholesale, and it stays unset until the first refresh, which getFlagValue checks.
     */
    private lateinit var allFlags: Map<String, LDValue>;
    /**
     * Changes only after the client initializes in time, so on timeout or failure flags are read
     * from release.
     */
    private var environment: String = Environment.release.environmentName;
    /**
     * Set only when the init future completes within the timeout.
     */
    private var client: LDClient? = null;
    private lateinit var statusListener: LDStatusListener;
    private lateinit var flagsListener: LDAllFlagsListener;

    /**
     * Strips parentheses and spaces so the version can be found by substring in the version-list
     * flags. For example, "2.1 (45)" becomes "2.145".
     */
    fun sanitizeVersion(input: String?): String{
        return if (input != null) {
            val sanitizedVersion = input.replace("(", "")
                .replace(")", "")
                .replace(" ", "")
            Log.i("The current app version  $sanitizedVersion")
            sanitizedVersion
        } else
            ""
    }
    /**
     * This class gets invoked when the connection mode of launchdarkly changes
     */
    private class StatusListener: LDStatusListener {
        /**
         * Only a switch to STREAMING refreshes the snapshot; other modes leave it as it is.
         */
        override fun onConnectionModeChanged(information: ConnectionInformation?) {
            val status = information?.connectionMode?.name
            if (status !=null &&   status == "STREAMING") {
                Log.i("connection mode is $status")
                refreshFlags();
            }
        }

        /**
         * Failures are only logged, and the last snapshot stays in use.
         */
        override fun onInternalFailure(failure: LDFailure?) {
            Log.i("Internal Failure while listening to Launch Darkly Status Listener")

        }

    }

    /**
     * This method updates the current set of flags from the LaunchDarkly Client SDK
     */
     fun refreshFlags() {
        // Non-release environments are fetched by name, the same name initialize registered as a
        // secondary key; release uses the primary client.
        if (environment != Environment.release.environmentName) {
            allFlags = LDClient.getForMobileKey(environment).allFlags();
        } else {
            allFlags = LDClient.get().allFlags();
        }
        if( !allFlags.isEmpty()){
            Log.i("updateFeatureFlagValues - All the features have been stored in the map under " + environment + " environment" + Gson().toJson(allFlags))
        }
    }

    /**
     * Initializes this class with a cloud-based LaunchDarkly client.
     */
    fun initialize() {
        statusListener =  StatusListener()
        // Invoked when the shared list of feature flags changes
        flagsListener = LDAllFlagsListener { refreshFlags() }
        val appVersion  = sanitizeVersion(DpcApplication.versionName)
            // Keys are environment names, which refreshFlags later passes to getForMobileKey to
            // reach the matching secondary environment.
            val appEnvironmentMap: MutableMap<String?, String?> =
                HashMap<String?, String?>()
            appEnvironmentMap[Environment.beta.environmentName] =  Environment.beta.sdkKey
            appEnvironmentMap[Environment.debug.environmentName] = Environment.debug.sdkKey
            appEnvironmentMap[Environment.externalBeta.environmentName] = Environment.externalBeta.sdkKey

            // Initialize the client in prod environment by default
            val ldConfig  = LDConfig.Builder()
                .mobileKey(Environment.release.sdkKey)
                .secondaryMobileKeys(appEnvironmentMap)
                .build();
            val context = LDContext.create("android");
         val future = LDClient.init(JunosApplication.getApplication(), ldConfig, context)
            try {
                // Blocks the calling thread for up to 10 seconds. On timeout the catch leaves
                // client null, registers no listeners and keeps the release environment.
                client = future[10, TimeUnit.SECONDS]
                client?.registerStatusListener(statusListener)
                client?.registerAllFlagsListener(flagsListener)
                // If the client exists but is not initialized, the listeners stay registered but
                // no environment is chosen and no refresh runs here.
                if (client?.isInitialized() == true) {
                    Log.i("The Launchdarkly Client is instantiated")
                    // Both version lists are always read from the primary release environment,
                    // with the FeatureFlag defaults as fallbacks.
                    val productionVersions =  LDClient.get().stringVariation(FeatureFlag.PRODUCTION_VERSIONS.key,
                        FeatureFlag.PRODUCTION_VERSIONS.defaultValue as String
                    )
                    val externalBetaVersions =  LDClient.get().stringVariation(
                        FeatureFlag.EXTERNAL_BETA_VERSIONS.key,
                        FeatureFlag.EXTERNAL_BETA_VERSIONS.defaultValue as String
                    )
                    Log.i("The appVersion is  " + appVersion + "  and productionVersions is " + productionVersions + " and externalBetaVersions is " + externalBetaVersions)
                    // The order decides ties: pendingFlag wins, then production, then external
                    // beta, and anything else is beta. Matching is by substring, so with
                    // appVersion "2.145" and productionVersions "2.140,2.145" the result is
                    // release.
                    environment = if (DpcApplication.pendingFlag) {
                        Environment.debug.environmentName
                    } else if (productionVersions.contains(appVersion)) {
                           Environment.release.environmentName
                    } else if (externalBetaVersions.contains(appVersion)) {
                            Environment.externalBeta.environmentName
                    } else {
                        Environment.beta.environmentName
                    }
                    Log.i("The Launchdarkly Client is instantiated in " + environment + "  environment")
                    refreshFlags()

                }

            } catch (e: InterruptedException) {
                // Each failure is only logged. initialize never reaches refreshFlags here, so
                // getFlagValue returns defaults until something else refreshes.
                Log.e("InterruptedException when awaiting LaunchDarkly Client initialization")


            } catch (e: ExecutionException) {
                Log.e("ExecutionException when awaiting LaunchDarkly Client initialization")


            } catch (e: TimeoutException) {
                Log.e("TimeoutException when awaiting LaunchDarkly Client initialization")


            }




    }

    /**
     * Returns the current value of the provided LaunchDarkly Flag. If for some reason the flag value is not available, the default value will be returned
     */
    fun getFlagValue(feature: FeatureFlag): Any {
        // Three guards: a snapshot exists, it is not empty, and it has the key; failing any of
        // them returns the default.
        if(::allFlags.isInitialized) {
            if (!allFlags.isEmpty()) {
                if (allFlags[feature.key] != null) {
                    val value = allFlags[feature.key]
                    Log.i("The value of " + feature + " is " + value)

                    // Unwraps values to Kotlin types: Boolean, String, and Double for every
                    // number, so whole numbers also come back as Double. Arrays become an Iterable
                    // of LDValue and objects stay as LDValue, so callers cast the Any result.
                    when (value?.type) {
                        LDValueType.BOOLEAN -> return value.booleanValue()
                        LDValueType.STRING -> return value.stringValue()
                        LDValueType.NUMBER -> return value.doubleValue()
                        LDValueType.ARRAY -> return value.values()
                        LDValueType.OBJECT -> return value
                        else -> {}
                    }

                    // Any other type, such as a JSON null, returns the LDValue itself instead of
                    // the default.
                    return value as Any

                }


            }


        }

        Log.i("Returning the default value of " + feature + " " + feature.defaultValue)


        return feature.defaultValue;

    }
}
