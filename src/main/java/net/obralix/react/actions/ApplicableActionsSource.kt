/*
 * Supplies the currently applicable actions, encoded as one string.
 */
package net.obralix.react.actions

interface ApplicableActionsSource {
    fun getApplicableActions(): String
}
