/*
 * Inflates a straight-line layout with no data to bind; the constructor takes no arguments and
 * sets nothing.
 */
package net.obralix.psui.lines;

import net.obralix.psui.R;

public class StraightLine extends BaseLine {

    public StraightLine() {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.line_straight_layout;
    }

    @Override
    protected void bindViews() {
    }
}
