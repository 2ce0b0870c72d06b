/*
 * Shows a title from a string resource and a subtitle text. Both are written into their text views
 * each time the view is filled.
 */
package net.obralix.psui.line;

import android.widget.TextView;

import androidx.annotation.StringRes;

import net.obralix.psui.R;

public class SubTitleLine extends PSLine {

    /**
     * titleId is handed to TextView.setText(int), so it must be a valid string resource id.
     */
    public SubTitleLine(@StringRes int titleId, CharSequence subtitle) {
        title_id = titleId;
        this.subtitle = subtitle;
    }

    @StringRes  protected int title_id;
    protected CharSequence subtitle;

    @Override
    protected void fillView() {
        ((TextView) getView().findViewById(R.id.line_item_title)).setText(title_id);
        ((TextView) getView().findViewById(R.id.line_item_subtitle)).setText(subtitle);

    }

    @Override
    protected int getLayout() {
        return R.layout.line_subtitle_layout;
    }
}
