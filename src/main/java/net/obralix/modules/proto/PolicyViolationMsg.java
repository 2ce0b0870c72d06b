/*
 * Message carrying a policy violation: the compliance action type to apply and its cause.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

public class PolicyViolationMsg extends Msg {

    public PolicyProperties.ComplianceActionType action;
    public String cause;

    /**
     * Leaves action and cause null.
     */
    public PolicyViolationMsg() {
    }

    public PolicyViolationMsg(PolicyProperties.ComplianceActionType action, String cause) {
        this.action = action;
        this.cause = cause;
    }
}
