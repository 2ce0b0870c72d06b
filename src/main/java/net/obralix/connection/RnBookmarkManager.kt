/*
 * Exposes the bookmarks held by a BookmarksAdapter to the React Native bridge as arrays of maps,
 * and opens a chosen bookmark in WebActivity. getBookmarks resumes the adapter and waits for it to
 * reload. buildBookmarksArray then copies the myBookmarks entries followed by the
 * standardBookMarks entries and pauses the adapter again. openBookmark records the opened link
 * through the adapter's refreshDB before it starts the activity. getInstance hands out one shared
 * manager, so every caller works through the same adapter.
 */
package net.obralix.connection

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import java.util.regex.Pattern
import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.R
import net.jalnero.junos.pulse.android.adapter.BookmarksAdapter
import net.jalnero.junos.pulse.android.adapter.ViewHolderInfo
import net.jalnero.junos.pulse.android.ui.WebActivity

class RnBookmarkManager {
    /**
     * The adapter is created once per manager from the application context, and its lists are
     * reread on each getBookmarks call between onResume and onPause.
     */
    private val bookmarksAdapter = BookmarksAdapter(
        JunosApplication.getContext()
    )

    /**
     * Each entry becomes a map with the keys connectionGenericName and connectionGenericLaunchUrl.
     * Order is every myBookmarks entry, then every standardBookMarks entry, so two and three
     * entries give a five-element array.
     */
    private fun buildBookmarksArray(): WritableArray {
        val count = bookmarksAdapter.myBookmarks.size
        val arrayData = Arguments.createArray()

        //add farm bookmarks
        if (count > 0) {
            for (i in 0 until count) {
                val data = Arguments.createMap()
                val linkName = bookmarksAdapter.myBookmarks[i].linkName
                val url = bookmarksAdapter.myBookmarks[i].linkURL

                data?.putString("connectionGenericName", linkName)
                data?.putString("connectionGenericLaunchUrl", url)
                arrayData.pushMap(data)
            }
        }

        //add standard bookmarks
        val aCount = bookmarksAdapter.standardBookMarks.size
        if (aCount > 0) {
            for (i in 0 until aCount) {
                val data = Arguments.createMap()
                val linkName =
                    bookmarksAdapter.standardBookMarks[i].linkName
                val url = bookmarksAdapter.standardBookMarks[i].linkURL
                data?.putString("connectionGenericName", linkName)
                data?.putString("connectionGenericLaunchUrl", url)
                arrayData.pushMap(data)
            }
        }
        // Pairs with the onResume in getBookmarks, so callers must resume the adapter before
        // building the array.
        bookmarksAdapter.onPause()
        return arrayData
    }

    fun getBookmarks(): WritableArray {
        bookmarksAdapter.onResume();

        // Blocks the calling thread for a fixed two seconds. Nothing checks that the reload has
        // finished, so a slower reload yields the lists as they stand at that moment.
        Thread.sleep(2000) //wait until adapter repopulated

        return buildBookmarksArray()
    }

    /**
     * Returns true only when a WebActivity is started. A null or empty URL, or an external link
     * whose URL does not start with a letter or digit, returns false without opening anything.
     */
    fun openBookmark(bookmark: ReadableMap, activity: Activity): Boolean {
        val linkName = bookmark.getString("connectionGenericName")
        val linkUrl = bookmark.getString("connectionGenericUrl")
        val isNative = bookmark.getBoolean("connectionGenericIsExternal")
        if (linkUrl != null) {
            if (linkUrl.isNotEmpty()) {
                //find link type and open web view
                if (!isNative) {
                    //open web view
                    val dto = ViewHolderInfo(linkName, linkUrl)
                    // Records the link name and URL in the adapter's store before the web view is
                    // opened.
                    bookmarksAdapter.refreshDB(dto)
                    val openWebIntent = Intent(activity, WebActivity::class.java)
                    openWebIntent.putExtra("URL", linkUrl)
                    activity.startActivity(openWebIntent)
                    return true;
                } else if (isAlphanumericStart(linkUrl)) {
                    var url = linkUrl;
                    // A URL that already contains either intranet resource string is left
                    // unchanged. Anything else, such as a bare host name, gets the intranet_http
                    // string prepended.
                    if (!url.contains(activity.getString(R.string.intranet_http)) && !url.contains(
                            activity.getString(R.string.intranet_https)
                        )
                    ) {
                        url = activity.getString(R.string.intranet_http) + url
                    }
                    // The resolved link from getFQDNJunosLink is what gets opened. The stored
                    // entry uses the original URL as its name and the resolved link as its URL.
                    val newlink = JunosApplication.getApplication().getFQDNJunosLink(url)

                    // Now start the activity to navigate to the URL.
                    val dto = ViewHolderInfo(linkUrl, newlink)
                    bookmarksAdapter.refreshDB(dto)
                    val openIntranetWebIntent: Intent = Intent(activity, WebActivity::class.java)
                    openIntranetWebIntent.putExtra("URL", newlink)
                    activity.startActivity(openIntranetWebIntent)
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Null or empty input returns false. Otherwise the first character must be an ASCII letter or
     * digit, so "intranet" passes and "/path" fails. Because '.' does not match line breaks and
     * matches needs the whole string, multi-line input also fails.
     */
    private fun isAlphanumericStart(input: String?): Boolean {
        if ((input == null) || (input == "")) {
            return false
        }
        return Pattern.matches("^[A-Za-z0-9].*$", input)
    }
    companion object {
        private var instance: RnBookmarkManager? = null

        /**
         * The instance is created on the first call and returned unchanged afterwards.
         */
        fun getInstance(): RnBookmarkManager {
            if (this.instance == null) {
                this.instance = RnBookmarkManager()
            }
            return this.instance as RnBookmarkManager
        }
    }
}
