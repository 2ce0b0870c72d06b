package net.jalnero.junos.pulse.android.room;

/** One row of the history table: a link the user opened through a connection. */
public class HistoryEntry {
    private Integer id;
    private String linkName = "";
    private String linkUrl = "";
    private String connectionUrl = "";
    private String userName;
    private Long date = 0L;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public String getLinkName() { return linkName; }
    public void setLinkName(String linkName) { this.linkName = linkName; }

    public String getLinkUrl() { return linkUrl; }
    public void setLinkUrl(String linkUrl) { this.linkUrl = linkUrl; }

    public String getConnectionUrl() { return connectionUrl; }
    public void setConnectionUrl(String connectionUrl) { this.connectionUrl = connectionUrl; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public Long getDate() { return date; }
    public void setDate(Long date) { this.date = date; }
}
