/*
 * Shows a single text built as title, colon and value. The title comes from a string or a string
 * resource id, and the value comes from a string.
 */
package net.obralix.psui.line;

import android.widget.TextView;

import androidx.annotation.StringRes;

import net.obralix.psui.R;

public class FormattedTextLine extends PSLine {

    public FormattedTextLine(@StringRes int text_id, String entry) {
        mTextId = text_id;
        mValueText = entry;

    }

    public FormattedTextLine(String value, String entry) {
        mTitleText = value;
        mValueText = entry;

    }

    private int mTextId;
    private CharSequence mTitleText;
    private CharSequence mValueText;

    @Override
    protected int getLayout() {
            return R.layout.formatted_line_text_layout;
    }

    @Override
    protected void fillView() {
        TextView text = (TextView) getView().findViewById(R.id.line_item_text);
        // Both parts go through getStringOrResource. The value part passes resource id 0, so
        // mValueText is its only source.
        text.setText(getStringOrResource(mTitleText, mTextId) + ": " +getStringOrResource(mValueText, 0));
    }

}
