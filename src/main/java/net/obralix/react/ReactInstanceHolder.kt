/*
 * Keeps one process-wide ReactInstanceManager reference. The getter returns null until a manager
 * is set, and each later set replaces the previous one.
 */
package net.obralix.react

import com.facebook.react.ReactInstanceManager

object ReactInstanceHolder {
    private var reactInstanceManager: ReactInstanceManager? = null

    fun setReactInstanceManager(manager: ReactInstanceManager) {
        reactInstanceManager = manager
    }

    fun getReactInstanceManager(): ReactInstanceManager? {
        return reactInstanceManager
    }
}
