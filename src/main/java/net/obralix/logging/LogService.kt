package net.obralix.logging

/**
 * Handles the logging Section.
 *
 */
interface LogService {
  /**
   * Set the log level
   *
   * @param level The log level
   */
  fun setLogLevel(level: Int)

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
   * @param type int
   * @param rnLogMsg string
   * */
  fun log(type: Int, rnLogMsg: String)
}
