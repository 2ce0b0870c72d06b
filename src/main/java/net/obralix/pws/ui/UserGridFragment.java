package net.obralix.pws.ui;

import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.psui.line.LinkLine;
import net.obralix.pws.R;
import net.obralix.ui.PSPage;

/**
 * The user's page list (menu_user_grid): a link to each of the main pages.
 */
public class UserGridFragment extends PSBaseFragment {

    /**
     * Each row is {label string, page id}. The ids are either menu ids or PSActivity's numeric
     * page ids.
     */
    private static final int[][] PAGES = {
            {R.string.home, R.id.menu_home},
            {R.string.ps_page_connections, PSActivity.CONNECTIONS},
            {R.string.workspaceApps, R.id.packages},
            {R.string.bookmarks, R.id.menu_bookmarks},
            {R.string.ps_page_notifications, PSActivity.NOTIFICATIONS},
            {R.string.ps_page_network, R.id.menu_network},
            {R.string.menu_settings, R.id.menu_settings},
    };

    @Override
    public void initCardsView(PSCardList cards) {
        PSCard card = cards.addCard().setHeader(R.string.ps_page_user_grid);
        for (int[] page : PAGES) {
            // Links carry no second line; a click switches to the row's page id.
            card.addLine(new LinkLine(getString(page[0]), null, PSPage.getSwitchToRunnable(getActivity(), page[1])));
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.ps_page_user_grid);
    }
}
