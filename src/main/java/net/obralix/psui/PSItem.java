/*
 * Base for list rows: a subclass supplies a layout id and fillView, the owner attaches the
 * inflated View through setView, and fillView then writes text into child views found by id. Text
 * comes either from a CharSequence or from a string resource and is rendered as HTML. It may also
 * get a top padding and, for one footer id only, a text color.
 */
package net.obralix.psui;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
// Base class for an item displayed in UI lists or recycle-list
//
public abstract class PSItem implements IPartialViewChangeListener {
    private static Logger logger = LoggerFactory.getLogger( "card" );

    /**
     * -1 marks both fields as unset. As a ColorInt, -1 is opaque white, so that color cannot be
     * set through mTextColor.
     */
    protected int mTopPadding = -1;
    @ColorInt
    protected int mTextColor = -1;
    private View mView;
    private int mPosition;

    protected void fillViewIfNeed() {
        if (getView() != null)
            fillView();
    }

    protected void setView(View view) {
        mView = view;
    }

    protected View getView() {
        return mView;
    }

    @Override
    public String toString() {
        // Appends a short tag: an identity hash of 123456 gives 12345 % 100 = 45.
        return getClass().getSimpleName() + "@" + System.identityHashCode(this)/10 % 100;
    }

    /**
     * A non-null s wins, and id 0 yields an empty string. Any other id is looked up through the
     * attached view's context; a failed lookup is logged and shown as red text holding the error
     * message.
     */
    protected CharSequence getStringOrResource( CharSequence s, @StringRes int id ) {
        if( s != null )
            return s;
        if( id == 0 )
            return "";
        try {
            return getView().getContext().getString(id );
        } catch (Throwable  e) {
            logger.error( "Invalid string resource: {}", id, e );
            return Html.fromHtml( "<font color='red'>" + e.getMessage() + "</font>" );
        }
    }

    protected void setTextView(int resId, CharSequence s, @StringRes int res_id) {
        // Logs instead of throwing when no view is attached or the id is absent from it.
        TextView view = getView() == null ? null : getView().findViewById(resId);
        if( view != null ) {
            String st = getStringOrResource( s, res_id ).toString();
            view.setText( Html.fromHtml( st ) );
            if (mTopPadding != -1) {
                view.setPadding(view.getPaddingLeft(), mTopPadding, view.getPaddingRight(), view.getPaddingBottom());
            }
            if (mTextColor != -1 && resId == R.id.card_footer_right) {
                view.setTextColor(mTextColor);
            }
        } else
            logger.error( "Unable to find id {} in view {}", resId, getView() );
    }

    protected void setTextView(int resId, CharSequence s, @StringRes int res_id, CharSequence cdesc) {
        TextView view = getView() == null ? null : getView().findViewById(resId);
        if( view != null ) {
            String st = getStringOrResource( s, res_id ).toString();
            view.setText( Html.fromHtml( st ) );
            view.setContentDescription(cdesc);
        } else
            logger.error( "Unable to find id {} in view {}", resId, getView() );
    }

    protected abstract void fillView();
    
    protected abstract @LayoutRes int getLayout();

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    public void focus() {
        mView.requestFocus();
    }

    @Override
    public void onViewChangedPartially(PartiallyChangedViewData data) {

    }
}
