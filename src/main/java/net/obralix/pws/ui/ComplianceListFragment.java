/*
 * Lists compliance items from the policy module on one card, with each line showing a name and a
 * status; failing items are colored and open the detail page. onCardsReady registers a listener
 * with the policy proxy and requests the issues, and results come back through onComplianceIssues,
 * which rebuilds the card. A refresh button asks the REST protocol for the policy, and a received
 * policy makes the listener request issues again, so a refresh runs policy, then issues, then
 * redraw. The listener is unregistered in onDestroyView.
 */
package net.obralix.pws.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.policy.IPolicy.ComplianceFailureMsg;
import net.obralix.modules.policy.IPolicy.PolicyListenerAdapter;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.PolicyMsg;
import net.obralix.modules.workspace.ComplianceData;
import net.obralix.navigation.PageRouter;
import net.obralix.psui.Card;
import net.obralix.psui.CardManager;
import net.obralix.psui.ItemFactory;
import net.obralix.psui.lines.LinkLine;

public class ComplianceListFragment extends PwsBaseFragment {
    private IPolicy policy;

    /**
     * Card manager from onCardsReady, which showComplianceIssues clears and fills again.
     */
    private CardManager builder;

    private PolicyListenerAdapter policyListener;


    private IWorkspaceRestProtocol restProtocol;
    /**
     * Cached from the first non-null context and shared by all instances.
     */
    private static String statusPrefix;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is unregistered when the fragment's view goes away.
        ModuleRegistry.unregisterClient(policyListener);
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.compliance_list_title);
    }

    @Override
    protected void onCardsReady(CardManager builder) {

        this.builder = builder;
        restProtocol = ModuleRegistry.getProxy(this, IWorkspaceRestProtocol.class, null);


        policyListener = new PolicyListenerAdapter() {
            @Override
            public void onComplianceIssues(ComplianceFailureMsg complianceFailureMsg) {
                showComplianceIssues(complianceFailureMsg);
            }


            @Override
            public void onPolicyReceived(PolicyMsg msg) {
                // A newly received policy triggers a fresh issue request, whose answer arrives in
                // onComplianceIssues.
                policy.requestComplianceIssues();
            }
        };
        // The listener is passed when getting the proxy, so its callbacks reach this fragment
        // until onDestroyView unregisters it.
        policy = ModuleRegistry.getProxy(this, IPolicy.class, policyListener);
        policy.requestComplianceIssues();
        // With a null message this returns at once, so the card stays as it is until issues
        // arrive.
        showComplianceIssues(null);

    }

    private void showComplianceIssues(ComplianceFailureMsg complianceFailureMsg) {
        if (complianceFailureMsg == null)
            return;
        // Each update replaces all cards instead of appending to them.
        builder.clear();
        Card card = builder.createCard();
        for (ComplianceData compliance : complianceFailureMsg.issues) {
            String complianceName = compliance.getComplianceName();
            // When getActivity returns null, buildStatusText gives a null status for the line.
            SpannableString status = buildStatusText(getActivity(), compliance.isCompliant(), compliance.getComplianceStatus());
            Runnable clickHandler = null;
            // only failing items open the detail page
            if (!compliance.isCompliant()) {
                // EDIT_DETAILS is the route id passed to PageRouter, and the item's string form goes in
                // the "details" extra the detail page reads.
                clickHandler = PageRouter.navigationTask(getActivity(), PSActivity.EDIT_DETAILS, "details", compliance.toString());
            }
            // Compliant items get a null click handler.
            card.addLine(new LinkLine(complianceName, status, clickHandler));
        }

        card.addLine(ItemFactory.buttons(R.string.refresh_compliance_issues, new Runnable() {
            @Override
            public void run() {
                // The refresh link only requests the policy; new issues appear through
                // the listener.
                restProtocol.requestPolicy();
            }
        }));
    }

    /**
     * Wraps text in a span and, when not compliant, colors its whole length with colorError; a
     * null context returns null. For example, ("Firewall off", false) gives "Firewall off"
     * entirely in the error color.
     */
    public static SpannableString buildStatusText(Context context, boolean compliant, String text) {
        if (context == null)
            return null;
        if (statusPrefix == null) {
            statusPrefix = context.getString(R.string.status_colon);
        }
        SpannableString status = new SpannableString(text);
        if (!compliant)
            status.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorError)), 0, status.length(), 33);
        return status;
    }


}
