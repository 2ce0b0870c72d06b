/*
 * Shows one compliance item, which the launching activity passes as JSON in the "details" intent
 * extra, as a card with its name, status and details. Items that carry a fix also get a button,
 * which sends the item to the policy module's applyComplianceIssue and closes the activity.
 */
package net.obralix.pws.ui;

import com.dorbeno.api.JsonWrapper;

import org.slf4j.Logger;

import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.workspace.ComplianceData;
import net.obralix.psui.Card;
import net.obralix.psui.CardManager;
import net.obralix.psui.ItemFactory;
import net.obralix.psui.lines.EmptyLine;

public class ComplianceDetailFragment extends PwsBaseFragment {
    Logger logger = CommonUtils.getCallerLogger();

    @Override
    public void onCardsReady(CardManager builder) {
        getActivity().getIntent().getStringExtra("asd");
        logger.debug("activity = {} extras = ", getActivity(), getActivity().getIntent().getExtras());

        // The "details" extra is parsed into ComplianceData, and the list screen puts the item's
        // string form there.
        final ComplianceData compliance = JsonWrapper.fromJson(getActivity().getIntent().getStringExtra("details"), ComplianceData.class);

        Card card = builder.createCard();
        card.setTitle(compliance.getComplianceName());
        card.addLine(new EmptyLine());
        card.addLine(ItemFactory.text(compliance.getComplianceStatus()));
        card.addLine(new EmptyLine());
        card.addLine(ItemFactory.text(compliance.getDetails()));
        // Only items with a non-null fix get the button.
        if (compliance.getFix() != null) {
            card.addLine(new EmptyLine());
            card.addLine(ItemFactory.buttons(R.string.fix_the_issue, new Runnable() {
                @Override
                public void run() {
                    ModuleRegistry.getProxy(ComplianceDetailFragment.this, IPolicy.class, null)
                            .applyComplianceIssue(compliance);
                    // The activity finishes right after the request is made, without waiting for
                    // its outcome.
                    getActivity().finish();
                }
            }));
        }
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.compliance_detail_title);
    }
}
