package net.jalnero.junos.pulse.android.room;

/** One row of the logs table. Every column but the id and millis is text. */
public class LogEntry {
    private Integer id;
    private String messageLength = "";
    private String fieldNumber = "";
    private String date = "";
    private String time = "";
    private String logLevel = "";
    private String user = "";
    private String processName = "";
    private String moduleName = "";
    private String processId = "";
    private String threadId = "";
    private String message = "";
    private Long millis = 0L;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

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

    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }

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
