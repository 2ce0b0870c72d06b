/*
 * Single centered button whose label is a string resource and whose click runs an optional action.
 */
package net.obralix.psui.line;

import android.view.View;
import android.widget.Button;

import net.obralix.psui.R;

public class CenteredButtonLine extends PSLine {
    private int mText;
    private Runnable mAction;

    public CenteredButtonLine(int resId, Runnable action) {
        mText = resId;
        mAction = action;
    }

    @Override
    protected int getLayout() {
        return R.layout.line_centered_button_layout;
    }

    @Override
    protected void fillView() {
        Button button = getView().findViewById(R.id.line_button);
        // setText with an int looks the label up as a string resource. A null action installs no
        // click listener.
        button.setText(mText);
        if (mAction != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAction.run();
                }
            });
        }
    }

}
