/*
 * Shows a title from a string resource over a subtitle text, setting both on their text views on
 * every bind.
 */
package net.obralix.psui.lines;

import android.widget.TextView;

import net.obralix.psui.R;

public class SubtitleLine extends BaseLine {
    protected int titleRes;
    protected CharSequence subtitle;

    public SubtitleLine(int titleId, CharSequence subtitle) {
        this.titleRes = titleId;
        this.subtitle = subtitle;
    }

    @Override
    protected void bindViews() {
        TextView titleText = (TextView) getView().findViewById(R.id.line_item_title);
        // Uses the resource overload of setText, so titleRes must name a valid string resource.
        titleText.setText(titleRes);

        TextView subtitleText = (TextView) getView().findViewById(R.id.line_item_subtitle);
        subtitleText.setText(this.subtitle);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.line_subtitle_layout;
    }

}
