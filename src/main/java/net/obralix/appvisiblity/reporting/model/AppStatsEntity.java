/*
 * Sums request counts per host for one package and version. add merges counts into a host-keyed
 * map and then rebuilds the hosts list that Gson writes, so the map is the working store and the
 * list is its serialized copy.
 */
package net.obralix.appvisiblity.reporting.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppStatsEntity {


      @Expose
      @SerializedName("package_name")
      private String mPackageName;

      @Expose
      @SerializedName("version")
      private String mVersion;

      /**
       * Stays null until the first add, so an entity with no hosts is written by a default Gson
       * without this field.
       */
      @Expose
      @SerializedName("hosts")
      private List<HostStatEntity> hosts;

      @Expose(serialize = false)
      private Map<String, HostStatEntity> mHostStatEntitieMap = new HashMap<>();

      public AppStatsEntity(String packagename, String appversion) {

        this.mPackageName = packagename;
        this.mVersion = appversion;
      }

      public String getVersion() {
        return mVersion;
      }

      public void setVersion(String version) {
        this.mVersion = version;
      }

      /**
       * Returns the live map; changes made through it or through setHostStatEntities reach hosts
       * only at the next add.
       */
      public Map<String, HostStatEntity> getHostStatEntities() {
        return mHostStatEntitieMap;
      }

      public void setHostStatEntities(Map<String, HostStatEntity> hostStatEntities) {
        this.mHostStatEntitieMap = hostStatEntities;
      }

      public String getPackageName() {
        return mPackageName;
      }

      public void setPackageName(String packageName) {
        this.mPackageName = packageName;
      }

      /**
       * Counts for a repeated host are summed: add("h",3) then add("h",4) leaves one host entry
       * with 7.
       */
      public void add(String hostname, int requestCount){
        //check if already exists ,
        //YES >> increment the count of that existing entity.
        //NO >> create a hostname entity pair.
        HostStatEntity entity;
        if(mHostStatEntitieMap.containsKey(hostname)){
          entity = mHostStatEntitieMap.get(hostname);
          entity.incrementRequestCount(requestCount);
        }
        else {
          entity = new HostStatEntity(hostname, requestCount);
          mHostStatEntitieMap.put(hostname, entity);
        }
        this.hosts = new ArrayList<>(mHostStatEntitieMap.values());
      }
}
