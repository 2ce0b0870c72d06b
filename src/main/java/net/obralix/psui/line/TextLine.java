/*
 * Shows text from a string or a string resource, with an optional icon, separator, font, size and
 * color. Setters store values in fields that fillView reads. The font, size and color setters also
 * call fillViewIfNeed; setText, setIcon and showSeparator only change the field. Most setters
 * return this so calls can be chained.
 */
package net.obralix.psui.line;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import net.obralix.psui.R;

public class TextLine extends PSLine implements ITextLine {

    public TextLine(@StringRes int text) {
        mTextId = text;
    }

    public TextLine(String text) {
        mText = text;
    }

    private @StringRes int mTextId;
    private CharSequence mText;
    /**
     * Both -1 and 0 mean no icon, because fillView shows the icon only for ids above zero.
     */
    private @DrawableRes int mIcon = -1;
    /**
     * Size in the unit TextView.setTextSize(float) uses, which is scaled pixels. The value -1
     * keeps the size from the layout.
     */
    private float mSize = -1;
    private int mColor;
    private boolean mShowSeparator = false;
    private Typeface mTypeface;

    @Override
    public CharSequence getText(){
        return getStringOrResource(mText, mTextId);
    }

    /**
     * Changes only the field; the shown text updates on the next fill.
     */
    @Override
    public void setText(CharSequence text) {
        mText = text;
    }

    public TextLine setIcon(@DrawableRes int icon) {
        mIcon = icon;
        return this;
    }

    public TextLine showSeparator(boolean show) {
        mShowSeparator = show;
        return this;
    }

    @Override
    protected int getLayout() {
        return R.layout.line_text_layout;
    }

    @Override
    protected void fillView() {
        TextView text = (TextView) getView().findViewById(R.id.line_item_text);
        text.setText(getText());
        if(mTypeface != null )
            text.setTypeface(mTypeface);

        if(mSize>0) text.setTextSize(mSize);
        // opaque ARGB colors are negative ints; 0 means no color was set
        if(mColor != 0) text.setTextColor(mColor);

        ImageView iconView = (ImageView) getView().findViewById(R.id.line_item_icon);
        // Each fill sets icon and separator visibility in both directions, so a reused view does
        // not keep state from an earlier fill.
        if (mIcon > 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(iconView.getContext().getResources().getDrawable(mIcon));
        } else {
            iconView.setVisibility(View.GONE);
        }

        View separator = getView().findViewById(R.id.line_item_separator);
        if(mShowSeparator) {
            separator.setVisibility(View.VISIBLE);
        } else {
            separator.setVisibility(View.GONE);
        }
    }

    public TextLine setFont(Typeface font) {
        mTypeface = font;
        fillViewIfNeed();
        return this;
    }

    public TextLine setSize(float size) {
        mSize = size;
        fillViewIfNeed();
        return this;
    }

    public TextLine setColor(int color) {
        mColor = color;
        fillViewIfNeed();
        return this;
    }
}
