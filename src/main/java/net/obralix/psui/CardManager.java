package net.obralix.psui;

import android.content.Context;
import android.view.View;

/**
 * This is the List "manager" object that manages the cards shown in a PSCardsView.
 */
public class CardManager {

  /**
   * Shared across all managers, so ids are unique in the process but not thread safe.
   */
  private static int counter = 0;

  static {
    org.slf4j.LoggerFactory.getLogger("cards");
  }

  ItemAdapter<Card> cards;

  private CardManager(Context ctx) {
    cards = new ItemAdapter<>();
  }

  /**
   * Common initialization for the view.
   */
  public static CardManager forView(View view, int viewId) {
    CardManager isin = new CardManager(view.getContext());
    isin.setAdapterOn(view, viewId);
    return isin;
  }

  public Card createCard() {
    final String id = nextId("card");
    Card card = new Card();
    addCard(id, card);
    return card;
  }

  public ItemAdapter<Card> getCards() {
    return cards;
  }

  /**
   * Adds the card with the automatically assigned id.
   */
  public Card addCard(Card c) {
    addCard(nextId("card"), c);
    return c;
  }

  /**
   * Adds and attaches a card under the given id.
   */
  public Card addCard(String id, Card c) {
    // A null card is stored without being attached.
    if (c != null) {
      c.attach(this, id);
    }
    cards.putItem(id, c);
    return c;
  }

  public void clear() {
    cards.clear();
  }

  /**
   * @hide
   */
  static String nextId(String item) {
    counter += 1;
    return item + counter;
  }

  /**
   * Gets the specific instance - with correct type - of the card.
   */
  public Card findCard(String name) {
    // Returns null when no card has this name.
    return cards.findByKey(name) instanceof Card ? (Card) cards.findByKey(name) : null;
  }

  /**
   * Assigns the correct adapter on a recycler view.
   */
  void setAdapterOn(View view, int viewId) {
    // The view must contain a PSCardsView with this id, otherwise this throws.
    final PSCardsView lv = view.findViewById(viewId);
    lv.setAdapter(cards);
  }
}
