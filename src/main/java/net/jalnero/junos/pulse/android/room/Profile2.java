/*
 * Holds one profile record as mutable fields with paired getters and setters and no logic of its
 * own. ProfileDaoImpl binds these fields to the columns of the profiles table on insert and
 * update, and fills a fresh instance through the setters for each row it reads. Most fields start
 * as null; url starts as an empty string and mdm, type and idleTimeout start at 0, but those
 * defaults hold only until a setter or a database read replaces them.
 */
package net.jalnero.junos.pulse.android.room;

public class Profile2 {
    /**
     * Boxed Integer fields can hold null, which the DAO writes as SQL NULL and reads back as null
     * instead of 0.
     */
    private Integer id;

    /**
     * The empty-string default applies only to instances built in code; a row whose url column is
     * NULL sets this to null through setUrl.
     */
    private String url = "";

    private String username;

    private String certPath;

    private String keyPath;

    private String realm;

    private String certAlias;

    private String uuid;

    private String name;

    private String role;

    /**
     * Like type and idleTimeout below, this starts at 0 for new instances, yet the setter accepts
     * null and the DAO passes null when the column is NULL.
     */
    private Integer mdm = 0;

    private String hash;

    private String thirdPartyPkgName;

    private Integer type = 0;

    private Integer idleTimeout = 0;

    private String connectionSet;

    // just a set of our getters setters
    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getCertPath() { return certPath; }
    public void setCertPath(String certPath) { this.certPath = certPath; }

    public String getKeyPath() { return keyPath; }
    public void setKeyPath(String keyPath) { this.keyPath = keyPath; }

    public String getRealm() { return realm; }
    public void setRealm(String realm) { this.realm = realm; }

    public String getCertAlias() { return certAlias; }
    public void setCertAlias(String certAlias) { this.certAlias = certAlias; }

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }

    public Integer getMdm() { return mdm; }
    public void setMdm(Integer mdm) { this.mdm = mdm; }

    public String getHash() { return hash; }
    public void setHash(String hash) { this.hash = hash; }

    public String getThirdPartyPkgName() { return thirdPartyPkgName; }
    public void setThirdPartyPkgName(String pkgName) { this.thirdPartyPkgName = pkgName; }

    public Integer getType() { return type; }
    public void setType(Integer type) { this.type = type; }

    public Integer getIdleTimeout() { return idleTimeout; }
    public void setIdleTimeout(Integer idleTimeout) { this.idleTimeout = idleTimeout; }

    public String getConnectionSet() { return connectionSet; }
    public void setConnectionSet(String connectionSet) { this.connectionSet = connectionSet; }
}
