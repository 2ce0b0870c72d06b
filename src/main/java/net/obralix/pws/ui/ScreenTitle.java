package net.obralix.pws.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title row at the top of a screen (file browser); hidden by screens that need no title.
 */
public class ScreenTitle extends TextView {

    public ScreenTitle(Context context, AttributeSet attrs) {
        // This two-argument constructor lets layouts inflate the view from XML.
        super(context, attrs);
    }
}
