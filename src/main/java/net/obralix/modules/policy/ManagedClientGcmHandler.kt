package net.obralix.modules.policy

import net.jalnero.junos.pulse.android.util.Log
import net.obralix.infra.ModuleRegistry
import net.obralix.modules.proto.IGcmNotifications

/**
 * Implementation for the GcmListener for managed client.
 * onPolicyChanged refreshes the policy and onProfileWipe unenrolls;
 * the other callbacks are not supported for managed client and only log.
 */
class ManagedClientGcmHandler : IGcmNotifications.GcmListener {

    private var policyHandler: ManagedPolicyHandler? = null
    private val logTag = "ManagedClientGcmImpl"

    init {
        // The handler is looked up once, at construction time. If it is null then, policy changes
        // and profile wipes are ignored for the life of this listener.
        policyHandler = ModuleRegistry.getProxy(this, ManagedPolicyHandler::class.java, null)
    }

    /**
     * Registration events are only logged here, because this listener only handles a
     * managed-client enrolment.
     */
    override fun onRegistered(gcmRegisteredMsg: IGcmNotifications.GcmRegisteredMsg) {
        Log.d(this.logTag, "onRegistered is not supposed to call in managed client enrolled mode")
    }

    override fun onRegistrationFailed() {
        Log.d(this.logTag, "onRegistrationFailed is not supposed to call in managed client enrolled mode")
    }

    /**
     * Server push for a policy change triggers a normal refresh rather than a forced one.
     */
    override fun onPolicyChanged() {
        policyHandler?.refreshPolicy()
    }

    override fun onSendLogs() {
        Log.d(this.logTag, "Send log feature not supported for managed client")
    }

    override fun onDeviceWipe() {
        Log.d(this.logTag, "Device wipe feature not supported for managed client")
    }

    override fun onLock() {
        Log.d(this.logTag, "Screen lock feature not supported for managed client")
    }

    /**
     * A profile wipe maps to unenroll with default arguments: notifyServer false and no
     * activity.
     */
    override fun onProfileWipe() {
        policyHandler?.unEnroll()
    }

    override fun onGPSLocationUpdate() {
        Log.d(this.logTag, "Location update feature not supported for managed client")
    }

}
