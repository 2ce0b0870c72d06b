package net.obralix.appvisibility.storage.model;

/**
 * Holds one observed connection: the package that made it, the host it reached and its timestamp.
 * Each field maps one-to-one onto a host_details column.
 */
public class HostConnection {

    String packageName;
    String hostName;
    /**
     * Written to connection_time_stamp. removeRowsBetween filters rows against this value.
     */
    long connectionTimeStamp;

    public HostConnection(String packageName, String hostName, long connectionTimeStamp) {
        this.packageName = packageName;
        this.hostName = hostName;
        this.connectionTimeStamp = connectionTimeStamp;
    }

    /**
     * Used together with the setters when fromCursor rebuilds a row.
     */
    public HostConnection() {
    }

    public String getHostName() {
        return hostName;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getConnectionTimeStamp() {
        return connectionTimeStamp;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setConnectionTimeStamp(long connectionTimeStamp) {
        this.connectionTimeStamp = connectionTimeStamp;
    }
}
