/*
 * Base for list lines: setAndFillView binds a view and then fills it. setVisible hides the view
 * but keeps its space.
 */
package net.obralix.psui.line;

import android.view.View;

import net.obralix.psui.PSItem;

abstract public class PSLine extends PSItem {

    void setVisible(boolean visible) {
        getView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    final public void setAndFillView(View view) {
        setView(view);
        fillView();
    }
}
