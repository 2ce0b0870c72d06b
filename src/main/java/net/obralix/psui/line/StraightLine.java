/*
 * Only inflates the straight-line layout; the constructor and fillView do nothing.
 */
package net.obralix.psui.line;

import net.obralix.psui.R;

public class StraightLine extends PSLine {
    public StraightLine() {

    }

    @Override
    protected int getLayout() {
        return R.layout.line_straight_layout;
    }

    @Override
    protected void fillView() {

    }
}
