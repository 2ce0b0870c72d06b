package net.obralix.pws.ui;

import net.obralix.psui.Lines;
import net.obralix.psui.PSCardList;
import net.obralix.pws.R;

/**
 * A diagnostic page (ps_menu_internal_page): the version, the application mode and whether the
 * workspace (DPC) was started.
 */
public class InternalPageFragment extends PSBaseFragment {

    @Override
    public void initCardsView(PSCardList cards) {
        // The values are read once, when the page is built. They are not refreshed while the page
        // is shown.
        cards.addCard().setHeader(R.string.ps_page_internal)
                .addLine(Lines.title(R.string.ps_internal_version, DpcApplication.versionName))
                .addLine(Lines.title(R.string.ps_internal_mode, String.valueOf(DpcApplication.getAppMode())))
                .addLine(Lines.title(R.string.ps_internal_dpc, String.valueOf(DpcApplication.isDpcInitialized())));
    }

    @Override
    public String getTitle() {
        return getString(R.string.ps_page_internal);
    }
}
