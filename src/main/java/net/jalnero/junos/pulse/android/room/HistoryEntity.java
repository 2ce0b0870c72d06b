package net.jalnero.junos.pulse.android.room;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** Room entity for one row of the history table (a link opened through a connection). */
@Entity(tableName = "history")
public class HistoryEntity {
    /**
     * Leave null before insert so SQLite assigns _id; createHistory returns the new value.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    @Nullable
    private Integer row_id;

    @ColumnInfo(name = "link_name")
    @NonNull
    private String link_name = "";

    @ColumnInfo(name = "link_url")
    @NonNull
    private String link_url = "";

    @ColumnInfo(name = "connection_url")
    @NonNull
    private String connection_url = "";

    @ColumnInfo(name = "user_name")
    @Nullable
    private String user_name;

    @ColumnInfo(name = "date")
    @NonNull
    private Long date = 0L;

    public Integer getRow_id() { return row_id; }
    public void setRow_id(Integer row_id) { this.row_id = row_id; }

    public String getLink_name() { return link_name; }
    public void setLink_name(String link_name) { this.link_name = link_name; }

    public String getLink_url() { return link_url; }
    public void setLink_url(String link_url) { this.link_url = link_url; }

    public String getConnection_url() { return connection_url; }
    public void setConnection_url(String connection_url) { this.connection_url = connection_url; }

    public String getUser_name() { return user_name; }
    public void setUser_name(String user_name) { this.user_name = user_name; }

    public Long getDate() { return date; }
    public void setDate(Long date) { this.date = date; }
}
