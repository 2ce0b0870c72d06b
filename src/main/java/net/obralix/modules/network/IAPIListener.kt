/*
 * Declares a one-method callback, onComplete, that takes no arguments and returns nothing.
 */
package net.obralix.modules.network

interface IAPIListener {
    fun onComplete()
}
