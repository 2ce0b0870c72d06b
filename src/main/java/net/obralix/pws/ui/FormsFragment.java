package net.obralix.pws.ui;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.psui.line.LinkLine;
import net.obralix.pws.R;

/**
 * The connection forms page (page 1007): every saved connection, each opening its edit form.
 */
public class FormsFragment extends PSBaseFragment {

    @Override
    public void initCardsView(PSCardList cards) {
        // The application context must implement IJunosApplication, or this cast fails.
        IJunosApplication app = (IJunosApplication) getActivity().getApplicationContext();
        PSCard card = cards.addCard().setHeader(R.string.ps_page_forms);
        // There is one link per saved connection, showing its name and URL. With no connections
        // the card has only its header.
        for (final VpnProfile profile : app.getProfiles()) {
            card.addLine(new LinkLine(profile.getName(), profile.getUrl(), new Runnable() {
                @Override
                public void run() {
                    // Each handler captures its own final profile, so it opens that connection's
                    // form.
                    ConnectionBox.editConnection(getActivity(), profile);
                }
            }));
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.ps_page_forms);
    }
}
