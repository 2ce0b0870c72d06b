/*
 * Persists a LOW, MEDIUM or HIGH log level in the private "prefs_log" SharedPreferences under
 * "key_log_level".
 */
package net.obralix.infra;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class LogLevelStore {

  private Context context;

  public LogLevelStore(Context context) {
    this.context = context;
  }

  public enum LogLevel {
    LOW, MEDIUM, HIGH;
  }

  public LogLevel getLevel() {
    SharedPreferences sharedPreferences =
      context.getSharedPreferences("prefs_log", Context.MODE_PRIVATE);
    String enumValue =
      sharedPreferences.getString("key_log_level",
                                  LogLevel.LOW.name());
    // A missing or empty value yields LOW; a stored name that matches no constant makes valueOf
    // throw IllegalArgumentException.
    LogLevel logLevel = LogLevel.LOW;
    if (!TextUtils.isEmpty(enumValue)) {
      logLevel = LogLevel.valueOf(enumValue);
    }
    return logLevel;
  }

  public void setLevel(LogLevel logLevel) {
    // apply updates the in-memory preferences at once and writes them to disk in the background.
    context.getSharedPreferences("prefs_log", Context.MODE_PRIVATE)
      .edit()
      .putString("key_log_level", logLevel.name())
      .apply();
  }

}
