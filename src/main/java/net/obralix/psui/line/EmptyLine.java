/*
 * Inflates its empty layout and binds nothing into it.
 */
package net.obralix.psui.line;

import net.obralix.psui.R;

public class EmptyLine extends PSLine {

    @Override
    protected int getLayout() {
        return R.layout.line_empty_layout;
    }

    @Override
    protected void fillView() {

    }
}
