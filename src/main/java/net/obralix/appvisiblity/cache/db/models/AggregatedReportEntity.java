/*
 * Holds one aggregated report as a single JSON string, which AggregatedReportRepository stores in
 * and reads back from its json_value column.
 */
package net.obralix.appvisiblity.cache.db.models;

public class AggregatedReportEntity {

    String mJsonString;

    public AggregatedReportEntity(String jsonString) {
        mJsonString = jsonString;
    }

    public AggregatedReportEntity() {
    }

    public String getJsonString() {
        return mJsonString;
    }

    public void setJsonString(String jsonString) {
        mJsonString = jsonString;
    }
}
