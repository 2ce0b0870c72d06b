/*
 * Declares the policy module's API: the callbacks it raises to listeners, the registration and
 * enforcement states, the message types those callbacks carry, and the operations to request,
 * apply and refresh policy and to check compliance. Listeners implement PolicyListener, often
 * through PolicyListenerAdapter. They receive state changes as PolicyStateMsg pairs of old and new
 * PolicyState.
 */
package net.obralix.modules.policy;

import com.dorbeno.api.Msg;
import com.dorbeno.api.Msg;

import java.util.List;

import net.obralix.infra.IClient;
import net.obralix.infra.ModuleApi;
import net.obralix.modules.proto.IWorkspaceRestProtocol.ComplianceInfoMsg;
import net.obralix.modules.proto.PolicyMsg;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.proto.PolicySettings;
import net.obralix.modules.proto.PolicyViolationMsg;
import net.obralix.modules.workspace.ComplianceData;

public interface IPolicy extends ModuleApi {

    /**
     * Gives every callback an empty body, so a listener overrides only the events it needs;
     * onRegistered and onRegFailed are extra hooks not listed in PolicyListener.
     */
    abstract class PolicyListenerAdapter implements PolicyListener {
        public void onRegistered() {}

        public void onRegFailed(RegFailureMsg msg) {}

        @Override
        public void onDeviceCompliant() {
        }

        @Override
        public void onPolicyReceived(PolicyMsg msg) {
        }

        @Override
        public void onDeviceNonCompliance(PolicyViolationMsg msg) {
        }

        @Override
        public void onRequestedPolicy(PolicyMsg msg) {
        }

        @Override
        public void onComplianceStatus(ComplianceInfoMsg complianceInfo) {
        }

        @Override
        public void onStateChanged(PolicyStateMsg msg) {
        }

        @Override
        public void onComplianceIssues(ComplianceFailureMsg msg) {
        }
    }

    /**
     * States of policy registration and enforcement, reported in pairs through PolicyStateMsg.
     */
    enum PolicyState {
        None,
        NotRegistered,
        RegFailed,
        Registering,
        PolicyDisabled,
        PolicyEnabled
    }


    interface PolicyListener extends IClient {
        void onDeviceCompliant();
        void onPolicyReceived(PolicyMsg msg);
        void onDeviceNonCompliance(PolicyViolationMsg policyViolation);

        void onRequestedPolicy(PolicyMsg msg);

        void onComplianceStatus(ComplianceInfoMsg complianceInfo);

        void onStateChanged(PolicyStateMsg msg);

        void onComplianceIssues(ComplianceFailureMsg msg);

    }

    /**
     * Reports a failed registration with a coded reason and a free-text reason.
     */
    class RegFailureMsg extends Msg {
        public RegFailureMsg() {}
        public RegFailureMsg(RegFailureReason reason, String reasonStr) {this.reason = reason; this.reasonStr = reasonStr;}

        public RegFailureReason reason;
        public String reasonStr;

        public enum RegFailureReason {
            NoError,
            SystemError,
            NetworkError,
            UserError
        }
    }

    /**
     * Carries both the previous and the new state, so a listener can react to the transition
     * itself.
     */
    class PolicyStateMsg extends Msg {
        public PolicyStateMsg() {}
        public PolicyStateMsg(PolicyState oldState, PolicyState newState) {this.oldState = oldState;this.newState = newState;}

        public PolicyState oldState;
        public PolicyState newState;
    }

    /**
     * Pairs the compliance action with the list of issues behind it.
     */
    class ComplianceFailureMsg extends Msg {
        public PolicyProperties.ComplianceActionType action;
        public List<ComplianceData> issues;
    }


    class ComplianceIssue extends Msg {
        /**
         * Boxed, so it can be null when the value is not set.
         */
        public Boolean blocker;

        public String title;
        public String action;
        public String action_title;
        public String action_icon;
    }

    /**
     * Wraps PolicySettings in a Msg; the no-argument constructor leaves settings null.
     */
    class SettingsMsg extends Msg {
        public SettingsMsg() {}
        public SettingsMsg(PolicySettings settings) {this.settings = settings;}
        public PolicySettings settings;
    }


    void checkComplianceActionRequired();
    void initTimeoutTask();
    void applyComplianceIssue(ComplianceData complianceIssue);
    void requestPolicy();
    void applyPolicy();
    void refreshPolicy();
    void requestComplianceIssues();
    void getComplianceStatus();
}
