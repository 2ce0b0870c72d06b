package net.jalnero.junos.pulse.android.room;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** Room entity for one row of the logs table. */
@Entity(tableName = "logs")
public class LogsEntity {
    /**
     * Leave null before insert so SQLite assigns _id.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    @Nullable
    private Integer row_id;

    /**
     * Columns mirror JunosLog's getters one for one. Numbers such as message_length, process_id
     * and thread_id are stored as text, e.g. "42".
     */
    @ColumnInfo(name = "message_length")
    @NonNull
    private String messageLength = "";

    @ColumnInfo(name = "field_number")
    @NonNull
    private String fieldNumber = "";

    /**
     * JunosLog writes "yyyy-MM-dd" here and "HH:mm:ss.SSS" in time, both in the device's time
     * zone, so order rows by millis.
     */
    @ColumnInfo(name = "date")
    @NonNull
    private String date = "";

    @ColumnInfo(name = "time")
    @NonNull
    private String time = "";

    @ColumnInfo(name = "log_level")
    @NonNull
    private String logLevel = "";

    /**
     * The column is named "user"; JunosLog stores "user" or "system" in it.
     */
    @ColumnInfo(name = "user")
    @NonNull
    private String logUser = "";

    @ColumnInfo(name = "process_name")
    @NonNull
    private String processName = "";

    @ColumnInfo(name = "module_name")
    @NonNull
    private String moduleName = "";

    @ColumnInfo(name = "process_id")
    @NonNull
    private String processId = "";

    @ColumnInfo(name = "thread_id")
    @NonNull
    private String threadId = "";

    @ColumnInfo(name = "message")
    @NonNull
    private String message = "";

    /**
     * Epoch milliseconds of the same instant as date and time.
     */
    @ColumnInfo(name = "millis")
    @NonNull
    private Long millis = 0L;

    public Integer getRow_id() { return row_id; }
    public void setRow_id(Integer row_id) { this.row_id = row_id; }

    public String getMessageLength() { return messageLength; }
    public void setMessageLength(String messageLength) { this.messageLength = messageLength; }

    public String getFieldNumber() { return fieldNumber; }
    public void setFieldNumber(String fieldNumber) { this.fieldNumber = fieldNumber; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }

    public String getLogLevel() { return logLevel; }
    public void setLogLevel(String logLevel) { this.logLevel = logLevel; }

    public String getLogUser() { return logUser; }
    public void setLogUser(String logUser) { this.logUser = logUser; }

    public String getProcessName() { return processName; }
    public void setProcessName(String processName) { this.processName = processName; }

    public String getModuleName() { return moduleName; }
    public void setModuleName(String moduleName) { this.moduleName = moduleName; }

    public String getProcessId() { return processId; }
    public void setProcessId(String processId) { this.processId = processId; }

    public String getThreadId() { return threadId; }
    public void setThreadId(String threadId) { this.threadId = threadId; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public Long getMillis() { return millis; }
    public void setMillis(Long millis) { this.millis = millis; }
}
