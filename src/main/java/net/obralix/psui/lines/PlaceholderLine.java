/*
 * Inflates a placeholder layout and binds nothing to it, leaving the view as inflated.
 */
package net.obralix.psui.lines;

import net.obralix.psui.R;

public class PlaceholderLine extends BaseLine {

    @Override
    protected int getLayoutResource() {
        return R.layout.line_placeholder;
    }

    @Override
    protected void bindViews() {
        // empty
    }
}
