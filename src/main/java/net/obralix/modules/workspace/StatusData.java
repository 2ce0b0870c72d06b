package net.obralix.modules.workspace;

/**
 * One row of the policy status list: what is shown and its current value.
 */
public class StatusData {
    /**
     * Both fields stay null until set, and nothing keeps the name or value non-empty.
     */
    private String statusName;
    private String statusValue;

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
    }
}
