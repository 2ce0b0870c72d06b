/*
 * Card within a PSCardList. It owns an adapter of PSLine rows, header and footer text, an optional
 * footer icon, a highlight flag and an optional swipe options layout, and fillView copies all of
 * these into the card's view. Lines are stored under string ids through addLine or setLine. setId,
 * which PSCardList.setCard calls, links the card to the list's adapter so changes can be announced
 * and UI work posted. Setters store their value first and touch the view only when one is
 * attached, so a card can be set up before it is shown.
 */
package net.obralix.psui;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.StringRes;

import net.obralix.psui.line.EditLine;
import net.obralix.psui.line.PSLine;

public class PSCard extends PSItem
{
	private static final String TAG = "PSCard";
	/**
	 * Adapter of the owning list; it is null until setId runs, and notifyChanges does nothing
	 * while it is null.
	 */
	private PSRecyclerAdapter<PSCard> cards;

	/**
	 * Rows of this card; fillView sets this as the adapter of the PSLinesView it finds.
	 */
	final PSRecyclerAdapter<PSLine> lines = new PSRecyclerAdapter<>();

	/**
	 * For header and each footer side, a null string together with a 0 resource id hides that area
	 * and shows the matching no-title or no-footer corners view instead.
	 */
	String header;
	String footerLeft;
	String footerRight;
	private boolean mHighlight;
	private int mFooterIconResId;
	private String mId;

	private View.OnClickListener mOptionsListener;
	private View footerView;
	private ImageView mFooterIcon;
	private PSLinesView list;
	private int mOptionsLayout;

	/**
	 * These are resource-id forms of the texts, where 0 means unset; setHeader(int) sets
	 * header_id, and each id is passed to setTextItem beside its string.
	 */
	private int footerLeft_id;				
	private int footerRight_id;				
	private int header_id;

	@Override
	protected int getLayout()
	{
		return R.layout.card_layout;
	}

	{
		mFooterIcon = null;
		// -1 means no options layout, and with it fillView turns swipe dragging off.
		mOptionsLayout = -1;
	}

	/**
	 * Forwards a change to the owning list's adapter; before setId the card is in no list and the
	 * call is dropped.
	 */
	private void notifyChanges( int index, PSRecyclerAdapter.ChangeAction action )
	{
		if ( cards != null )
			cards.notifyChanges(index, action);
	}

	public void clearLines()
    {
        lines.clear();
    }

	/**
	 * Announces a change to the whole list (index -1, action all) rather than calling fillView as
	 * setHeader(int) does.
	 */
	public PSCard setHeader(String header)
	{
		this.header = header;
		notifyChanges(-1, PSRecyclerAdapter.ChangeAction.all);
		return this;
	}

