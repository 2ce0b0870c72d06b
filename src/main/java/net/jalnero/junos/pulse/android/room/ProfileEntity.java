/*
 * Maps one row of the Room table profiles to a plain object, with one field per column, and Room
 * reads and writes it through the public getter and setter pairs. Several column names differ from
 * their field names, so the @ColumnInfo names, not the field names, fix the stored schema. Every
 * non-null column has a default here except name, which a caller must set before the row is
 * inserted.
 */
package net.jalnero.junos.pulse.android.room;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "profiles")
public class ProfileEntity {
    /**
     * A boxed Integer left null lets Room generate a new _id on insert. Once it is set, updates
     * and deletes through this entity act on that same row.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    @Nullable
    private Integer databaseId;

    /**
     * Starts as an empty string, so the non-null url column has a value even when no URL was ever
     * set.
     */
    @ColumnInfo(name = "profile_url")
    @NonNull
    private String url = "";

    @ColumnInfo(name = "profile_username")
    private String username;

    @ColumnInfo(name = "profile_cert_path")
    private String certPath;

    @ColumnInfo(name = "profile_key_path")
    private String keyPath;

    @ColumnInfo(name = "profile_realm")
    private String realm;

    @ColumnInfo(name = "profile_cert_alias")
    private String certAlias;

    @ColumnInfo(name = "profile_uuid")
    private String uuid;

    /**
     * Non-null but without a default, so an entity built with the no-argument constructor needs
     * setName before it is inserted.
     */
    @ColumnInfo(name = "profile_name")
    @NonNull
    private String name;

    @ColumnInfo(name = "profile_role")
    private String role;

    /**
     * Stored in the profile_mdm column despite the field name. It defaults to 0, so a new entity
     * has a value for this non-null column.
     */
    @ColumnInfo(name = "profile_mdm")
    @NonNull
    private Integer flags = 0;

    @ColumnInfo(name = "profile_hash")
    private String profileHash;

    @ColumnInfo(name = "third_party_pkg_name")
    private String thirdPartyPkgName;

    /**
     * Stored in the profile_type column, and defaults to 0 when never set.
     */
    @ColumnInfo(name = "profile_type")
    @NonNull
    private Integer vpnType = 0;

    /**
     * The column allows null but starts at 0 for a new entity, so null only appears when it is
     * read from a stored null or set with setIdleTimeout(null).
     */
    @ColumnInfo(name = "profile_idle_timeout")
    private Integer idleTimeout = 0;

    @ColumnInfo(name = "profile_connection_set")
    private String connectionSet;

    public Integer getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(final Integer databaseId) {
        this.databaseId = databaseId;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    public void setUrl(@NonNull final String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getCertPath() {
        return certPath;
    }

    public void setCertPath(final String certPath) {
        this.certPath = certPath;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public void setKeyPath(final String keyPath) {
        this.keyPath = keyPath;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(final String realm) {
        this.realm = realm;
    }

    public String getCertAlias() {
        return certAlias;
    }

    public void setCertAlias(final String certAlias) {
        this.certAlias = certAlias;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public void setName(@NonNull final String name) {
        this.name = name;
    }

    public String getRole() {
        return role;
    }

    public void setRole(final String role) {
        this.role = role;
    }

    @NonNull
    public Integer getFlags() {
        return flags;
    }

    public void setFlags(@NonNull final Integer flags) {
        this.flags = flags;
    }

    public String getProfileHash() {
        return profileHash;
    }

    public void setProfileHash(final String profileHash) {
        this.profileHash = profileHash;
    }

    public String getThirdPartyPkgName() {
        return thirdPartyPkgName;
    }

    public void setThirdPartyPkgName(final String thirdPartyPkgName) {
        this.thirdPartyPkgName = thirdPartyPkgName;
    }

    @NonNull
    public Integer getVpnType() {
        return vpnType;
    }

    public void setVpnType(@NonNull final Integer vpnType) {
        this.vpnType = vpnType;
    }

    public Integer getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(final Integer idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public String getConnectionSet() {
        return connectionSet;
    }

    public void setConnectionSet(final String connectionSet) {
        this.connectionSet = connectionSet;
    }
}
