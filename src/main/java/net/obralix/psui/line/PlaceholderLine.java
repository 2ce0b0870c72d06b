/*
 * Inflates the placeholder layout and puts no data into it.
 */
package net.obralix.psui.line;

import net.obralix.psui.R;

public class PlaceholderLine extends PSLine {
    @Override
    protected int getLayout() {
        return R.layout.line_placeholder;
    }

    @Override
    protected void fillView() {

    }
}
