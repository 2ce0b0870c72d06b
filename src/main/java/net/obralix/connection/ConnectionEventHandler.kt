package net.obralix.connection

import android.app.Activity

interface ConnectionEventHandler {
    fun handleEvent(currentView: Activity, connState: String?, connectCB: ConnectionCallbacks.StatusCallback?)
}
