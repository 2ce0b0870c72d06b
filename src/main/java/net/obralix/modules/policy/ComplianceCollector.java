/*
 * Collects compliance check results as entries whose texts are looked up through the Android
 * wrapper, and tracks the strictest action among failed checks along with the cause id that raised
 * it. Callers add entries with addEntry, then toMessage packs a snapshot of the entries, the
 * resolved cause and the strictest action into a ComplianceInfoMsg. The action and the cause id
 * change only when a failed entry has a strictly higher level, so a later failure at an equal
 * level keeps the first cause.
 */
package net.obralix.modules.policy;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.IWorkspaceRestProtocol.ComplianceItem;
import net.obralix.modules.proto.PolicyProperties.ComplianceActionType;
import net.obralix.modules.system.IAndroidWrapper;

class ComplianceCollector {
    /**
     * Starts at allow, so when no entry fails, toMessage reports allow.
     */
    private ComplianceActionType strictestAction = ComplianceActionType.allow;
    ArrayList<ComplianceEntry> entries = new ArrayList<>();
    private final IAndroidWrapper wrapper;
    /**
     * Resource id of the cause behind the current strictest action; 0 means no failed entry has
     * set it, and describeCause then returns null.
     */
    int causeIndex;

    /**
     * Compliance item that also keeps the resolved label and detail texts and whether the check is
     * required.
     */
    public static class ComplianceEntry extends ComplianceItem {

        private final String detail;
        private final String label;
        private final boolean required;

        ComplianceEntry(String title, String label, String desc, String detail, boolean passed, ComplianceActionType action, boolean required) {
            super(title, desc, passed, action);
            this.label = label;
            this.required = required;
            this.detail = detail;
        }

        String getLabel() {
            return label;
        }

        boolean isRequired() {
            return required;
        }

        public String getDetail() {
            return detail;
        }
    }

    ComplianceCollector(IAndroidWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void addEntry(int titleId, int LabelId, String description, boolean passed, ComplianceActionType action, int causeIndex, int detailsId, boolean required) {
        addEntry(titleId, LabelId, description, passed, action, causeIndex, detailsId, null, required);
    }

    @JsonIgnore
    String describeCause() {
        return causeIndex==0?null:resolveString(causeIndex);
    }

    public void addEntry(int titleId, int LabelId, String description, boolean passed,
                         ComplianceActionType complianceActionType, int causeIndex, int detailsId,
                         Object detailArg,
                         boolean required)
    {
        // An allow action is always stored as passed, so it never counts as a failure.
        if (complianceActionType == ComplianceActionType.allow)
            passed = true;

        ComplianceEntry entry = new ComplianceEntry(resolveString(titleId), resolveString(LabelId),
                description, resolveString(detailsId, detailArg), passed, complianceActionType,
                required);

        entries.add(entry);

        // Remember the strictest action among failed entries and the cause that triggered it
        if (!passed && entry.level!=null && strictestAction.getLevel() < entry.level.getLevel()) {
            strictestAction = entry.level;
            this.causeIndex = causeIndex;
        }
    }

    protected String resolveString(int res) {
        return resolveString(res, null);
    }

    protected String resolveString(int res, Object detailArg) {
        // Id 0 gives the fixed text nostr instead of a lookup.
        if (0==res)
            return "nostr";
        try {
            if (null==detailArg)
                return wrapper.getString(res);
            return wrapper.getFormattedString(res, new Object[]{detailArg});
        } catch (Exception e) {
            // Any lookup failure becomes text such as 42- followed by the exception, so one bad id
            // does not stop collection.
            return res + "-" + e;
        }
    }

    public ArrayList<ComplianceEntry> getEntries() {
        return entries;
    }

    public ComplianceActionType getStrictestAction() {
        return strictestAction;
    }

    public IWorkspaceRestProtocol.ComplianceInfoMsg toMessage() {
        IWorkspaceRestProtocol.ComplianceInfoMsg cim = new IWorkspaceRestProtocol.ComplianceInfoMsg();
        cim.cause = describeCause();

        @SuppressWarnings("unchecked")
        ArrayList<ComplianceEntry> clone = (ArrayList<ComplianceEntry>)entries.clone();
        cim.compliance = clone.toArray(new IWorkspaceRestProtocol.ComplianceItem[clone.size()]);

        cim.compliance_action_taken = String.valueOf(this.getStrictestAction());

        return cim;
    }
}
