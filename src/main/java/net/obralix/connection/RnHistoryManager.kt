/*
 * Exposes a HistoryAdapter's links to React Native. getHistory resumes the adapter and converts
 * its historyLinks into an array, clearHistory forwards to the adapter, and getInstance hands out
 * one shared manager.
 */
package net.obralix.connection

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import net.jalnero.junos.pulse.android.JunosApplication
import net.jalnero.junos.pulse.android.adapter.HistoryAdapter

class RnHistoryManager {
        private val historyAdapter = HistoryAdapter(
            JunosApplication.getContext()
        )

    private fun buildHistoryArray(): WritableArray {
        val count = historyAdapter.historyLinks.size
        val arrayData = Arguments.createArray()
        if (count > 0) {
            for (i in 0 until count) {
                val data = Arguments.createMap()
                val linkName: String = historyAdapter.historyLinks[i].linkName
                val url = historyAdapter.historyLinks[i].linkURL
                // Unlike the bookmark maps, each map here holds a single entry whose key is the
                // link name and whose value is its URL, so a link named Docs gives {Docs: its
                // URL}.
                data?.putString(linkName, url)
                arrayData.pushMap(data)
            }
        }
        return arrayData
    }

    fun getHistory(): WritableArray {
        historyAdapter.onResume()
        return buildHistoryArray()
    }

    fun clearHistory() {
        historyAdapter.clearHistory()
    }

    companion object {
        private var instance: RnHistoryManager? = null

        fun getInstance(): RnHistoryManager {
            if (this.instance == null) {
                this.instance = RnHistoryManager()
            }
            return this.instance as RnHistoryManager
        }
    }
}
