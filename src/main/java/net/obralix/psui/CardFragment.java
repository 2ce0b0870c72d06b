/*
 * Fragment base that inflates getLayoutResource(), builds a CardManager on its R.id.psui_cardlist
 * view and hands it to onCardsReady before returning the view. getCardManager returns null until
 * onCreateView has run, and any overriding layout must still contain a PSCardsView with that id.
 */
package net.obralix.psui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * This is a convenience fragment that allows easy card manipulation.
 */
public abstract class CardFragment extends Fragment {
  private CardManager cardManager;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(getLayoutResource(), container, false);

    cardManager = CardManager.forView(view, R.id.psui_cardlist);
    onCardsReady(cardManager);
    return view;
  }

  protected void onCardsReady(CardManager cards) {}

  protected int getLayoutResource() { return R.layout.psui_card_fragment_layout; }

  protected CardManager getCardManager() { return cardManager; }
}
