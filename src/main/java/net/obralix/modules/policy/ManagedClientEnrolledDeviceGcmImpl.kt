/*
 * Routes push notifications for a device enrolled as a managed client to the managed client policy
 * module. A policy-change push triggers a policy refresh and a profile-wipe push triggers
 * unenrollment, while every other notification is only logged.
 */
package net.obralix.modules.policy

import net.jalnero.junos.pulse.android.util.Log
import net.obralix.infra.Module
import net.obralix.infra.ModuleRegistry
import net.obralix.modules.proto.IGcmNotifications

class ManagedClientEnrolledDeviceGcmImpl : IGcmNotifications.GcmListener {

    private val tag = "ManagedClientGcmImpl"

    /**
     * Looked up once, when the listener is constructed; if the registry returns null, both
     * forwarding handlers silently do nothing.
     */
    private var mManagedClientPolicy: IManagedClientPolicy? =
            ModuleRegistry.getProxy(this, IManagedClientPolicy::class.java, null)

    override fun onPolicyChanged() {
        mManagedClientPolicy?.refreshPolicy()
    }

    /**
     * Passing false skips telling the server before workspace data is removed, and no activity
     * reference is supplied.
     */
    override fun onProfileWipe() {
        mManagedClientPolicy?.unEnroll(false,null)
    }

    override fun onSendLogs() {
        Log.d(tag, "Send log feature not supported for managed client")
    }

    override fun onLock() {
        Log.d(tag, "Screen lock feature not supported for managed client")
    }

    override fun onDeviceWipe() {
        Log.d(tag, "Device wipe feature not supported for managed client")
    }

    override fun onGPSLocationUpdate() {
        Log.d(tag, "Location update feature not supported for managed client")
    }

    override fun onRegistered(msg: IGcmNotifications.GcmRegisteredMsg?) {
        Log.d(tag, "onRegistered is not supposed to call in managed client enrolled mode")
    }

    override fun onRegistrationFailed() {
        Log.d(tag, "onRegistrationFailed is not supposed to call in managed client enrolled mode")
    }

    fun onPasscodeChanged() {
        Log.d(tag,"onPasscodeChanged is not supposed to call in managed client enrolled mode")
    }
}
