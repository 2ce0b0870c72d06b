/*
 * Carries one observed connection: the package name, the host it reached and a timestamp, which
 * HostDetailsRepository maps to the package_name, host_name and connection_time_stamp columns.
 */
package net.obralix.appvisiblity.cache.db.models;

public class HostDetailsEntity {
    String mPackageName;
    String mHostName;
    /**
     * Stored as connection_time_stamp, where the repository's range queries compare it as a number
     * against their start and end bounds.
     */
    long mLongTimeStamp;

    public HostDetailsEntity(String packageName, String hostName, long timestamp) {
        mPackageName = packageName;
        mHostName = hostName;
        mLongTimeStamp = timestamp;
    }

    public HostDetailsEntity() {
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getHostName() {
        return mHostName;
    }

    public void setHostName(String hostName) {
        mHostName = hostName;
    }

    public long getTimeStamp() {
        return mLongTimeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        mLongTimeStamp = timeStamp;
    }
}
