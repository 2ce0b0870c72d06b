package net.jalnero.junos.pulse.android.sql;

import android.content.Context;
import android.os.Process;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One entry of the app's event log, as stored by {@link JunosDbAdapter#createLog}. The application
 * keeps one instance and {@link #fillLog} refills it for each event.
 */
public class JunosLog {
    public static final int USER_LOG = 0;
    public static final int EXCEPTION_LOG = 1;

    private final Context mContext;
    private String messageLength = "";
    private String fieldNumber = "";
    private String date = "";
    private String time = "";
    private String logLevel = "";
    private String logUser = "";
    private String processName = "";
    private String moduleName = "";
    private String processId = "";
    private String threadId = "";
    private String message = "";
    private long millis;

    public JunosLog(Context context) {
        mContext = context;
    }

    /** Sets every field from the message, the log type (0 user, 1 exception) and the present time. */
    public synchronized void fillLog(String message, int logType, Context context) {
        // Every field is overwritten on each call. Without either context, processName is "".
        Context ctx = context != null ? context : mContext;
        // One Date feeds millis, date and time so all three name the same instant. New formatters
        // are made per call because SimpleDateFormat is not thread-safe.
        Date now = new Date();
        this.millis = now.getTime();
        this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        this.time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
        // A null message is stored as "". The length counts UTF-16 chars, e.g. "abc" gives "3".
        this.message = message == null ? "" : message;
        this.messageLength = String.valueOf(this.message.length());
        this.fieldNumber = "12";
        // Any type other than EXCEPTION_LOG is logged as INFO by user.
        this.logLevel = logType == EXCEPTION_LOG ? "ERROR" : "INFO";
        this.logUser = logType == EXCEPTION_LOG ? "system" : "user";
        this.processName = ctx != null ? ctx.getPackageName() : "";
        this.moduleName = "Pulse";
        this.processId = String.valueOf(Process.myPid());
        this.threadId = String.valueOf(Thread.currentThread().getId());
    }

    public String getMessageLength() { return messageLength; }
    public String getFieldNumber() { return fieldNumber; }
    public String getDate() { return date; }
    public String getTime() { return time; }
    public String getLogLevel() { return logLevel; }
    public String getLogUser() { return logUser; }
    public String getProcessName() { return processName; }
    public String getModuleName() { return moduleName; }
    public String getProcessId() { return processId; }
    public String getThreadId() { return threadId; }
    public String getMessage() { return message; }
    public long getMillis() { return millis; }
}
