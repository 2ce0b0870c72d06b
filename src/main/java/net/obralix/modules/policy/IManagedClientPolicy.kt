package net.obralix.modules.policy

import android.app.Activity
import android.net.Uri
import java.lang.ref.WeakReference
import net.obralix.infra.IModule
import net.obralix.modules.proto.IWorkspaceRestProtocol
import net.obralix.modules.proto.PolicyMsg
import net.obralix.modules.workspace.IWorkspace

interface IManagedClientPolicy : IModule, ManagedPolicyHandler {

    // the callbacks of ManagedPolicyHandler's client, so one client broadcast serves both
    interface Client : IWorkspace.Client, ManagedPolicyHandler.ManagedPolicyClient {

        /**
         * Callbacks for the outcome of policy requests, policy application and un-enrollment.
         */
        override fun onPolicyApplied()
        override fun onPolicyReceived(msg: PolicyMsg)
        override fun onUnenroll()
        override fun onError(error: IWorkspaceRestProtocol.Client.ErrorMsg)
    }

    override fun requestPolicy()
    override fun refreshPolicy()
    fun getLogUploadUrl()
    fun updateLogStatus(status: Boolean)
    fun uploadZipFiletoPZT(uriList: ArrayList<Uri>, url: String)
    /**
     * Remove workspace data from the device
     * @param notifyServer Boolean indicating whether the server is told of the unenrollment first
     */
    override fun unEnroll(notifyServer: Boolean, activity: WeakReference<Activity>?)

    /**
     * Applies the policies
     */
    override fun applyPolicy()
    /**
     * Resets data
     */
    override fun resetData()
}
