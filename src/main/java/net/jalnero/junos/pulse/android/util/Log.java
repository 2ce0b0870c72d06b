package net.jalnero.junos.pulse.android.util;

import android.content.Context;

import org.slf4j.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log. Once {@link #initUnifiedLogger} has run (the main process), every line goes to
 * that slf4j logger, which LogSupport sends to logcat and the log file. Before that, and in the
 * other processes, a line goes to android.util.Log under the tag "Pulse" (or the caller's tag) and
 * to the log file
 * {@code files/obralix.txt} (the name SendLogs collects; the previous one rolls over to
 * {@code obralix.1.txt}) once {@link #initLog} has run. Debug lines are kept only while
 * {@link #m_debug} is true.
 */
public class Log {
    public static final String TAG = "Pulse";
    public static final String LOG_FILE_NAME = "obralix.txt";
    public static final String LOG_FILE_NAME_OLD = "obralix.1.txt";
    /** Debug lines are written only while this is true. */
    public static boolean m_debug = true;
    public static String version_name = "";

    private static Logger sUnified;
    private static File sLogFile;
    private static final long MAX_FILE_SIZE = 5L * 1024 * 1024;

    /** Opens the log file in the app's files folder; append keeps what earlier runs wrote. */
    public static synchronized void initLog(Context context, boolean append) {
        if (context == null) return;
        sLogFile = new File(context.getFilesDir(), LOG_FILE_NAME);
        if (!append && sLogFile.exists()) {
            sLogFile.delete();
        }
    }

    public static synchronized void initUnifiedLogger(Logger logger) {
        sUnified = logger;
    }

    public static File getLogFile() {
        return sLogFile;
    }

    public static void v(String msg) { write(android.util.Log.VERBOSE, TAG, msg, null); }

    public static void d(String msg) { d(TAG, msg); }
    public static void d(String tag, String msg) { write(android.util.Log.DEBUG, tag, msg, null); }
    public static void d(String tag, String msg, Throwable t) { write(android.util.Log.DEBUG, tag, msg, t); }

    public static void i(String msg) { i(TAG, msg); }
    public static void i(String tag, String msg) { write(android.util.Log.INFO, tag, msg, null); }
    public static void i(String tag, String msg, Throwable t) { write(android.util.Log.INFO, tag, msg, t); }

    public static void w(String msg) { w(TAG, msg); }
    public static void w(String tag, String msg) { write(android.util.Log.WARN, tag, msg, null); }
    public static void w(String tag, String msg, Throwable t) { write(android.util.Log.WARN, tag, msg, t); }

    public static void e(String msg) { e(TAG, msg); }
    public static void e(String msg, Throwable t) { e(TAG, msg, t); }
    public static void e(String tag, String msg) { write(android.util.Log.ERROR, tag, msg, null); }
    public static void e(String tag, String msg, Throwable t) { write(android.util.Log.ERROR, tag, msg, t); }

    public static void printStackTrace(Throwable t) {
        write(android.util.Log.ERROR, TAG, "exception", t);
    }

    private static void write(int level, String tag, String msg, Throwable t) {
        if (level == android.util.Log.DEBUG && !m_debug) return;
        if (tag == null || tag.isEmpty()) tag = TAG;
        if (msg == null) msg = "null";
        String text = t == null ? msg : msg + "\n" + stackTrace(t);
        Logger unified = sUnified;
        if (unified != null) {
            // the unified logger (LogSupport's logback set-up) writes logcat and the log file
            String line = tag + ": " + msg;
            switch (level) {
                case android.util.Log.ERROR: unified.error(line, t); break;
                case android.util.Log.WARN: unified.warn(line, t); break;
                case android.util.Log.INFO: unified.info(line, t); break;
                default: unified.debug(line, t); break;
            }
            return;
        }
        android.util.Log.println(level, tag, text);
        appendToFile(level, tag, text);
    }

    private static synchronized void appendToFile(int level, String tag, String text) {
        File file = sLogFile;
        if (file == null) return;
        if (file.length() > MAX_FILE_SIZE) {
            file.renameTo(new File(file.getParentFile(), LOG_FILE_NAME_OLD));
        }
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(stamp + " " + "VDIWEA".charAt(Math.max(0, Math.min(5, level - 2))) + "/" + tag + ": " + text + "\n");
        } catch (IOException ignored) {
            // the log file is best effort; logcat has the line already
        }
    }

    private static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
