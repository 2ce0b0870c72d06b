/*
 * Text row whose whole container runs an action on click. The text is either a literal string or a
 * string resource.
 */
package net.obralix.psui.line;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import net.obralix.psui.R;

public class ClickableTextLine extends PSLine {
    private int mTextId;
    private String mText;
    private Runnable mAction;

    public ClickableTextLine(@StringRes int textId, Runnable action) {
        mTextId = textId;
        mAction = action;
    }

    public ClickableTextLine(String text, Runnable action) {
        mText = text;
        mAction = action;
    }

    @Override
    protected int getLayout() {
        return R.layout.clickable_text_line_layout;
    }

    @Override
    protected void fillView() {
        TextView textView = getView().findViewById(R.id.info_name);
        View parent = getView().findViewById(R.id.info_line);
        // A non-null mText wins over mTextId.
        textView.setText(getStringOrResource(mText, mTextId));
        // The listener sits on the surrounding info_line view, not on the text. It calls the
        // action unchecked, so the action must be non-null.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAction.run();
            }
        });
    }
}
