/*
 * Builds the report's item list by parsing stored JSON strings into AppStatsData with a Gson that
 * reads only @Expose fields; both overloads append to the existing items rather than replacing
 * them.
 */
package net.obralix.appvisiblity.reporting.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import net.obralix.appvisiblity.cache.db.models.AggregatedReportEntity;

public class AppStatsReport {

  @Expose
  @SerializedName("items")
  private List<AppStatsData> items = new ArrayList<>();

  public List<AppStatsData> getItems() {
    return items;
  }

  public void setItems(List<AppStatsData> data) {
    this.items = data;
  }

  public void addItemsToList(String json){
    Gson gson = new GsonBuilder()
        .excludeFieldsWithoutExposeAnnotation()
        .create();
    AppStatsData data = gson.fromJson(json, AppStatsData.class) ;
    items.add(data);
  }

  public void addItemsToList(List<AggregatedReportEntity> list){
    Gson gson = new GsonBuilder()
        .excludeFieldsWithoutExposeAnnotation()
        .create();
    // An empty list adds nothing; a string Gson cannot parse throws partway through, and items
    // from the entries before it stay added.
    for (AggregatedReportEntity reportEntity : list) {
      AppStatsData data = gson.fromJson(reportEntity.getJsonString(), AppStatsData.class);
      items.add(data);
    }
  }
}
