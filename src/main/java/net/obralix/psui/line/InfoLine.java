/*
 * Shows a title from a string resource. Tapping anywhere in the info_line container runs the
 * Runnable given at construction.
 */
package net.obralix.psui.line;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import net.obralix.psui.R;

public class InfoLine extends PSLine {

    public InfoLine(@StringRes int name, Runnable info_action) {
        mTitleId = name;
        mAction = info_action;
    }

    private String mInfo;
    private int mTitleId;
    private Runnable mAction;

    @Override
    protected int getLayout() {
        return R.layout.line_info_layout;
    }

    @Override
    protected void fillView() {

        TextView name = (TextView) getView().findViewById(R.id.info_name);
        View layout = getView().findViewById(R.id.info_line);

        name.setText(getStringOrResource(null, mTitleId));

        // setOnClickListener replaces any earlier listener, so filling the view again does not
        // stack handlers. The Runnable runs on the UI thread.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAction.run();
            }
        });
    }
}
