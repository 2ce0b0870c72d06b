/*
 * Decides whether a URL string is acceptable, returning true when it is.
 */
package net.obralix.react.validation

interface UrlValidator {

    fun isValidUrl(url: String) : Boolean
}
