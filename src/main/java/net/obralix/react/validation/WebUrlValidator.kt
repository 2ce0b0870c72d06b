/*
 * Delegates to Android's URLUtil.isValidUrl, which checks the string's scheme prefix.
 */
package net.obralix.react.validation

import android.webkit.URLUtil

class WebUrlValidator : UrlValidator {

    override fun isValidUrl(url: String): Boolean {
        return URLUtil.isValidUrl(url)
    }
}
