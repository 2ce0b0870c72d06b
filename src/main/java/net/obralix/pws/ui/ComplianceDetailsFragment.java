/*
 * Shows one compliance issue in detail and, when the issue has a fix, offers a button to apply it.
 * initCardsView reads the JSON text stored under DETAILS_ID in the hosting activity's intent,
 * parses it into ComplianceData and builds a single card of name, status and details.
 */
package net.obralix.pws.ui;

import com.dorbeno.api.JsonWrapper;

import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.PSUtils;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.workspace.ComplianceData;
import net.obralix.psui.Lines;
import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.psui.line.EmptyLine;
import net.obralix.pws.R;

import org.slf4j.Logger;

public class ComplianceDetailsFragment extends PSBaseFragment {

    /**
     * Intent extra key; ComplianceFragment stores d.toString() under it when opening this page,
     * and initCardsView parses that value back with JsonWrapper.fromJson.
     */
    public static final String DETAILS_ID = "details";
    Logger logger = PSUtils.getClassLogger();

    @Override
    public void initCardsView(PSCardList cards) {
        getActivity().getIntent().getStringExtra("asd");
        logger.debug("activity = {} extras = {}", getActivity(), getActivity().getIntent().getExtras());
        String dataStr = getActivity().getIntent().getStringExtra(DETAILS_ID);
        final ComplianceData data = JsonWrapper.fromJson(dataStr, ComplianceData.class);

        PSCard card = cards.addCard();
        card.setHeader(data.getComplianceName())
                .addLine(new EmptyLine())
                .addLine(Lines.text(data.getComplianceStatus()))
                .addLine(new EmptyLine())
                .addLine(Lines.text(data.getDetails()));


        // The fix button appears only when getFix() is non-null; pressing it hands the whole issue
        // to IPolicy.applyComplianceIssue and closes the activity.
        if (data.getFix() != null) {
            card.addLine(new EmptyLine())
                    .addLine(Lines.button(R.string.fix_problem, new Runnable() {
                        @Override
                        public void run() {
                            IPolicy policy = ModuleRegistry.getProxy(ComplianceDetailsFragment.this, IPolicy.class, null);
                            policy.applyComplianceIssue(data);
                            getActivity().finish();
                        }
                    }));
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.compliance_details);
    }
}
