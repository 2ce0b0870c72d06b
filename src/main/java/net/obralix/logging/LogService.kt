package net.obralix.logging

/**
 * Handles the logging Section.
 *
 */
interface LogService {
  /**
   * Set the log level
   *
   * @param LogLevel The log level
   */
  fun setLogLevel(LogLevel: Int)

  /**
   * Clear logs from app storage
   *
   */
  fun clearLogs()

  /**
   * Get the current log level
   *
   * @return LogLevel
   */
  val logLevel: Int

  /**
   * Get zipped logs directory
   * @return log file dir
   * */
  val zippedLogDir: String

  /**
   * Log type and RnLog message
   * @param iType int
   * @param iRnLogMsg string
   * */
  fun log(iType: Int, iRnLogMsg: String)
}
