/*
 * Lists the device's compliance checks and lets the user open non-compliant ones in detail. The
 * fragment registers as a policy listener and as a Safetynet client. A new policy or a change in
 * root-access state triggers a fresh compliance request, and each ComplianceFailureMsg that
 * arrives rebuilds the card list through refreshViews. A refresh button at the end asks the
 * protocol module for a new policy.
 */
package net.obralix.pws.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.PolicyMsg;
import net.obralix.modules.safetynet.ISafetynet;
import net.obralix.modules.workspace.ComplianceData;
import net.obralix.psui.Lines;
import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.psui.line.LinkLine;
import net.obralix.pws.R;
import net.obralix.ui.PSPage;

public class ComplianceFragment extends PSBaseFragment {

    private PSCardList mList;
    private IWorkspaceRestProtocol mProto;
    private IPolicy mPolicy;
    private IPolicy.PolicyListenerAdapter mPolicyClient;

    private static String nonCompliantString;

    private ISafetynet mSafetynet;

    @Override
    protected void initCardsView(PSCardList cards) {
        mList = cards;
        mProto = ModuleRegistry.getProxy(this, IWorkspaceRestProtocol.class, null);

        mPolicyClient = new IPolicy.PolicyListenerAdapter() {
            @Override
            public void onComplianceIssues(IPolicy.ComplianceFailureMsg msg) {
                ComplianceFragment.this.refreshViews(msg);
            }

            @Override
            public void onPolicyReceived(PolicyMsg msg){
                mPolicy.requestComplianceIssues();
                // A newly received policy re-reads the compliance issues and starts a new
                // Safetynet check.
                mSafetynet.startCheck();
            }
        };
        mPolicy = ModuleRegistry.getProxy(this, IPolicy.class, mPolicyClient);
        mSafetynet = ModuleRegistry.getProxy(this, ISafetynet.class, new ISafetynet.Client() {
            @Override
            public void onDeviceRootAccessChange(ISafetynet.SafetyNetStateChangeMsg safetyNetStateChangeMsg) {
                mPolicy.requestComplianceIssues();
            }
        });

        mPolicy.requestComplianceIssues();


        // With null this call returns at once, so the list stays as it is until the first
        // compliance message arrives.
        refreshViews(null);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the policy listener so that its callbacks stop reaching this fragment once
        // the view is gone.
        ModuleRegistry.unregisterClient(mPolicyClient);
    }

    private void refreshViews(IPolicy.ComplianceFailureMsg msg) {
        if (msg == null)
            return;
        // Each message replaces the whole list: all cards are cleared and one card is rebuilt with
        // a row per issue, in the message's order.
        mList.clearAll();
        PSCard card = mList.addCard();
        for (ComplianceData d : msg.issues) {
            String name = d.getComplianceName();
            SpannableString status = getComplianceString(getActivity(), d.isCompliant(), d.getComplianceStatus());
            // Compliant rows get no runnable; a non-compliant row opens the EDIT_DETAILS page with
            // d.toString() as the details extra.
            Runnable r = null;
            if (!d.isCompliant())
                r = PSPage.getSwitchToRunnable(getActivity(), PSActivity.EDIT_DETAILS, ComplianceDetailsFragment.DETAILS_ID, d.toString());
            card.addLine(new LinkLine(name, status, r));
        }

        card.addLine(Lines.button(R.string.refresh_policy, new Runnable() {

            @Override
            public void run() {
                mProto.requestPolicy();
            }
        }));
    }

    @NonNull
    public static SpannableString getComplianceString(Context context, boolean bCompliant, String status) {
        // A null context yields null. Otherwise the status text is wrapped unchanged and, for a
        // non-compliant item, colored with compliance_problem over its full length; e.g. status
        // "Rooted" gets one span from 0 to 6.
        if (context == null)
            return null;
        if (nonCompliantString == null) {
            nonCompliantString = context.getString(R.string.noncompliant);
        }
        final SpannableString summary = new SpannableString(status);
        if (!bCompliant) {
            summary.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.compliance_problem)), 0, summary.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return summary;
    }

    @Override
    public String getTitle() {
        return getString(R.string.compliance);
    }
}
