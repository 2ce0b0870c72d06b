/*
 * Two-text row: the title comes from a string resource, the subtitle from a CharSequence, with an
 * optional content description and top padding.
 */
package net.obralix.psui.line;

import androidx.annotation.StringRes;

import net.obralix.psui.R;

//
// Pure item name.
//
public class BaseTitleLine extends PSLine {
    protected CharSequence title;
    protected CharSequence subtitle;
    protected CharSequence contentDescription;
    @StringRes protected int subtitle_id;
    @StringRes protected int title_id;

    public BaseTitleLine( @StringRes int title_id, CharSequence subtitle ) {
        this.title_id = title_id;
        this.subtitle = subtitle;
    }

    public BaseTitleLine( @StringRes int title_id, CharSequence subtitle, CharSequence cdesc ) {
        this.title_id = title_id;
        this.subtitle = subtitle;
        this.contentDescription = cdesc;
    }

    public BaseTitleLine( @StringRes int title_id, CharSequence subtitle, CharSequence cdesc, int padding ) {
        this.title_id = title_id;
        this.subtitle = subtitle;
        this.contentDescription = cdesc;
        this.mTopPadding = padding;
    }

    /**
     * Stores the new subtitle for later fills and also updates the view at once when one is
     * attached. Without a view, the update is only logged.
     */
    public void setSubtitle(CharSequence sub) {
        subtitle = sub;
        setTextView(R.id.line_item_subtitle, sub, -1);
    }

    @Override
    @SuppressWarnings("all")
    protected void fillView() {
        setTextView( R.id.line_item_title, title, title_id );
        // With a content description, the subtitle goes through the setTextView overload that sets
        // no padding or color, so padding then reaches only the title.
        if( contentDescription != null) {
            setTextView(R.id.line_item_subtitle, subtitle, subtitle_id, contentDescription);
        } else {
            setTextView(R.id.line_item_subtitle, subtitle, subtitle_id);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.line_base_title_layout;
    }

}
