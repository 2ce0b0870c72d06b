/*
 * Owns the card adapter bound to a PSCardsView: attach finds the view by id and sets the adapter.
 * Cards are stored under ids the caller gives to setCard, or under ids generated by addCard.
 * uniqueId draws from one static counter that cards and card lines share.
 */
package net.obralix.psui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.IdRes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PSCardList
{
	final Context ctx;
	PSRecyclerAdapter<PSCard> cards;

	private static Logger logger = LoggerFactory.getLogger("cards");

	public static PSCardList attach( View activityView, @IdRes int id )
	{
		PSCardList mcl = new PSCardList(activityView.getContext());
		mcl.attachView(activityView, id);
		return mcl;
	}

	public static PSCardList attach( Activity activity, @IdRes int id )
	{
		// The id is looked up anywhere under the window's decor view.
		View v = activity.getWindow().getDecorView();
		return PSCardList.attach(v, id );
	}

	public PSCard addCard()
	{
		String id = uniqueId("card");
		PSCard card = new PSCard();
		return setCard( id, card );
	}
	public PSCard addCard( PSCard card)
	{
		String id = uniqueId("card");
		return setCard( id, card );
	}

	/**
	 * Links the card to this list before storing it, so the card's notifications reach this
	 * adapter; a null card skips the link and is stored as is.
	 */
	public PSCard setCard( String id, PSCard card )
	{
		if ( card != null )
			card.setId(this, id);
		cards.set(id, card);
		return card;
	}

	private PSCardList( Context ctx )
	{
		this.ctx = ctx;
		this.cards = new PSRecyclerAdapter<>();
	}

	/**
	 * Returns null when the item stored under id is absent or is not a PSCard.
	 */
	public PSCard getCard(String id)
	{
		PSItem card = cards.get(id);
		if (card instanceof PSCard)
			return (PSCard) cards.get(id);
		else {
			return null;
		}
	}

	public PSRecyclerAdapter<PSCard> getPSRecyclerAdapter()
	{
		return this.cards;
	}

	public void clearAll(){
	    cards.clear();
    }

	void attachView(View activityView, @IdRes int id )
	{
		// The view found at id must be a PSCardsView, or the cast throws.
		PSCardsView rv = (PSCardsView)activityView.findViewById(id);
		rv.setAdapter(this.cards);
	}
	
	private static int cardCounter = 0;
	
	/**
	 * Joins the prefix with the pre-incremented static counter. The first call gives name followed
	 * by 1, and later calls continue the same count for any prefix, for example card1, line2,
	 * card3.
	 */
	static String uniqueId( String name )
	{
		return name + ++cardCounter;
	}
}
