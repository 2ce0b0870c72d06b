/*
 * Persists a three-value log level in a private SharedPreferences file, stored as the enum's name.
 * When nothing has been stored, the level reads back as LOW.
 */
package net.obralix.infra;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class LogSettings {
    private Context mContext;
    private static final String PREFS_NAME_LOG = "prefs_log";
    private static final String KEY_LOG_LEVEL = "key_log_level";
    public static enum LogLevel {LOW, MEDIUM, HIGH}

    public LogSettings(@NonNull Context context) {
        this.mContext = context;
    }

    public LogLevel getLogLevel() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME_LOG, Context.MODE_PRIVATE);
        String logLevel = prefs.getString(KEY_LOG_LEVEL, null);

        // Default is low
        LogLevel logVal = LogLevel.LOW;

        if (!TextUtils.isEmpty(logLevel)) {
            // valueOf throws IllegalArgumentException unless the stored string is exactly LOW,
            // MEDIUM or HIGH.
            logVal = LogLevel.valueOf(logLevel);
        }

        return logVal;
    }

    public void setLogLevel(LogLevel logLevel) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME_LOG, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background, so a getLogLevel call right after sees the new level.
        prefs.edit().putString(KEY_LOG_LEVEL, logLevel.name()).apply();
    }
}
