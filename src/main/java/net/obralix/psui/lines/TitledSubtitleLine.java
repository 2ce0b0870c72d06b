/*
 * Shows a title resource over a subtitle. The subtitle goes through setTextWithDescription when a
 * content description was given and through setText3 otherwise. The three constructors fill more
 * fields in turn, and the widest one also sets the inherited topPadding.
 */
package net.obralix.psui.lines;

import net.obralix.psui.R;

public class TitledSubtitleLine extends BaseLine {
    protected int titleResId;
    protected CharSequence subtitle;
    protected CharSequence contentDescription;
    protected CharSequence title;
    /**
     * Passed as the third setText3 argument for the subtitle; it is never assigned in this class,
     * so it stays 0 unless set from outside.
     */
    protected int subtitleStyle;

    public TitledSubtitleLine(int titleResId, CharSequence subtitle) {
        this.titleResId = titleResId;
        this.subtitle = subtitle;
    }

    /**
     * Stores the text and also writes it to the view at once through setText3 with -1, instead of
     * waiting for bindViews.
     */
    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        setText3(R.id.line_item_subtitle, subtitle, -1);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.line_base_title_layout;
    }

    @Override
    protected void bindViews() {
        setText3(R.id.line_item_title, title, titleResId);

        if (contentDescription != null) {
            setTextWithDescription(R.id.line_item_subtitle, subtitle,
                    subtitleStyle, contentDescription);
        } else {
            setText3(R.id.line_item_subtitle, subtitle, subtitleStyle);
        }
    }

    public TitledSubtitleLine(int titleResId, CharSequence subtitle, CharSequence description) {
        this.titleResId = titleResId;
        this.subtitle = subtitle;
        this.contentDescription = description;
    }

    public TitledSubtitleLine(int titleResId, CharSequence subtitle, CharSequence description,
                       int padding) {
        this.titleResId = titleResId;
        this.subtitle = subtitle;
        this.contentDescription = description;
        this.topPadding = padding;
    }

}
