/*
 * Implements LogService by translating the integer codes in Enums to LogLevelStore levels and log
 * calls, deleting stored logs from app storage, external storage and the database, and producing a
 * zipped log bundle through SendLogs. The level persists in the injected LogLevelStore, and this
 * class keeps no state of its own.
 */
package net.obralix.logging

import android.content.Context

import com.obralix.enummanager.Enums

import net.jalnero.junos.pulse.android.sql.JunosDbAdapter
import net.jalnero.junos.pulse.android.util.Log
import net.jalnero.junos.pulse.android.util.SMUtility
import net.jalnero.junos.pulse.android.util.SendLogs
import net.obralix.infra.LogLevelStore

class LogServiceImpl(
    private val context: Context,
    private val logSettings: LogLevelStore,
    private val mJunosDbAdapter: JunosDbAdapter
) : LogService {

    override fun setLogLevel(level: Int) {
        // Unrecognised codes become LOW. For example, setLogLevel(99) stores LOW, and logLevel
        // then returns LOG_LEVEL_LOW's value.
        val logLevel = when (level) {
            Enums.LOG_LEVEL_MEDIUM.value -> LogLevelStore.LogLevel.MEDIUM
            Enums.LOG_LEVEL_HIGH.value -> LogLevelStore.LogLevel.HIGH
            else -> LogLevelStore.LogLevel.LOW
        }

        logSettings.level = logLevel
    }

    override fun clearLogs() {
        SMUtility.clearAppStorageLogs(context)
        SMUtility.deleteExternalStorageLogs(context)

        // The adapter is opened only for the delete and closed right after, so no database handle
        // stays open between calls.
        mJunosDbAdapter.open()
        mJunosDbAdapter.deleteAllLogs()
        mJunosDbAdapter.close()
    }

    override val logLevel: Int
        get() {
            return when (logSettings.level) {
                LogLevelStore.LogLevel.MEDIUM -> Enums.LOG_LEVEL_MEDIUM.value
                LogLevelStore.LogLevel.HIGH -> Enums.LOG_LEVEL_HIGH.value
                else -> Enums.LOG_LEVEL_LOW.value
            }
        }

    /**
     * Each read collects and zips the logs synchronously on the calling thread, so reading this property
     * can be slow.
     */
    override val zippedLogDir: String
        get() {
            val sendLogsTask = SendLogs(context)
            // The share flag is set before emailLogs runs. The directory is read only after that
            // call returns.
            sendLogsTask.isRnRequestedShareLog = true
            sendLogsTask.emailLogs(null, null, false)
            return sendLogsTask.zippedLogFileDir
        }

    /**
     * Any type code that matches none of the four branches is logged at debug level.
     */
    override fun log(type: Int, rnLogMsg: String) {
        if (type == Enums.LOG_TYPE_INFO.value) {
            Log.i(rnLogMsg)
        } else if (type == Enums.LOG_TYPE_ERROR.value) {
            Log.e(rnLogMsg)
        } else if (type == Enums.LOG_TYPE_WARNING.value) {
            Log.w(rnLogMsg)
        } else if (type == Enums.LOG_TYPE_VERBOSE.value) {
            Log.v(rnLogMsg)
        } else {
            Log.d(rnLogMsg)
        }
    }
}
