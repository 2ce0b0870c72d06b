/*
 * Declares a parameterless action with no result, run through execute.
 */
package net.obralix.callbacks

interface Callback {
    fun execute()
}
