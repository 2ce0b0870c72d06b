/*
 * Shows a text resource in a row whose container runs the given action when tapped; resolveText
 * receives a null string together with the title resource.
 */
package net.obralix.psui.lines;

import android.view.View;
import android.widget.TextView;

import net.obralix.psui.R;

public class InfoLine extends BaseLine{
    private int titleRes;
    private Runnable action;

    public InfoLine(int titleId, Runnable action) {
        this.titleRes = titleId;
        this.action = action;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.line_info_layout;
    }

    @Override
    protected void bindViews() {
        TextView textText = (TextView) getView().findViewById(R.id.info_name);
        View rlClick = getView().findViewById(R.id.info_line);

        textText.setText(resolveText(null, titleRes));
        // The listener is attached again on each bind and calls the action given at construction.
        rlClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });

    }
}
