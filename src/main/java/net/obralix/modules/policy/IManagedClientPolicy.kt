package net.obralix.modules.policy

import android.app.Activity
import android.net.Uri
import java.lang.ref.WeakReference
import net.obralix.infra.IModule
import net.obralix.modules.proto.IWorkspaceRestProtocol
import net.obralix.modules.proto.PolicyMsg
import net.obralix.modules.workspace.IWorkspace

interface IManagedClientPolicy : IModule {

    interface Client : IWorkspace.Client {

        /**
         * Callbacks for the outcome of policy requests, policy application and un-enrollment.
         */
        fun onPolicyApplied()
        fun onPolicyReceived(msg: PolicyMsg)
        fun onUnenroll()
        fun onError(error: IWorkspaceRestProtocol.Client.ErrorMsg)
    }

    fun requestPolicy()
    fun refreshPolicy()
    fun getLogUploadUrl()
    fun updateLogStatus(status: Boolean)
    fun uploadZipFiletoPZT(uriList: ArrayList<Uri>, url: String)
    /**
     * Remove workspace data from the device
     * @param isResetAppData Boolean indicating whether to reset the app data as well
     */
    fun unEnroll(isResetAppData: Boolean = false, activity: WeakReference<Activity>? = null)

    /**
     * Applies the policies
     */
    fun applyPolicy()
    /**
     * Resets data
     */
    fun resetData()
}
