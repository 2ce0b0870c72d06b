package net.jalnero.junos.pulse.android.adapter;

/** One bookmark or history link: its name, its URL and when it was last opened (millis). */
public class ViewHolderInfo {
    private String linkName;
    private String linkURL;
    private long lastAccess;
    /** Its row id in the history table, once stored. */
    private long linkId;

    /**
     * lastAccess starts at the moment of construction. linkId stays 0 until setLinkId is called
     * once the row is stored.
     */
    public ViewHolderInfo(String linkName, String linkURL) {
        this.linkName = linkName;
        this.linkURL = linkURL;
        this.lastAccess = System.currentTimeMillis();
    }

    public String getLinkName() { return linkName; }
    public void setLinkName(String linkName) { this.linkName = linkName; }
    public String getLinkURL() { return linkURL; }
    public void setLinkURL(String linkURL) { this.linkURL = linkURL; }
    public long getLinkId() { return linkId; }
    public void setLinkId(long linkId) { this.linkId = linkId; }
    public long getLastAccess() { return lastAccess; }
    public void setLastAccess(long lastAccess) { this.lastAccess = lastAccess; }

    @Override
    public String toString() { return linkName + " " + linkURL; }
}
