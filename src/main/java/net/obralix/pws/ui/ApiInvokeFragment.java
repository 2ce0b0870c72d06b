package net.obralix.pws.ui;

import net.obralix.infra.IModule;
import net.obralix.infra.Module;
import net.obralix.psui.Lines;
import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.pws.R;

/**
 * A diagnostic page (ps_menu_api_invoke): the module interfaces registered in this process, that
 * the pages call.
 */
public class ApiInvokeFragment extends PSBaseFragment {

    @Override
    public void initCardsView(PSCardList cards) {
        PSCard card = cards.addCard().setHeader(R.string.ps_page_api_invoke);
        // Each registered interface gets one text line with its fully qualified class name. An
        // empty registry leaves a card with only its header.
        for (Class<? extends IModule> api : Module.debugGetComponents(false)) {
            card.addLine(Lines.text(api.getName()));
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.ps_page_api_invoke);
    }
}