	public PSCard setHeader( @StringRes int header)
	{
		this.header_id = header;
		// With no view yet, the id is kept and applied by the next fillView; otherwise fillView is
		// posted to the UI thread through the list adapter, which needs setId to have run.
		if ( getView() == null )
			return this;

		cards.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				fillView();
			}
		});
		return this;
	}

	public PSCard setFooter(String left, String right, @DrawableRes int footerIcon) {
		// Both null hides the footer, and a single null side becomes "", so the footer stays
		// visible with that side blank. Example: setFooter("user1", null, 0) gives footerLeft
		// "user1", footerRight "" and a hidden icon.
		if (left == null && right == null) {
			footerLeft = footerRight = null;
		} else {
			footerLeft = left == null ? "" : left;
			footerRight = right == null ? "" : right;
		}

		mFooterIconResId = footerIcon;
		if (getView() == null)
			return this;

		cards.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fillView();
			}
		});
		return this;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public PSCard setLine( String id, PSLine item )
	{
		lines.set(id, item);
		return this;
	}

	/**
	 * Takes an id from PSCardList's shared counter: if four ids were issued before, this line gets
	 * "line5".
	 */
	public PSCard addLine( PSLine item )
	{
		String id = PSCardList.uniqueId("line");
		return setLine( id, item );
	}

	/**
	 * Keeps the list's card adapter rather than the PSCardList, so later notifications and UI
	 * posts go straight to it.
	 */
	public void setId( PSCardList cards, String id )
	{
		this.cards = cards.cards;
		this.mId = id;
	}

	public String getId()
	{
		return this.mId;
	}

	@Override
	public void fillView()
	{
		View view = getView();
		// Swipe settings are applied on each fill. With an options layout the SwipeableLayout
		// becomes draggable and gets that layout and listener; otherwise dragging is turned off.
		if (view instanceof SwipeableLayout)
		{
			if ( mOptionsLayout != -1 )
			{
				SwipeableLayout swipe = (SwipeableLayout)view;
				swipe.setDraggable(true);
				swipe.setExtraLayout(mOptionsLayout, mOptionsListener);
			}
			else
				((SwipeableLayout)view).setDraggable(false);
		}

		PSLinesView list = (PSLinesView) view.findViewById(R.id.card_list_lines);
		// The lines adapter and footer frame are attached only when the PSLinesView differs from
		// the last one seen, so filling the same view again does not reset its adapter.
		if (this.list != list) {
			this.list = list;
			this.list.setAdapter(lines);
			footerView = view.findViewById(R.id.card_footer_frame);
		}
		
		// The header uses card_title as both frame and text item; with no header the
		// card_notitle_corners view shows instead.
		this.setTextItem(view, R.id.card_title, R.id.card_notitle_corners,
				R.id.card_title, header, header_id);
		
		// The footer setters run again with the stored values to update text and visibility; the
		// order matters, because both share one frame (see setSessionTime).
		this.setSessionTime(footerRight);
		this.setUserName(footerLeft);

		// The icon shows only for a resource id above 0; 0 hides it.
		mFooterIcon = (ImageView)view.findViewById(R.id.footer_icon);
		if( this.mFooterIconResId > 0 ) {
			mFooterIcon.setVisibility(View.VISIBLE);
			mFooterIcon.setImageResource(mFooterIconResId);
		}
		else
			mFooterIcon.setVisibility(View.GONE);

		View card = view.findViewById(R.id.card);
		// The highlight flag is read only here, so highlight(...) takes effect at the next
		// fillView.
		if (this.mHighlight)
			card.setBackgroundResource(R.drawable.card_halo);
		else
			card.setBackgroundResource(0);
	}

	/**
	 * Both footer setters drive the same card_footer_frame, so its visibility follows whichever
	 * ran last. setFooter keeps both sides null or both non-null, which keeps the two calls in
	 * agreement.
	 */
	public void setSessionTime( String sessionTime )
	{
		this.footerRight = sessionTime;
		this.setTextItem(this.getView(), R.id.card_footer_frame, R.id.card_nofooter_corners,
			R.id.card_footer_right, this.footerRight, footerRight_id );
	}
	
	public void setUserName( String userName )
	{
		this.footerLeft = userName;
		this.setTextItem(this.getView(), R.id.card_footer_frame, R.id.card_nofooter_corners,
				R.id.card_footer_left, this.footerLeft, footerLeft_id);			
	}	

	/**
	 * The flag is only stored; the view changes at the next fillView.
	 */
	public void highlight(boolean enable)
	{
		mHighlight = enable;
	}

	/**
	 * Passing a layout id other than -1 enables swiping with that options layout and listener at
	 * the next fillView.
	 */
	public void setDraggable( int layoutId, View.OnClickListener listener )
	{
		mOptionsLayout = layoutId;
		mOptionsListener = listener;
	}

	/**
	 * Shared show/hide logic: with no string and no resource id the frame is hidden and the
	 * alternate corners view is shown; otherwise the values go to setTextView and the frame is
	 * shown. A null card view means nothing is bound yet, so only the stored value changes.
	 */
	private void setTextItem(View card, int frameId, int alterFrameId,
							 @IdRes int itemId, String itemValue, @StringRes int value_id) {

		if (card == null)
			return;
		View view = card.findViewById(frameId);
		View alterView = card.findViewById(alterFrameId);

		if (itemValue == null && value_id == 0) {
			view.setVisibility(View.GONE);
			alterView.setVisibility(View.VISIBLE);
		} else {
			setTextView(itemId, itemValue, value_id);
			view.setVisibility(View.VISIBLE);
			alterView.setVisibility(View.GONE);
		}
	}

	/**
	 * Scans rows in adapter position order and returns the first EditLine with a non-null
	 * getValidationError, or null when there are no edit lines or all are valid.
	 */
	public EditLine findValidationErrors() {
		for ( int i = 0; i < lines.getItemCount(); i++ ) {
			PSItem item = lines.getItemByPos(i);
			if ( item instanceof EditLine ) {
				EditLine edit = (EditLine)item;
				if ( edit.getValidationError() != null )
					return edit;
			}
		}
		return null;
	}
}
