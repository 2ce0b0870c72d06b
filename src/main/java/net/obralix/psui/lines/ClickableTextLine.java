/*
 * Shows a single text row whose whole container runs the given action when tapped; resolveText
 * receives both the stored string and the valueRes field.
 */
package net.obralix.psui.lines;

import android.view.View;
import android.widget.TextView;

import net.obralix.psui.R;

public class ClickableTextLine extends BaseLine {
    private String text;
    private int valueRes;
    private Runnable action = null;

    public ClickableTextLine(String text, Runnable action) {
        this.text = text;
        this.action = action;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.clickable_text_line_layout;
    }


    @Override
    protected void bindViews() {
        TextView textText = (TextView) getView().findViewById(R.id.info_name);
        View rlClick = getView().findViewById(R.id.info_line);

        textText.setText(resolveText(text, valueRes));
        // The listener is attached again on every bind and always calls the action stored at
        // construction.
        rlClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });

    }
}
