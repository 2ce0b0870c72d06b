/*
 * Collects one entry per checked compliance property and tracks the strictest action among the
 * non-compliant ones. addComplianceIssue resolves string resource ids through IAndroidWrapper and
 * appends a MsgEx to items. Each non-compliant issue whose action level is higher than any seen so
 * far replaces highestAction and the server cause resource. toMsg then packs the cause text, a
 * copy of the items and the highest action into a ComplianceInfoMsg.
 */
package net.obralix.modules.policy;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.system.IAndroidWrapper;

/**
 * A helper class to build the cause / violation action and the full compliance info JSON object (ComplianceInfoMsg)
 */
class ComplianceInfoHelper {
    /**
     * Resource id of the cause for the highest action; 0 means none, which getCause turns into
     * null.
     */
    int causeRes;
    ArrayList<MsgEx> items = new ArrayList<MsgEx>();

    public ArrayList<MsgEx> getItems() {
        return items;
    }

    private final IAndroidWrapper mAndroidWrapper;

    ComplianceInfoHelper(IAndroidWrapper mAndroidWrapper) {
        this.mAndroidWrapper = mAndroidWrapper;
    }

    public void addComplianceIssue(int propertyNameRes, int uiPropertyNameRes,
                                   String propertyName, boolean passed,
                                   PolicyProperties.ComplianceActionType action, int cause_for_server,
                                   int detailsRes, boolean hasFix) {
        // Overload without format arguments; the details text is then looked up without
        // formatting.
        addComplianceIssue(propertyNameRes, uiPropertyNameRes, propertyName, passed, action, cause_for_server, detailsRes, null, hasFix);
    }

    public void addComplianceIssue(
        int propertyNameRes/*full name (for logging)*/,
        int uiPropertyNameRes /*ui name*/,
        String propertyName /*short name*/,
        boolean compliant,
        PolicyProperties.ComplianceActionType action,
        int cause_for_server /*used as cause only if this is the highest action so far*/,
        int detailsRes/*ui view specific*/ ,
        Object detailsArgs,
        boolean hasFix) {
        // An allow action forces the entry to count as compliant, so it can never raise
        // highestAction or set the cause.
        if (action == PolicyProperties.ComplianceActionType.allow) {
            compliant = true;
        }
        MsgEx ans = new MsgEx(getString(propertyNameRes), getString(uiPropertyNameRes), propertyName, getString(detailsRes, detailsArgs), compliant, action, hasFix);
        items.add(ans);
        if (!compliant && ans.action != null) {
            // Strictly greater only, so on a tie the earlier issue's cause is kept. Example:
            // issues at levels 1, 2, 2 leave the cause of the second issue.
            if (highestAction.getLevel() < ans.action.getLevel()) {
                highestAction = ans.action;
                causeRes = cause_for_server;
            }
        }
    }

    protected String getString(int id, Object format) {
        // Resource id 0 yields the literal "nostr" instead of a lookup; e.g. a detailsRes of 0
        // gives details "nostr".
        if (id == 0) {
            return "nostr";
        }
        try {
            if (format == null) {
                return mAndroidWrapper.getString(id);
            }
            return mAndroidWrapper.getFormattedString(id, format);
        } catch (Exception e) {
            return (id + "-" + e);
        }
    }

    protected String getString(int id) {
        return getString(id, null);
    }

    /**
     * Starts at allow, so the first non-compliant issue whose level is above allow becomes the
     * highest action.
     */
    private PolicyProperties.ComplianceActionType highestAction = PolicyProperties.ComplianceActionType.allow;

    public PolicyProperties.ComplianceActionType getAction() {
        return highestAction;
    }

    public IWorkspaceRestProtocol.ComplianceInfoMsg toMsg() {
        IWorkspaceRestProtocol.ComplianceInfoMsg msg = new IWorkspaceRestProtocol.ComplianceInfoMsg();
        msg.cause = getCause();
        // The array is built from a copy of items; MsgEx extends CompliancePropertyMsg, so its
        // entries fit the array type.
        ArrayList<MsgEx> list = (ArrayList<MsgEx>) items.clone();
        msg.compliance = list.toArray(new IWorkspaceRestProtocol.CompliancePropertyMsg[list.size()]);
        // String form of the highest action, which stays allow when no non-compliant issue raised
        // it.
        msg.compliance_action_taken = String.valueOf(getAction());
        return msg;
    }

    /** can be null */
    @JsonIgnore
    @Nullable
    String getCause() {
        return causeRes == 0 ? null : getString(causeRes);
    }

    /**
     * Compliance entry that keeps a UI name, a hasFix flag and a details text alongside the fields
     * passed to the superclass.
     */
    public static class MsgEx extends IWorkspaceRestProtocol.CompliancePropertyMsg {

        private final String uiProperty;
        private final boolean hasFix;
        private final String details;

        MsgEx(String name, String uiProperty, String key, String details, boolean compliant,
              PolicyProperties.ComplianceActionType action, boolean hasFix) {
            super(name, key, compliant, action);
            this.uiProperty = uiProperty;
            this.hasFix = hasFix;
            this.details = details;
        }

        String getUiProperty() {
            return uiProperty;
        }

        boolean hasFix() {
            return hasFix;
        }

        public String issueDetails() {
            return details;
        }
    }

}
