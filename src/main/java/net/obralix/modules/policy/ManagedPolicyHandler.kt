package net.obralix.modules.policy

import android.app.Activity
import android.net.Uri
import java.lang.ref.WeakReference
import java.util.ArrayList
import net.obralix.infra.ModuleApi
import net.obralix.modules.proto.IWorkspaceRestProtocol
import net.obralix.modules.proto.PolicyMsg
import net.obralix.modules.workspace.IWorkspace

/**
 * Interface to apply managed policy.
 */
interface ManagedPolicyHandler : ModuleApi {

    fun refreshPolicy()

    /**
     * Reports the log upload status to the SDP server.
     */
    fun reportLogUploadStatus(status: Boolean)

    fun resetData()

    /**
     * The defaults let push handlers call this with no arguments. notifyServer and activity are
     * only passed when a UI flow needs them.
     */
    fun unEnroll(notifyServer: Boolean = false, activity: WeakReference<Activity>? = null)

    fun requestPolicy()

    fun applyPolicy()

    /**
     *  Requests the signed log upload URLs
     */
    fun requestLogUploadUrls()

    /**
     * Uploads the files in the provided arraylist to url
     */
    fun uploadFiles(uriList: ArrayList<Uri>, url: String)

    /**
     * Callbacks for policy receipt, application, errors and unenrolment. It extends the workspace
     * client so it can be registered the same way.
     */
    interface ManagedPolicyClient : IWorkspace.Client {

        fun onPolicyReceived(policyMsg: PolicyMsg)

        fun onPolicyApplied()

        fun onError(errorMsg: IWorkspaceRestProtocol.Client.ErrorMsg)

        fun onUnenroll()

    }
}
