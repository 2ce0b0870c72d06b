/*
 * Holds one report's JSON text, which maps to the json_value column.
 */
package net.obralix.appvisibility.storage.model;

public class AggregatedReport {

    String jsonValue;

    public AggregatedReport(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    public AggregatedReport() {
    }

    public String getJsonValue() {
        return jsonValue;
    }

    public void setJsonValue(String jsonValue) {
        this.jsonValue = jsonValue;
    }
}
