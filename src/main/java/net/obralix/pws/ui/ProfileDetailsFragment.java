package net.obralix.pws.ui;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.obralix.psui.Lines;
import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.pws.R;

/**
 * The connection details page (ps_menu_profile_details): name, server and user of the default
 * connection.
 */
public class ProfileDetailsFragment extends PSBaseFragment {

    @Override
    public void initCardsView(PSCardList cards) {
        IJunosApplication app = (IJunosApplication) getActivity().getApplicationContext();
        // If no connection exists for the default id, the card shows only the no-profile line.
        VpnProfile profile = app.getProfile(app.getDefaultProfileID());
        PSCard card = cards.addCard().setHeader(R.string.ps_page_profile_details);
        if (profile == null) {
            card.addLine(Lines.text(R.string.ps_no_profile));
            return;
        }
        card.addLine(Lines.title(R.string.ps_profile_name, profile.getName()))
                .addLine(Lines.title(R.string.ps_profile_url, profile.getUrl()))
                .addLine(Lines.title(R.string.ps_profile_user, profile.getUsername()));
    }

    @Override
    public String getTitle() {
        return getString(R.string.ps_page_profile_details);
    }
}
