package net.obralix.modules.policy

import android.app.Activity
import android.net.Uri
import java.lang.ref.WeakReference
import net.obralix.infra.IModule

interface IManagedClientPolicy : IModule, ManagedPolicyHandler {

    /**
     * Callbacks for the outcome of policy requests, policy application and un-enrollment: those of
     * ManagedPolicyHandler's client, so one client broadcast serves both.
     */
    interface Client : ManagedPolicyHandler.ManagedPolicyClient

    fun requestPolicy()
    override fun refreshPolicy()
    fun getLogUploadUrl()
    fun updateLogStatus(status: Boolean)
    fun uploadZipFiletoPZT(uriList: ArrayList<Uri>, url: String)
    /**
     * Remove workspace data from the device
     * @param isResetAppData Boolean indicating whether to reset the app data as well
     */
    override fun unEnroll(isResetAppData: Boolean, activity: WeakReference<Activity>?)

    /**
     * Applies the policies
     */
    fun applyPolicy()
    /**
     * Resets data
     */
    fun resetData()
}
