/*
 * Static separator row: the layout alone draws it, so there is nothing to fill.
 */
package net.obralix.psui.line;

import net.obralix.psui.R;

//
// Divider row.
//
public class DividerLine extends PSLine {
    @Override
    protected int getLayout() {
        return R.layout.line_divider_layout;
    }

    @Override
    protected void fillView() {

    }
}
