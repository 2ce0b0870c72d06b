/*
 * Contract for starting, cancelling and undoing an enrollment, with results reported through the
 * ZtaManagerImpl listener types.
 */
package net.obralix.connection

import android.app.Activity

interface ConnectionEventHandler {
    fun enroll(currentActivity: Activity, uri: String, listener: ZtaManagerImpl.EnrollListener, isEnrollment: Boolean)

    fun cancel()

    fun unenroll(currentActivity: Activity, nameId: String, listener: ZtaManagerImpl.UnenrollListener)
}
