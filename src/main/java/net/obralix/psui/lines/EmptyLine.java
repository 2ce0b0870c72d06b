/*
 * Inflates an empty-line layout and binds nothing, so its look comes entirely from that layout.
 */
package net.obralix.psui.lines;

import net.obralix.psui.R;

public class EmptyLine extends BaseLine {
    @Override
    protected int getLayoutResource() {
        return R.layout.line_empty_layout;
    }

    @Override
    protected void bindViews() {

    }
}
