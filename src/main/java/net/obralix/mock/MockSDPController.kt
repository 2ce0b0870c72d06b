/*
 * Stands in for the SDP controller: the enrollment check and unenrollment at once report success
 * to the registered client through getClient(), while certificate tying, log URL fetching, upload
 * and log status updates do nothing.
 */
package net.obralix.mock

import android.content.Context
import android.net.Uri

import java.util.ArrayList

import net.jalnero.junos.pulse.android.sql.VpnProfile
import net.obralix.infra.BaseModuleImpl
import net.obralix.modules.sdp.ISDPController
import net.obralix.modules.sdp.ResetDataListener

class MockSDPController(val context: Context?) : BaseModuleImpl<ISDPController.Client>(), ISDPController{

    override fun checkSDPEnrollStatus() {
        getClient().onSDPEnrolled()
    }

    /**
     * Ignores the profile id, the reset flag and the listener; the listener is never called.
     */
    override fun unEnrollSDP(sdpProfileId: Long, isResetAppData: Boolean, resetDataListener: ResetDataListener?) {
        getClient().onSDPUnEnrolled()
    }

    override fun tieCertWithSDPProfile(certAlias: String, sdpProfile: VpnProfile) {
        return
    }

    override fun untieCertFromSDPProfile(sdpProfile: VpnProfile) {
        return
    }

    override fun getSignedUrlsforLogUpload() {}

    override fun uploadZipFiletoPZT(uriList: ArrayList<Uri>, url: String) {}

    override fun updateLogStatus(forceUpdate: Boolean) {}
}
