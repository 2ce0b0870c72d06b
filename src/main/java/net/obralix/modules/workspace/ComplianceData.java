/*
 * Holds one compliance check's name, status text, details, suggested fix and compliant flag as a
 * message object with plain getters and setters.
 */
package net.obralix.modules.workspace;

import com.dorbeno.api.Msg;

public class ComplianceData extends Msg {
    private String mDetails;
    private String mFix;
    /**
     * Set separately from mComplianceStatus; the list adapter decides compliance from the status
     * text, not from this flag.
     */
    private boolean mIsCompliant;
    private String mComplianceName;
    private String mComplianceStatus;

    public String getComplianceName() {
        return mComplianceName;
    }

    public String getComplianceStatus() {
        return mComplianceStatus;
    }

    public String getDetails() {
        return mDetails;
    }

    public String getFix() {
        return mFix;
    }

    public boolean isCompliant() {
        return mIsCompliant;
    }

    public void setComplianceName(String complianceName) {
        this.mComplianceName = complianceName;
    }

    public void setComplianceStatus(String complianceStatus) {
        this.mComplianceStatus = complianceStatus;
    }

    public void setDetails(String details) {
        this.mDetails = details;
    }

    public void setFix(String fix) {
        this.mFix = fix;
    }

    public void setIsCompliant(boolean isCompliant) {
        this.mIsCompliant = isCompliant;
    }
}
