/*
 * Builds the single About card. onCardsReady creates a card, registers it under the key "about",
 * keeps it in aboutItems and calls buildAboutItems. That method fills the card with spacer lines,
 * the launcher image, a fixed version line, a tappable legal line and a version name text.
 */
package net.obralix.pws.ui;

import android.content.Intent;
import android.net.Uri;

import org.slf4j.Logger;

import net.obralix.infra.CommonUtils;
import net.obralix.psui.Card;
import net.obralix.psui.CardManager;
import net.obralix.psui.ItemFactory;
import net.obralix.psui.lines.DetailLine;
import net.obralix.psui.lines.EmptyLine;

public class AboutFragment extends PwsBaseFragment {
    private Logger log = CommonUtils.getCallerLogger();
    private Card aboutItems;

    public void buildAboutItems() {
        Card myCard = aboutItems;

        // Clearing first lets buildAboutItems run again and rebuild the card rather than append to
        // it. It needs aboutItems to have been set by onCardsReady beforehand.
        myCard.clearLines();
        myCard.addLine(new EmptyLine());
        myCard.addLine(ItemFactory.image(R.drawable.icon_launcher));
        myCard.addLine(new EmptyLine());
        myCard.addLine(new DetailLine(R.string.about_version_title, "22.6.1 (r899854.8)"));
        myCard.addLine(new EmptyLine());
        myCard.addLine(new DetailLine(R.string.about_legal_title, R.string.about_legal_detail, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.vendor.example/company/legal/eula"));
                // resolveActivity returns null when no installed activity can handle the view
                // intent; the custom VIEW_AGREEMENT action is then started instead.
                if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                    log.error("failed to open legal page in managed profile. Trying in parent profile.");
                    //try to open the legal page from the Parent profile.
                    intent = new Intent("net.obralix.pws.VIEW_AGREEMENT");
                    startActivity(intent);
                } else {
                    startActivity(intent);
                }
            }
        }));

        myCard.addLine(new EmptyLine());
        myCard.addLine(new EmptyLine());
        myCard.addLine(new EmptyLine());
        myCard.addLine(new EmptyLine());
        myCard.addLine(ItemFactory.text(R.string.about_version_num_name));
        myCard.addLine(new EmptyLine());
        myCard.addLine(new EmptyLine());
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.about);
    }

    @Override
    public void onCardsReady(CardManager cardManager) {
        Card card = new Card();
        // The card is registered before it is filled, and buildAboutItems fills it through the
        // same reference.
        cardManager.addCard("about", card);

        aboutItems = card;
        buildAboutItems();
    }
}
