/*
 * Wraps stored reports for sending, with the list written under the JSON key "items".
 */
package net.obralix.appvisiblity.reporting.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import net.obralix.appvisibility.storage.model.AggregatedReport;

public class ReportEnvelope {

  @Expose
  @SerializedName("items")
  private List<AppStatsData> items;

  public ReportEnvelope() {
    items = new ArrayList<>();
  }

  public List<AppStatsData> getItems() {
    return items;
  }

  public void setItems(List<AppStatsData> items) {
    this.items = items;
  }


  public void loadEntries(List<AggregatedReport> reports) {
    GsonBuilder builder = new GsonBuilder();
    builder.excludeFieldsWithoutExposeAnnotation();
    Gson gson = builder.create();

    for (AggregatedReport report : reports) {
      AppStatsData item = gson.fromJson(report.getJsonValue(), AppStatsData.class);
      items.add(item);
    }
  }
}
