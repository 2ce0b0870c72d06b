/*
 * Shows text from a string or a string resource, with an optional icon, typeface, colour, size and
 * separator. Each setter stores its value, and bindViews reads them all and applies those that are
 * set. The icon and separator are shown or hidden explicitly. Other unset values are not written,
 * so the view keeps what the layout or an earlier bind gave it.
 */
package net.obralix.psui.lines;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.obralix.psui.R;

/**
 * A simple text line item.
 */
public class TextLine extends BaseLine implements Interactive {
    private CharSequence text;
    /**
     * A value of 0 or less for iconRes, or 0 for textColor, means "not set". An ARGB colour with
     * alpha 0x80 or above is negative as an int, so textColor treats only 0 as unset.
     */
    private int textRes, iconRes = -1, textColor;
    private float textSize = -1f;
    private Typeface typeface;
    private boolean separatorVisible = false;

    public TextLine(String text) {
        this.text = text;
    }

    public TextLine(int textRes) {
        this.textRes = textRes;
    }

    /**
     * Unlike the colour and typeface setters, this makes no refreshIfAttached call, so the change
     * shows at the next bind.
     */
    public TextLine setSeparatorVisible(boolean visible) {
        this.separatorVisible = visible;
        return this;
    }

    public TextLine setTextColor(int color) {
        this.textColor = color;
        refreshIfAttached();
        return this;
    }

    public TextLine setTypeface(Typeface typeface) {
        this.typeface = typeface;
        refreshIfAttached();
        return this;
    }

    /**
     * Like setSeparatorVisible, this makes no refresh call; any positive resource shows the icon
     * at the next bind.
     */
    public TextLine setIconRes(int res) {
        iconRes = res;
        return this;
    }

    /**
     * resolveText gets both the string and the resource id; the first constructor sets only the
     * string, the second only the resource.
     */
    public CharSequence getText() {
        return resolveText(text, textRes);
    }

    @Override
    protected void bindViews() {
        TextView tv = (TextView) getView().findViewById(R.id.line_item_text);
        tv.setText(getText());

        if (typeface != null) {
            tv.setTypeface(typeface);
        }

        if (textSize > 0) {
            tv.setTextSize(textSize);
        }

        if (textColor != 0) {
            tv.setTextColor(textColor);
        }

        ImageView iv = (ImageView) getView().findViewById(R.id.line_item_icon);
        if (iconRes > 0) {
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(iv.getContext().getResources().getDrawable(iconRes));
        } else {
            iv.setVisibility(View.GONE);
        }

        View separatorView = getView().findViewById(R.id.line_item_separator);
        if (separatorVisible) {
            separatorView.setVisibility(View.VISIBLE);
        } else {
            separatorView.setVisibility(View.GONE);
        }

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.line_text_layout;
    }
}
