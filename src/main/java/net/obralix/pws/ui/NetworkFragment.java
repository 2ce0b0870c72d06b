package net.obralix.pws.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.obralix.psui.Lines;
import net.obralix.psui.PSCard;
import net.obralix.psui.PSCardList;
import net.obralix.pws.R;

/**
 * The network page (menu_network): the active network's type and state.
 */
public class NetworkFragment extends PSBaseFragment {

    @Override
    public void initCardsView(PSCardList cards) {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and the lack of an active network both lead to the no-network line.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        PSCard card = cards.addCard().setHeader(R.string.ps_page_network);
        if (info == null) {
            card.addLine(Lines.text(R.string.ps_network_none));
        } else {
            // getTypeName gives a name such as WIFI or MOBILE.
            card.addLine(Lines.title(R.string.ps_network_type, info.getTypeName()))
                    .addLine(Lines.title(R.string.ps_network_state, info.getState().toString()));
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.ps_page_network);
    }
}
