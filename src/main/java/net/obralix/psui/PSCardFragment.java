/*
 * Fragment base class that inflates a layout holding a card list view, attaches a PSCardList to
 * the psui_cardlist id and passes it to initCardsView for subclasses to fill. A subclass
 * overriding getLayout must still include a view with that id.
 */
package net.obralix.psui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;

public abstract class PSCardFragment extends Fragment
{
    /**
     * Null until onCreateView runs, so getCardsList returns null before then.
     */
    private PSCardList mCards = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View mainView = inflater.inflate(getLayout(), container, false);
        mCards = PSCardList.attach(mainView, R.id.psui_cardlist);
        initCardsView(mCards);
        return mainView;
    }

    protected PSCardList getCardsList()
    {
        return mCards;
    }

    @LayoutRes
    protected int getLayout()
    {
        return R.layout.psui_card_fragment_layout;
    }

    /**
     * Called once per onCreateView, after the list is attached and before the view is returned;
     * the default adds nothing.
     */
    protected void initCardsView(PSCardList cards)
    {

    }
}
