package net.obralix.pws.ui;

import android.text.TextUtils;
import android.util.Patterns;

import net.jalnero.junos.pulse.android.adapter.HistoryAdapter;
import net.jalnero.junos.pulse.android.adapter.ViewHolderInfo;
import net.obralix.psui.Lines;
import net.obralix.psui.PSCardList;
import net.obralix.psui.line.EditLine;
import net.obralix.pws.R;

/**
 * Adds a link (menu_add_bookmark): a name and a web address, kept with the app's visited links
 * so the bookmark and history pages list it.
 */
public class AddBookmarkFragment extends PSBaseFragment {

    @Override
    public void initCardsView(PSCardList cards) {
        final EditLine name = Lines.edit(R.string.ps_bookmark_name, "");
        final EditLine url = Lines.edit(R.string.ps_bookmark_url, "");
        cards.addCard().setHeader(R.string.ps_page_add_bookmark)
                .addLine(name)
                .addLine(url)
                .addLine(Lines.button(R.string.ps_bookmark_save, new Runnable() {
                    @Override
                    public void run() {
                        String linkName = name.getText().trim();
                        String linkUrl = url.getText().trim();
                        if (TextUtils.isEmpty(linkName) || !Patterns.WEB_URL.matcher(linkUrl).matches()) {
                            return;
                        }
                        new HistoryAdapter(getActivity()).refreshDB(new ViewHolderInfo(linkName, linkUrl));
                        getActivity().finish();
                    }
                }));
    }

    @Override
    public String getTitle() {
        return getString(R.string.ps_page_add_bookmark);
    }
}
